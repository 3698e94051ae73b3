package es.zaltaren.sdk.model.location.groundtruth;

/**
 * The user's true position on a floor, in the building's local metres.
 */
public class GroundTruthEvent {

    private final float x;
    private final float y;
    private final long floorId;

    public GroundTruthEvent(float x, float y, long floorId) {
        this.x = x;
        this.y = y;
        this.floorId = floorId;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public long getFloorId() {
        return floorId;
    }
}
