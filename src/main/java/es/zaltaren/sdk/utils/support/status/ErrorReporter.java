/*
 * Keeps one LocalBroadcastManager in a shared static field; setBroadcastManager replaces it, and
 * setting null stops all sending.
 */
package es.zaltaren.sdk.utils.support.status;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.location.LocationStatus;

/**
 * Sends the statuses and errors of the location sources on "ACTION_SENSOR_ERROR", where
 * location/service/LocationEventReceiver reads them. With no broadcast manager set, nothing is sent.
 */
public final class ErrorReporter {

    public static final String ACTION_SENSOR_ERROR = "es.zaltaren.sdk.utils.error.ACTION_SENSOR_ERROR";
    public static final String EXTRA_LOCATION_STATUS = "es.zaltaren.sdk.utils.error.EXTRA_LOCATION_STATUS";
    public static final String EXTRA_LOCATION_ERROR = "es.zaltaren.sdk.utils.error.EXTRA_LOCATION_ERROR";

    /**
     * Every access to this field happens inside a synchronized static method, so each report uses
     * the latest manager that was set.
     */
    private static LocalBroadcastManager broadcastManager;

    private ErrorReporter() {
    }

    public static synchronized void setBroadcastManager(LocalBroadcastManager manager) {
        broadcastManager = manager;
    }

    public static synchronized void report(LocationStatus status) {
        if (broadcastManager != null) {
            // Each broadcast carries only one of the two extras under the same action, so a
            // receiver tells a status from an error by which extra is present.
            broadcastManager.sendBroadcast(new Intent(ACTION_SENSOR_ERROR).putExtra(EXTRA_LOCATION_STATUS, status));
        }
    }

    public static synchronized void broadcastError(Error error) {
        if (broadcastManager != null) {
            broadcastManager.sendBroadcast(new Intent(ACTION_SENSOR_ERROR).putExtra(EXTRA_LOCATION_ERROR, error));
        }
    }
}
