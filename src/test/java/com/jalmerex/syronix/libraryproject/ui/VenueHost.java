package com.jalmerex.syronix.libraryproject.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;

import standin.VenueServer;

/**
 * What the app screen's and the RN view's tests and starts share: an online device that may
 * position its user, and the stand-in servers on this machine.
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

	/**
	 * The device as a phone that may position its user: location permission granted, GPS on,
	 * an accelerometer and a magnetometer. Returns its location service, which takes the fixes.
	 */
	public static LocationManager allowPositioning() {
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locations = application.getSystemService(LocationManager.class);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		SensorManager sensors = application.getSystemService(SensorManager.class);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		return locations;
	}

	/** A GPS fix taken now; floorPlanId, when not null, names the floor plan it lies on. */
	public static Location fix(double latitude, double longitude, float accuracy, String floorPlanId) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		if (floorPlanId != null) {
			Bundle extras = new Bundle();
			extras.putString("floorPlanId", floorPlanId);
			location.setExtras(extras);
		}
		return location;
	}
}
