/*
 * Relays broadcast locations to the one LocationListener fixed at construction; only
 * onLocationChanged is called here.
 */
package es.zaltaren.sdk.location.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.model.location.Location;

/**
 * Hands the poses that the provider broadcasts on "ZALTAREN_POSE" to the listener.
 */
class LocationPoseReceiver extends BroadcastReceiver {

    private final LocationListener listener;

    LocationPoseReceiver(LocationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Location location = intent.getParcelableExtra("es.zaltaren.sdk.v1.provider.ZALTAREN_LOCATION");
        // A broadcast that lacks the location extra, or carries null, is dropped silently, so the
        // listener never receives null.
        if (location != null) {
            listener.onLocationChanged(location);
        }
    }
}
