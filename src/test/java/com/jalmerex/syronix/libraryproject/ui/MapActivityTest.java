/*
 * Drives the map screen under Robolectric against a venue API server started fresh for each test,
 * opening it at a store of venue 1001 and checking what it shows as the user taps, long-presses,
 * searches, picks floors, routes and navigates. Each test opens the activity through open or
 * openAtStore, then advances the main looper with runUntil, click or idleFor, so that server
 * answers, posted work and animations land before anything is asserted. Long-presses on the map
 * place the user, and moveUserTo spaces them out in real time. After each test the activity is
 * destroyed, the server stopped and the process-wide selected venue reset.
 */
package com.jalmerex.syronix.libraryproject.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import android.widget.TextView;


import com.jalmerex.syronix.libraryproject.R;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.LatLng;
import com.jalmerex.syronix.libraryproject.components.CustomViewpager;
import com.syronix.ui.SyronixMapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.VenueServer;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

	/**
	 * Point used as the user's position: long-pressed to place the user before routing, and given
	 * as GPS fixes in the calibration test, where a map marker is expected exactly on it.
	 */
	private static final LatLng DESK = new LatLng(49.0051841, 2.57693);
	private VenueServer server;
	/**
	 * Set only by open; stays null in a test that fails before opening, which stop checks for.
	 */
	private ActivityController<MapActivity> controller;
	private MapActivity activity;

	@Before
	public void startVenueServer() throws Exception {
		// startVenueServer points the map library's base URL at this server's free port and marks
		// the device online, so every request of the screen goes to it.
		server = VenueHost.startVenueServer();
	}

	@After
	public void stop() {
		if (controller != null) {
			// Runs the rest of the activity lifecycle, in the order Android requires, before the
			// server goes away.
			controller.pause().stop().destroy();
		}
		server.stop();
		// the screens set the venue for every later map fragment of the process
		SyronixMapFragment.setSelectedVenueId(-1);
	}

	private void open(String storeId) {
		// storeID picks the store the screen locates once the venue has loaded, as the A01 test
		// shows with its area band.
		Intent intent = new Intent().putExtra("selectedVenue", 1001).putExtra("storeID", storeId);
		// setup() takes the activity through create, start and resume and makes it visible, so its
		// views can be found and clicked straight away.
		controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
		activity = controller.get();
	}

	private void runUntil(BooleanSupplier done) throws InterruptedException {
		// The condition is checked before each round, so an already true condition costs nothing;
		// otherwise each round gives server threads 20 ms of real time and then runs 100 ms of
		// looper time, for at most about 20 s of real time and 100 s of looper time.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		// Only the view's own visibility counts; a visible view inside a hidden parent still
		// passes.
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private GoogleMap map() {
		// A one-element array because the lambda can only write to an effectively final local.
		GoogleMap[] map = new GoogleMap[1];
		((SyronixMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_container))
				.getMapAsync(googleMap -> map[0] = googleMap);
		// The map arrives through a callback; idling lets a posted callback run, and if it still
		// has not run the method returns null.
		shadowOf(Looper.getMainLooper()).idle();
		return map[0];
	}

	private void click(int id) {
		// performClick returns true only when a click listener is set, so the assertion also fails
		// for a view nobody listens to.
		assertTrue(activity.findViewById(id).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void openAtStore(String storeId) throws InterruptedException {
		open(storeId);
		// The area band appears only after the venue has loaded and the store was located, so
		// every later step can rely on both.
		runUntil(() -> shown(R.id.map_area_info_container));
	}

	@Test
	public void opensTheVenueAndLocatesTheStore() throws Exception {
		openAtStore("A01");
		assertEquals("Cafe Aroma", text(R.id.map_area_name));
		assertEquals("08:00-20:00", text(R.id.map_area_timing));
		assertTrue(shown(R.id.rel_outer_floorList_container));
	}

	@Test
	public void tapShowsTheAreaBandAndBackClosesBandsInOrder() throws Exception {
		openAtStore("A01");
		// The tap falls inside another area's shape, so the band switches from the store opened at
		// to that area.
		map().click(new LatLng(49.0053863, 2.5769595));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Book Nook", text(R.id.map_area_name));
		// The first back closes the area band; the second closes the directions panel; only the
		// third finishes the screen.
		activity.onBackPressed();
		assertFalse(shown(R.id.map_area_info_container));
		click(R.id.rel_get_directions);
		assertTrue(shown(R.id.top_navigation_detail_container));
		activity.onBackPressed();
		assertFalse(shown(R.id.top_navigation_detail_container));
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void routesFromTheBandAndNavigatesWithSpokenSteps() throws Exception {
		openAtStore("A01");
		// The long-press places the user at DESK and the tap picks the destination, so the band's
		// start icon routes from the user to that area.
		map().longClick(new LatLng(49.0051841, 2.57693));
		map().click(new LatLng(49.0053863, 2.5769595));
		shadowOf(Looper.getMainLooper()).idle();
		click(R.id.start_map_area_icon);
		runUntil(() -> shown(R.id.navigation_detail_container));
		CustomViewpager pager = activity.findViewById(R.id.navigation_pager);
		// More than one page means the route was split into several steps, one page each.
		assertTrue(pager.getAdapter().getCount() > 1);
		click(R.id.start_navigation);
		assertTrue(shown(R.id.stop_navigation));
		assertTrue(shown(R.id.navigation_pager));
		// Turning to page 1 speaks that step's instruction aloud.
		pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertEquals("Turn right and walk 2 m", speech.getLastSpokenText());

		// With the volume off, going back to page 0 speaks nothing, so the last spoken text is
		// still page 1's; turning it on and returning to page 1 speaks that step again.
		click(R.id.navigation_volume_button);
		pager.setCurrentItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Turn right and walk 2 m", speech.getLastSpokenText());
		click(R.id.navigation_volume_button);
		pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Turn right and walk 2 m", speech.getLastSpokenText());

		click(R.id.stop_navigation);
		// 300 ms of looper time lets the panels' closing run before their visibility is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertFalse(shown(R.id.navigation_pager));
		assertFalse(shown(R.id.navigation_detail_container));
	}

	@Test
	public void routesBetweenTheChosenSourceAndDestination() throws Exception {
		openAtStore("A01");
		// Closes the area band opened at the start, as in the back-press test, before the
		// directions panel is opened.
		activity.onBackPressed();
		click(R.id.rel_get_directions);
		// Choosing both ends is enough to start routing; no further button is clicked.
		pick(R.id.source_location, "Cafe", "Cafe Aroma");
		pick(R.id.destination_location, "Tech", "Tech Store");
		runUntil(() -> shown(R.id.navigation_detail_container));
		assertTrue(((CustomViewpager) activity.findViewById(R.id.navigation_pager)).getAdapter().getCount() > 1);
	}

	/**
	 * Types into the field, waits for the suggestions adapter, which fills asynchronously, to have
	 * a row, checks that the first row names the expected area, then calls the item-click listener
	 * as a user's tap would, with a null parent.
	 */
	private void pick(int field, String typed, String area) throws InterruptedException {
		AutoCompleteTextView view = activity.findViewById(field);
		view.setText(typed);
		runUntil(() -> view.getAdapter().getCount() > 0);
		// With no view to recycle the adapter builds a fresh row, which here is a TextView
		// carrying the area's name.
		View row = view.getAdapter().getView(0, null, (ViewGroup) view.getParent());
		assertEquals(area, ((TextView) row).getText().toString());
		view.getOnItemClickListener().onItemClick(null, row, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void searchesThroughTheSearchScreenAndShowsWhatItFound() throws Exception {
		openAtStore("A01");
		click(R.id.search_icon);
		// Robolectric records the started activity without running it, so the search screen is
		// built from the recorded intent and its result is handed back by hand.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		SearchScreen search = Robolectric.buildActivity(SearchScreen.class, request.intent).setup().get();
		EditText field = (EditText) ((ViewGroup) ((ViewGroup) search.findViewById(android.R.id.content))
				.getChildAt(0)).getChildAt(0);
		ListView results = findList(search);
		// Searching an empty field finds nothing, so the screen stays open.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertFalse("nothing found, nothing to return", search.isFinishing());
		field.setText("Restroom");
		// The sample venue has two restrooms, so the list is complete once it holds 2 rows.
		runUntil(() -> results.getAdapter().getCount() == 2);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(search.isFinishing());
		// Delivers the search screen's result intent as if the search screen had returned it,
		// under the request's own intent.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		// The map marks the results with the clear-search button and a toast naming what was
		// found.
		runUntil(() -> shown(R.id.clear_search_container) && ShadowToast.showedToast("Restroom found"));

		click(R.id.search_icon);
		request = shadowOf(activity).getNextStartedActivityForResult();
		// Opened with searchedText already set, the list fills without typing; tapping its only
		// row returns that area and the map shows its band.
		search = Robolectric.buildActivity(SearchScreen.class, request.intent.putExtra("searchedText", "Book"))
				.setup().get();
		ListView found = findList(search);
		runUntil(() -> found.getAdapter().getCount() == 1);
		shadowOf(found).performItemClick(0);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		runUntil(() -> shown(R.id.map_area_info_container));
		assertEquals("Book Nook", text(R.id.map_area_name));
	}

	private void routeToBookNookFromTheDesk() throws InterruptedException {
		// A02 is the store the route ends at, per the method name; the long-press puts the user at
		// DESK before the band's start icon routes there.
		openAtStore("A02");
		map().longClick(DESK);
		click(R.id.start_map_area_icon);
		runUntil(() -> shown(R.id.navigation_detail_container));
		click(R.id.start_navigation);
	}

	// The map library takes a new position at most every 750 ms of real time, then animates the blue dot to it.
	private void moveUserTo(LatLng position) throws InterruptedException {
		// 800 ms is more than the 750 ms the library waits between positions, so each long-press
		// here is taken.
		Thread.sleep(800);
		map().longClick(position);
		// One second of looper time lets the blue dot finish moving to the new position.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	@Test
	public void promptsToRerouteWhenTheUserLeavesThePath() throws Exception {
		routeToBookNookFromTheDesk();
		// The same off-path point is given three times before the reroute prompt is expected.
		for (int i = 0; i < 3; i++) {
			moveUserTo(new LatLng(49.0051043, 2.576646));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		// The negative button is the one that leads to a fresh route, which the wait on the
		// navigation panel confirms.
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		runUntil(() -> shown(R.id.navigation_detail_container));
	}

	@Test
	public void aClosedReroutePromptStaysClosed() throws Exception {
		routeToBookNookFromTheDesk();
		for (int i = 0; i < 3; i++) {
			moveUserTo(new LatLng(49.0051043, 2.576646));
		}
		// After a cancel, another second of position handling must not bring the prompt back.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void showsTheArrivalDialogAtTheDestination() throws Exception {
		routeToBookNookFromTheDesk();
		// The last point of the drawn route line is its end; reaching it shows the arrival dialog
		// within 1100 ms.
		List<LatLng> path = map().getPolylines().get(0).getPoints();
		moveUserTo(path.get(path.size() - 1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		Dialog arrival = ShadowDialog.getLatestDialog();
		assertTrue(arrival.isShowing());
		// OK closes the dialog and ends navigation, hiding its panel.
		arrival.findViewById(R.id.ok_button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertFalse(arrival.isShowing());
		assertFalse(shown(R.id.navigation_detail_container));
	}

	@Test
	public void switchesTheFloorFromTheFloorList() throws Exception {
		openAtStore("A01");
		assertEquals("LEVEL Ground", text(R.id.selected_level));
		click(R.id.rel_outer_floorList_container);
		// The floor list opens in a popup with its own window, outside the activity's view tree,
		// hence the search over all windows.
		ListView floors = (ListView) inWindows(R.id.floor_list);
		shadowOf(floors).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("LEVEL First", text(R.id.selected_level));
		// Picking a floor closes the popup, so no window holds the list any more.
		assertNull(inWindows(R.id.floor_list));
	}

	@Test
	public void showsTheOffersBubbleInAPromoZone() throws Exception {
		openAtStore("A01");
		activity.onBackPressed();
		// The long-press places the user inside a promo zone; the bubble's text starts with the
		// offer count, 1, and the bubble hides after about 5 s, checked at 5100 ms.
		map().longClick(new LatLng(49.0052843, 2.576726));
		runUntil(() -> shown(R.id.offerBubble));
		assertTrue(text(R.id.offer_bubble_text).startsWith("1 "));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
		assertFalse(shown(R.id.offerBubble));
	}

	@Test
	public void placesTheUserFromLocationFixesAfterCalibration() throws Exception {
		LocationManager locations = VenueHost.allowPositioning();
		// The last known fix is set before opening, so the screen finds it as soon as it starts
		// positioning.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, VenueHost.fix(DESK.latitude, DESK.longitude, 5, null));
		openAtStore("A01");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		Dialog calibration = ShadowDialog.getLatestDialog();
		TextView message = calibration.findViewById(R.id.location_message);
		assertEquals("Trying to locate you.", message.getText().toString());

		// A single fresh fix does not yet finish calibration; the second one does, and the blue
		// dot then sits exactly at DESK.
		shadowOf(locations).simulateLocation(VenueHost.fix(DESK.latitude, DESK.longitude, 5, null));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(calibration.isShowing());
		assertNotEquals("Yay! We found you!", message.getText().toString());
		shadowOf(locations).simulateLocation(VenueHost.fix(DESK.latitude, DESK.longitude, 5, null));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals("Yay! We found you!", message.getText().toString());
		boolean blueDot = false;
		for (Marker marker : map().getMarkers()) {
			blueDot |= marker.getPosition().equals(DESK);
		}
		assertTrue(blueDot);
		// The calibration dialog closes on its own within a further 2500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertFalse(calibration.isShowing());
	}

	@Test
	public void doesNotPositionAUserMoreThan1000MetresFromTheVenue() throws Exception {
		LocationManager locations = VenueHost.allowPositioning();
		// 49.0143 − 49.0051841 ≈ 0.00912° of latitude, at about 111320 m per degree ≈ 1015 m north
		// of DESK, just past the 1000 m of the test's name.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, VenueHost.fix(49.0143, 2.57693, 5, null));
		openAtStore("A01");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals("User location found outside of venue", ShadowToast.getTextOfLatestToast());
		// Whatever dialog was shown last has no location message, so no calibration dialog was
		// opened.
		assertNull("no calibration dialog", ShadowDialog.getLatestDialog().findViewById(R.id.location_message));
	}

	@Test
	public void resetsTheCompassToNorth() throws Exception {
		openAtStore("A01");
		activity.onBackPressed();
		map().longClick(DESK);
		// Bearing 45 turns the map off north, which shows the rotation indicator; tapping it turns
		// the camera back to bearing 0 within 2500 ms and hides it.
		map().moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(DESK, 19, 0, 45)));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(R.id.map_rotation_indicator));
		click(R.id.map_rotation_indicator);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals(0, map().getCameraPosition().bearing, 0);
		assertFalse(shown(R.id.map_rotation_indicator));
	}

	// A view shown in any window, such as a popup's.
	private static View inWindows(int id) {
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		// Checks every root view the window manager holds and returns the first match, or null
		// when no window has the id.
		for (String name : windows.getViewRootNames()) {
			View view = windows.getRootView(name).findViewById(id);
			if (view != null) {
				return view;
			}
		}
		return null;
	}

	private static ListView findList(Activity screen) {
		// Relies on the search screen's layout: its root is the first child of the content view,
		// and the list is that root's second child.
		ViewGroup content = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		return (ListView) content.getChildAt(1);
	}
}
