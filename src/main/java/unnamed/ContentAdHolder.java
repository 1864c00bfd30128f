package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row of the map list that holds a content ad's view (layout ad_content).
 */
public class ContentAdHolder extends RecyclerView.ViewHolder {
    /**
     * Keeps the given view as itemView and adds no fields or behaviour.
     */
    public ContentAdHolder(View view) {
        super(view);
    }
}
