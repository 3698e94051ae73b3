// Stand-in for Google Maps (play-services-maps), which needs Google Play services: called members only.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate(map -> position);
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate(map -> new CameraPosition.Builder(map.getCameraPosition()).target(target).zoom(zoom).build());
    }

    /** The largest zoom that shows the bounds inside the map's view less padding, north up. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        // Before layout, the size comes from the screen; the real update throws
        // IllegalStateException when applied before the map view is laid out.
        return new CameraUpdate(map -> {
            double west = Projection.worldX(bounds.southwest.longitude), east = Projection.worldX(bounds.northeast.longitude);
            double north = Projection.worldY(bounds.northeast.latitude), south = Projection.worldY(bounds.southwest.latitude);
            if (east < west) east += 1;
            double width = Math.max(1, map.width - 2 * padding), height = Math.max(1, map.height - 2 * padding);
            double scale = Math.min(width / Math.max(east - west, 1e-12), height / Math.max(south - north, 1e-12));
            float zoom = (float) (Math.log(scale / 256) / Math.log(2));
            return new CameraPosition(bounds.getCenter(), zoom, 0, 0);
        });
    }
}
