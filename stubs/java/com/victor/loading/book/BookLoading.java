// Stand-in for the BookLoading view of an animation library that no registry serves here: a plain
// view; start() rebuilds no animation.
package com.victor.loading.book;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class BookLoading extends View {
    public BookLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
    }
}
