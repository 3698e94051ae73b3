/*
 * Builds one alpha animator on the first start and reuses it on later starts; stop cancels it and
 * puts the frame back to full opacity.
 */
package com.jalmerex.syronix.libraryproject.controls;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame whose content pulses (fades out and in) while it waits, as the calibration message does.
 */
public class ShimmerFrameLayout extends FrameLayout {

	private ObjectAnimator shimmer;

	public ShimmerFrameLayout(Context context) {
		super(context);
	}

	public ShimmerFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void startShimmerAnimation() {
		if (shimmer == null) {
			// Animating the frame's own ALPHA fades all its children together, from 1 to 0.4 and
			// back, each way taking 1000 ms.
			shimmer = ObjectAnimator.ofFloat(this, ALPHA, 1f, 0.4f);
			shimmer.setDuration(1000);
			shimmer.setRepeatCount(ValueAnimator.INFINITE);
			shimmer.setRepeatMode(ValueAnimator.REVERSE);
		}
		shimmer.start();
	}

	public void stopShimmerAnimation() {
		if (shimmer != null) {
			shimmer.cancel();
		}
		// Cancel leaves the alpha wherever the fade was, hence the reset; this also runs when
		// start was never called.
		setAlpha(1f);
	}
}
