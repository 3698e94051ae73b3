package es.zaltaren.sdk.navigation;

import es.zaltaren.sdk.model.location.Location;

/**
 * Follows the user along a route: the app gives each new location to
 * {@link #updateWithLocation(Location)}, and the listener is told the progress.
 */
public interface NavigationManager {

    boolean isRunning();

    /**
     * @return true when navigation was running.
     */
    boolean removeUpdates();

    void requestNavigationUpdates(NavigationRequest request, NavigationListener listener)
            throws IllegalArgumentException;

    /**
     * @return false when navigation is not running.
     */
    boolean updateWithLocation(Location location);
}
