/*
 * A floating action button that meets the AnimatedFab contract of the material sheet library. show
 * moves the button, and if it was not already visible it plays a short scale-up using the
 * msf_interpolator resource.
 */
package com.evvivan.basedesignerforcoc.control;

import android.content.Context;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;

import com.evvivan.basedesignerforcoc.R;
import com.gordonwong.materialsheetfab.AnimatedFab;

public class Fab extends FloatingActionButton implements AnimatedFab {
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
	 * A new interpolator is loaded from resources on every call.
	 */
	private Interpolator getInterpolator() {
		return AnimationUtils.loadInterpolator(getContext(),
				R.interpolator.msf_interpolator);
	}

	/**
	 * Moves the button by the given offset and, when it was hidden, grows it back from its centre.
	 */
	@Override
	public void show(float translationX, float translationY) {
		setTranslationX(translationX);
		setTranslationY(translationY);
		if (getVisibility() != View.VISIBLE) {
			ScaleAnimation grow = new ScaleAnimation(0, 1, 0, 1,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			// The grow lasts 200 ms. Pivots at 0.5 of its own width and height keep the centre
			// fixed while it scales from 0 to 1.
			grow.setDuration(200);
			grow.setInterpolator(getInterpolator());
			startAnimation(grow);
		}
		// Visibility is set after the check, so a button that is already visible only moves and
		// does not animate again.
		setVisibility(View.VISIBLE);
	}

}
