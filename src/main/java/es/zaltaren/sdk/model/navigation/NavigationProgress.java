package es.zaltaren.sdk.model.navigation;

import android.os.Parcel;
import android.os.Parcelable;

import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.RouteStep;

/**
 * Snapshot of navigation state. The Builder path turns null parts into EMPTY values and distances
 * that are not positive into 0. The parcel path restores values exactly as they were written.
 */
public class NavigationProgress implements Parcelable {
    public static final Parcelable.Creator<NavigationProgress> CREATOR =
                new Parcelable.Creator<NavigationProgress>() {
            public NavigationProgress createFromParcel(Parcel source) {
                return new NavigationProgress(source);
            }

            public NavigationProgress[] newArray(int size) {
                return new NavigationProgress[size];
            }
        };
    /**
     * Times are distances multiplied by this value. At 1, a distanceToGoal of 12 gives a
     * timeToGoal of 12.
     */
    private double speed = 1d;
    private Point closestPointInRoute;
    private double distanceToClosestPointInRoute;
    private double distanceToEndStep;
    private double distanceToGoal;
    private double timeToGoal;
    private double timeToEndStep;
    private RouteStep routeStep;
    private Indication currentIndication;
    private Indication nextIndication;

    /**
     * Field order must match writeToParcel exactly. Nothing read here is defaulted or clamped.
     */
    protected NavigationProgress(Parcel in) {
        speed = in.readDouble();
        closestPointInRoute = in.readParcelable(Point.class.getClassLoader());
        distanceToClosestPointInRoute = in.readDouble();
        distanceToEndStep = in.readDouble();
        distanceToGoal = in.readDouble();
        timeToGoal = in.readDouble();
        timeToEndStep = in.readDouble();
        routeStep = in.readParcelable(RouteStep.class.getClassLoader());
        currentIndication = in.readParcelable(Indication.class.getClassLoader());
        nextIndication = in.readParcelable(Indication.class.getClassLoader());
    }

