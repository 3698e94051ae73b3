// Stand-in for Google Maps (play-services-maps), which needs Google Play services: called members only.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera change: the position it gives from the map's current one. */
public final class CameraUpdate {
    interface Change {
        CameraPosition apply(GoogleMap map);
    }

    final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }
}
