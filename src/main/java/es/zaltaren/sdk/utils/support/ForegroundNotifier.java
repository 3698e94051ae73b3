package es.zaltaren.sdk.utils.support;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;

/**
 * Runs a service in the foreground with one notification, and tells whether a service is running.
 * It only stores the service when built, so it can be built before the service has a context.
 */
public final class ForegroundNotifier {

    static final int NOTIFICATION_ID = 5170;
    static final String CHANNEL_ID = "es.zaltaren.sdk.location";

    private final Service service;
    private NotificationManager notificationManager;

    public ForegroundNotifier(Service service) {
        this.service = service;
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void init() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    /**
     * Registers the channel of the foreground notification (Android 8 and later).
     */
    public void register() {
        init();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Location", NotificationManager.IMPORTANCE_LOW));
        }
    }

    public void unregister() {
        init();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.deleteNotificationChannel(CHANNEL_ID);
        }
    }

    /**
     * Readies the notification for a service that called neither init nor register.
     */
    public void startService() {
        register();
    }

    /**
     * A notification without a channel gets this one's, since Android 8 rejects it otherwise.
     */
    public void startForeground(Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notification.getChannelId() == null) {
            notification = Notification.Builder.recoverBuilder(service, notification).setChannelId(CHANNEL_ID).build();
        }
        service.startForeground(NOTIFICATION_ID, notification);
    }

    public void stopForeground() {
        service.stopForeground(true);
    }

    public void cancelNotification() {
        init();
        notificationManager.cancel(NOTIFICATION_ID);
    }
}
