/*
 * Holds the cartesian coordinates given at construction and a list of points that callers fill in
 * later with setPoints. Until then getPoints gives a read-only empty list, never null.
 */
package es.zaltaren.sdk.model.cartography.calibration.impl;

import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.cartography.calibration.Scans;
import es.zaltaren.sdk.model.location.CartesianCoordinate;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ScansImpl implements Scans {

    public final Collection<CartesianCoordinate> cartesianCoordinates;
    private List<Point> points = Collections.emptyList();

    public ScansImpl(Collection<CartesianCoordinate> cartesianCoordinates) {
        this.cartesianCoordinates = cartesianCoordinates;
    }

    /**
     * Stores the list as given, with no copy, and getPoints hands back this same list.
     */
    public void setPoints(List<Point> points) {
        this.points = points;
    }

    @Override
    public List<Point> getPoints() {
        return points;
    }
}
