package com.evvivan.basedesignerforcoc.util;

import android.net.Uri;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ThumbnailFormat;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

/**
 * Provides thumbnails of the files in a Dropbox Folder
 */
public class DropboxThumbnailHandler extends RequestHandler {
    private final DbxClientV2 client;

    public DropboxThumbnailHandler(final DbxClientV2 client) {
        this.client = client;
    }

    /**
     * Creates a uri that will be loaded by this handler
     *
     * @param file metadata of a file that a thumbnail should be generated
     * @return a Uri that will be loaded by this handler
     */
    public static Uri thumbnailUri(final FileMetadata file) {
        return new Uri.Builder()
                .scheme("dropbox")
                .authority("dropbox")
                .path(file.getPathLower())
                .build();
    }

    @Override
    public boolean canHandleRequest(final Request data) {
        // Scheme and host must both be "dropbox", matching thumbnailUri.
        return ("dropbox".equals(data.uri.getScheme()) && "dropbox".equals(data.uri.getHost()));
    }

    @Override
    public Result load(final Request request, int networkPolicy) throws IOException {
        // Thumbnails are always fetched as 128x128 JPEG.
        try {
            final DbxDownloader<FileMetadata> downloader = this.client.files()
                    .getThumbnailBuilder(request.uri.getPath())
                    .withFormat(ThumbnailFormat.JPEG)
                    .withSize(ThumbnailSize.W128H128)
                    .start();
            return new Result(downloader.getInputStream(), Picasso.LoadedFrom.NETWORK);
        } catch (DbxException e) {
            // Dropbox errors are wrapped as IOException, because load may only throw IOException.
            throw new IOException(e);
        }
    }
}
