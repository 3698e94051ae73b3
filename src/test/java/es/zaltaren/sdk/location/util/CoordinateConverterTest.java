/*
 * These tests cover CoordinateConverter, which maps between latitude/longitude and metric x/y on a
 * rectangle of given dimensions centred on an earth coordinate, optionally rotated. The centre
 * always maps to the middle of the rectangle, (40, 15) for 80 by 30. The first test checks the
 * unrotated mapping and its orientation. The second checks a 90 degree round trip and the angle
 * conversion.
 */
package es.zaltaren.sdk.location.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Dimensions;

@RunWith(RobolectricTestRunner.class)
public class CoordinateConverterTest {

    private static final Coordinate CENTER = new Coordinate(40.4168, -3.7038);
    /**
     * 80 m along x and 30 m along y, so half sizes are 40 and 15.
     */
    private static final Dimensions SIZE = new Dimensions(80, 30);

    @Test
    public void convertsBetweenEarthAndBuildingCoordinates() {
        CoordinateConverter converter = new CoordinateConverter(SIZE, CENTER);

        CartesianCoordinate center = converter.toCartesianCoordinate(CENTER);
        assertEquals(40, center.getX(), 0.01);
        assertEquals(15, center.getY(), 0.01);

        // The origin lies south-west of the centre. Its distance to the centre is expected to be
        // hypot(40, 15), about 42.7 m, within half a metre.
        Coordinate southWest = converter.toCoordinate(new CartesianCoordinate(0, 0));
        assertTrue(southWest.getLatitude() < CENTER.getLatitude());
        assertTrue(southWest.getLongitude() < CENTER.getLongitude());
        assertEquals(Math.hypot(40, 15), southWest.distanceTo(CENTER), 0.5);
    }

    @Test
    public void rotatedConversionTurnsAboutTheCenterAndComesBack() {
        CoordinateConverter converter = new CoordinateConverter(SIZE, CENTER, Angle.fromDegrees(90));

        CartesianCoordinate center = converter.toCartesianCoordinate(CENTER);
        // Rotation turns the mapping about the centre, so the centre still lands at (40, 15).
        assertEquals(40, center.getX(), 0.01);
        assertEquals(15, center.getY(), 0.01);

        Coordinate corner = converter.toCoordinate(new CartesianCoordinate(80, 30));
        // Converting the far corner to earth coordinates and back returns (80, 30) to within a
        // centimetre.
        CartesianCoordinate back = converter.toCartesianCoordinate(corner);
        assertEquals(80, back.getX(), 0.01);
        assertEquals(30, back.getY(), 0.01);
        // a quarter turn puts the corner (40 m east, 15 m north of the center) 40 m along a
        // north-south line and 15 m along an east-west one
        double north = (corner.getLatitude() - CENTER.getLatitude()) * 111000;
        // 111000 m per degree approximates latitude spacing. A north offset of about 40 m shows
        // the x axis now runs north-south.
        assertEquals(40, Math.abs(north), 1);

        // The expected 340 equals 90 minus 110, that is -20, wrapped into 0 to 360.
        assertEquals(340, converter.toAngle(Angle.fromDegrees(110)).degrees(), 1e-9);
    }
}
