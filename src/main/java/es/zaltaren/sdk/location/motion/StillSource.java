/*
 * Source of still and movement detections: setListener starts delivery to a StillCallback, stop
 * ends it.
 */
package es.zaltaren.sdk.location.motion;

public interface StillSource {

    void stop();

    void setListener(StillCallback callback);

    interface StillCallback {

        void onStillDetected();
        void onMovementDetected();

    }
}
