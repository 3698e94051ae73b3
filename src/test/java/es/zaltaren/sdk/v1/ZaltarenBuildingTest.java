package es.zaltaren.sdk.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Dimensions;

@RunWith(RobolectricTestRunner.class)
public class ZaltarenBuildingTest {

    private final ZaltarenBuilding building = new ZaltarenBuilding(new Building.Builder()
            .center(new Coordinate(40.0, -3.0)).dimensions(new Dimensions(100, 50))
            .rotation(Angle.EMPTY).build());

    @Test
    public void distanceIsZeroInsideAndToTheNearestEdgeOutside() {
        assertEquals(0f, building.distanceTo(40.0, -3.0), 0f);
        assertEquals(0f, building.distanceTo(40.0001, -3.0003), 0f);

        // 0.001 degrees of latitude north of the center is about 111 m: 86 m beyond the north edge
        assertEquals(86, building.distanceTo(40.001, -3.0), 1);
        // 0.001 degrees of longitude east of the center is about 85 m: 35 m beyond the east edge
        assertEquals(35, building.distanceTo(40.0, -2.999), 1);
    }

    @Test
    public void drawingPointsAreTheCornersAroundTheCenter() {
        Point2f[] corners = building.getDrawingPoints();
        Point2f southWest = corners[0];
        Point2f northEast = corners[1];

        // x holds the longitude, y the latitude
        assertTrue(southWest.getX() < -3.0 && southWest.getY() < 40.0);
        assertTrue(northEast.getX() > -3.0 && northEast.getY() > 40.0);
        assertEquals(-3.0, (southWest.getX() + northEast.getX()) / 2, 1e-5);
        assertEquals(40.0, (southWest.getY() + northEast.getY()) / 2, 1e-5);
        assertEquals(corners[2].getX(), southWest.getX(), 1e-6);
        assertEquals(corners[2].getY(), northEast.getY(), 1e-6);
    }
}
