/*
 * These Robolectric tests check that SDK model objects keep their values when they travel as a
 * Parcelable extra inside an Intent. throughIntent does the full round trip: it puts the value in
 * an Intent, writes the Intent to a Parcel, rewinds the Parcel and rebuilds a new Intent from it,
 * so the extra is read back from bytes rather than from the original object. The tests cover a
 * floor's altitude, an indoor location with every field set, the defaults of an outdoor location,
 * and a POI with its category and custom fields.
 */
package es.zaltaren.sdk.model.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import es.zaltaren.sdk.model.I18nString;
import es.zaltaren.sdk.model.URL;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;

@RunWith(RobolectricTestRunner.class)
public class LocationParcelTest {

    /**
     * The one key under which each value is stored and read back.
     */
    private static final String EXTRA = "es.zaltaren.sdk.v1.provider.ZALTAREN_LOCATION";

    /**
     * The result type is taken from the caller's assignment, so a value that comes back as another
     * type fails with a ClassCastException at the call site.
     */
    private static <T> T throughIntent(android.os.Parcelable value) {
        Intent intent = new Intent("action").putExtra(EXTRA, value);
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the Parcel, so it has to be rewound before
        // createFromParcel can read the Intent.
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The extras are unparcelled when first read, so this loader must be set before
        // getParcelableExtra so the SDK's model classes can be found.
        received.setExtrasClassLoader(LocationParcelTest.class.getClassLoader());
        return received.getParcelableExtra(EXTRA);
    }

    @Test
    public void floorKeepsItsAltitudeThroughAnIntent() {
        Floor got = throughIntent(new Floor.Builder().altitude(12.5).build());
        assertEquals(12.5, got.getAltitude(), 0);
    }

    @Test
    public void indoorLocationKeepsEveryValueThroughAnIntent() {
        // Building "12", floor "3", with both an earth and a cartesian coordinate, which the
        // assertions below treat as indoor.
        Point position = new Point("12", "3", new Coordinate(40.1, -3.2), new CartesianCoordinate(5, 7));
        // The constructor takes the time, a provider string, the position and the accuracy. The
        // cartesian bearing 30, bearing 120 and their quality are set together.
        Location sent = new Location.Builder(1000L, "CLOUD", position, 2.5f)
                .cartesianBearing(Angle.fromDegrees(30), Angle.fromDegrees(120), Location.Quality.HIGH)
                .quality(Location.Quality.HIGH)
                .deviceId("42")
                .build();

        Location got = throughIntent(sent);

        assertEquals(1000L, got.getTime());
        assertEquals(2.5f, got.getAccuracy(), 0f);
        assertEquals(position, got.getPosition());
        assertEquals("12", got.getBuildingIdentifier());
        assertEquals("3", got.getFloorIdentifier());
        assertTrue(got.isIndoor());
        assertTrue(got.hasCartesianBearing());
        assertEquals(30, got.getCartesianBearing().degrees(), 1e-9);
        // The two bearings must come back separately, 30 and 120, not one copied into the other.
        assertEquals(120, got.getBearing().degrees(), 1e-9);
        assertEquals(Location.Quality.HIGH, got.getBearingQuality());
        assertEquals(Location.Quality.HIGH, got.getQuality());
    }

    @Test
    public void outdoorLocationHasNoFloorAndNoCartesianBearing() {
        // A Point with only an earth coordinate, and no cartesian bearing or quality set.
        Location sent = new Location.Builder(5L, "GPS", new Point(new Coordinate(1, 2)), 10f).build();

        Location got = throughIntent(sent);

        assertTrue(got.isOutdoor());
        assertFalse(got.hasCartesianBearing());
        // With no bearing set, the cartesian bearing reads as Angle.EMPTY and the quality defaults
        // to LOW.
        assertEquals(Angle.EMPTY, got.getCartesianBearing());
        assertEquals(new Coordinate(1, 2), got.getCoordinate());
        assertEquals(Location.Quality.LOW, got.getQuality());
    }

    @Test
    public void poiKeepsItsCategoryAndCustomFields() {
        PoiCategory category = new PoiCategory.Builder().identifier("7")
                .name(new I18nString.Builder("Shops").build())
                .selectedIconUrl(new URL("http://127.0.0.1/icons/7_on.png"))
                .unselectedIconUrl(new URL("http://127.0.0.1/icons/7_off.png")).build();
        // The point has an empty earth coordinate but a cartesian one, so only the
        // building-relative position carries data.
        Poi sent = new Poi.Builder(new Point("1", "2", Coordinate.EMPTY, new CartesianCoordinate(3, 4)))
                .identifier("9").name("Cafe").infoHtml("<b>open</b>").category(category)
                .customFields(Collections.singletonMap("type", "food")).build();

        Poi got = throughIntent(sent);

        // Whole-object equality, then direct checks on the custom field map and the category's
        // default name, which equality alone would not show if equals skipped them.
        assertEquals(sent, got);
        assertEquals("food", got.getCustomFields().get("type"));
        assertEquals("Shops", got.getCategory().getName().defaultValue());
    }
}
