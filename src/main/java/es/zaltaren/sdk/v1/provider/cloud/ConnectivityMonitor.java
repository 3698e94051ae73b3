package es.zaltaren.sdk.v1.provider.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.utils.support.status.ErrorReporter;

/**
 * Watches the network while positioning runs on the cloud: checkTask polls the active network
 * every CHECK_INTERVAL_MS, and receiver checks on a connectivity change. Losing the network is
 * reported once as NO_CONNECTION.
 */
public final class ConnectivityMonitor {

    static final long CHECK_INTERVAL_MS = 5000;

    public final Context context;
    public ConnectivityManager connectivityManager;
    public final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected = true;

    public final Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            check();
            handler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            check();
        }
    };

    public ConnectivityMonitor(Context context) {
        this.context = context;
    }

    private void check() {
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        boolean nowConnected = network != null && network.isConnected();
        if (connected && !nowConnected) {
            ErrorReporter.report(LocationStatus.NO_CONNECTION);
        }
        connected = nowConnected;
    }
}
