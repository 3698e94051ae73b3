/*
 * A mutable holder for the four corner points of an area and the floor it belongs to. The values
 * are stored as given and exposed through plain getters and setters, with no check that the
 * corners form a valid shape.
 */
package es.zaltaren.sdk.v1;

public class ZaltarenConversionArea {

    protected Point2f topRight;
    protected Point2f topLeft;
    protected Point2f bottomLeft;
    protected Point2f bottomRight;
    protected int floorId;

    /**
     * The corners are passed top-right, top-left, bottom-left, bottom-right, with the floor last;
     * corners passed out of order are stored under the wrong names without any error.
     */
    public ZaltarenConversionArea(Point2f topRight, Point2f topLeft,
                               Point2f bottomLeft, Point2f bottomRight, int floor_id) {
        this.topRight = topRight;
        this.topLeft = topLeft;
        this.bottomLeft = bottomLeft;
        this.bottomRight = bottomRight;
        this.floorId = floor_id;
    }

    public Point2f getBottomLeft() {
        return bottomLeft;
    }

    public Point2f getBottomRight() {
        return bottomRight;
    }

    /**
     * Returns the floorId field set by the constructor or by setFloor_id.
     */
    public int getFloor_id() {
        return floorId;
    }

    public Point2f getTopLeft() {
        return topLeft;
    }

    public Point2f getTopRight() {
        return topRight;
    }

    public void setBottomLeft(Point2f bottomLeft) {
        this.bottomLeft = bottomLeft;
    }

    public void setBottomRight(Point2f bottomRight) {
        this.bottomRight = bottomRight;
    }

    public void setFloor_id(int floor_id) {
        this.floorId = floor_id;
    }

    public void setTopLeft(Point2f topLeft) {
        this.topLeft = topLeft;
    }

    public void setTopRight(Point2f topRight) {
        this.topRight = topRight;
    }

    @Override
    public String toString() {
        // Prints each corner through Point2f's own toString.
        return "ZaltarenConversionArea{" +
                "topRight=" + topRight +
                ", topLeft=" + topLeft +
                ", bottomLeft=" + bottomLeft +
                ", bottomRight=" + bottomRight +
                ", floor_id=" + floorId +
                '}';
    }

}
