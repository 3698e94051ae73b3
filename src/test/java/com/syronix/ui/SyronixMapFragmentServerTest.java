/*
 * Hosts SyronixMapFragment in a bare FragmentActivity whose base URL points at a venue server on a
 * free port, and checks loading, search, routing, navigation, promo zones, hit tests and the saved
 * blue dot. Listener interfaces are replaced by proxies from recorder that append each call's name
 * and arguments to events; await runs the main looper and the real clock until a named call shows
 * up, since server answers come in on other threads. walkTo places the blue dot no sooner than the
 * fragment takes a new position. tearDown restores the static zone exit time that one test lowers,
 * and stops the server.
 */
package com.syronix.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;
import com.syronix.R;
import com.google.android.gms.maps.model.Marker;
import com.syronix.listeners.PathRenderingListener;
import com.syronix.listeners.SyronixError;
import com.syronix.listeners.SyronixHitTestListener;
import com.syronix.listeners.SyronixMapListener;
import com.syronix.listeners.SyronixSearchListener;
import com.syronix.models.PathSegment;
import com.syronix.models.PathSegments;
import com.syronix.models.PromoZone;
import com.syronix.models.SearchPOI;
import com.syronix.models.VenueConstant;
import com.syronix.models.VenueInfo;
import com.syronix.search.SyronixSearchTask;
import com.syronix.services.IconImageDownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.VenueServer;

/**
 * The map fragment in a host activity, against the venue API stand-in serving the sample venue
 * (stubs/standin/venue): the jobs that ask the server.
 */
@RunWith(RobolectricTestRunner.class)
public class SyronixMapFragmentServerTest {
    /** Points of the sample venue, x metres east and y metres north of its south-west corner at the scale it was drawn in (40.416° N). */
    static LatLng at(double x, double y) {
        // One degree of latitude is taken as 111320 m and a degree of longitude as that times cos
        // 40.416°; at(10, 10) gives 49.0050943 + 10/111320 ≈ 49.0051841 and 2.576576 + 10/84748 ≈
        // 2.576694.
        return new LatLng(49.0050943 + y / 111320.0, 2.576576 + x / (111320.0 * Math.cos(Math.toRadians(40.416))));
    }

