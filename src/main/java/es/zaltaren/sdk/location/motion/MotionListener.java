/*
 * Callbacks for still, movement and stop transitions, implemented by MotionController.
 */
package es.zaltaren.sdk.location.motion;

public interface MotionListener {
    void onStill();
    void onMovement();
    void onStop();
}
