/*
 * Planar geometry helpers on Cartesian coordinates. They give a segment's direction in a rotated
 * frame, the Euclidean distance, the signed angle between two vectors, the closest point on a
 * segment, and a proximity test. Angles are radians from Math.atan2, in the range -π to π.
 */
package es.zaltaren.sdk.utils.support;

import es.zaltaren.sdk.model.location.CartesianCoordinate;

public class GeometryUtils {
    private static final String LOG_TAG = GeometryUtils.class.getSimpleName();
    public static final Double NEAR_THRESHOLD = 0.5;

    /**
     * The delta from fromPoint to toPoint is rotated by minus the given rotation, and its angle is
     * then taken. For example, delta (0,1) gives π/2 at rotation 0 but 0 at rotation π/2.
     */
    public static double angleFromRotation(double rotationInRadians, CartesianCoordinate fromPoint, CartesianCoordinate toPoint){

        double cosMapRotation = Math.cos(rotationInRadians);
        double sinMapRotation = Math.sin(rotationInRadians);

        double deltaX = (toPoint.getX() - fromPoint.getX());
        double deltaY = (toPoint.getY() - fromPoint.getY());

        double rotatedDeltaX = cosMapRotation*deltaX + sinMapRotation*deltaY;
        double rotatedDeltaY = cosMapRotation*deltaY - sinMapRotation*deltaX;

        return Math.atan2(rotatedDeltaY, rotatedDeltaX);
    }

    public static double distance(CartesianCoordinate one, CartesianCoordinate two){

        double deltaX = (one.getX() - two.getX());
        double deltaY = (one.getY() - two.getY());

        return Math.sqrt(Math.pow(deltaX,2) + Math.pow(deltaY, 2));
    }

    public static double angleBetweenVectors(CartesianCoordinate vectorOneOrigin,
                                             CartesianCoordinate vectorOneEnd,
                                             CartesianCoordinate vectorTwoOrigin,
                                             CartesianCoordinate vectorTwoEnd){

        double deltaXOne = (vectorOneEnd.getX() - vectorOneOrigin.getX());
        double deltaYOne = (vectorOneEnd.getY() - vectorOneOrigin.getY());

        double deltaXTwo = (vectorTwoEnd.getX() - vectorTwoOrigin.getX());
        double deltaYTwo = (vectorTwoEnd.getY() - vectorTwoOrigin.getY());

        // Signed angle from vector one to vector two
        double crossProd = (deltaXOne * deltaYTwo) - (deltaXTwo * deltaYOne);
        // A positive result means vector two turns counterclockwise from vector one when y points
        // up. For example, (1,0) to (0,1) gives cross 1 and dot 0, so π/2.
        double dotProd = (deltaXOne * deltaXTwo) + (deltaYOne * deltaYTwo);

        return Math.atan2(crossProd, dotProd);
    }

    /** Finds the closest point on segment AB.
     * @param pointA segment point A
     * @param pointB segment point B
     * @param point point to project
     * @return the closest point on the segment
     */
    public static <T extends CartesianCoordinate> CartesianCoordinate closestPointOnSegment(
            T pointA,
            T pointB,
            T point){
        // Endpoints are ordered by x, then by y, so the result does not depend on which endpoint
        // is passed first.
        if (pointB.getX()<pointA.getX() || (pointB.getX()==pointA.getX() && pointB.getY()<pointA.getY())){
            T tmp = pointB;
            pointB = pointA;
            pointA = tmp;
        }
        double dx = pointB.getX() - pointA.getX();
        double dy = pointB.getY() - pointA.getY();
        double lengthSquared = dx*dx + dy*dy;
        double t = 0;
        if (lengthSquared == 0){
            //Points A and B are identical
            return point;
        }
        // t locates the perpendicular foot along A→B and is clamped to [0,1]. For example, A(0,0),
        // B(4,0) and P(1,3) give t 0.25 and the point (1,0), while P(-2,1) clamps to A.
        t = (((point.getX() - pointA.getX()) * dx + (point.getY() - pointA.getY()) * dy) / (lengthSquared));
        t = Math.max(0, Math.min(1, t));
        // At either clamp the endpoint object itself is returned, so the result can be one of the
        // inputs rather than a new coordinate.
        if (t == 0){
            return pointA;
        }else if (t == 1){
            return pointB;
        }else{
            return new CartesianCoordinate(pointA.getX() + dx * t, pointA.getY() + dy * t);
        }
    }

    public static boolean isNear(CartesianCoordinate p1, CartesianCoordinate p2){
        // The comparison is strict, so points exactly 0.5 apart are not near.
        return p1.distanceTo(p2) < NEAR_THRESHOLD;
    }
}
