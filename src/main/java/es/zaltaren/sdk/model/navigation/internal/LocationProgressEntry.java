package es.zaltaren.sdk.model.navigation.internal;

import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.model.navigation.NavigationProgress;

/**
 * A location given to navigation, with the progress made of it.
 */
public final class LocationProgressEntry {

    public final Location location;
    public final NavigationProgress progress;

    public LocationProgressEntry(Location location, NavigationProgress progress) {
        this.location = location;
        this.progress = progress;
    }
}
