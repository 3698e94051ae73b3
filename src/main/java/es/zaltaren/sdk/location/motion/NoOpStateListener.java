/*
 * StateListener that ignores both still and movement events.
 */
package es.zaltaren.sdk.location.motion;

public final class NoOpStateListener implements StateListener {
    @Override
    public void onStill() {

    }

    @Override
    public void onMovement() {

    }
}
