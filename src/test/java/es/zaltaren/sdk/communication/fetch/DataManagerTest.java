/*
 * Checks what CommunicationManager fetches from the server's sample data. It covers buildings,
 * including the cache fallback, building info, floors and their map images, POIs and their
 * categories with icons, and rail width with its range check. It also covers events, calibration
 * areas and scans, the seen, clicked and converted sequence of an event, and how failures are
 * delivered. Setup signs in with the API key and keeps the first building returned, and every test
 * works on that building.
 */
package es.zaltaren.sdk.communication.fetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import es.zaltaren.sdk.SdkServerTest;
import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.communication.CommunicationManager;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.cartography.CalibrationArea;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.model.cartography.calibration.Scans;
import es.zaltaren.sdk.model.geofencing.EventOccurrence;
import es.zaltaren.sdk.v1.ZaltarenEvent;

public class DataManagerTest extends SdkServerTest {

    private CommunicationManager manager;
    private Building building;

    @Before
    public void signIn() throws Exception {
        ZaltarenSdk.configuration().setApiKey(EMAIL, API_KEY);
        manager = ZaltarenSdk.communicationManager();
        Result<Collection<Building>> buildings = new Result<>();
        assertTrue(manager.fetchBuildings(buildings));
        // Throws NoSuchElementException if the server returns no buildings, which fails every test
        // at setup.
        building = buildings.await().iterator().next();
    }

    /**
     * Copied into a List for indexed access in the order the server returned. The tests rely on
     * index 0 being the ground floor and index 1 having level 1.
     */
    private List<Floor> floors() throws InterruptedException {
        Result<Collection<Floor>> floors = new Result<>();
        manager.fetchFloorsFromBuilding(building, floors);
        return new ArrayList<>(floors.await());
    }

