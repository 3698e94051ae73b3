package es.zaltaren.sdk.utils.support;

import es.zaltaren.sdk.v1.Point2f;
import es.zaltaren.sdk.v1.ZaltarenFloorPoint;

import java.util.Arrays;
import java.util.List;

/**
 * The route that {@link es.zaltaren.sdk.v1.ZaltarenIPSManager} snaps poses to.
 */
public final class RouteAdjuster {

    public List<ZaltarenFloorPoint> route;

    /**
     * A route needs at least one segment.
     */
    public boolean hasRoute() {
        return route != null && route.size() > 1;
    }

    /**
     * @return the two ends of the segment of the route nearest to the position; the first such
     * segment on a tie.
     */
    public List<ZaltarenFloorPoint> nearestSegment(List<ZaltarenFloorPoint> route, Point2f position) {
        int nearest = 0;
        double min = Double.MAX_VALUE;
        for (int i = 0; i + 1 < route.size(); i++) {
            double distance = distanceToSegment(position, route.get(i), route.get(i + 1));
            if (distance < min) {
                min = distance;
                nearest = i;
            }
        }
        return Arrays.asList(route.get(nearest), route.get(nearest + 1));
    }

    private static double distanceToSegment(Point2f p, Point2f a, Point2f b) {
        double dx = b.getX() - a.getX();
        double dy = b.getY() - a.getY();
        double squaredLength = dx * dx + dy * dy;
        double s = squaredLength == 0 ? 0
                : Math.max(0, Math.min(1, ((p.getX() - a.getX()) * dx + (p.getY() - a.getY()) * dy) / squaredLength));
        return Math.hypot(p.getX() - a.getX() - s * dx, p.getY() - a.getY() - s * dy);
    }
}
