package com.alrirex.android.sdk._internal;

/**
 * An event for the chain: a Wi-Fi scan (types -100 and -101, payload a list of
 * {@link WifiScanResult}), a sensor event (the Android sensor type, payload a {@link SensorSample})
 * or a location (type {@link #TYPE_LOCATION}, payload a {@link LocationEvent}).
 */
public final class WifiScanReport {
    public static final int TYPE_LOCATION = -200;

    public final Type type;
    public final long timestamp;
    public final Object payload;

    public WifiScanReport(int type, long timestamp, Object payload) {
        this.type = new Type(type);
        this.timestamp = timestamp;
        this.payload = payload;
    }

    public boolean hasLocation() {
        return payload instanceof LocationEvent;
    }

    public static final class Type {
        private final int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
