// Stand-in for Google Maps (play-services-maps), which needs Google Play services: called members only.
package com.google.android.gms.maps.model;

import java.util.List;

/** A tile layer on the map; the stand-in draws nothing, so its tiles are fetched only when asked for. */
public final class TileOverlay {
    private final List<TileOverlay> owner;
    private final TileProvider tileProvider;
    private float zIndex;
    private boolean visible;

    public TileOverlay(TileOverlayOptions options, List<TileOverlay> owner) {
        this.owner = owner;
        tileProvider = options.tileProvider;
        zIndex = options.zIndex;
        visible = options.visible;
        owner.add(this);
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        owner.remove(this);
    }
}
