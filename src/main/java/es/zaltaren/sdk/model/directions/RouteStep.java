package es.zaltaren.sdk.model.directions;

import android.os.Parcel;
import android.os.Parcelable;

import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.graph.Edge;

/**
 * This class represents the "steps" in which a route is split.
 * The App can show to the user the step he is in or some components can decide which indications
 * are necessary.
 */
public class RouteStep implements Parcelable, Edge<Point> {

    /**
     * Empty id.
     */
    public static final int EMPTY_ID = 0;

    /**
     * Empty step.
     */
    public static final RouteStep EMPTY = new Builder().build();

    /**
     * Creator.
     */
    public static final Parcelable.Creator<RouteStep> CREATOR = new Parcelable.Creator<RouteStep>() {
        @Override
        public RouteStep createFromParcel(Parcel in) {
            return new RouteStep(in);
        }

        @Override
        public RouteStep[] newArray(int size) {
            return new RouteStep[size];
        }
    };
    private static final String TAG = RouteStep.class.getSimpleName();
    /**
     * Step id. The first step of the route has id 1.
     */
    private int id = EMPTY_ID;

    /**
     * The starting point of this step.
     */
    private Point from = Point.EMPTY_INDOOR;

    /**
     * The ending point of this step.
     */
    private Point to = Point.EMPTY_INDOOR;

    /**
     * The distance of this step, in meters. (Distance from the "from" point to the next step
     * "from").
     */
    private double distance = 0;

    /**
     * The distance from the next step to the goal.
     */
    private double distanceToGoal = 0;

    /**
     * This step IS the first step of the route.
     *
     * <p>This is calculated automatically.
     */
    private boolean isFirst = false;

    /**
     * This step IS the last step of the route.
     */
    private boolean isLast = false;

    /**
     * Builder fields left null keep the defaults: id EMPTY_ID (0) and Point.EMPTY_INDOOR for both
     * ends.
     */
    private RouteStep(Builder builder) {
        if (builder.id != null) {
            id = builder.id;
        }
        if (builder.from != null) {
            from = builder.from;
        }
        if (builder.to != null) {
            to = builder.to;
        }
        // This must run after from and to are resolved. Without an explicit distance, it is
        // measured between their cartesian coordinates, so EMPTY gets the distance between two
        // EMPTY_INDOOR points. An explicit distance is taken as given, even if it disagrees with
        // the points.
        distance = builder.distance != null
                ? builder.distance
                : from.getCartesianCoordinate().distanceTo(to.getCartesianCoordinate());
        if (builder.distanceToGoal != null) {
            distanceToGoal = builder.distanceToGoal;
        }
        // isFirst never comes from the builder; it follows the id, so only id 1 marks the first
        // step. isLast, by contrast, is only what the builder says and defaults to false.
        isFirst = id == 1;
        if (builder.isLast != null) {
            isLast = builder.isLast;
        }
    }

    /**
     * Fields are read in writeToParcel's order. isFirst is taken as stored, not derived again from
     * id.
     */
    private RouteStep(Parcel in) {
        id = in.readInt();
        from = in.readParcelable(Point.class.getClassLoader());
        to = in.readParcelable(Point.class.getClassLoader());
        distance = in.readDouble();
        distanceToGoal = in.readDouble();
        isFirst = in.readByte() != 0;
        isLast = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        RouteStep routeStep = (RouteStep) o;

        if (id != routeStep.id) {
            return false;
        }
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, matching
        // the doubleToLongBits values in hashCode.
        if (Double.compare(routeStep.distance, distance) != 0) {
            return false;
        }
        if (Double.compare(routeStep.distanceToGoal, distanceToGoal) != 0) {
            return false;
        }
        if (isFirst != routeStep.isFirst) {
            return false;
        }
        if (isLast != routeStep.isLast) {
            return false;
        }
        if (from != null ? !from.equals(routeStep.from) : routeStep.from != null) {
            return false;
        }
        return to != null ? to.equals(routeStep.to) : routeStep.to == null;
    }

    /**
     * Get distance.
     *
     * @return distance in meters.
     */
    public Double getDistance() {
        return distance;
    }

    /**
     * Get distance to goal.
     *
     * @return distance to the goal.
     */
    public double getDistanceToGoal() {
        return distanceToGoal;
    }

    @Override
    public Point getFrom() {
        return from;
    }

