/*
 * Produces device status messages for a MessageListener. StatusTask reports whether the screen is
 * interactive, and ReportTask reports the battery level. Each task stamps the current time and
 * device ID onto a ZaltarenMessage. Both are inner classes that read the outer context and
 * listener, so they are created from a StatusReporter instance and scheduled by the caller on the
 * public timers.
 */
package es.zaltaren.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.v1.messages.Messages;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer tasks that build SCREEN and battery-level status messages and pass them to the listener.
 * This class never sets the timers or running after construction.
 */
public final class StatusReporter {

    final Context context;
    private final MessageListener listener;
    public Timer statusTimer;
    public Timer reportTimer;
    public boolean running;

    public StatusReporter(Context context, MessageListener listener) {
        this.context = context;
        this.listener = listener;
        running = false;
    }

    /**
     * Null-safe; Timer.cancel also discards any tasks still scheduled on that timer.
     */
    public static void cancelTimer(Timer timer) {
        if (timer != null) {
            timer.cancel();
        }
    }

    public interface MessageListener {
        void onMessage(Messages.ZaltarenMessage message);
    }

    @SuppressWarnings("deprecation")
    public final class StatusTask extends TimerTask {

        @Override
        public void run() {
            boolean screenOn;
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // isInteractive exists from API 20 (KITKAT_WATCH); older devices fall back to the
            // deprecated isScreenOn, which is why deprecation warnings are suppressed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                screenOn = powerManager.isInteractive();
            } else {
                screenOn = powerManager.isScreenOn();
            }
            Messages.Feature.Builder feature = Messages.Feature.newBuilder()
                    .setFeature(Messages.Feature.Features.SCREEN)
                    .setActive(screenOn);
            Messages.Status.Builder status = Messages.Status.newBuilder().setFeature(feature);
            Messages.ZaltarenMessage.Builder message = Messages.ZaltarenMessage.newBuilder()
                    .setTimestamp(System.currentTimeMillis())
                    .setMac(ZaltarenSdk.getDeviceID())
                    .setStatus(status);

            // The constructor accepts a null listener, in which case the built message is simply
            // discarded.
            if (listener != null) {
                listener.onMessage(message.build());
            }
        }
    }

    public final class ReportTask extends TimerTask {

        @Override
        public void run() {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // With a null receiver this only returns the current sticky battery intent without
            // registering anything; if there is none, the task sends nothing.
            Intent intent = context.registerReceiver(null, intentFilter);
            if (intent == null) {
                return;
            }
            // The value is -1 when the extra is absent and is forwarded unchanged; it is not
            // divided by EXTRA_SCALE.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            Messages.BatteryLevel.Builder batteryLevel =
                    Messages.BatteryLevel.newBuilder().setLevel(level);
            Messages.Status.Builder status =
                    Messages.Status.newBuilder().setBatteryLevel(batteryLevel);
            Messages.ZaltarenMessage.Builder message =
                    Messages.ZaltarenMessage.newBuilder()
                            .setTimestamp(System.currentTimeMillis())
                            .setMac(ZaltarenSdk.getDeviceID())
                            .setStatus(status);
            if (listener != null) {
                listener.onMessage(message.build());
            }
        }
    }
}
