package com.jalmerex.syronix.libraryproject.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;

import standin.VenueServer;

/**
 * What the app screen's and the RN view's tests and starts share: an online device and the
 * stand-in servers on this machine.
 */
public final class VenueHost {

	private VenueHost() {
	}

	/** The device has an internet connection. */
	public static void goOnline() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
		shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
	}

	/** A venue API stand-in on a free port, which the map library's base-URL setting points at; online. */
	public static VenueServer startVenueServer() throws Exception {
		VenueServer server = new VenueServer(0, new File(VenueServer.DEFAULT_DATA));
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
				.applicationInfo.metaData.putString("com.syronix.API_BASE_URL",
						"http://127.0.0.1:" + server.getPort() + "/v16/bin/");
		goOnline();
		return server;
	}

	/** Every stand-in server on its own port, as standin.Servers starts them; online. */
	public static void startServers() throws InterruptedException {
		Thread servers = new Thread(() -> {
			try {
				standin.Servers.main(new String[0]);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		servers.setDaemon(true);
		servers.start();
		goOnline();
		Thread.sleep(1000);
	}
}
