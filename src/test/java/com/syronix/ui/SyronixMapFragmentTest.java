/*
 * Tests the map fragment under Robolectric, hosted in a FragmentActivity, with the venue's getmap,
 * venuestore and labels answers stored in default shared preferences and no active network.
 * Listeners are dynamic proxies that append each call's name and arguments to one shared list, and
 * tests read them back with calls and last. Because results arrive through the main looper and
 * background threads, tests pump the looper with await, until or idle before asserting. setUp runs
 * before each test; a test then starts the fragment directly or through loadedFragment, which also
 * waits for the first camera move to finish.
 */
package com.syronix.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileProvider;
import com.syronix.R;
import com.syronix.common.SyronixTileProvider;
import com.syronix.listeners.FindPOIListener;
import com.syronix.listeners.PositionDebugListener;
import com.syronix.listeners.SyronixError;
import com.syronix.listeners.SyronixMapListener;
import com.syronix.listeners.SyronixNetworkMonitorListener;
import com.syronix.models.MapArea;
import com.syronix.services.IconImageDownloadService;
import com.syronix.models.VenueInfo;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The map fragment held by a host activity, with the venue in the library's cache and no network, so no
 * venue server is asked.
 */
@RunWith(RobolectricTestRunner.class)
public class SyronixMapFragmentTest {
    /**
     * Written into the cached getmap, venuestore and labels entries so all three match the venue
     * the fragment loads; the loading test checks getVenueID against it.
     */
    static final int VENUE = 1001;
    /**
     * Each entry is {method name, argument array or null}; copy-on-write lets calls iterate the
     * list while a recorder appends to it, with no ConcurrentModificationException.
     */
    final List<Object[]> events = new CopyOnWriteArrayList<>();
    Context context;
    FragmentActivity activity;
    SyronixMapFragment fragment;

