/*
 * Drives RNMapView through its ViewManager the way a React Native host would. Properties are set
 * by name, and the events the view sends to JS are read back from the context's recorded calls,
 * filtered by event name. A venue server is started before each test. The main looper is advanced
 * by hand, often alongside real sleeps, so that background loading, location fixes and animations
 * progress. Most tests first set the venue and wait for its stores, then locate a path, navigate
 * or change floors. Teardown resets the process-wide selected venue on SyronixMapFragment.
 */
package com.bradalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.syronix.ui.SyronixMapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.jalmerex.syronix.libraryproject.ui.VenueHost;
import standin.VenueServer;

@RunWith(RobolectricTestRunner.class)
public class RNMapViewTest {

	/**
	 * Latitude first, while the refLocation strings passed as props put longitude first:
	 * "2.57693,49.0051841" is this same point.
	 */
	private static final LatLng DESK = new LatLng(49.0051841, 2.57693);
	private VenueServer server;
	private ActivityController<MainActivity> host;
	private ReactApplicationContext reactContext;
	private ViewManager<RNMapView> manager;
	private RNMapView view;

	@Before
	@SuppressWarnings("unchecked")
	public void startHost() throws Exception {
		server = VenueHost.startVenueServer();
		Context context = RuntimeEnvironment.getApplication();

		host = Robolectric.buildActivity(MainActivity.class).setup();
		reactContext = new ReactApplicationContext(context);
		reactContext.onResume(host.get());
		manager = new RNMapViewPackage().createViewManagers(reactContext).get(0);
		view = manager.createView(new ThemedReactContext(reactContext, host.get()));
		host.get().setContentView(view);
	}

	@After
	public void stop() {
		// Takes the activity through pause, stop and destroy so the view and its map fragment are
		// released before the server stops.
		host.pause().stop().destroy();
		server.stop();
		// the screens set the venue for every later map fragment of the process
		SyronixMapFragment.setSelectedVenueId(-1);
	}

	private void runUntil(BooleanSupplier done) throws InterruptedException {
		// At most 1000 rounds of 20 ms sleep and 100 ms of looper time, about 20 s real and 100 s
		// simulated; it stops early once done holds, and fails if done still does not hold.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	private List<Map<String, Object>> events(String name) {
		List<Map<String, Object>> found = new ArrayList<>();
		for (Object[] call : reactContext.getJSCalls()) {
			if (call[0].equals(name)) {
				// Payloads are copied to plain maps so the tests can index nested lists and maps;
				// a call without a payload is kept as null.
				found.add(call[1] == null ? null : ((WritableMap) call[1]).toHashMap());
			}
		}
		return found;
	}

	private void setProp(String name, Object value) {
		WritableMap props = Arguments.createMap();
		if (value instanceof String) {
			props.putString(name, (String) value);
		} else if (value instanceof Double) {
			props.putDouble(name, (Double) value);
		} else {
			// Anything that is not a String or a Double must be a WritableMap, so a plain int
			// value would fail the cast; numeric props are therefore written as 1.0 or 0.0.
			props.putMap(name, (WritableMap) value);
		}
		manager.updateProperties(view, props);
		// Runs what the property setter posted to the main looper before the caller checks the
		// result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void setVenue() throws InterruptedException {
		setProp("setToVenue", "1001,north");
		// The venue is ready for the tests once its stores event has been sent.
		runUntil(() -> !events("onReceivedStores").isEmpty());
	}

	private static WritableMap place(String refLocation, double floor, String name) {
		WritableMap place = Arguments.createMap();
		place.putString("refLocation", refLocation);
		place.putDouble("floor", floor);
		place.putString("name", name);
		return place;
	}

	private void locatePath(String from) throws InterruptedException {
		WritableMap path = Arguments.createMap();
		path.putMap("source", place("2.57693,49.0051841", 0, from));
		path.putMap("destination", place("2.5769595,49.0053863", 0, "Book Nook"));
		setProp("locatePathOnMapView", path);
		// Waits only for the first instructions event, so a second call in the same test returns
		// at once.
		runUntil(() -> !events("onReceiveInstructions").isEmpty());
	}

	private SyronixMapFragment fragment() {
		return (SyronixMapFragment) host.get().getSupportFragmentManager().findFragmentById(R.id.map_container);
	}

