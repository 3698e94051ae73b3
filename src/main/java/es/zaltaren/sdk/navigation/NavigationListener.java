package es.zaltaren.sdk.navigation;

import es.zaltaren.sdk.model.navigation.NavigationProgress;

/**
 * Receives the progress along a route, one call per location given to navigation.
 */
public interface NavigationListener {

    void onProgress(NavigationProgress progress);

    void onDestinationReached();

    void onUserOutsideRoute();
}