    static JSONObject fixture() throws Exception {
        try (InputStream in = SyronixMapFragmentTest.class.getResourceAsStream("/syronix/venue.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Puts the venue where MapHelper caches the getmap, venuestore and labels answers. */
    static void cacheVenue(Context context, int venueId) throws Exception {
        JSONObject venue = fixture();
        // Both entries get the same id so the cached venue and its areas agree with the labels
        // entry written below.
        venue.getJSONObject("getmap").put("venueId", venueId);
        venue.getJSONObject("venuestore").put("venueId", venueId);
        // Each key holds a JSON array with a single entry, and the labels are wrapped with their
        // venueId; commit writes synchronously, so the values are in place before the fragment
        // starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("SyronixVenueInfo", new JSONArray().put(venue.getJSONObject("getmap")).toString())
                .putString("areaList", new JSONArray().put(venue.getJSONObject("venuestore")).toString())
                .putString("allLabel", new JSONArray().put(new JSONObject().put("venueId", venueId).put("labels", venue.getJSONArray("labels"))).toString())
                .commit();
    }

    /**
     * The cast holds because the proxy implements exactly the requested interface.
     */
    @SuppressWarnings("unchecked")
    <T> T recorder(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // equals, hashCode and toString are answered here by identity and the interface name
            // and are not recorded, so only listener calls reach the event list.
            if (method.getDeclaringClass() == Object.class)
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getName();
            // args is null for a method without parameters; calls turns that into an empty array.
            events.add(new Object[]{method.getName(), args});
            // A boolean method gets false, since a null return cannot be unboxed; the label-tap
            // test relies on this false to see the fragment's own default behaviour.
            return method.getReturnType() == boolean.class ? false : null;
        });
    }

    /**
     * Argument arrays of every recorded call with this name, oldest first.
     */
    List<Object[]> calls(String name) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] event : events)
            if (event[0].equals(name))
                found.add(event[1] == null ? new Object[0] : (Object[]) event[1]);
        return found;
    }

    /**
     * Arguments of the most recent call with this name; the test fails with "no <name>" when there
     * was none.
     */
    Object[] last(String name) {
        List<Object[]> found = calls(name);
        assertFalse("no " + name, found.isEmpty());
        return found.get(found.size() - 1);
    }

    /** Runs the main looper (and with it the background tasks' results) until the listener heard the call. */
    void await(String name) throws InterruptedException {
        // Up to 1000 rounds of running due main-looper tasks plus a 10 ms real sleep, about ten
        // seconds in all, so results that background threads post back get delivered.
        for (int i = 0; i < 1000 && calls(name).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse("no " + name, calls(name).isEmpty());
    }

    /** Runs the main looper until the condition holds (labels are drawn by background tasks). */
    void until(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 200 steps of 50 ms, about ten seconds on both clocks, before the condition is
        // asserted.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            idle(50);
        assertTrue(what, condition.getAsBoolean());
    }

    /** Lets the given time pass, on the main looper's clock and the real one (background tasks, throttles). */
    void idle(long millis) throws InterruptedException {
        // Steps of 50 ms, rounded up: a request of 120 ms runs steps at 0, 50 and 100, so 150 ms
        // pass on each clock.
        for (long waited = 0; waited < millis; waited += 50) {
            // idleFor moves the paused looper's clock forward and runs delayed tasks that fall
            // due, such as throttled redraws; the sleep gives background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The selected venue code is static, so it is cleared before each test.
        SyronixMapFragment.setSelectedVenueCode("");
        // With no active network info the fragment must take the venue from the cache.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        cacheVenue(context, VENUE);
    }

    SyronixMapFragment startFragment() {
        // setup takes the activity through create, start and resume, so the fragment is added to a
        // resumed host.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new SyronixMapFragment();
        // The listener is set before the fragment is added so no early callback is missed.
        fragment.setMapListener(recorder(SyronixMapListener.class));
        // commitNow attaches the fragment synchronously, running its view creation before
        // returning.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    @Test
    public void loadsTheVenueFromTheCacheAndShowsItsDefaultFloor() throws Exception {
        startFragment();
        await("onVenueInfoReady");
        await("onMapReady");
        VenueInfo venue = (VenueInfo) last("onVenueInfoReady")[0];
        assertEquals("Test Hall", venue.getVenueObject().getString("mapname"));
        assertEquals(2, venue.getFloors().size());
        assertEquals(3, venue.getMapAreas().size());
        assertEquals(VENUE, venue.getVenueID());

        GoogleMap map = fragment.getBaseMap();
        // No base map is drawn; the floor comes from the single tile overlay checked below.
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
        ListView floors = fragment.getView().findViewById(R.id.syronix_floor_list);
        assertEquals(View.VISIBLE, floors.getVisibility());
        assertEquals(2, floors.getAdapter().getCount());
        assertEquals(1, map.getTileOverlays().size());
        assertEquals(1, map.getPolygons().size());
        // The camera move to the initial position is animated, so time must pass before it is
        // read.
        idle(1000);
        assertEquals(19f, map.getCameraPosition().zoom, 0.01);
        assertEquals(venue.getInitialPosition(), map.getCameraPosition().target);
        assertEquals("the listener hears the camera", venue.getInitialPosition(), ((CameraPosition) last("onCameraChanged")[0]).target);
        assertFalse(calls("onCameraIdle").isEmpty());
    }

    /**
     * Waits for the venue and the map, then one second for the camera, so later tests start from
     * floor 0 at its initial position.
     */
    SyronixMapFragment loadedFragment() throws Exception {
        startFragment();
        await("onVenueInfoReady");
        await("onMapReady");
        idle(1000);
        return fragment;
    }

    /**
     * Labels are drawn as titled markers; returns the first marker with this title, or null.
     */
    Marker markerTitled(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers())
            if (title.equals(marker.getTitle()))
                return marker;
        return null;
    }

    @Test
    public void unknownVenueWithoutNetworkGivesTheVenueErrorAndTheErrorListenerHearsIt() throws Exception {
        // Venue 4242 is not in the cache and there is no network, so loading cannot succeed.
        SyronixMapFragment.setSelectedVenueId(4242);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new SyronixMapFragment();
        fragment.setMapListener(recorder(SyronixMapListener.class));
        fragment.setErrorListener(recorder(SyronixError.class));
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        await("onVenueError");
        await("OnError");
        assertTrue(calls("onVenueInfoReady").isEmpty());
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.syronix_floor_list).getVisibility());
    }

    @Test(expected = RuntimeException.class)
    public void aFragmentWithoutAnyVenueRefusesToStart() throws Exception {
        // Removes the venue id from the app's manifest meta-data; with no selected code either,
        // starting the fragment throws.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData.remove("com.syronix.VENUE_ID");
        startFragment();
    }

    @Test
    public void changesFloorFromTheCallAndFromTheFloorList() throws Exception {
        loadedFragment();
        GoogleMap map = fragment.getBaseMap();
        // changeFloor returns false when the asked floor is already shown.
        assertFalse("the floor shown already", fragment.changeFloor(0));
        assertTrue(fragment.changeFloor(1, SyronixMapFragment.FLOOR_CHANGE_REASON_USER_EXPLICIT));
        assertEquals(1, last("onFloorChanged")[0]);
        assertEquals(1, fragment.getDisplayFloor());
        // Floor 1 has no outline polygon in the fixture, so the polygon count drops to zero.
        assertEquals("the first floor has no outline", 0, map.getPolygons().size());
        assertEquals(1, map.getTileOverlays().size());
        // The tile URL fills in floor 1's tileset name, zoom 18, x 3 and y 5, plus the access
        // token.
        assertEquals("http://127.0.0.1:1/tiles/hall-1/18/3/5.png?access_token=tok",
                ((SyronixTileProvider) map.getTileOverlays().get(0).getTileProvider()).getTileUrl(3, 5, 18).toString());

        ListView floors = fragment.getView().findViewById(R.id.syronix_floor_list);
        // Measuring and laying out gives the list a size before the item click.
        floors.measure(0, 0);
        floors.layout(0, 0, 200, 400);
        // the list shows the top floor first
        floors.performItemClick(floors.getAdapter().getView(1, null, floors), 1, 1);
        assertEquals(0, last("onFloorListItemClick")[0]);
        assertEquals(0, last("onFloorChanged")[0]);
        assertEquals(1, map.getPolygons().size());
    }

    @Test
    public void findsAPoiOnItsFloorAndShowsItsMarker() throws Exception {
        loadedFragment();
        FindPOIListener found = recorder(FindPOIListener.class);
        // The lower-case id still finds area A02, the book store on floor 1, and the fragment
        // switches to that floor.
        fragment.findPOIOnMap("a02", found);
        assertEquals("Book Store", ((MapArea) last("onPOIFound")[0]).getName());
        assertEquals(1, fragment.getDisplayFloor());
        fragment.findPOIOnMap("nowhere", found);
        // An unknown id reaches onFailed with this message instead of onPOIFound.
        assertEquals("POI with given id not found.", last("onFailed")[0]);

        // Looks the coffee area up in the loaded venue; it lies on floor 0, so showing it moves
        // back there.
        MapArea coffee = fragment.getBaseMap() == null ? null : MapHelper.getMapArea((VenueInfo) last("onVenueInfoReady")[0], "A01");
        fragment.showPOIMarker(coffee);
        idle(3000);
        assertEquals(0, fragment.getDisplayFloor());
        GoogleMap map = fragment.getBaseMap();
        assertTrue(fragment.isPOIMarkerVisible());
        // Clicks each marker whose tag is the Integer 0.
        for (Marker marker : map.getMarkers())
            if (Integer.valueOf(0).equals(marker.getTag()))
                map.clickMarker(marker);
        assertEquals("a tap on the POI marker is told", "A01", ((MapArea) last("onMarkerClicked")[1]).getAreaId());
        // Changing floor still succeeds while a POI marker is shown.
        assertTrue("a POI marker holds no floor", fragment.changeFloor(1));
        assertFalse("it shows on its own floor only", fragment.isPOIMarkerVisible());
        fragment.removePOIMarker();
        // After the marker is removed, the way back to floor 0 is open again.
        assertTrue(fragment.changeFloor(0));
    }

    @Test
    public void highlightsSearchedPoisAndClearsThem() throws Exception {
        loadedFragment();
        // Only ids that name an area come back, in the order asked; ZZZ is dropped.
        String[] shown = fragment.showSearchedPOIsOnMap(new String[]{"A01", "A03", "ZZZ"});
        assertArrayEquals(new String[]{"A01", "A03"}, shown);
        // The static highlight list keeps all three ids, the unknown one included.
        assertEquals("an unknown id is highlighted too", 3, MapHelper.highlightedPOIs.size());
        GoogleMap map = fragment.getBaseMap();
        // Info Point has no label of its own, so a search highlight gives it a pin, drawn by a
        // background task.
        until("the area without a label gets a pin", () -> markerTitled(map, "Info Point") != null);
        map.clickMarker(markerTitled(map, "Coffee Corner"));
        assertEquals("A01", ((MapArea) last("onSearchedPOISelected")[0]).getAreaId());
        // Tapping a highlighted label goes to onSearchedPOISelected instead of onMarkerClicked.
        assertTrue("a search result is no plain marker tap", calls("onMarkerClicked").isEmpty());

        fragment.clearSearchedPOIs();
        // Clearing sets the static highlight list to null, and the pin is removed afterwards.
        assertNull(MapHelper.highlightedPOIs);
        until("the pin goes", () -> markerTitled(map, "Info Point") == null);
    }

    @Test
    public void tapsFindTheAreaUnderThemAndLabelTapsTheirArea() throws Exception {
        loadedFragment();
        GoogleMap map = fragment.getBaseMap();
        // This point lies inside the coffee corner's outline on floor 0.
        map.click(new LatLng(40.4161, -3.7038));
        assertEquals("A01", ((MapArea) last("onMapClick")[1]).getAreaId());
        map.click(new LatLng(40.4163, -3.7034));
        // The book store's outline is on floor 1, so a tap on floor 0 finds no area.
        assertNull("the book store is upstairs", last("onMapClick")[1]);
        map.longClick(new LatLng(40.4161, -3.7038));
        // A long click at the coffee corner's point reports no area.
        assertNull(last("onMapLongClick")[1]);

        await("onCameraIdle");
        // Labels appear only after the camera settles and a background task draws them.
        until("the label is drawn", () -> markerTitled(map, "Coffee Corner") != null);
        Marker label = markerTitled(map, "Coffee Corner");
        map.clickMarker(label);
        assertEquals("A01", ((MapArea) last("onMarkerClicked")[1]).getAreaId());
        assertTrue("the default behaviour opens the info window", label.isInfoWindowShown());
    }

    @Test
    public void theBlueDotFollowsTheFixesAndTheCompassTurnsIt() throws Exception {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // A rotation vector sensor is added before the fragment loads, so the fragment finds it
        // when it registers for compass updates.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        loadedFragment();
        GoogleMap map = fragment.getBaseMap();
        // Places the dot on floor 0; the accuracy circle takes the third argument, 4, as its
        // radius.
        fragment.setBlueDot(new LatLng(40.4161, -3.7038), 0, 4);
        assertEquals(1, map.getCircles().size());
        Circle accuracy = map.getCircles().get(0);
        assertEquals(4, accuracy.getRadius(), 0);

        idle(1000);
        fragment.setBlueDot(new LatLng(40.4162, -3.7035), 0, 6);
        idle(1000);
        Marker dot = null;
        // The blue dot is the flat marker drawn at z-index 2.
        for (Marker marker : map.getMarkers())
            if (marker.isFlat() && marker.getZIndex() == 2)
                dot = marker;
        assertEquals(new LatLng(40.4162, -3.7035), dot.getPosition());
        // The same circle is reused, with its radius updated to the new accuracy of 6.
        assertEquals(6, accuracy.getRadius(), 0);

        // Moves the camera away first so centering has a visible effect.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.4160, -3.7040), 18));
        idle(500);
        // Animates the camera onto the dot at zoom 20, so two seconds pass before checking.
        fragment.centerBlueDot(20);
        idle(2000);
        assertEquals(dot.getPosition(), map.getCameraPosition().target);
        assertEquals(20, map.getCameraPosition().zoom, 0.01);
        assertTrue(fragment.changeFloor(1));
        assertFalse("the dot shows on the user's floor only", dot.isVisible());

        // the device turned a quarter to the left: its top points west
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[]{0, 0, (float) Math.sin(Math.PI / 4)}).setTimestamp(1).build());
        // The bearing arrives as a boxed Double in the first argument.
        double bearing = (double) last("onUserBearingChanged")[0];
        assertEquals(270, bearing, 2);
    }

    @Test
    public void tellsTheNetworkMonitorListenerWhileResumed() throws Exception {
        startFragment();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        fragment.setNetworkMonitorListener(recorder(SyronixNetworkMonitorListener.class));
        // Pausing and resuming registers the network monitoring again; with no active network, the
        // listener hears onUnavailable exactly once.
        fragment.onPause();
        fragment.onResume();
        assertEquals(1, calls("onUnavailable").size());
        // A fake network with id 7 is handed to each callback the fragment registered.
        Network network = ShadowNetwork.newInstance(7);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
            callback.onAvailable(network);
        assertEquals(network, last("onAvailable")[0]);
        fragment.onPause();
        // Pausing unregisters every network callback.
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void labelsGetTheIconsThatTheDownloadServiceFetches() throws Exception {
        MockWebServer icons = new MockWebServer();
        Bitmap icon = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The server answers the first request with a 30×30 PNG.
        icons.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        icons.start();
        JSONObject venue = fixture();
        // Points the first label's icon at the mock server; only the labels key is rewritten, and
        // the rest of the cache stays from setUp.
        venue.getJSONArray("labels").getJSONObject(0).put("icon", icons.url("/icons/1.png").toString());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("allLabel",
                new JSONArray().put(new JSONObject().put("venueId", VENUE).put("labels", venue.getJSONArray("labels"))).toString()).commit();
        loadedFragment();
        GoogleMap map = fragment.getBaseMap();
        until("the label is drawn", () -> markerTitled(map, "Coffee Corner") != null);
        // Height of the label without its icon, compared below once the icon arrives.
        int plainHeight = markerTitled(map, "Coffee Corner").getIcon().getBitmap().getHeight();

        Intent download = null;
        // Drains the queue of started services and keeps the last intent aimed at the icon
        // download service.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (started.getComponent().getClassName().equals(IconImageDownloadService.class.getName()))
                download = started;
        // Robolectric records started services without running them, so the service is run here
        // with the fragment's intent.
        Robolectric.buildService(IconImageDownloadService.class, download).create().startCommand(0, 1);
        // The downloaded icon lands in the app's private Syronix directory, and the test waits up
        // to ten seconds for it.
        File file = new File(context.getDir("Syronix", Context.MODE_PRIVATE), "1.png");
        for (int i = 0; i < 500 && !file.exists(); i++)
            Thread.sleep(20);
        assertTrue(file.exists());
        until("the label shows its icon", () -> markerTitled(map, "Coffee Corner").getIcon().getBitmap().getHeight() > plainHeight);
        icons.shutdown();
    }

    @Test
    public void smoothingHoldsTheBlueDotUntilAJumpIsConfirmed() throws Exception {
        JSONObject venue = fixture().getJSONObject("getmap").put("venueId", VENUE);
        // The venue's Android settings select the steady smoothing logic with these four values;
        // only the getmap entry is replaced.
        venue.getJSONObject("customSettingAndroid").put("IndoorLocationSmothingLogic", "steady").put("steady", new JSONObject()
                .put("stabilizeDistance", 5).put("readingValidTimeInterval", 60).put("invalidStabilizeDistance", 10).put("invalidStabilizeCount", 2));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("SyronixVenueInfo", new JSONArray().put(venue).toString()).commit();
        loadedFragment();
        // The debug listener is set after loading, so it hears only the fixes below.
        fragment.setPositionDebugListener(recorder(PositionDebugListener.class));
        LatLng start = new LatLng(40.4161, -3.7038);
        LatLng jump = new LatLng(40.4163, -3.7038);
        fragment.setBlueDot(start, 0, 3);
        // The second fix is 0.00002° of latitude, about 2.2 m, from the first; both are reported
        // valid.
        fragment.setBlueDot(new LatLng(40.41612, -3.7038), 0, 3);
        assertEquals(2, calls("onValidPosition").size());
        fragment.setBlueDot(jump, 0, 3);
        // The jump is 0.0002° of latitude, about 22 m, from the start; two such fixes in a row are
        // held back as invalid.
        fragment.setBlueDot(jump, 0, 3);
        assertEquals("a far fix is held back", 2, calls("onInvalidPosition").size());
        // A third fix at the same far point is accepted, and the dot moves there.
        fragment.setBlueDot(jump, 0, 3);
        assertEquals("fixes that agree on the jump confirm it", jump, last("onValidPosition")[0]);
    }

    @Test
    public void anOfflineVenueDrawsItsFloorFromTheMbtilesOnTheDevice() throws Exception {
        // Meta-data switches the fragment to reading floors from MBTiles files on the device.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData.putBoolean("com.syronix.OFFLINE_MAP", true);
        File folder = new File(context.getDir("SyronixMap", Context.MODE_PRIVATE), "offlineMap");
        folder.mkdirs();
        // The file name uses floor 0's tileset name, as floor 1's tile URL uses hall-1.
        SQLiteDatabase tiles = SQLiteDatabase.openOrCreateDatabase(new File(folder, "hall-0.mbtiles"), null);
        tiles.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        // One tile at zoom 19, column 5, row 7, with three bytes of data.
        tiles.execSQL("INSERT INTO tiles VALUES (19, 5, 7, ?)", new Object[]{new byte[]{1, 2, 3}});
        tiles.close();
        loadedFragment();
        TileProvider floor = fragment.getBaseMap().getTileOverlays().get(0).getTileProvider();
        // MBTiles rows count from the south, so map row (2^19 − 1 − 7) = 524280 reads table row 7.
        assertArrayEquals("rows count from the south", new byte[]{1, 2, 3}, floor.getTile(5, (1 << 19) - 1 - 7, 19).data);
        // Map row 7 reads table row 524280, which is absent, so NO_TILE is returned.
        assertEquals(TileProvider.NO_TILE, floor.getTile(5, 7, 19));
    }
}
