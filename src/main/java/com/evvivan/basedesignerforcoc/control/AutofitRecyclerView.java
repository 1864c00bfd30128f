/*
 * A RecyclerView that always installs a vertical staggered grid. When a column width is given in
 * XML, it sets the number of spans to fit its measured width. The width is read once from the
 * attributes at construction, and each measure pass recomputes the span count from it.
 */
package com.evvivan.basedesignerforcoc.control;

import android.content.Context;
import android.content.res.TypedArray;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;

public class AutofitRecyclerView extends RecyclerView {

    private StaggeredGridLayoutManager staggeredLayoutManager;
    /**
     * -1 means no column width was supplied, and then the grid stays at the single span it was
     * created with.
     */
    private int columnWidth = -1;

    public AutofitRecyclerView(Context context) {
        super(context);
        initLayoutManager(context, null);
    }

    public AutofitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayoutManager(context, attrs);
    }

    public AutofitRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayoutManager(context, attrs);
    }

    private void initLayoutManager(Context context, AttributeSet attrs) {
        if (attrs != null) {
            int[] attrsArray = {
                    android.R.attr.columnWidth
            };
            TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
            // Reads android:columnWidth in pixels, or gives -1 when the attribute is absent.
            columnWidth = array.getDimensionPixelSize(0, -1);
            array.recycle();
        }

        staggeredLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        setLayoutManager(staggeredLayoutManager);
    }

    public StaggeredGridLayoutManager getStaggeredLayoutManager() {
        return staggeredLayoutManager;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        if (columnWidth > 0) {
            // Integer division rounds down, and max keeps at least one span. For example, a 1000
            // px view with 300 px columns gets 3 spans, and a 200 px view gets 1.
            int spanCount = Math.max(1, getMeasuredWidth() / columnWidth);
            staggeredLayoutManager.setSpanCount(spanCount);
        }
    }
}
