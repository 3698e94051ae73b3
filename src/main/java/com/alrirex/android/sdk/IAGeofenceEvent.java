package com.alrirex.android.sdk;

/**
 * A geofence event that an event sink may receive. Nothing produces one yet.
 */
public final class IAGeofenceEvent {
}
