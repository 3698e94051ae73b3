/*
 * Immutable motion reading stored per calibration step: timestamp, scale, planar x and y, heading,
 * and a weight fixed at 1.
 */
package es.zaltaren.sdk.v1;

final class TimedSample {
    protected final float scale;
    protected final float weight;
    protected final long timestamp;
    protected final float x;
    protected final float y;
    protected final float heading;

    protected TimedSample(long timestamp, float globalScale, float locationX, float locationY, float heading) {
        this.timestamp = timestamp;
        this.scale = globalScale;
        this.weight = 1;
        this.x = locationX;
        this.y = locationY;
        this.heading = heading;
    }
}
