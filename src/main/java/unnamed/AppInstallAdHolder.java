package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row of the map list that holds an app install ad's view (layout ad_app_install).
 */
public class AppInstallAdHolder extends RecyclerView.ViewHolder {
    /**
     * Keeps the given view as itemView and adds no fields or behaviour.
     */
    public AppInstallAdHolder(View view) {
        super(view);
    }
}
