/*
 * An IntentService that drives the shared SensorsController for calibration. The static start and
 * stop methods first update Settings2 and then queue an intent whose "command" extra is "start" or
 * "stop". The worker thread maps that extra to a command and starts or stops the sensor registry,
 * one intent at a time in arrival order. ZaltarenCalibrationManager calls start when a calibration
 * begins and stop when it ends.
 */
package es.zaltaren.sdk.v1;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import es.zaltaren.sdk.internal.InternalComponents;
import es.zaltaren.sdk.location.fusion.SensorsController;
import es.zaltaren.sdk.location.fusion.config.Settings2;

@SuppressWarnings("deprecation")
public class CalibrationService extends IntentService {

    private final String tag = this.getClass().getSimpleName();

    /**
     * Beacon identifiers are cleared right away on the caller's thread, while the sensors are
     * stopped later, when the worker thread handles the queued intent.
     */
    public static void stop(Context context){
        Settings2.getInstance().clearBeaconIdentifiers();
        Intent intent = new Intent(context, CalibrationService.class);
        intent.putExtra("command","stop");
        context.startService(intent);
    }

    public static void start(Context context, boolean beaconsEnabled, boolean wifiEnabled){
        // Settings are written before the intent is queued, so they are already in place when the
        // worker thread starts the sensors.
        // The scanners read the two flags crosswise (WifiScanner reads isBeaconEnabled), as the
        // location path sets them.
        Settings2.getInstance().setBeaconEnabled(wifiEnabled);
        Settings2.getInstance().setWifiEnabled(beaconsEnabled);
        Intent intent = new Intent(context, CalibrationService.class);
        intent.putExtra("command","start");
        context.startService(intent);
    }

    public CalibrationService() {
        super("CalibrationService");

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Codes are 0 (none), 1 (start) and 2 (stop); a null intent or any other string leaves 0,
        // so the switch does nothing.
        int command = 0; //none
        if (intent != null) {
            String commandString = intent.getStringExtra("command");
            if (commandString.equals("start")) command = 1;
            else if (commandString.equals("stop")) command = 2;
        }

        switch (command){
            case 1:
                start();
                break;

            case 2:
                stop();
                break;
        }
    }

    private void start(){
        SensorsController sr = InternalComponents.getSensorRegistry();

        // A start while the registry is already STARTED is ignored. In any other state, stop()
        // runs first so start() always begins from a stopped registry.
        if (!sr.state.equals(SensorsController.State.STARTED)) {
            sr.stop();
            sr.start();
        }
    }

    private void stop(){
        // If stop() throws, release() is skipped; the exception is only printed, so the worker
        // thread keeps running.
        try {
            SensorsController sr = InternalComponents.getSensorRegistry();
            sr.stop();
            sr.release();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
