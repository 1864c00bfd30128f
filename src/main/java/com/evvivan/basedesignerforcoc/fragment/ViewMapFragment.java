/*
 * Shows an image stored in Dropbox in a bottom sheet, lets the user mark it as a favorite and can
 * open it in a floating window. setupDialog builds the view, creates the Dropbox client and opens
 * FavoriteDatabase, then starts MapDownloadTask. That task saves the file at path to a cache file
 * and decodes it, then shows it zoomable on the UI thread or shows the empty layout instead. After
 * a successful load, the stored favorite row ID becomes a baseline. onDismiss compares the current
 * ID against that baseline and, when they differ, asks the BuilderFragment and TownFragment to
 * refresh if they are present.
 */
package com.evvivan.basedesignerforcoc.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.evvivan.basedesignerforcoc.FloatWindow;
import com.evvivan.basedesignerforcoc.R;
import com.evvivan.basedesignerforcoc.util.FavoriteDatabase;
import com.evvivan.basedesignerforcoc.util.KeyDecoder;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.co.senab.photoview.PhotoViewAttacher;

import wei.mark.standout.StandOutWindow;

public class ViewMapFragment extends BottomSheetDialogFragment {
    /**
     * Stays empty until MapDownloadTask.onPreExecute sets it to the cache file. The floating
     * window reads this same file.
     */
    public String localPath = "";
    PhotoViewAttacher photoAttacher;
    View popUpView;
    String path = "";
    /**
     * Row ID of this path in the favorite table, or -1 when it is not a favorite. The favorite
     * button changes it.
     */
    int favoriteId = -1;
    /**
     * Value found when the image loaded; onDismiss compares favoriteId against it. For example, if
     * the load finds row 7 and the user then removes it, favoriteId is -1, which differs from 7,
     * so the other fragments are refreshed.
     */
    int savedFavoriteId = -1;

