package com.alrirex.android.sdk;

import android.os.Bundle;

/**
 * Receives the locations of an {@link IALocationManager}, on the main thread.
 */
public interface IALocationListener {

    void onLocationChanged(IALocation location);

    void onStatusChanged(String provider, int status, Bundle extras);
}
