/*
 * Coarse still and movement events; StillStateAdapter and NoOpStateListener implement it.
 */
package es.zaltaren.sdk.location.motion;

public interface StateListener {
    void onStill();
    void onMovement();
}