    @Test
    public void buildingsComeFromTheServerThenFromTheCache() throws Exception {
        assertEquals("Sample Centre", building.getName());
        assertEquals(40.4168, building.getCenter().getLatitude(), 1e-9);
        assertEquals(60, building.getDimensions().getWidth(), 0);
        assertEquals("SC-1", building.getCustomFields().get("custom_id"));

        // the cache file is written in the background
        java.io.File cacheDir = es.zaltaren.sdk.internal.InternalComponents.getCacheManager().getCacheDir();
        // The wait lasts up to 5 seconds, until a file whose name starts with buildings.json
        // appears.
        long end = System.currentTimeMillis() + 5000;
        while (cacheDir.list((dir, name) -> name.startsWith("buildings.json")).length == 0
                && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // With the server stopped, the second fetch can only succeed from the cache. Equality
        // shows that the cached building matches the one first fetched.
        server.stop();
        Result<Collection<Building>> cached = new Result<>();
        manager.fetchBuildings(cached);
        assertEquals(building, cached.await().iterator().next());
    }

    @Test
    public void buildingInfoHoldsFloorsAndPoisWithTheirCategories() throws Exception {
        Result<BuildingInfo> info = new Result<>();
        manager.fetchBuildingInfo(building, info);
        BuildingInfo details = info.await();

        assertEquals(building.getIdentifier(), details.getBuilding().getIdentifier());
        // From the sample data: two floors, two indoor POIs, one outdoor POI, and an event named
        // Welcome.
        assertEquals(2, details.getFloors().size());
        assertEquals(2, details.getIndoorPOIs().size());
        assertEquals(1, details.getOutdoorPOIs().size());
        assertEquals("Welcome", details.getEvents().iterator().next().getName());
        Poi bookshop = details.getIndoorPOIs().iterator().next();
        // The category comes inside the building info and carries its full name, not only an
        // identifier.
        assertEquals("Shops", bookshop.getCategory().getName().defaultValue());
    }

    @Test
    public void floorsAndTheirMaps() throws Exception {
        List<Floor> floors = floors();
        assertEquals(2, floors.size());
        // The second floor in the returned order has level 1.
        assertEquals(1, floors.get(1).getLevel());
        assertTrue(floors.get(0).getMapUrl().getValue().endsWith("/files/maps/floor_10.png"));

        Result<Bitmap> map = new Result<>();
        // The floor's map URL is downloaded and decoded into a Bitmap, which must not be null.
        manager.fetchMapFromFloor(floors.get(0), map);
        assertNotNull(map.await());
    }

    @Test
    public void poisCarryTheirFullCategoriesAndIcons() throws Exception {
        Result<Collection<PoiCategory>> categories = new Result<>();
        manager.fetchPoiCategories(categories);
        List<PoiCategory> all = new ArrayList<>(categories.await());
        assertEquals(2, all.size());

        Result<Collection<Poi>> indoor = new Result<>();
        manager.fetchIndoorPOIsFromBuilding(building, indoor);
        List<Poi> pois = new ArrayList<>(indoor.await());
        assertEquals("Bookshop", pois.get(0).getName());
        assertEquals("11", pois.get(1).getFloorIdentifier());
        // The second POI carries the same category object that the category list returns second,
        // so its category is complete and not only an identifier.
        assertEquals(all.get(1), pois.get(1).getCategory());

        Result<Collection<Poi>> outdoor = new Result<>();
        manager.fetchOutdoorPOIsFromBuilding(building, outdoor);
        Poi carPark = outdoor.await().iterator().next();
        assertEquals(40.4172, carPark.getCoordinate().getLatitude(), 1e-9);
        // An outdoor POI has no floor, so getFloorIdentifier returns null.
        assertEquals(null, carPark.getFloorIdentifier());

        Result<Bitmap> normal = new Result<>();
        Result<Bitmap> selected = new Result<>();
        manager.fetchPoiCategoryIconNormal(all.get(0), normal);
        manager.fetchPoiCategoryIconSelected(all.get(0), selected);
        assertNotNull(normal.await());
        assertNotNull(selected.await());
    }

    @Test
    public void railWidthIsReadAndUpdatedWithinItsRange() throws Exception {
        Result<Float> width = new Result<>();
        manager.fetchRailWidth(building, width);
        assertEquals(2.5f, width.await(), 0f);

        // Widths of 12.5 and 0.5 are refused at once with false, while 4 is accepted and read
        // back. So the accepted range includes 4 and excludes both of those values.
        assertFalse(manager.updateRailWidth(building, 12.5f, new Result<Object>()));
        assertFalse(manager.updateRailWidth(building, 0.5f, new Result<Object>()));
        Result<Object> update = new Result<>();
        assertTrue(manager.updateRailWidth(building, 4f, update));
        update.await();

        Result<Float> updated = new Result<>();
        manager.fetchRailWidth(building, updated);
        assertEquals(4f, updated.await(), 0f);
    }

    @Test
    public void eventsCalibratedAreasAndScans() throws Exception {
        Result<Collection<ZaltarenEvent>> events = new Result<>();
        manager.fetchEventsFromBuilding(building, events);
        ZaltarenEvent event = events.await().iterator().next();
        // Event 100 from the sample data has a 5 m radius and the custom field kind = greeting.
        assertEquals(100, event.getId());
        assertEquals(5f, event.getRadius(), 0f);
        assertEquals("greeting", event.getCustomFields().get("kind"));

        Floor ground = floors().get(0);
        Result<Collection<CalibrationArea>> areas = new Result<>();
        manager.fetchCalibratedArea(building, ground, areas);
        CalibrationArea hall = areas.await().iterator().next();
        assertEquals("Hall", hall.getName());
        // The hall area is a polygon of four corners.
        assertEquals(4, hall.getPoints().size());
        // the server's y runs down the map: (0,0) is the north-west corner
        assertTrue(hall.getPoints().get(0).getCoordinate().getLatitude() > building.getCenter().getLatitude());

        Result<Scans> wifi = new Result<>();
        manager.fetchCalibrationWifiScans(building, ground, wifi);
        // Wi-Fi scans hold three points, and BLE scan points carry floor "10", the ground floor.
        assertEquals(3, wifi.await().getPoints().size());
        Result<Scans> ble = new Result<>();
        manager.fetchCalibrationBleScans(building, ground, ble);
        assertEquals("10", ble.await().getPoints().get(0).getFloorIdentifier());
    }

    @Test
    public void eventIsSeenClickedThenConverted() throws Exception {
        Result<Collection<ZaltarenEvent>> events = new Result<>();
        manager.fetchEventsFromBuilding(building, events);
        ZaltarenEvent event = events.await().iterator().next();

        Result<EventOccurrence> seen = new Result<>();
        // eventSeen creates an occurrence on the server, and that occurrence has an id and refers
        // back to event 100.
        assertTrue(manager.eventSeen(event, seen));
        EventOccurrence occurrence = seen.await();
        assertTrue(occurrence.hasId());
        assertEquals(100, occurrence.getEventId());
        // Conversion requires a click first: on an unclicked occurrence eventConverted returns
        // false at once.
        assertFalse("not clicked yet", manager.eventConverted(occurrence, new Result<EventOccurrence>()));

        Result<EventOccurrence> clicked = new Result<>();
        assertTrue(manager.eventClicked(occurrence, clicked));
        assertTrue(clicked.await().isClicked());
        Result<EventOccurrence> converted = new Result<>();
        // The occurrence returned by the click is passed on, and the converted result keeps the
        // same id as the first one.
        assertTrue(manager.eventConverted(clicked.value, converted));
        assertTrue(converted.await().isConverted());
        assertEquals(occurrence.getId(), converted.value.getId());
    }

    @Test
    public void failuresReachTheHandler() throws Exception {
        // Building 99 is not in the sample data, so the floors request fails with 404.
        Building unknown = new Building.Builder().identifier("99").build();
        Result<Collection<Floor>> floors = new Result<>();
        manager.fetchFloorsFromBuilding(unknown, floors);
        assertEquals(404, floors.awaitError().getCode());

        // With the server down, the request still ends in onFailure. No particular code is
        // expected.
        server.stop();
        Result<Collection<Poi>> pois = new Result<>();
        manager.fetchIndoorPOIsFromBuilding(unknown, pois);
        assertNotNull(pois.awaitError());
    }
}
