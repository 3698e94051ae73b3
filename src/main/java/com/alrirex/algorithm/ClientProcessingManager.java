package com.alrirex.algorithm;

import com.alrirex.android.sdk._internal.ProcessingOptions;

/**
 * The input side of the positioning algorithm: it keeps the latest time sync, the latest device
 * bias and the samples received per sample type (0 uncalibrated magnetic field, 1 gyroscope,
 * 2 accelerometer, 3 magnetic field, 5 pressure).
 */
public final class ClientProcessingManager {
    public final ProcessingOptions options;
    public final long[] sampleCounts = new long[6];
    public final float[][] lastSamples = new float[6][];
    public int timeSyncs;
    public long uptimeMillis;
    public long sensorTimestamp;
    public long wallMillis;
    public int biasUpdates;
    public float[] deviceBias;
    public int biasAccuracy;

    public ClientProcessingManager(ProcessingOptions options) {
        this.options = options;
    }

    public synchronized void setTime(long uptimeMillis, long sensorTimestamp, long wallMillis) {
        this.uptimeMillis = uptimeMillis;
        this.sensorTimestamp = sensorTimestamp;
        this.wallMillis = wallMillis;
        timeSyncs++;
    }

    public synchronized void addSampleIMU(int type, long timestamp, float x, float y, float z) {
        sampleCounts[type]++;
        lastSamples[type] = new float[]{x, y, z};
    }

    public synchronized void setDeviceBias(float x, float y, float z, int accuracy) {
        deviceBias = new float[]{x, y, z};
        biasAccuracy = accuracy;
        biasUpdates++;
    }
}
