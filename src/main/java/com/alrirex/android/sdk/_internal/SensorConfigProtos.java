package com.alrirex.android.sdk._internal;

/**
 * The sensor settings of the remote config. No field of it is read yet.
 */
public final class SensorConfigProtos {

    private SensorConfigProtos() {
    }

    public static final class SensorConfig {
    }
}
