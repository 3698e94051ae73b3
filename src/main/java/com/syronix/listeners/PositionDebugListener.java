package com.syronix.listeners;

import com.google.android.gms.maps.model.LatLng;

/**
 * Tells which positions the smoothing of the blue dot accepts and which it rejects.
 */
public interface PositionDebugListener {
    void onValidPosition(LatLng position, double accuracy, long positionTime);

    void onInvalidPosition(LatLng position, double accuracy, long positionTime);
}
