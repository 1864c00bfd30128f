package com.evvivan.basedesignerforcoc.util;

import android.content.Context;
import android.graphics.Rect;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import com.evvivan.basedesignerforcoc.R;

/**
 * Pads every RecyclerView item equally on all four sides. Because neighbouring items each add the
 * margin, the gap between two items is twice the margin, while the outer edges get it once.
 */
public class GridMarginDecoration extends RecyclerView.ItemDecoration {

    private int margin;

    // Margin is read from the list_item_margin dimension
    public GridMarginDecoration(Context context) {

        this.margin = context.getResources().getDimensionPixelSize(R.dimen.list_item_margin);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(margin,margin,margin,margin);
    }
}
