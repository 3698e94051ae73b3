// Stand-in for Google Maps (play-services-maps), which needs Google Play services: called members only.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** An icon: a bitmap or a drawable resource id. */
public final class BitmapDescriptor {
    final Bitmap bitmap;
    final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
