/*
 * Drives the v1 data-manager API end to end against a local SdkServer. setUp starts the server
 * with port 0 and reads the real port back through getPort. It then points ZaltarenLogin's
 * dashboard URL at that server, logs in by API key and invalidates the cache. Callbacks hand
 * results back through Received collectors or one-slot arrays. Each test passes Await.until a
 * condition on those results before asserting. The building() helper runs first in most tests,
 * because every per-building call needs a ZaltarenBuilding from the list fetch.
 */
package es.zaltaren.sdk.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import cz.msebera.android.httpclient.Header;
import es.zaltaren.sdk.utils.support.ParameterBag;
import es.zaltaren.sdk.communication.fetch.BuildingModelProviderFactory;
import es.zaltaren.sdk.internal.InternalComponents;
import es.zaltaren.sdk.model.location.building.MapInfo;
import es.zaltaren.sdk.utils.support.BuildingMapCache;
import standin.SdkServer;

/**
 * The v1 data jobs, from ZaltarenLogin against the SDK's server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ZaltarenDataManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private SdkServer server;
    private ZaltarenDataManager manager;

    @Before
    public void setUp() throws Exception {
        server = new SdkServer(0, new File(SdkServer.DEFAULT_DATA), new File("target/v1-uploads"));
        // Set before login so that the data manager that login returns talks to this server's
        // port.
        ZaltarenLogin.setDashboardUrl("http://127.0.0.1:" + server.getPort());
        manager = ZaltarenLogin.login(context, "demo@example.com", "demo-api-key");
        // Clears cached data so a test gets this server's answers rather than data cached by an
        // earlier test.
        manager.invalidateCache();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Collects what a list fetch hands back. */
    static final class Received<T> implements ZaltarenResponseHandler<T> {
        /**
         * Stays null until onListReceived fires; await treats a non-null list or a non-zero error
         * as completion.
         */
        List<T> list;
        /**
         * Holds the HTTP status passed to onErrorReceived, and 0 means no error has arrived yet.
         */
        int error;

        @Override
        public void onListReceived(List<T> list) {
            this.list = list;
        }

        @Override
        public void onErrorReceived(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            error = statusCode;
        }

        /**
         * Returns once either callback has fired, and fails the test with the status code as the
         * mismatch if the error callback came instead of the list.
         */
        List<T> await() throws Exception {
            Await.until(() -> list != null || error != 0);
            assertEquals(0, error);
            return list;
        }
    }

    /**
     * Takes the first building of the list, which the assertions below expect to be id 1, 'Sample
     * Centre'.
     */
    private ZaltarenBuilding building() throws Exception {
        Received<ZaltarenBuilding> buildings = new Received<>();
        manager.fetchBuildings(buildings);
        return buildings.await().get(0);
    }

    @Test
    public void loginByKeyFetchesTheBuildings() throws Exception {
        ZaltarenBuilding building = building();
        assertEquals("Sample Centre", building.getName());
        assertEquals(1, building.getId());
    }

    @Test
    public void loginByUserAndPasswordRightWrongAndWithoutConnection() throws Exception {
        // Each handler callback appends one word, so the list's size counts the answered logins
        // and its order records which path each took.
        final List<String> results = new ArrayList<>();
        ZaltarenLoginResponseHandler handler = new ZaltarenLoginResponseHandler() {
            // Records 'login' only when password login hands back the same instance that the key
            // login in setUp returned.
            @Override public void onLogin(ZaltarenDataManager dataManager) { results.add(dataManager == manager ? "login" : "other"); }
            @Override public void onWrongLogin() { results.add("wrong"); }
            @Override public void onConnectionError() { results.add("connection"); }
        };
        ZaltarenLogin.login(context, "demo@example.com", "demo-password", handler);
        Await.until(() -> results.size() == 1);
        ZaltarenLogin.login(context, "demo@example.com", "not-the-password", handler);
        Await.until(() -> results.size() == 2);

        // without credentials the server refuses
        ZaltarenLogin.logout();
        // The manager from setUp is reused after logout, so the 401 shows that logout removed the
        // credentials this manager sends.
        Received<ZaltarenBuilding> buildings = new Received<>();
        manager.fetchBuildings(buildings);
        Await.until(() -> buildings.error != 0);
        assertEquals(401, buildings.error);

        // With the server stopped, the third login cannot connect and ends in onConnectionError
        // rather than onWrongLogin.
        server.stop();
        ZaltarenLogin.login(context, "demo@example.com", "demo-password", handler);
        Await.until(() -> results.size() == 3);
        assertEquals(Arrays.asList("login", "wrong", "connection"), results);
    }

    @Test
    public void fetchesTheDataOfABuilding() throws Exception {
        ZaltarenBuilding building = building();

        Received<ZaltarenLevel> levels = new Received<>();
        manager.fetchLevelsForBuilding(building, levels);
        // The expected counts are those of building 1 in the server's data: 2 levels, 2 indoor
        // POIs, 1 event, and 'Car park' as the first outdoor POI.
        assertEquals(2, levels.await().size());

        Received<ZaltarenIndoorPOI> indoor = new Received<>();
        manager.fetchIndoorPOIsForBuilding(building, indoor);
        assertEquals(2, indoor.await().size());

        Received<ZaltarenOutdoorPOI> outdoor = new Received<>();
        manager.fetchOutdoorPOIsForBuilding(building, outdoor);
        assertEquals("Car park", outdoor.await().get(0).getName());

        Received<ZaltarenEvent> events = new Received<>();
        manager.fetchEventsForBuilding(building, events);
        assertEquals(1, events.await().size());

        Received<ZaltarenPOICategory> categories = new Received<>();
        manager.fetchPoiCategories(categories);
        ZaltarenPOICategory category = categories.await().get(0);
        // One-slot arrays let anonymous callbacks hand a result back, since they may only capture
        // effectively final locals. Index 0 takes the normal icon and index 1 the selected one,
        // and the wait needs both.
        final Bitmap[] icons = new Bitmap[2];
        manager.fetchPoiCategoryIconNormal(category, new Icon(icons, 0));
        manager.fetchPoiCategoryIconSelected(category, new Icon(icons, 1));
        Await.until(() -> icons[0] != null && icons[1] != null);
        assertEquals(32, icons[0].getWidth());

        final Hashtable<?, ?>[] info = new Hashtable<?, ?>[1];
        manager.fetchBuildingInfo(building, new ZaltarenBuildingInfoCallback() {
            @Override public void onSuccess(Hashtable<String, Object> buildingInfo) { info[0] = buildingInfo; }
            @Override public void onError(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) { }
        });
        Await.until(() -> info[0] != null);
        // fetchBuildingInfo bundles several fetches into one table keyed 'levels', 'outdoorPOIs'
        // and 'routeCalculator'. Its sizes must agree with the separate fetches above.
        assertEquals(2, ((List<?>) info[0].get("levels")).size());
        assertEquals(1, ((List<?>) info[0].get("outdoorPOIs")).size());
        assertTrue(info[0].get("routeCalculator") instanceof ZaltarenRouteCalculator);

        final File[] map = new File[1];
        // levels.list is read directly because levels.await() already returned above.
        manager.fetchMapForLevel(levels.list.get(0), new FileAsyncHttpResponseHandler(context) {
            @Override public void onSuccess(int statusCode, Header[] headers, File file) { map[0] = file; }
            @Override public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) { }
        });
        Await.until(() -> map[0] != null);
        // Only a non-empty downloaded file is required, not any particular content.
        assertTrue(map[0].length() > 0);
    }

    /**
     * Writes the bitmap into its own slot of the shared array. Errors are ignored, so a failed
     * fetch shows up only as the test's wait never being met.
     */
    private static final class Icon implements ZaltarenBitmapResponseCallback {
        private final Bitmap[] icons;
        private final int index;

        Icon(Bitmap[] icons, int index) {
            this.icons = icons;
            this.index = index;
        }

        @Override public void onSuccess(Bitmap bitmap) { icons[index] = bitmap; }
        @Override public void onError(ZaltarenDataManagerError error) { }
    }

    @Test
    public void retrievesABuildingsModelOnceAndThenFromTheDisk() throws Exception {
        // The MapInfo comes from the internal communication client, because
        // retrieveModelForBuilding takes a MapInfo rather than a ZaltarenBuilding.
        final MapInfo[] model = new MapInfo[1];
        InternalComponents.getCommunicationClient().fetchBuildingInfo("1", ParameterBag.EMPTY, new es.zaltaren.sdk.utils.Handler<MapInfo>() {
            @Override public void onSuccess(MapInfo mapInfo) { model[0] = mapInfo; }
            @Override public void onFailure(es.zaltaren.sdk.error.Error error) { }
        });
        Await.until(() -> model[0] != null);

        final List<String> steps = new ArrayList<>();
        // Records each step with its whole-number percentage, plus errors and finishes, as strings
        // so the exact sequence can be compared.
        ZaltarenModelTask.ModelOfBuildingTaskCallback callback = new ZaltarenModelTask.ModelOfBuildingTaskCallback() {
            @Override public void onAddedToQueue(String task) { }
            @Override public void onStarted(String task) { }
            @Override public void onStep(String task, ZaltarenModelTask.ProcessingSteps step, float percentage) { steps.add(step + " " + (int) percentage); }
            @Override public void onCancel(String task) { }
            @Override public void onError(String task) { steps.add("error"); }
            @Override public void onFinish(String task) { steps.add("finish " + task); }
        };
        // A second view of the same on-disk cache lets the test empty it first and read the
        // installed stamp and floor ids afterwards.
        BuildingMapCache cache = new BuildingMapCache(model[0],
                BuildingModelProviderFactory.create(InternalComponents.getCacheManager()));
        // no model installed yet
        cache.clearDir(false);
        // The first retrieval has to install the model, and 'INSTALLING 50' must appear because
        // percentages are truncated to int when recorded.
        manager.retrieveModelForBuilding(model[0], callback);
        Await.until(() -> steps.contains("finish " + model[0].floorId) || steps.contains("error"));
        assertTrue(steps.contains("INSTALLING 50"));
        // After install, the cache's generation stamp equals the model timestamp in milliseconds,
        // and its floor ids are "10" then "11".
        assertEquals(model[0].getTimestamp().getTime(), cache.readGenerationStamp());
        assertEquals(Arrays.asList("10", "11"), cache.readFloorIds());

        steps.clear();
        // With the model already on disk, the second call only validates: exactly VALIDATION 0,
        // VALIDATION 100, then finish. The assertion runs without waiting, so this path reports
        // all its steps before retrieveModelForBuilding returns.
        manager.retrieveModelForBuilding(model[0], callback);
        assertEquals(Arrays.asList("VALIDATION 0", "VALIDATION 100", "finish " + model[0].floorId), steps);
    }

    @Test
    public void anEventIsClickedOnlyOnceItWasSeen() throws Exception {
        Received<ZaltarenEvent> events = new Received<>();
        manager.fetchEventsForBuilding(building(), events);
        final ZaltarenEvent event = events.await().get(0);

        // A click counts only for an event already seen, so before notifySeen it returns false.
        assertEquals(false, event.notifyClicked(context, null));
        // notifySeen returns true at once, but the click succeeds only after the server has
        // answered the sighting, so notifyClicked is polled.
        assertTrue(event.notifySeen(context, null));
        // the occurrence the server gave for the sighting is the one clicked
        Await.until(() -> event.notifyClicked(context, null));
    }

    @Test
    public void filtersPoisByCustomFieldsWhileFetching() throws Exception {
        // Option key 1 carries a list of KeyValueFilter, here one matching custom-field values
        // against 'food'.
        Map<Integer, Object> options = new HashMap<>();
        options.put(1, Collections.singletonList(new ZaltarenSearchManager.KeyValueFilter(
                ZaltarenSearchManager.KeyValueFilter.FilterBy.VALUE, "food")));
        Received<ZaltarenIndoorPOI> pois = new Received<>();
        manager.fetchIndoorPOIsForBuilding(building(), options, pois);
        // Exactly one indoor POI of building 1, the Cafe, passes the filter.
        assertEquals("Cafe", pois.await().get(0).getName());
        assertEquals(1, pois.list.size());
    }

    @Test
    public void aRouteCalculatorComputesRoutesAndFitsPositions() throws Exception {
        final ZaltarenRouteCalculator[] calculator = new ZaltarenRouteCalculator[1];
        manager.fetchRouteCalculatorForBuilding(building(), new ZaltarenRouteCalculatorResponseHandler() {
            @Override public void onRouteCalculatorReceived(ZaltarenRouteCalculator routeCalculator) { calculator[0] = routeCalculator; }
            @Override public void onErrorReceived(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) { }
        });
        Await.until(() -> calculator[0] != null);

        // The route starts exactly at the origin point (5,5) on floor 10 and ends on floor 11.
        List<ZaltarenFloorPoint> route = calculator[0].computeRoute(
                new ZaltarenFloorPoint(5f, 5f, 10), new ZaltarenFloorPoint(30f, 10f, 11), false);
        assertEquals(new ZaltarenFloorPoint(5f, 5f, 10), route.get(0));
        assertEquals(11, route.get(route.size() - 1).getFloor());
        // distanceToGoal sums the route to 70 units, checked to a 0.001 tolerance.
        assertEquals(70f, ZaltarenRouteCalculator.distanceToGoal(route), 1e-3);
        // no accessible way between the floors
        assertTrue(calculator[0].computeRoute(new ZaltarenFloorPoint(5f, 5f, 10), new ZaltarenFloorPoint(30f, 10f, 11), true).isEmpty());

        // The point (28,7) on floor 10 snaps to (30,5), the nearest path point.
        assertEquals(new ZaltarenFloorPoint(30f, 5f, 10), calculator[0].fitPositionToNearestPath(new ZaltarenFloorPoint(28f, 7f, 10)));
    }
}
