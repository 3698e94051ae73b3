// Stand-in for Google Maps (play-services-maps), which needs Google Play services: called members only.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** An indoor building of Google's own indoor maps; the stand-in's map focuses none. */
public final class IndoorBuilding {
    private final List<IndoorLevel> levels = new ArrayList<>();

    public List<IndoorLevel> getLevels() {
        return levels;
    }
}
