package es.zaltaren.sdk.model.directions;

import android.os.Parcel;
import android.os.Parcelable;

import es.zaltaren.sdk.directions.DirectionsRequest;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.graph.Graph;
import es.zaltaren.sdk.model.directions.route.info.RouteInfo;
import es.zaltaren.sdk.utils.support.ListUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Route.
 */
public class Route implements Parcelable, Graph<Point, RouteStep> {

    /**
     * Creator.
     */
    public static final Parcelable.Creator<Route> CREATOR =
            new Parcelable.Creator<Route>() {
                public Route createFromParcel(Parcel parcel) {
                    return new Route(parcel);
                }

                public Route[] newArray(int size) {
                    return new Route[size];
                }
            };

    /**
     * DirectionsRequest.
     */
    private DirectionsRequest request;

    /**
     * List of steps that the user will pass across.
     */
    private List<RouteStep> steps;

    /**
     * List of indications that the user must follow.
     */
    private List<Indication> indications;
    /**
     * List of points by which goes.
     */
    private List<Point> points;

    /**
     * a route info
     */
    private RouteInfo routeInfo;


    /**
     * Route. Requires data to build the route.
     *
     * @param request   DirectionsRequest.
     * @param steps     List of points that the user will pass across.
     * @param indications List of indications.
     * @param building  a building
     * @param floors    a non empty collection of floors
     */
    public Route(DirectionsRequest request, List<RouteStep> steps,
            List<Indication> indications, Building building,
            Collection<Floor> floors) {
        // Rejects a missing request, missing or empty steps, and missing or empty floors; building
        // is passed to RouteInfo unchecked. Empty steps are refused because the point list below
        // needs a last step.
        if (request == null) {
            throw new IllegalArgumentException("request was null");
        }
        if (steps == null) {
            throw new IllegalArgumentException("steps was null");
        }
        if (steps.size() == 0) {
            throw new IllegalArgumentException("steps was empty");
        }
        if (floors == null) {
            throw new IllegalArgumentException("buildingFloors was null");
        }
        if (floors.size() == 0){
            throw new IllegalArgumentException("buildingFloors was empty");
        }
        // A null indication list becomes an empty list, so indicationForNextStep and parceling
        // need no null check. A given list is kept as passed, while steps go through
        // ListUtils.copyOf.
        this.indications = (indications == null) ? new ArrayList<Indication>() : indications;
        this.request = request;
        this.steps = ListUtils.copyOf(steps);

        this.routeInfo = new RouteInfo(floors,building);

        // Builds one from point per step plus the last step's to point, so 3 steps give 4 points.
        points = new ArrayList<>(this.steps.size() + 1);
        for (RouteStep routeStep : this.steps) {
            points.add(routeStep.getFrom());
        }
        points.add(getLastStep().getTo());
        points = ListUtils.copyOf(points);
    }

    /**
     * DirectionsRequest. Deserializes from a parcel.
     *
     * @param in Parcel with the route information.
     */
    protected Route(Parcel in) {
        // Reads in writeToParcel's order. Points are not parceled but rebuilt from steps, so this
        // relies on the written route having at least one step; otherwise getLastStep throws.
        request = in.readParcelable(DirectionsRequest.class.getClassLoader());
        steps = in.createTypedArrayList(RouteStep.CREATOR);
        indications = in.createTypedArrayList(Indication.CREATOR);
        this.routeInfo = in.readParcelable(RouteInfo.class.getClassLoader());
        points = new ArrayList<>(steps.size() + 1);
        for (RouteStep routeStep : steps) {
            points.add(routeStep.getFrom());
        }
        points.add(getLastStep().getTo());
        points = ListUtils.copyOf(points);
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

        Route route = (Route) o;

        if (request != null
                ? !request.equals(route.request)
                : route.request != null) {
            return false;
        }
        if (points != null ? !points.equals(route.points) : route.points != null) {
            return false;
        }
        if (steps != null ? !steps.equals(route.steps) : route.steps != null) {
            return false;
        }
        if (indications != null
                ? !indications.equals(route.indications)
                : route.indications != null) {
            return false;
        }
        return routeInfo != null
                ? routeInfo.equals(route.routeInfo)
                : route.routeInfo == null;
    }

