package com.alrirex.android.sdk._internal;

/**
 * The values of one sensor event, with its timestamp in nanoseconds and its accuracy.
 */
public final class SensorSample {
    public final float[] values;
    public final long timestamp;
    public final int accuracy;

    public SensorSample(float[] values, long timestamp, int accuracy) {
        this.values = values;
        this.timestamp = timestamp;
        this.accuracy = accuracy;
    }
}
