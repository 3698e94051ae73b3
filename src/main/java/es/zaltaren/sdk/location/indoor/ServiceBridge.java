/*
 * Turns local broadcasts from the location service into LocationCallback calls. The int "command"
 * extra chooses status, location or error handling, and the payload comes from a matching extra.
 * While callback is null, events are dropped. The class also reports whether the location service
 * is running, using the stored context.
 */
package es.zaltaren.sdk.location.indoor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.zaltaren.sdk.location.ZaltarenLocationService;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.utils.support.ForegroundNotifier;
import es.zaltaren.sdk.v1.ZaltarenError;

class ServiceBridge {

    static final String TAG = ServiceBridge.class.getSimpleName();

    LocationCallback callback;

    Context context;

    LocalBroadcastManager broadcastManager;

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Commands: 1 = status changed, 2 = location changed, 3 = error
            int command = intent.getIntExtra("command", 0);

            if (command == ZaltarenLocationService.CALLER_STATUS_COMMAND) {
                // Any status other than 0, 1 or 2 falls through the switch and is reported as
                // INITIALIZING, the preset on the next line. That includes the default 5 used when
                // the extra is missing.
                int status = intent.getIntExtra("status", 5);
                ServiceState state = ServiceState.INITIALIZING;
                switch (status) {
                    case 1: {
                        state = ServiceState.INITIALIZING;
                        break;
                    }
                    case 2: {
                        state = ServiceState.STARTED;
                        break;
                    }
                    case 0: {
                        state = ServiceState.STOPPED;
                        break;
                    }
                }
                if (callback != null)
                    callback.onStatus(state);

            } else if (command == ZaltarenLocationService.CALLER_LOCATION_COMMAND) {
                // Unlike the error branch, the location is forwarded without a null check, so
                // onLocation can receive null when the extra is absent.
                Location location = intent.getParcelableExtra("location");

                if (callback != null)
                    callback.onLocation(location);

            } else if (command == ZaltarenLocationService.CALLER_ERROR_COMMAND) {
                ZaltarenError error = intent.getParcelableExtra("error");
                // Error broadcasts without a payload are dropped instead of forwarded.
                if (error != null && callback != null) {
                    callback.onError(error);
                }
            }
        }
    };

    /**
     * Reads the context field, so context must be set before this is called.
     */
    boolean isServiceRunning() {
        return ForegroundNotifier.isServiceRunning(context, ZaltarenLocationService.class);
    }
}
