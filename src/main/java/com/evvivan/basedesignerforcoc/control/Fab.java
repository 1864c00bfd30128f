package com.evvivan.basedesignerforcoc.control;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import com.evvivan.basedesignerforcoc.R;

/**
 * FloatingActionButton subclass used as the trigger view for the material sheet in the builder
 * screen.
 */
public class Fab extends FloatingActionButton {
	public Fab(Context context) {
		super(context);
	}

	public Fab(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Fab(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Loads the msf_interpolator resource from this view's context each time it is called.
	 */
	private Interpolator getInterpolator() {
		return AnimationUtils.loadInterpolator(getContext(),
				R.interpolator.msf_interpolator);
	}

}
