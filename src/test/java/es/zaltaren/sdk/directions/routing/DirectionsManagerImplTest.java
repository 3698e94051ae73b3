/*
 * Tests routing and navigation in sample building "1". Its 60 by 40 dimensions and centre
 * coordinate feed a CoordinateConverter, so test points can be given in cartesian metres. The
 * tests cover routes on one floor and across floors, RouteStepFactory's last-step flag, the
 * refusal of a route between buildings and the not-found error for an unknown floor. They also
 * cover navigation events fed with hand-built locations.
 */
package es.zaltaren.sdk.directions.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import es.zaltaren.sdk.SdkServerTest;
import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.directions.DirectionsRequest;
import es.zaltaren.sdk.directions.routing.graph.RouteStepFactory;
import es.zaltaren.sdk.location.util.CoordinateConverter;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.model.directions.RouteStep;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Dimensions;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.model.navigation.NavigationProgress;
import es.zaltaren.sdk.navigation.NavigationListener;
import es.zaltaren.sdk.navigation.NavigationManager;
import es.zaltaren.sdk.navigation.NavigationRequest;

public class DirectionsManagerImplTest extends SdkServerTest {

    /** The sample building of stubs/standin/sdk/buildings/1.json. */
    private final CoordinateConverter converter =
            new CoordinateConverter(new Dimensions(60, 40), new Coordinate(40.4168, -3.7038));

    /**
     * Builds a point in building "1" whose geographic coordinate is derived from the cartesian
     * one, so the two always agree.
     */
    private Point at(String floor, double x, double y) {
        CartesianCoordinate cartesian = new CartesianCoordinate(x, y);
        return new Point("1", floor, converter.toCoordinate(cartesian), cartesian);
    }

    @Before
    public void signIn() {
        ZaltarenSdk.configuration().setApiKey(EMAIL, API_KEY);
    }

    /**
     * Every route starts with a heading of 0 degrees and blocks until the handler answers. A
     * failure becomes an AssertionError.
     */
    private Route route(Point from, Point to) throws InterruptedException {
        Result<Route> route = new Result<>();
        ZaltarenSdk.directionsManager().requestDirections(new DirectionsRequest.Builder()
                .from(from, Angle.fromDegrees(0)).to(to).build(), route);
        return route.await();
    }

    /**
     * Indications are rendered with the test context, so the expected strings are the SDK's
     * default English texts.
     */
    private List<String> texts(Route route) {
        List<String> texts = new ArrayList<>();
        for (Indication indication : route.getIndications()) {
            texts.add(indication.toText(context));
        }
        return texts;
    }

    @Test
    public void routeOnOneFloorFollowsThePathsWithItsIndications() throws Exception {
        // The route has six points. Its legs are 1, 25, 25, 25 and 1 metres, which matches both
        // the indication texts and the distance to goal of 1 + 25 + 25 + 25 + 1 = 77 metres.
        Route route = route(at("10", 5, 6), at("10", 55, 29));

        List<Point> points = route.getPoints();
        assertEquals(6, points.size());
        assertEquals(new CartesianCoordinate(5, 6), points.get(0).getCartesianCoordinate());
        assertEquals(new CartesianCoordinate(30, 5), points.get(2).getCartesianCoordinate());
        assertEquals(new CartesianCoordinate(55, 29), points.get(5).getCartesianCoordinate());
        assertEquals(77, route.getFirstStep().getDistanceToGoal(), 1e-9);
        assertEquals("[Turn right and go ahead 1 metre, Turn left and go ahead 25 metres, "
                + "Turn left and go ahead 25 metres, Turn right and go ahead 25 metres, "
                + "Turn right and go ahead 1 metre]", texts(route).toString());
    }

    @Test
    public void routeAcrossFloorsTakesTheStairs() throws Exception {
        // The route runs 25 m, then 25 m, then climbs one floor to the stairs and walks 20 m to
        // the goal. The last step ends on floor "11".
        Route route = route(at("10", 5, 5), at("11", 30, 10));

        assertEquals("[Go ahead 25 metres, Turn left and go ahead 25 metres, "
                + "Go up 1 floor and go ahead 20 metres]", texts(route).toString());
        assertEquals("11", route.getLastStep().getTo().getFloorIdentifier());
    }