    /**
     * Get step id.
     *
     * @return step id.
     */
    public int getId() {
        return id;
    }

    @Override
    public Point getTo() {
        return to;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal steps hash alike.
        int result = id;
        result = 31 * result + (from != null ? from.hashCode() : 0);
        result = 31 * result + (to != null ? to.hashCode() : 0);
        long temp;
        temp = Double.doubleToLongBits(distance);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(distanceToGoal);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (isFirst ? 1 : 0);
        result = 31 * result + (isLast ? 1 : 0);
        return result;
    }

    /**
     * Is first.
     *
     * @return true if this step is the first.
     */
    public boolean isFirst() {
        return isFirst;
    }

    /**
     * Returns true if this step is the last.
     *
     * @return true or false.
     */
    public boolean isLast() {
        return isLast;
    }

    @Override
    public String toString() {
        return "RouteStep{"
                + "id="
                + id
                + ", from="
                + from
                + ", to="
                + to
                + ", distance="
                + distance
                + ", distanceToGoal="
                + distanceToGoal
                + ", isFirst="
                + isFirst
                + ", isLast="
                + isLast
                + '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the layout RouteStep(Parcel) reads back; change both together.
        dest.writeInt(id);
        dest.writeParcelable(from, flags);
        dest.writeParcelable(to, flags);
        dest.writeDouble(distance);
        dest.writeDouble(distanceToGoal);
        dest.writeByte((byte) (isFirst ? 1 : 0));
        dest.writeByte((byte) (isLast ? 1 : 0));
    }

    /**
     * Builder.
     */
    public static final class Builder {
        /**
         * Step id. The first step of the route has id 1.
         */
        private Integer id;
        /**
         * The starting point of this step.
         */
        private Point from;
        /**
         * The ending point of this step.
         */
        private Point to;
        /**
         * The distance of this step, in meters. (Distance from the "from" point to the next step
         * "from").
         */
        private Double distance;
        /**
         * The distance from the next step to the goal.
         */
        private Double distanceToGoal;
        /**
         * This step IS the last step of the route.
         */
        private Boolean isLast;

        /**
         * Builder.
         */
        public Builder() {

        }

        /**
         * Constructor. Creates a builder using a receiving routeStep. Useful to clone the step into
         * a new builder.
         *
         * @param routeStep RouteStep to copy.
         */
        public Builder(RouteStep routeStep) {
            // Distance is copied explicitly, so a clone given a new from or to keeps the old
            // distance unless distance(...) is also called. isFirst is not copied; build() derives
            // it again from id.
            this.id = routeStep.id;
            this.from = routeStep.from;
            this.to = routeStep.to;
            this.distance = routeStep.distance;
            this.distanceToGoal = routeStep.distanceToGoal;
            this.isLast = routeStep.isLast;
        }

        /**
         * Build. Constructs a {@link RouteStep} with the Builder information.
         *
         * @return the {@link RouteStep}.
         */
        public RouteStep build() {
            return new RouteStep(this);
        }

        /**
         * Set {@link RouteStep} distance.
         *
         * @param distance Distance in meters.
         * @return Builder.
         */
        public Builder distance(double distance) {
            // Once set, build() no longer measures the distance from the points.
            this.distance = distance;
            return this;
        }

        /**
         * Set {@link RouteStep} distance to end.
         *
         * @param distance Distance in meters.
         * @return Builder.
         */
        public Builder distanceToEnd(double distance) {
            this.distanceToGoal = distance;
            return this;
        }

        /**
         * Set {@link RouteStep} from {@link Point}.
         *
         * @param from From {@link Point}.
         * @return Builder.
         */
        public Builder from(Point from) {
            this.from = from;
            return this;
        }

        /**
         * Set {@link RouteStep} id.
         *
         * @param id Id.
         * @return Builder.
         */
        public Builder id(int id) {
            // Id 1 makes the built step report isFirst; any other id gives false.
            this.id = id;
            return this;
        }

        /**
         * Is last {@link RouteStep}.
         *
         * @param isLast Is last.
         * @return Builder.
         */
        public Builder isLast(boolean isLast) {
            this.isLast = isLast;
            return this;
        }

        /**
         * Set {@link RouteStep} to {@link Point}.
         *
         * @param to To {@link Point}.
         * @return Builder.
         */
        public Builder to(Point to) {
            this.to = to;
            return this;
        }
    }
}
