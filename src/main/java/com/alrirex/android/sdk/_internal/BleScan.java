package com.alrirex.android.sdk._internal;

import android.os.ParcelUuid;

import java.util.Map;

/**
 * One BLE sighting: the device address, rssi, wall-clock time in milliseconds, and either an
 * identity or its service data.
 */
public final class BleScan {
    public String address;
    public int rssi;
    public long timestamp;
    public BeaconIdentity identity;
    public Map<ParcelUuid, byte[]> serviceData;
}
