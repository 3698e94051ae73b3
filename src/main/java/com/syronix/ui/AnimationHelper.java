package com.syronix.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Moves the blue dot smoothly to its next position.
 */
class AnimationHelper {
    private static final long MARKER_MOVE_DURATION = 500;

    /**
     * Slides the marker in a straight line from where it is to the target; the listener hears when it got there.
     */
    static void animateMarkerPosition(GoogleMap googleMap, final Marker marker, final LatLng target, Animator.AnimatorListener listener) {
        final LatLng start = marker.getPosition();
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(MARKER_MOVE_DURATION);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                marker.setPosition(new LatLng(start.latitude + (target.latitude - start.latitude) * fraction,
                        start.longitude + (target.longitude - start.longitude) * fraction));
            }
        });
        animator.addListener(listener);
        animator.start();
    }
}
