package com.evvivan.basedesignerforcoc.util;

import android.content.Context;

import com.dropbox.core.v2.DbxClientV2;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

/**
 * Initializes and provides a global instance of {@link Picasso}
 */
public class PicassoProvider {
    private static Picasso instance;

    /**
     * Returns null until init has been called.
     */
    public static Picasso get() {
        return instance;
    }

    public static void init(final Context context, final DbxClientV2 dropboxClient) {
        // Uses a disk cache of about 250 MB in the cache directory. Picasso's debug source markers
        // stay off the images. Each call replaces the global instance.
        instance = new Picasso.Builder(context)
                .downloader(new OkHttpDownloader(context.getCacheDir(), 250000000L))
                .addRequestHandler(new DropboxThumbnailHandler(dropboxClient))
                .indicatorsEnabled(false)
                .build();
    }
}