    ImageView thumbView;
    ImageView favoriteView;
    View emptyLayout;
    ProgressBar spinner;
    DbxClientV2 dropboxClient;
    FileMetadata fileMetadata;
    DbxRequestConfig requestConfig;
    FavoriteDatabase favoriteDb;
    /**
     * The path is stored under "arg_path", and onCreate reads it back from there.
     */
    public static ViewMapFragment newInstance(String photo) {
        ViewMapFragment fragment = new ViewMapFragment();
        Bundle args = new Bundle();
        args.putString("arg_path", photo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * On API 23 and later without overlay permission, this opens the system settings page for this
     * package and returns without showing the window. Otherwise it closes every open FloatWindow,
     * then shows one with ID 0 that is given localPath.
     */
    public void openFloatWindow() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getContext())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getActivity().getPackageName()));
                startActivityForResult(intent, 10101);
                return;
            }
        }
        // localPath is still empty before the download task has started.
        if(!localPath.equalsIgnoreCase("")){
            StandOutWindow.closeAll(getContext(), FloatWindow.class);
            StandOutWindow.show(getContext(), FloatWindow.class, 0, localPath);
        }


    }

    /**
     * Compares the display's width and height rather than reading the configuration. For example,
     * 1080x1920 gives portrait, and a square display counts as landscape.
     */
    protected int getOrientation() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point outPoint = new Point();

        display.getSize(outPoint);

        if (outPoint.x < outPoint.y) {
            return Configuration.ORIENTATION_PORTRAIT;
        }
        return Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, path stays "".
        if (getArguments() != null) {
            path = getArguments().getString("arg_path");
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);

        try {
            // The other fragments are refreshed only when the favorite state changed since the
            // image loaded. Each fragment is looked up by tag and skipped if it is absent.
            if (favoriteId != savedFavoriteId) {
                BuilderFragment builderFragment = (BuilderFragment) getFragmentManager().findFragmentByTag("BuilderFragment");
                if (builderFragment != null) {
                    builderFragment.refreshMap(favoriteId);
                }

                TownFragment townFragment = (TownFragment) getFragmentManager().findFragmentByTag("TownFragment");
                if (townFragment != null) {
                    townFragment.refreshPages(favoriteId);
                }
            }
        } catch (Exception e) {

        }

    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // The view is inflated without a parent; setContentView attaches it to the bottom sheet
        // container, so the layout params at the getBehavior step can only be read after that
        // call.
        View contentView = View.inflate(getContext(), R.layout.fragment_view_map, null);
        emptyLayout = contentView.findViewById(R.id.empty_layout);
        spinner = contentView.findViewById(R.id.spinner);
        thumbView = contentView.findViewById(R.id.iv_thumb);
        photoAttacher = new PhotoViewAttacher(thumbView);
        photoAttacher.setScaleType(ImageView.ScaleType.FIT_XY);
        favoriteView = contentView.findViewById(R.id.iv_favorite);

        // Toggles the favorite. It either deletes the row by ID and resets to -1, or inserts the
        // path with an empty name and keeps the new row ID, narrowed from long to int.
        favoriteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (favoriteId != -1) {
                    favoriteDb.removeFavoriteById(favoriteId);
                    favoriteId = -1;
                    favoriteView.setImageResource(R.drawable.ic_favorite_border);
                } else {
                    Long rid = favoriteDb.insertFavorite("", path);
                    favoriteId = rid.intValue();
                    favoriteView.setImageResource(R.drawable.ic_favorite);
                }
            }
        });
        contentView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        popUpView = contentView.findViewById(R.id.iv_pop_up);
        popUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFloatWindow();
            }
        });
        dialog.setContentView(contentView);
        // After setContentView the parent of contentView is the bottom sheet view, and the
        // CoordinatorLayout params of that view carry its behavior.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();

        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) behavior;
            // Swiping the sheet to hidden dismisses the fragment through bottomSheetCallback.
            bottomSheetBehavior.setBottomSheetCallback(bottomSheetCallback);

            //Set height to match_parent when orientation is Landscape
            Log.i("ViewMapFragment", "Orientation: " + getOrientation());
            // In portrait the library picks the peek height. In landscape the peek height is the
            // full display height in pixels, so the sheet opens fully expanded.
            if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                bottomSheetBehavior.setPeekHeight(BottomSheetBehavior.PEEK_HEIGHT_AUTO);
            } else {
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                View parent = (View) contentView.getParent();
                parent.setFitsSystemWindows(true);
                BottomSheetBehavior from = BottomSheetBehavior.from(parent);
                from.setPeekHeight(metrics.heightPixels);
                Log.i("ViewMapFragment", "Orientation: ORIENTATION_LANDSCAPE");
            }


        }
        requestConfig = new DbxRequestConfig("dropbox/MapsofCOC2017", "en_US");
        dropboxClient = new DbxClientV2(requestConfig, new KeyDecoder().getApiKey());
        favoriteDb = new FavoriteDatabase(getContext());
        // The database must be open before the favorite button is used and before onPostExecute
        // calls findFavoriteId.
        favoriteDb.open();
        // onPreExecute and onPostExecute run on the UI thread, and doInBackground runs on a
        // background thread.
        new MapDownloadTask().execute();

    }

    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    /**
     * Every run writes to the same cache file name, so each image replaces the one before it.
     */
    class MapDownloadTask extends AsyncTask<Void, Void, Void> {
        private FileOutputStream outputStream;
        private Drawable thumbnail;

        protected void onPreExecute() {
            super.onPreExecute();
            localPath = getContext().getCacheDir().getAbsolutePath() + "/dataimagecache.jpg";
            spinner.setVisibility(View.VISIBLE);

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The output stream is closed before the file is decoded, whether or not the
                // download succeeds.
                outputStream = new FileOutputStream(localPath);
                try {
                    // Streams the Dropbox file at path into the cache file and keeps the returned
                    // metadata.
                    fileMetadata = dropboxClient.files().download(path).download(outputStream);
                } finally {
                    outputStream.close();
                }

                // createFromPath gives null when the file cannot be decoded. thumbnail also stays
                // null after any caught failure, and onPostExecute treats null as nothing to show.
                thumbnail = Drawable.createFromPath(localPath);

            } catch (FileNotFoundException fileNotFoundException) {
            } catch (DbxException dlExc) {
                dlExc.printStackTrace();
            } catch (IOException ioExc) {
                ioExc.printStackTrace();
            } catch (OutOfMemoryError ome) {
                // When decoding runs out of memory, the hosting activity is finished.
                getActivity().finish();
            }
            return null;
        }

        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            spinner.setVisibility(View.INVISIBLE);
            if (thumbnail == null) {
                emptyLayout.setVisibility(View.VISIBLE);
                // Hiding the pop-up button keeps the floating window from being opened without an
                // image.
                popUpView.setVisibility(View.GONE);
            } else {
                popUpView.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
                thumbView.setImageDrawable(thumbnail);
                // The current measured size is pinned as the minimum size, and
                // photoAttacher.update recalculates the zoom state for the new drawable.
                thumbView.setMinimumHeight(thumbView.getHeight());
                thumbView.setMinimumWidth(thumbView.getWidth());
                photoAttacher.update();
                // The favorite is looked up only after a successful load. If the load fails,
                // favoriteId and savedFavoriteId both stay -1.
                int result = favoriteDb.findFavoriteId(path);
                if (result != -1) {
                    favoriteView.setImageResource(R.drawable.ic_favorite);
                    favoriteId = result;
                    savedFavoriteId = result;
                } else {
                    favoriteView.setImageResource(R.drawable.ic_favorite_border);
                }
            }

        }
    }
}
