/*
 * Holds four corner coordinates as given, with no check that they are ordered or form a rectangle.
 */
package es.zaltaren.sdk.model.location;

/**
 * The four corners of a building.
 */
public class Bounds {

    private final Coordinate southWest;
    private final Coordinate northEast;
    private final Coordinate northWest;
    private final Coordinate southEast;

    /**
     * Arguments come in the order south-west, north-east, north-west, south-east, with opposite
     * corners first, so swapping two of them quietly changes the shape.
     */
    public Bounds(Coordinate southWest, Coordinate northEast, Coordinate northWest, Coordinate southEast) {
        this.southWest = southWest;
        this.northEast = northEast;
        this.northWest = northWest;
        this.southEast = southEast;
    }

    public Coordinate getSouthWest() {
        return southWest;
    }

    public Coordinate getNorthEast() {
        return northEast;
    }

    public Coordinate getNorthWest() {
        return northWest;
    }

    public Coordinate getSouthEast() {
        return southEast;
    }
}
