/*
 * Turns local broadcasts into LocationListener calls: a status extra becomes onStatusChanged, and
 * otherwise a parcelable error becomes onError.
 */
package es.zaltaren.sdk.location.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.LocationStatus;

class LocationEventReceiver extends BroadcastReceiver {

    private static final String TAG = LocationEventReceiver.class.getSimpleName();

    private LocationListener listener;

    public LocationEventReceiver(LocationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }

        LocationStatus status = null;
        if (intent.hasExtra("es.zaltaren.sdk.utils.error.EXTRA_LOCATION_STATUS")) {
            // Read with getSerializableExtra, so senders must put a LocationStatus under this key.
            status = (LocationStatus) intent.getSerializableExtra("es.zaltaren.sdk.utils.error.EXTRA_LOCATION_STATUS");
        }
        es.zaltaren.sdk.error.Error error = bundle.getParcelable("es.zaltaren.sdk.utils.error.EXTRA_LOCATION_ERROR");
        // When both extras are present, only the status is delivered; intents with neither, or
        // with no extras at all, are dropped.
        if (status != null) {
            listener.onStatusChanged(status);
        } else if (error != null) {
            listener.onError(error);
        }
    }

}