    /**
     * Copy-on-write because proxies may record calls from other threads while the test reads the
     * list.
     */
    final List<Object[]> events = new CopyOnWriteArrayList<>();
    VenueServer server;
    Context context;
    FragmentActivity activity;
    SyronixMapFragment fragment;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new VenueServer(0, new File(VenueServer.DEFAULT_DATA));
        Bundle metaData = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData;
        metaData.putString("com.syronix.API_BASE_URL", "http://127.0.0.1:" + server.getPort() + "/v16/bin/");
        // The venue code is static, so it is cleared here to keep one test's code out of the next.
        SyronixMapFragment.setSelectedVenueCode("");
    }

    @After
    public void tearDown() {
        // Back to the 60 s default after the promo-zone test lowered it.
        SyronixMapFragment.USER_ZONE_EXIT_TIME = 60 * 1000;
        server.stop();
    }

    @SuppressWarnings("unchecked")
    <T> T recorder(Class<T> type) {
        // Object's own methods are answered here and not recorded: equals by identity, hashCode by
        // identity hash, anything else with the type name.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class)
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getName();
            // Each call is stored as its name and its arguments, with an empty array for none.
            events.add(new Object[]{method.getName(), args == null ? new Object[0] : args});
            // Boolean methods answer false; all others answer null.
            return method.getReturnType() == boolean.class ? false : null;
        });
    }

    List<Object[]> calls(String name) {
        // Arguments of every recorded call with the given name, in the order the calls came.
        List<Object[]> found = new ArrayList<>();
        for (Object[] event : events)
            if (event[0].equals(name))
                found.add((Object[]) event[1]);
        return found;
    }

    Object[] last(String name) {
        List<Object[]> found = calls(name);
        // Fails with "no" and the name when the call never came.
        assertFalse("no " + name, found.isEmpty());
        return found.get(found.size() - 1);
    }

    /** Runs the main looper, and with it the results of the server calls, until the listener heard the call. */
    Object[] await(String name) throws InterruptedException {
        // At most 1000 rounds of 10 ms looper time and 10 ms real time, after which last fails if
        // the call still has not come.
        for (int i = 0; i < 1000 && calls(name).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return last(name);
    }

    /** Lets the given time pass on the main looper's clock and the real one. */
    void idle(long millis) throws InterruptedException {
        // Steps of 50 ms, so idle(1000) runs 20 rounds.
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    SyronixMapFragment startFragment() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new SyronixMapFragment();
        fragment.setMapListener(recorder(SyronixMapListener.class));
        // commitNow attaches the fragment at once, so it starts loading before the method returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    VenueInfo loadVenue() throws Exception {
        startFragment();
        // The venue info comes first, then the map; one more second lets the rest of the load
        // settle.
        VenueInfo venue = (VenueInfo) await("onVenueInfoReady")[0];
        await("onMapReady");
        idle(1000);
        return venue;
    }

    @Test
    public void loadsTheVenueFromTheServer() throws Exception {
        // An icon left from earlier labels, which the load must delete.
        File stale = new File(context.getDir("Syronix", Context.MODE_PRIVATE), "99.png");
        Files.write(stale.toPath(), new byte[]{1});
        VenueInfo venue = loadVenue();
        assertFalse("new labels drop the icons of the old ones", stale.exists());
        assertEquals("Sample Plaza", venue.getVenueObject().getString("mapname"));
        assertEquals(1001, venue.getVenueID());
        assertEquals(2, venue.getFloors().size());
        assertEquals("First", venue.getFloors().get(1).getName());
        assertEquals(10, venue.getMapAreas().size());
        ListView floors = fragment.getView().findViewById(R.id.syronix_floor_list);
        assertEquals(View.VISIBLE, floors.getVisibility());
        assertEquals(2, floors.getAdapter().getCount());
        assertEquals(1, fragment.getBaseMap().getTileOverlays().size());

        // the label icons come from the server, by the service the load started
        Intent started;
        // Skips the other services the load started until the icon downloader is reached.
        do {
            started = shadowOf((Application) context).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(IconImageDownloadService.class.getName()));
        // Robolectric only records started services, so the downloader is built and run here.
        Robolectric.buildService(IconImageDownloadService.class, started).create().startCommand(0, 1);
        File restroom = new File(context.getDir("Syronix", Context.MODE_PRIVATE), "3.png");
        for (int i = 0; i < 1000 && !restroom.exists(); i++)
            Thread.sleep(10);
        // Icon 3 must be byte for byte the restroom picture served from the data directory.
        assertArrayEquals(Files.readAllBytes(new File(VenueServer.DEFAULT_DATA, "icons/restroom.png").toPath()),
                Files.readAllBytes(restroom.toPath()));
    }

    @Test
    public void loadsAVenueByItsClientCode() throws Exception {
        // The client code is resolved to venue 1001 and kept in VenueConstant.
        SyronixMapFragment.setSelectedVenueCode("SAMPLE-PLAZA");
        startFragment();
        VenueInfo venue = (VenueInfo) await("onVenueInfoReady")[0];
        assertEquals(1001, venue.getVenueID());
        assertEquals("SAMPLE-PLAZA", VenueConstant.getInstance().getVenueCode());
    }

    @Test
    public void aVenueTheServerDoesNotKnowGivesTheVenueError() throws Exception {
        // 4242 is a venue id the server does not know.
        SyronixMapFragment.setSelectedVenueId(4242);
        startFragment();
        await("onVenueError");
        assertTrue(calls("onVenueInfoReady").isEmpty());
    }

    ArrayList<SearchPOI> search(VenueInfo venue, String text, boolean amenity, String zone) throws Exception {
        // Cleared so await sees only this search's calls.
        events.clear();
        new SyronixSearchTask(text, amenity, venue.getMapAreas(), activity, recorder(SyronixSearchListener.class), 1001,
                "sample-plaza-token", null, venue, zone).execute();
        @SuppressWarnings("unchecked")
        ArrayList<SearchPOI> found = (ArrayList<SearchPOI>) await("onSearchCompleted")[0];
        // The second argument of onSearchCompleted echoes the searched text.
        assertEquals(text, last("onSearchCompleted")[1]);
        assertEquals(1, calls("onSearchStarted").size());
        return found;
    }

    static List<String> names(List<SearchPOI> found) {
        List<String> names = new ArrayList<>();
        for (SearchPOI poi : found)
            names.add(poi.getResultText());
        return names;
    }

    @Test
    public void searchesTheVenueByTextAndByAmenity() throws Exception {
        VenueInfo venue = loadVenue();
        // "aroma coffee" matches two areas; limited to the zone "south", "coffee" matches only
        // one.
        assertEquals(Arrays.asList("Cafe Aroma", "Food Court"), names(search(venue, "aroma coffee", false, null)));
        assertEquals(Arrays.asList("Food Court"), names(search(venue, "coffee", false, "south")));
        ArrayList<SearchPOI> restrooms = search(venue, "Restroom", true, null);
        assertEquals(Arrays.asList("Restroom", "Restroom"), names(restrooms));
        assertEquals(at(10, 10).latitude, restrooms.get(0).getPoint().latitude, 1e-6);
        // With the user placed on floor 1 near at(45, 10), the restroom at at(40, 8) ranks ahead
        // of the one at at(10, 10).
        walkTo(at(45, 10), 1);
        assertEquals("the user's building comes first", at(40, 8).latitude,
                search(venue, "Restroom", true, null).get(0).getPoint().latitude, 1e-6);
        assertTrue(search(venue, "nothing-like-this", false, null).isEmpty());
    }

    PathSegments findRoute(LatLng from, int fromFloor, LatLng to, int toFloor) throws Exception {
        fragment.findRoute(from, to, fromFloor, toFloor, new PathOptions(activity), recorder(PathRenderingListener.class), false, false);
        PathSegments route = (PathSegments) await("onPathFindingCompleted")[0];
        await("onPathRenderingComplete");
        return route;
    }

    @Test
    public void findsARouteUpTheElevatorDrawsItAndStepsThroughIt() throws Exception {
        loadVenue();
        fragment.setErrorListener(recorder(SyronixError.class));
        PathSegments route = findRoute(at(12.5, 32.5), 0, at(15, 32.5), 1);
        List<String> steps = new ArrayList<>();
        for (PathSegment segment : route.getPathSegmentList())
            steps.add(segment.getFloor() + " " + segment.getInstructions());
        assertEquals(Arrays.asList("0 Walk straight ahead for 13 m", "0 Turn left and walk 35 m", "0 Turn left and walk 7 m",
                "1 Take the elevator to First, then walk 7 m", "1 Turn right and walk 33 m",
                "1 Turn right and walk 13 m to your destination"), steps);
        assertEquals("Elevator", route.getPathSegmentList().get(3).getRouteType());
        // The step lengths add up to 13 + 35 + 7 + 7 + 33 + 13 = 108 m, allowed within 2 m.
        assertEquals(108, route.getDistanceToDestination(), 2);
        assertFalse(fragment.getBaseMap().getPolylines().isEmpty());
        assertEquals(1, calls("onPathFindingStarted").size());

        fragment.startNavigation();
        // Step 4 lies on floor 1, so stepping to it switches the shown floor to 1.
        fragment.stepToInstruction(4);
        idle(1000);
        assertEquals("the step's floor is shown", 1, fragment.getDisplayFloor());
        // The route has 6 steps, so index 9 is out of range; the exception goes to the error
        // listener set before routing instead of being thrown.
        fragment.stepToInstruction(9);
        assertTrue("the route's options tell the error listener", last("OnError")[0] instanceof IndexOutOfBoundsException);
    }

    @Test
    public void aRouteToAFloorWithoutPathsIsNotFound() throws Exception {
        loadVenue();
        // Floor 5 has no paths, so only the failure is reported, with the text "path not found".
        fragment.findRoute(at(12.5, 32.5), at(15, 32.5), 0, 5, new PathOptions(activity), recorder(PathRenderingListener.class), false, false);
        assertEquals("path not found", await("onPathFindingFailed")[0]);
        assertTrue(calls("onPathFindingCompleted").isEmpty());
    }

    /**
     * Real-clock time of the last drawn fix; 0 at the start, so the first walkTo does not wait.
     */
    long lastFixDrawn;

    /**
     * A fix of the blue dot, given when the fragment takes one (750 ms on the real clock after it drew the last)
     * and drawn (the dot slides there in 500 ms on the looper's clock).
     */
    void walkTo(LatLng position, int floor) throws Exception {
        // Waits out what is left of the update interval: drawn 300 ms ago with a 750 ms interval,
        // it sleeps 450 ms.
        Thread.sleep(Math.max(0, lastFixDrawn + SyronixMapFragment.USER_POSITION_UPDATE_INTERVAL - System.currentTimeMillis()));
        fragment.setBlueDot(position, floor, 2);
        // 600 ms of looper time covers the 500 ms slide of the dot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        lastFixDrawn = System.currentTimeMillis();
    }

    @Test
    public void navigatesTheRouteStepByStepUntilItArrives() throws Exception {
        loadVenue();
        PathSegments route = findRoute(at(12, 25), 0, at(32.5, 32.5), 0);
        assertEquals(3, route.getPathSegmentList().size());
        walkTo(at(12, 24), 0);
        fragment.startNavigation();
        // at(28, 20) lies along the second step, so the index moves to 1 and the status reports
        // what is left.
        walkTo(at(28, 20), 0);
        assertEquals(1, last("onIndexChanged")[0]);
        assertEquals("Turn left and walk 17 m", ((PathSegment) last("onIndexChanged")[1]).getInstructions());
        NavigationStatusUpdate status = (NavigationStatusUpdate) last("onNavigationStatusUpdated")[0];
        // what is left of this step (at most 17 m) and the last step (12.5 m)
        assertTrue(status.getDistanceToDestination() > 12.5 && status.getDistanceToDestination() < 29.5);

        // Three fixes at the same off-path point give exactly one deviation call.
        for (int i = 0; i < 3; i++)
            walkTo(at(22, 36), 0);
        assertEquals(1, calls("onUserPositionDeviatedFromPath").size());
        // at(32.4, 31) is about 1.5 m from the destination at(32.5, 32.5), close enough to arrive.
        walkTo(at(32.4, 31), 0);
        assertEquals(1, calls("onDestinationReached").size());
    }

    @Test
    public void aPromoZoneShowsItsCurrentOffersOnEntryAndIsLeftAfterTheExitTime() throws Exception {
        // A 1 s exit time keeps the test from waiting the 60 s default.
        SyronixMapFragment.USER_ZONE_EXIT_TIME = 1000;
        loadVenue();
        walkTo(at(12, 22), 0);
        PromoZone zone = (PromoZone) await("onPromoZoneEntered")[0];
        assertEquals("A01", zone.getZoneId());
        assertEquals("the expired offer is left out", 1, zone.getOffers().size());

        // the exit time counts from the entry, on the real clock
        Thread.sleep(SyronixMapFragment.USER_ZONE_EXIT_TIME + 1);
        // at(53, 27) lies outside zone A01 and inside the elevator's region, so both events come
        // with this one fix.
        walkTo(at(53, 27), 0);
        assertEquals(zone, last("onPromoZoneExited")[0]);
        assertEquals("Elevator", last("onFloorChangeRegionEntered")[0]);
    }

    @Test
    public void theTravelatorsComeFromTheVenueAskedForNotTheOneCachedLast() throws Exception {
        // Elevator data cached for another venue, 77, must not be returned for venue 1001.
        MapHelper.savePreferences(context, "SyronixVenueElevator", "{\"venueId\":77,\"features\":[{\"properties\":"
                + "{\"attrs-title\":\"Old Lift\",\"IID\":\"Z1\",\"level\":0},\"geometry\":{\"type\":\"Point\",\"coordinates\":[0,0]}}]}");
        assertEquals("A05", MapHelper.getVenueTravelator(1001, "sample-plaza-token", context, false).get(0).getTravelId());
    }

    @Test
    public void theHitTestAsksTheServerForTheVenueBounds() throws Exception {
        SyronixHitTestListener inside = recorder(SyronixHitTestListener.class);
        // 10 m west of the south-west corner counts as inside the venue and 30 m west as outside.
        SyronixMapFragment.isInsideVenue(at(-10, 50), 1001, context, inside);
        assertEquals(true, await("onHitTestComplete")[0]);
        // Cleared so await waits for the second answer instead of returning the first.
        events.clear();
        SyronixMapFragment.isInsideVenue(at(-30, 50), 1001, context, inside);
        assertEquals(false, await("onHitTestComplete")[0]);
    }

    @Test
    public void theBlueDotComesBackWhereItWasLeft() throws Exception {
        loadVenue();
        // The floor and the dot's position are kept when the activity finishes, and a new fragment
        // shows floor 1 with a marker of z-index 2 at that position.
        fragment.changeFloor(1);
        walkTo(at(40, 20), 1);
        activity.finish();

        events.clear();
        loadVenue();
        assertEquals(1, fragment.getDisplayFloor());
        boolean found = false;
        for (Marker marker : fragment.getBaseMap().getMarkers())
            found |= marker.getZIndex() == 2 && Math.abs(marker.getPosition().latitude - at(40, 20).latitude) < 1e-7;
        assertTrue(found);
    }
}
