package com.bradalia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.jalmerex.syronix.libraryproject.ui.VenueHost;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The RN view's example (README, Starts): plays the React Native host's part with the view's
 * package (context on MainActivity, the ViewManager, props set by name) against the stand-in
 * servers, and prints the events the view emits to JS. Not a test: surefire runs it only when
 * named with -Dtest.
 */
@RunWith(RobolectricTestRunner.class)
public class RNMapViewExample {

	@Test
	public void run() throws Exception {
		VenueHost.startServers();

		MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
		ReactApplicationContext reactContext = new ReactApplicationContext(host);
		reactContext.onResume(host);
		@SuppressWarnings("unchecked")
		ViewManager<RNMapView> manager = new RNMapViewPackage().createViewManagers(reactContext).get(0);
		RNMapView view = manager.createView(new ThemedReactContext(reactContext, host));
		host.setContentView(view);

		WritableMap props = Arguments.createMap();
		props.putString("setToVenue", "1001,north");
		manager.updateProperties(view, props);
		run(reactContext, 3);

		WritableMap source = Arguments.createMap();
		source.putString("refLocation", "2.57693,49.0051841");
		source.putDouble("floor", 0);
		source.putString("name", "Information Desk");
		WritableMap destination = Arguments.createMap();
		destination.putString("refLocation", "2.5769595,49.0053863");
		destination.putDouble("floor", 0);
		destination.putString("name", "Book Nook");
		WritableMap path = Arguments.createMap();
		path.putMap("source", source);
		path.putMap("destination", destination);
		props = Arguments.createMap();
		props.putMap("locatePathOnMapView", path);
		manager.updateProperties(view, props);
		run(reactContext, 3);

		props = Arguments.createMap();
		props.putDouble("setToFloor", 1);
		manager.updateProperties(view, props);
		run(reactContext, 1);
	}

	// Runs the main looper for a while and prints the events sent to JS meanwhile.
	private static void run(ReactApplicationContext reactContext, int seconds) throws InterruptedException {
		for (int step = 0; step < seconds * 10; step++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		for (Object[] event : reactContext.getJSCalls()) {
			System.out.println("event " + event[0] + ": " + event[1]);
		}
		reactContext.getJSCalls().clear();
	}
}
