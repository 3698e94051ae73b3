/*
 * Asks the location service to start positioning by sending a local broadcast whose "command"
 * extra is ACTION_START_POSITIONING.
 */
package es.zaltaren.sdk.location.indoor;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.zaltaren.sdk.location.ZaltarenLocationService;

/**
 * Sends the start command to the location service through a local broadcast.
 */
final class ServiceStartRunnable implements Runnable {

    private final ServiceBridge bridge;

    ServiceStartRunnable(ServiceBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void run() {
        Intent it = new Intent("fromActivityToServiceCommIntent");
        it.putExtra("action", "ZALTAREN_LOCATION_SERVICE_ACTIONS");
        it.putExtra("command", ZaltarenLocationService.ACTION_START_POSITIONING);

        // bridge.context is read when run executes, not at construction, so it must be set by
        // then. Local broadcasts stay inside this process.
        LocalBroadcastManager.getInstance(bridge.context).sendBroadcast(it);
    }
}
