package es.zaltaren.sdk.navigation;

import es.zaltaren.sdk.model.directions.Route;

/**
 * Navigation settings. The thresholds default to 5 for arrival and leaving the route, and to 0 for
 * ignoring the first indication; the getters describe these distances in meters.
 */
public class NavigationRequest {
    private static final String TAG = NavigationRequest.class.getSimpleName();
    public static final double DEFAULT_DISTANCE_THRESHOLD = 5d;
    public static final double DEFAULT_DISTANCE_TO_IGNORE_FIRST_INDICATION = 0d;

    private Route route;
    private double distanceToGoalThreshold = DEFAULT_DISTANCE_THRESHOLD;
    private double outsideRouteThreshold = DEFAULT_DISTANCE_THRESHOLD;
    private double distanceToIgnoreFirstIndication = DEFAULT_DISTANCE_TO_IGNORE_FIRST_INDICATION;

    /**
     * Builder fields that are still null keep the defaults. Explicit values, including 0 and
     * negatives, replace them.
     */
    private NavigationRequest(Builder builder) {
        // With no route set, getRoute returns null.
        if(builder.route != null) route = builder.route;
        if(builder.distanceToGoalThreshold != null) distanceToGoalThreshold = builder.distanceToGoalThreshold;
        if(builder.outsideRouteThreshold != null) outsideRouteThreshold = builder.outsideRouteThreshold;
        if(builder.distanceToIgnoreFirstIndication != null) distanceToIgnoreFirstIndication = builder.distanceToIgnoreFirstIndication;
    }

    /**
     * @return the distance to goal threshold.
     * <p>
     * This is the distance threshold at which the user is considered to have arrived at the goal point.
     * </p>
     */
    public double getDistanceToGoalThreshold() {
        return distanceToGoalThreshold;
    }

    /**
     * @return the distance during which the first indication is ignored.
     * The indications of the first step will only be notified after the user has followed the first step of the route for more than {@link #distanceToIgnoreFirstIndication} meters.
     * The default value for this field is {@link #DEFAULT_DISTANCE_TO_IGNORE_FIRST_INDICATION}
     */
    public double getDistanceToIgnoreFirstIndication() {
        return distanceToIgnoreFirstIndication;
    }

    /**
     * @return the outside route threshold.
     * <p>
     * Distance from the route beyond which the user is considered outside the route.
     * </p>
     *
     * The default value for this field is {@link #DEFAULT_DISTANCE_THRESHOLD}
     */
    public double getOutsideRouteThreshold() {
        return outsideRouteThreshold;
    }

    /**
     * @return the route to navigate.
     */
    public Route getRoute() {
        return route;
    }

    public static final class Builder {
        private Route route;
        /**
         * Boxed so that null means "not set" and stays distinct from an explicit 0.
         */
        private Double distanceToGoalThreshold;
        private Double outsideRouteThreshold;
        private Double distanceToIgnoreFirstIndication;

        /**
         * Empty builder.
         */
        public Builder() { }

        /**
         * Builder based on one previously created.
         *
         * @param request is already created request to alter some of its data
         */
        public Builder(NavigationRequest request) {
            // Every threshold here is already resolved, so a rebuilt request keeps the source's
            // current values and the defaults no longer apply.
            route = request.route;
            distanceToGoalThreshold = request.distanceToGoalThreshold;
            outsideRouteThreshold = request.outsideRouteThreshold;
            distanceToIgnoreFirstIndication = request.distanceToIgnoreFirstIndication;
        }

        /**
         * Creates a navigation request instance.
         *
         * @return a new instance with provided data
         */
        public NavigationRequest build() throws IllegalArgumentException {
            return new NavigationRequest(this);
        }

        /**
         * Set the distance to goal threshold.
         * <p>
         * This is the distance threshold at which the user is considered to have arrived at the goal point.
         * </p>
         *
         * @param threshold of minimum distance to consider that user has arrived the goal.
         * @return the current builder.
         */
        public Builder distanceToGoalThreshold(double threshold) {
            distanceToGoalThreshold = threshold;
            return this;
        }

        /**
         * Set the distance during which the first indication is ignored.
         * <p>
         * The indications of the first step will only be notified after the user has followed the first step of the route for more than this threshold meters.
         * </p>
         *
         * @param threshold of minimum distance to consider that user started
         *                  the navigation and to notify the indications
         * @return the current builder.
         */
        public Builder distanceToIgnoreFirstIndication(double threshold) {
            distanceToIgnoreFirstIndication = threshold;
            return this;
        }

        /**
         * Define the point distance range to consider the user in or away from the route.
         *
         * @param distance threshold to determine if the user is considered that walks outside of the provided route.
         * @return the current builder.
         */
        public Builder outsideRouteThreshold(double distance) {
            outsideRouteThreshold = distance;
            return this;
        }

        /**
         * Required route that the user will follow
         *
         * @param route navigation route.
         * @return the current builder.
         */
        public Builder route(Route route) {
            this.route = route;
            return this;
        }
    }
}