    @Test
    public void onlyTheFinalStepIsLastWhenTheRouteEndsWithAFloorChange() {
        // The second step only changes floor. It must still be flagged as last, and the first step
        // must not be.
        List<RouteStep> steps = RouteStepFactory.toRouteSteps(
                Arrays.asList(at("10", 5, 5), at("10", 30, 5), at("11", 30, 5)));
        assertFalse(steps.get(0).isLast());
        assertTrue(steps.get(1).isLast());
    }

    @Test
    public void routeBetweenBuildingsIsRefusedAndAMissingOneReported() throws Exception {
        // A destination in building "2" makes requestDirections throw IllegalArgumentException, so
        // the exception comes out of route before any waiting.
        Point elsewhere = new Point("2", "10", Coordinate.EMPTY, new CartesianCoordinate(1, 1));
        try {
            route(at("10", 5, 5), elsewhere);
            fail("two buildings");
        } catch (IllegalArgumentException expected) {
        }
        // Floor "12" does not exist in the building. This is not refused up front: the handler
        // receives ROUTE_NOT_FOUND.
        Point unknownFloor = at("12", 5, 5);
        Result<Route> none = new Result<>();
        ZaltarenSdk.directionsManager().requestDirections(new DirectionsRequest.Builder()
                .from(at("10", 5, 5), Angle.EMPTY).to(unknownFloor).build(), none);
        assertEquals(DirectionsErrors.ROUTE_NOT_FOUND, none.awaitError().getCode());
    }

    @Test
    public void navigationReportsProgressUntilTheDestination() throws Exception {
        Route route = route(at("10", 5, 5), at("10", 55, 30));
        final List<Object> events = new ArrayList<>();
        NavigationManager navigation = ZaltarenSdk.navigationManager();
        // Thresholds: within 3 m of the goal counts as arrived, and more than 5 m from the route
        // counts as outside.
        navigation.requestNavigationUpdates(new NavigationRequest.Builder().route(route)
                .distanceToGoalThreshold(3).outsideRouteThreshold(5).build(), new NavigationListener() {
            @Override
            public void onProgress(NavigationProgress progress) {
                events.add(progress);
            }

            @Override
            public void onDestinationReached() {
                events.add("arrived");
            }

            @Override
            public void onUserOutsideRoute() {
                events.add("outside");
            }
        });

        // While navigation is active, updateWithLocation returns true. The point (20,6) is 1 m off
        // the first leg, and the distance left is 10 + 25 + 25 = 60 m.
        assertTrue(navigation.updateWithLocation(location(at("10", 20, 6))));
        NavigationProgress progress = (NavigationProgress) events.get(0);
        assertEquals(10 + 25 + 25, progress.getDistanceToGoal(), 0.01);
        assertEquals(1, progress.getDistanceToClosestPointInRoute(), 0.01);

        // By the list indices, the second update adds the entry at index 1. The third, at (45,20),
        // is reported as outside. The fourth, at (54,30), 1 m short of (55,30), is reported as
        // arrived.
        navigation.updateWithLocation(location(at("10", 30, 20)));
        navigation.updateWithLocation(location(at("10", 45, 20)));
        navigation.updateWithLocation(location(at("10", 54, 30)));
        assertEquals("outside", events.get(2));
        assertEquals("arrived", events.get(3));

        // removeUpdates returns true while navigation is active. Afterwards updateWithLocation
        // returns false for the same point.
        assertTrue(navigation.removeUpdates());
        assertFalse(navigation.updateWithLocation(location(at("10", 54, 30))));
    }

    /**
     * Builds a location at the point, stamped with the current time and the provider name "TEST".
     */
    private static Location location(Point point) {
        return new Location.Builder(System.currentTimeMillis(), "TEST", point, 1f).build();
    }
}