    private NavigationProgress(Builder builder) {
        speed = builder.speed;
        routeStep = builder.routeStep != null ? builder.routeStep : RouteStep.EMPTY;
        closestPointInRoute = builder.closestPointInRoute != null ? builder.closestPointInRoute : Point.EMPTY_INDOOR;
        // Any value that is not greater than 0 becomes 0. That includes negative values and NaN,
        // because NaN > 0 is false.
        distanceToClosestPointInRoute = builder.distanceToClosestPointInRoute > 0 ? builder.distanceToClosestPointInRoute : 0;
        distanceToGoal = builder.distanceToGoal > 0 ? builder.distanceToGoal : 0;
        currentIndication = builder.currentIndication != null ? builder.currentIndication : Indication.EMPTY;
        nextIndication = builder.nextIndication != null ? builder.nextIndication : Indication.EMPTY;

        // Only a positive explicit distance is kept. Otherwise the distance is measured from the
        // closest point to the end of the route step.
        if(builder.distanceToEndStep > 0) {
            distanceToEndStep = builder.distanceToEndStep;
        } else {
            // Tests the builder fields rather than the defaulted ones. If either is missing the
            // result is 0, not a distance to an EMPTY placeholder.
            if(builder.closestPointInRoute != null
                    && builder.routeStep != null) {
                distanceToEndStep = builder.closestPointInRoute.getCartesianCoordinate()
                        .distanceTo(
                                builder.routeStep.getTo().getCartesianCoordinate());
            } else {
                distanceToEndStep = 0d;
            }
        }

        // Must run after distanceToEndStep is resolved, so the times follow the same clamping and
        // fallback as the distances.
        timeToEndStep = distanceToEndStep * speed;
        timeToGoal = distanceToGoal * speed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.speed);
        dest.writeParcelable(this.closestPointInRoute, flags);
        dest.writeDouble(this.distanceToClosestPointInRoute);
        dest.writeDouble(this.distanceToEndStep);
        dest.writeDouble(this.distanceToGoal);
        dest.writeDouble(this.timeToGoal);
        dest.writeDouble(this.timeToEndStep);
        dest.writeParcelable(this.routeStep, flags);
        dest.writeParcelable(this.currentIndication, flags);
        dest.writeParcelable(this.nextIndication, flags);
    }

    /**
     * @return the point closest to the user in the route.
     */
    public Point getClosestPointInRoute() {
        return closestPointInRoute;
    }

    /**
     * @return the indication for the current step.
     */
    public Indication getCurrentIndication() {
        return currentIndication;
    }

    /**
     * @return the distance to the closest point in route. returned distance is measured in meters.
     */
    public double getDistanceToClosestPointInRoute() {
        return distanceToClosestPointInRoute;
    }

    /**
     * @return the distance to the end of current step measured in meters.
     */
    public double getDistanceToEndStep() {
        return distanceToEndStep;
    }

    /**
     * @return the distance to the goal in meters.
     */
    public double getDistanceToGoal() {
        return distanceToGoal;
    }

    /**
     * @return the indication for the next step.
     */
    public Indication getNextIndication() {
        return nextIndication;
    }

    /**
     * @return the current route step.
     */
    public RouteStep getRouteStep() {
        return routeStep;
    }

    /**
     * @return the time to the end of the current step in seconds.
     */
    public double getTimeToEndStep() {
        return timeToEndStep;
    }

    /**
     * @return the time to the goal in seconds.
     */
    public double getTimeToGoal() {
        return timeToGoal;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NavigationProgress that = (NavigationProgress) o;

        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0. This
        // matches the doubleToLongBits hashing below.
        if (Double.compare(that.speed, speed) != 0) return false;
        if (Double.compare(that.distanceToClosestPointInRoute, distanceToClosestPointInRoute) != 0)
            return false;
        if (Double.compare(that.distanceToEndStep, distanceToEndStep) != 0) return false;
        if (Double.compare(that.distanceToGoal, distanceToGoal) != 0) return false;
        if (Double.compare(that.timeToGoal, timeToGoal) != 0) return false;
        if (Double.compare(that.timeToEndStep, timeToEndStep) != 0) return false;
        if (closestPointInRoute != null ? !closestPointInRoute.equals(that.closestPointInRoute) : that.closestPointInRoute != null)
            return false;
        if (routeStep != null ? !routeStep.equals(that.routeStep) : that.routeStep != null)
            return false;
        if (currentIndication != null ? !currentIndication.equals(that.currentIndication) : that.currentIndication != null)
            return false;
        return nextIndication != null ? nextIndication.equals(that.nextIndication) : that.nextIndication == null;

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        temp = Double.doubleToLongBits(speed);
        result = (int) (temp ^ (temp >>> 32));
        result = 31 * result + (closestPointInRoute != null ? closestPointInRoute.hashCode() : 0);
        temp = Double.doubleToLongBits(distanceToClosestPointInRoute);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(distanceToEndStep);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(distanceToGoal);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(timeToGoal);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(timeToEndStep);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (routeStep != null ? routeStep.hashCode() : 0);
        result = 31 * result + (currentIndication != null ? currentIndication.hashCode() : 0);
        result = 31 * result + (nextIndication != null ? nextIndication.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "NavigationProgress{" +
                "speed=" + speed +
                ", closestPointInRoute=" + closestPointInRoute +
                ", distanceToClosestPointInRoute=" + distanceToClosestPointInRoute +
                ", distanceToEndStep=" + distanceToEndStep +
                ", distanceToGoal=" + distanceToGoal +
                ", timeToGoal=" + timeToGoal +
                ", timeToEndStep=" + timeToEndStep +
                ", routeStep=" + routeStep +
                ", currentIndication=" + currentIndication +
                ", nextIndication=" + nextIndication +
                '}';
    }

    public static final class Builder {
        private double distanceToEndStep;
        private double distanceToClosestPointInRoute;
        private double distanceToGoal;
        private double speed = 1d;
        private double timeToGoal;
        private double timeToEndStep;
        private Point closestPointInRoute;
        private RouteStep routeStep;
        private Indication currentIndication;
        private Indication nextIndication;

        /**
         * Empty Instance builder
         */
        public Builder() { }

        /**
         * Copy builder
         *
         * @param previousProgress the progress whose values are copied into this builder.
         */
        public Builder(NavigationProgress previousProgress) {
            // Copies references, not copies of the point, step or indications. The copied
            // timeToGoal and timeToEndStep have no effect, because build recomputes both from the
            // distances.
            speed = previousProgress.speed;
            closestPointInRoute = previousProgress.closestPointInRoute;
            distanceToClosestPointInRoute = previousProgress.distanceToClosestPointInRoute;
            // A copied positive value is reused as is. Changing closestRoutePoint or routeStep on
            // this builder does not recompute it unless distanceToEndStep is set to 0 or less.
            distanceToEndStep = previousProgress.distanceToEndStep;
            distanceToGoal = previousProgress.distanceToGoal;
            timeToGoal = previousProgress.timeToGoal;
            timeToEndStep = previousProgress.timeToEndStep;
            routeStep = previousProgress.routeStep;
            currentIndication = previousProgress.currentIndication;
            nextIndication = previousProgress.nextIndication;
        }

        /**
         * Create {@link NavigationProgress} with provided parameters.
         *
         * @return a new instance of {@link NavigationProgress}.
         */
        public NavigationProgress build() {
            return new NavigationProgress(this);
        }

        /**
         * Sets closest point in route to progress
         *
         * @param point closest point in route
         * @return {@link Builder} object with provide data
         */
        public Builder closestRoutePoint(Point point) {
            closestPointInRoute = point;
            return this;
        }

        /**
         * Set distance to closest point in route provided
         *
         * @param distance to closest point in route
         * @return {@link Builder} object with provide data
         */
        public Builder distanceToClosestRoutePoint(double distance) {
            // Non-positive values are stored as 0 by build.
            distanceToClosestPointInRoute = distance;
            return this;
        }

        /**
         * Provide distance to end of step
         *
         * @param distanceToEndStep end of step distance
         * @return {@link Builder} object with provide data
         */
        public Builder distanceToEndStep(double distanceToEndStep) {
            // A value of 0 or less asks build to derive the distance from the closest point and
            // the step's end point.
            this.distanceToEndStep = distanceToEndStep;
            return this;
        }

        /**
         * Provide distance to end of route or goal
         *
         * @param distance to end of route
         * @return {@link Builder} object with provide data
         */
        public Builder distanceToGoal(double distance) {
            this.distanceToGoal = distance;
            return this;
        }

        /**
         * Current progress direction indication
         *
         * @param indication the current indication
         * @return {@link Builder} object with provide data
         */
        public Builder indication(Indication indication) {
            currentIndication = indication;
            return this;
        }

        /**
         * Next step indication
         *
         * @param indication the next indication
         * @return {@link Builder} object with provide data
         */
        public Builder nextIndication(Indication indication) {
            nextIndication = indication;
            return this;
        }

        /**
         * Current {@link RouteStep}.
         *
         * @param step the route step.
         * @return {@link Builder} object with provide data
         */
        public Builder routeStep(RouteStep step) {
            routeStep = step;
            return this;
        }

        public Builder speed(double speed) {
            this.speed = speed;
            return this;
        }
    }
}