    @Override
    public Collection<RouteStep> getEdges() {
        return steps;
    }

    /**
     * Get first {@link RouteStep}.
     *
     * @return first {@link RouteStep}.
     */
    public RouteStep getFirstStep() {
        return steps.get(0);
    }

    /**
     * Get from {@link Point}.
     *
     * @return from {@link Point}..
     */
    public Point getFrom() {
        return request.getFrom();
    }

    /**
     * Get {@link Indication} list.
     *
     * @return {@link Indication} list.
     */
    public List<Indication> getIndications() {
        return indications;
    }

    /**
     * Get last {@link RouteStep}.
     *
     * @return last {@link RouteStep}.
     */
    public RouteStep getLastStep() {
        return steps.get(steps.size() - 1);
    }

    @Override
    public Collection<Point> getNodes() {
        return this.points;
    }

    /**
     * Points in the route. If the route has N steps, the number of points are at least (N + 1).
     * 1 origin point per step and
     * 1 destination point for the last step.
     *
     * @return List of points.
     */
    public List<Point> getPoints() {
        return points;
    }

    /**
     * Get request.
     *
     * @return {@link DirectionsRequest}.
     */
    public DirectionsRequest getRequest() {
        return request;
    }

    /**
     * Get this route info
     *
     * @return the routeInfo
     */
    public RouteInfo getRouteInfo() {
        return routeInfo;
    }

    /**
     * Get step at index.
     *
     * @param idx Index.
     * @return {@link RouteStep}.
     */
    public RouteStep getStep(int idx) {
        // The index is 1-based: getStep(1) gives the first step. 0, negative values and anything
        // past the size give null rather than throwing.
        if (idx <= 0 || idx > steps.size()) {
            return null;
        }
        return steps.get(idx - 1);
    }

    /**
     * Get step list.
     *
     * @return List of {@link RouteStep}s.
     */
    public List<RouteStep> getSteps() {
        return steps;
    }

    /**
     * Get to {@link Point}.
     *
     * @return to {@link Point}..
     */
    public Point getTo() {
        return request.getTo();
    }

    @Override
    public int hashCode() {
        int result = request != null ? request.hashCode() : 0;
        result = 31 * result + (points != null ? points.hashCode() : 0);
        result = 31 * result + (steps != null ? steps.hashCode() : 0);
        result = 31 * result + (indications != null ? indications.hashCode() : 0);
        result = 31 * result + (routeInfo != null ? routeInfo.hashCode() : 0);
        return result;
    }

    /**
     * Indication that follows the one covering the given step index.
     *
     * @param stepIdx Step index.
     * @return Next {@link Indication}, or {@link Indication#EMPTY} if there is none.
     */
    public Indication indicationForNextStep(int stepIdx) {
        // The loop stops before the last indication because it has no successor; with zero or one
        // indication it never runs and EMPTY comes back. Ranges are inclusive at both ends, and
        // the first covering indication wins. Example: with indications over steps 1..3 and 4..6,
        // stepIdx 3 returns the second one.
        for (int i = 0; i < indications.size() - 1; i++) {
            if (stepIdx >= indications.get(i).getStepIdxOrigin() &&
                    stepIdx <= indications.get(i).getStepIdxDestination()) {
                return this.indications.get(i + 1);
            }
        }
        return Indication.EMPTY;
    }

    /**
     * Return true if this request was accessible. False otherwise.
     *
     * @return true or false.
     */
    public boolean isAccessible() {
        return request.isAccessible();
    }

    @Override
    public String toString() {
        return "Route{"
                + "request="
                + request
                + ", points="
                + points
                + ", steps="
                + steps
                + ", indications="
                + indications
                + '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is what Route(Parcel) reads back; points are left out and rebuilt on read.
        dest.writeParcelable(request, flags);
        dest.writeTypedList(steps);
        dest.writeTypedList(indications);
        dest.writeParcelable(routeInfo, flags);
    }


}
