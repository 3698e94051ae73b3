/*
 * Runs in the background to restart the sensor controller under a location request's settings and,
 * if the request asks for it, put the notifier into the foreground. It stops the controller,
 * writes three values from the request into the shared Settings2 singleton, starts the controller
 * again, and only then deals with the notification. The constructor supplies the request,
 * controller and notifier, and each run uses them in that fixed order.
 */
package es.zaltaren.sdk.v1;

import android.app.Notification;
import android.content.Context;
import android.os.AsyncTask;

import androidx.core.app.NotificationCompat;

import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.fusion.SensorsController;
import es.zaltaren.sdk.location.fusion.config.Settings2;
import es.zaltaren.sdk.utils.support.ForegroundNotifier;

class ForegroundServiceTask extends AsyncTask{

    private LocationRequest request;
    private SensorsController controller;
    private ForegroundNotifier notifier;

    ForegroundServiceTask(LocationRequest request, SensorsController controller, ForegroundNotifier notifier) {
        this.request = request;
        this.controller = controller;
        this.notifier = notifier;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // execute() must be given a Context; it is read only when the request supplies no
        // notification.
        Context context = (Context) objects[0];
        // Restart the sensors with the settings of the request
        controller.stop();
        Settings2.getInstance().setBeaconEnabled(request.useWifi());
        Settings2.getInstance().setWifiEnabled(request.useBle());
        Settings2.getInstance().setMotionMode(request.getMotionMode());
        // The controller is started only after all three Settings2 values are written, so anything
        // it reads from Settings2 while starting already holds this request's values.
        controller.start();
        if (request.useForegroundService()){
            Notification notification = request.getForegroundServiceNotification();
            // A request with no notification of its own gets an empty one built from the passed
            // Context, so startForeground is never handed null.
            if (notification == null){
                notification =
                        new NotificationCompat.Builder(context)
                                .build();
            }
            // The foreground state is dropped before the service is started, so each run re-enters
            // the foreground with this run's notification.
            notifier.stopForeground();
            notifier.startService();
            notifier.startForeground(notification);
        }
        // The task returns nothing; its whole effect is on the controller, Settings2 and the
        // notifier.
        return null;
    }
}
