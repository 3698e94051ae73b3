/*
 * Finds the point of a shape closest to a given point P. findClosestPoint sorts the vertices by
 * distance to P and removes duplicates. With exactly four distinct vertices it projects P onto the
 * two sides meeting at the nearest corner and keeps the nearer projection; otherwise it returns
 * the nearest vertex. An empty list makes the final get throw.
 */
package es.zaltaren.sdk.utils.support;

import es.zaltaren.sdk.v1.Point2f;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

public final class Point2fUtils {

    private static <T extends Point2f> Point2f projectOntoSegment(T A, T B, T P){
        // A zero-length segment gives P back. Otherwise t is clamped to [0,1] and a new Point2f on
        // AB is returned.
        double lengthSquared = Math.pow(A.getX() - B.getX(),2) + Math.pow(A.getY() - B.getY(),2);
        if (lengthSquared == 0){
            //Points A and B are identical
            return P;
        }
        double t = Math.max(0, Math.min(1,
                ((P.getX() - A.getX())    * (B.getX() - A.getX())
           + (P.getY() - A.getY())    * (B.getY() - A.getY()))
         /
                (lengthSquared)));

        //projection on segment AB
        return new Point2f(
                A.getX() + (B.getX() - A.getX()) * t,
                A.getY() + (B.getY() - A.getY()) * t
        );
    }

    public static Point2f findClosestPoint(List<Point2f> points, final Point2f P){

        //Order points by distance to P
        List<Point2f> pointsOrderedByDistanceToP = new ArrayList<>(points);
        // Sorting works on a copy, so the caller's list keeps its order.
        Collections.sort(pointsOrderedByDistanceToP, new Comparator<Point2f>() {
            @Override
            public int compare(Point2f o1, Point2f o2) {
                return Double.compare(o1.distanceTo(P), o2.distanceTo(P));
            }
        });

        //Remove duplicated points
        List<Point2f> uniquePoints = new ArrayList<>(new LinkedHashSet<>(pointsOrderedByDistanceToP));

        if(uniquePoints.size() == 4){
            //Rectangle -> 2 corners and the closest point are align
            Point2f segmentPointA = uniquePoints.get(0);
            Point2f segmentPointB = uniquePoints.get(1);
            Point2f segmentPointC = uniquePoints.get(2);

            Point2f projectionOfPOntoAB = projectOntoSegment(segmentPointA, segmentPointB, P);
            Point2f projectionOfPOntoAC = projectOntoSegment(segmentPointA, segmentPointC, P);

            // The nearer projection wins, and on a tie the projection onto AC is returned.
            return projectionOfPOntoAB.distanceTo(P) < projectionOfPOntoAC.distanceTo(P) ? projectionOfPOntoAB : projectionOfPOntoAC;
        }
        //No rectangle -> closest point is correct
        return uniquePoints.get(0);
    }
}
