/*
 * Builds the content of a StandOutWindow floating window: an ImageView showing the picture at the
 * given file path, which PhotoViewAttacher makes pinch-zoomable.
 */
package com.evvivan.basedesignerforcoc;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;
import wei.mark.standout.StandOutWindow;

/**
 * Floating window over other apps that shows a downloaded map, zoomable.
 */
public class FloatWindow extends StandOutWindow {

    @Override
    public View createView(int id, String path) {
        ImageView mapView = new ImageView(this);
        // Drawable.createFromPath gives null for an unreadable file, so the window then shows
        // nothing.
        mapView.setImageDrawable(Drawable.createFromPath(path));
        new PhotoViewAttacher(mapView);
        return mapView;
    }
}