	private GoogleMap map() {
		GoogleMap[] map = new GoogleMap[1];
		// The callback runs through the main looper; if idling does not deliver it, map() returns
		// null.
		fragment().getMapAsync(googleMap -> map[0] = googleMap);
		shadowOf(Looper.getMainLooper()).idle();
		return map[0];
	}

	@Test
	@SuppressWarnings("unchecked")
	public void setsTheVenueAndSendsItsLevelsAndStores() throws Exception {
		assertEquals("RCTSyronixMap", manager.getName());
		setVenue();
		// Levels and stores come as lists of maps under their own keys, in the order checked here.
		List<Map<String, Object>> levels = (List<Map<String, Object>>) events("onReceiveLevels").get(0).get("levels");
		assertEquals("Ground", levels.get(0).get("name"));
		assertEquals("First", levels.get(1).get("name"));
		List<Map<String, Object>> stores = (List<Map<String, Object>>) events("onReceivedStores").get(0).get("stores");
		assertEquals("Cafe Aroma", stores.get(0).get("name"));
		assertEquals(10, stores.size());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void locatesAPathAndSendsItsInstructions() throws Exception {
		setVenue();
		locatePath("Information Desk");
		Map<String, Object> found = events("onReceiveInstructions").get(0);
		List<Map<String, Object>> instructions = (List<Map<String, Object>>) found.get("instructions");
		assertEquals(3, instructions.size());
		Map<String, Object> first = (Map<String, Object>) instructions.get(0).get("properties");
		assertEquals("Walk straight ahead for 10 m", first.get("instruction"));
		// Numeric props come back from the map conversion as doubles, hence 0.0.
		assertEquals(0.0, first.get("floor"));
		// The trailing space is part of the expected text.
		assertEquals("1 mins away ", found.get("estimatedTime"));
		// The step props are sent with 1.0 for next and 0.0 for previous; each is expected to make
		// text-to-speech speak the matching instruction.
		setProp("stepToNextIntruction", 1.0);
		assertEquals("Turn right and walk 2 m", spoken());
		setProp("stepToPreviousIntruction", 0.0);
		assertEquals("Walk straight ahead for 10 m", spoken());
	}

	@Test
	public void ignoresAPathWithoutADestination() {
		WritableMap path = Arguments.createMap();
		path.putMap("source", place("2.57693,49.0051841", 0, "Information Desk"));
		setProp("locatePathOnMapView", path);
	}

	@Test
	public void locatesAPathAgainAfterNavigationWasExited() throws Exception {
		setVenue();
		locatePath("Information Desk");
		view.findViewById(R.id.stop_navigation).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		locatePath("Information Desk");
		// locatePath returned at once because the first instructions event was still recorded, so
		// this waits for the second one.
		runUntil(() -> events("onReceiveInstructions").size() > 1);
		assertEquals(2, events("onReceiveInstructions").size());
	}

	private static String spoken() {
		// Null until some TextToSpeech instance has been created, for example while voice
		// instructions are muted.
		return ShadowTextToSpeech.getLastTextToSpeechInstance() == null ? null : shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
	}

	/**
	 * Commands are sent through the showStoreMarkerMapView prop as a map whose "target" names the
	 * action.
	 */
	private static WritableMap target(String target) {
		WritableMap data = Arguments.createMap();
		data.putString("target", target);
		return data;
	}

	/**
	 * Set only by the tests that call VenueHost.allowPositioning; fixAt needs it.
	 */
	private LocationManager locations;

	// The user closes it: on a device a second fade-out replaces the first, under Robolectric both run.
	private void closeCalibrationDialog() {
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel_icon).performClick();
		// 600 ms of looper time lets both fade-outs finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	// The map library takes a new position at most every 750 ms of real time, then animates the blue dot to it.
	private void fixAt(LatLng position, String floorPlanId) throws InterruptedException {
		// 800 ms of real sleep keeps each fix beyond the library's 750 ms limit, and 1100 ms of
		// looper time lets the dot's animation end; the fix has accuracy 3 and an optional floor
		// plan id.
		Thread.sleep(800);
		shadowOf(locations).simulateLocation(VenueHost.fix(position.latitude, position.longitude, 3, floorPlanId));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	@Test
	public void navigatesAlongThePathUntilArrival() throws Exception {
		locations = VenueHost.allowPositioning();
		setVenue();
		closeCalibrationDialog();
		fixAt(DESK, null);
		fixAt(DESK, null);
		// Coordinates are sent to JS as strings.
		assertEquals("49.0051841", events("onReceiveCurrentLocation").get(0).get("lat"));
		locatePath("My location");
		setProp("showStoreMarkerMapView", target("muteUnmuteVoiceInstructions"));
		// Muted, starting navigation speaks nothing; the second mute toggle unmutes, so the second
		// start speaks the first instruction.
		setProp("showStoreMarkerMapView", target("startMapNavigation"));
		assertNull(spoken());
		setProp("showStoreMarkerMapView", target("muteUnmuteVoiceInstructions"));
		setProp("showStoreMarkerMapView", target("startMapNavigation"));
		assertEquals("Walk straight ahead for 10 m", spoken());

		fixAt(new LatLng(49.005274, 2.576946), null);
		List<Map<String, Object>> steps = events("onReceivePathIndex");
		// A fix near the first turn moves navigation to path index 1 and speaks that step.
		assertEquals(1.0, steps.get(steps.size() - 1).get("path"));
		assertEquals("Turn right and walk 2 m", spoken());
		List<Map<String, Object>> status = events("onNavigationStatusUpdated");
		// metres left and minutes to walk them
		assertEquals("5.0", status.get(status.size() - 1).get("totalDistance"));
		assertEquals("4.0", status.get(status.size() - 1).get("totalTimeTaken"));
		fixAt(new LatLng(49.0053189, 2.5769536), null);
		// Extra looper time after the fix near the destination lets the arrival dialog appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		Dialog arrival = ShadowDialog.getLatestDialog();
		arrival.findViewById(R.id.ok_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming arrival sends the exit event with "true" as a string.
		assertEquals("true", events("onReceiveExitNavigation").get(0).get("Exit"));
	}

	@Test
	public void sendsTheUserLocationAndTheFloorOfItsRegion() throws Exception {
		locations = VenueHost.allowPositioning();
		setVenue();
		closeCalibrationDialog();
		// A long click on the map at the desk is expected to set the user location sent to JS.
		map().longClick(DESK);
		assertEquals("2.57693", events("onReceiveCurrentLocation").get(0).get("long"));
		fixAt(DESK, "plaza-fp-1");
		// A fix tagged with floor plan "plaza-fp-1" is reported as floor "1".
		assertEquals("1", events("onRecieveFloorChange").get(0).get("Floor"));
	}

	@Test
	public void showsSearchedStoresAndAStoreMarker() throws Exception {
		setVenue();
		WritableMap search = Arguments.createMap();
		WritableArray stores = Arguments.createArray();
		stores.pushString("B01");
		stores.pushString("A02");
		search.putArray("storeList", stores);
		setProp("ShowSearchedStoreONMap", search);
		// After the searched store codes are shown, the fragment is expected to display floor 1.
		assertEquals(1, fragment().getDisplayFloor());

		WritableMap marker = target("showStoreMarkerMapView");
		WritableMap store = place("2.576776,49.0053843", 0, "Cafe Aroma");
		store.putString("hours", "08:00-20:00");
		marker.putMap("store", store);
		setProp("showStoreMarkerMapView", marker);
		// The marker's position is the store's refLocation with its order swapped to latitude,
		// longitude; it must also be visible.
		runUntil(() -> hasMarker("Cafe Aroma", new LatLng(49.0053843, 2.576776)));
	}

	private boolean hasMarker(String title, LatLng position) {
		for (Marker marker : map().getMarkers()) {
			// A marker counts only when its title, exact position and visibility all match.
			if (title.equals(marker.getTitle()) && position.equals(marker.getPosition()) && marker.isVisible()) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void changesTheFloorAndCentresOnIt() throws Exception {
		setVenue();
		setProp("setToFloor", 1.0);
		// 500 ms lets the camera move to the floor finish before the target is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(1, fragment().getDisplayFloor());
		assertEquals(new LatLng(49.005274, 2.57693), map().getCameraPosition().target);
	}
}
