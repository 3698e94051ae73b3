package com.alrirex.android.sdk;

/**
 * A region the device enters or leaves. Type 1 is a floor plan, whose id is the floor-plan id.
 */
public final class IARegion {
    public static final int TYPE_FLOOR_PLAN = 1;

    private final int type;
    private final String id;

    public IARegion(int type, String id) {
        this.type = type;
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    /**
     * Receives region changes of an {@link IALocationManager}, on the main thread.
     */
    public interface Listener {

        void onEnterRegion(IARegion region);

        void onExitRegion(IARegion region);
    }
}
