/*
 * Turns coarse still and movement events into fine-grained detection. onStill subscribes a
 * callback to the StillSource that forwards each detection to the MotionListener as onStill or
 * onMovement; onMovement stops the source and calls onStop. Detections therefore reach the
 * listener only between an onStill and the next onMovement.
 */
package es.zaltaren.sdk.location.motion;

public final class StillStateAdapter implements StateListener {

    private final String TAG = getClass().getSimpleName();
    private StillSource source;
    MotionListener listener;

    public StillStateAdapter(StillSource source,
                             MotionListener listener) {

        this.source = source;
        this.listener = listener;
    }

    @Override
    public final void onStill() {
        source.setListener(new StillSource.StillCallback() {
            @Override
            public void onStillDetected() {
                new StringBuilder("onStillDetected: ").append(Thread.currentThread().getName());
                listener.onStill();
            }

            @Override
            public void onMovementDetected() {
                listener.onMovement();
            }
        });
    }

    @Override
    public final void onMovement() {
        // Stopping the source first keeps later detections from reaching the listener after
        // onStop.
        source.stop();
        listener.onStop();
    }
}
