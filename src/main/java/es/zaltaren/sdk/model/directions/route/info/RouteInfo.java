/*
 * Keeps a route's floors and building, and derives from them a coordinate converter and a map from
 * floor to level. Only floors and building are written to a Parcel. Reading one calls the main
 * constructor, so both derived fields are built again rather than stored. Equality and hash code
 * also use just floors and building.
 */
package es.zaltaren.sdk.model.directions.route.info;

import android.os.Parcel;
import android.os.Parcelable;

import es.zaltaren.sdk.directions.routing.IndicationFactory;
import es.zaltaren.sdk.location.util.CoordinateConverter;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Floor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * What navigation needs of a route's building: its coordinate converter, and the level of each
 * floor (floor identifier to level).
 */
public class RouteInfo implements Parcelable {

    public final CoordinateConverter coordinateConverter;
    public final Map<String, Integer> breakPoints;

    private final List<Floor> floors;
    private final Building building;

    /**
     * The building must not be null, since its dimensions, center and rotation are read here. The
     * floors are copied into a new list, so later changes to the caller's collection do not reach
     * this object.
     */
    public RouteInfo(Collection<Floor> floors, Building building) {
        this.floors = new ArrayList<>(floors);
        this.building = building;
        this.coordinateConverter = new CoordinateConverter(building.getDimensions(),
                building.getCenter(), building.getRotation());
        this.breakPoints = IndicationFactory.floorLevels(floors);
    }

    protected RouteInfo(Parcel in) {
        // Reads the floors before the building, the same order writeToParcel writes them. Changing
        // one order without the other mixes the fields up.
        this(in.createTypedArrayList(Floor.CREATOR),
                in.<Building>readParcelable(Building.class.getClassLoader()));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RouteInfo that = (RouteInfo) o;
        return floors.equals(that.floors) && building.equals(that.building);
    }

    @Override
    public int hashCode() {
        return 31 * floors.hashCode() + building.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(floors);
        dest.writeParcelable(building, flags);
    }

    public static final Creator<RouteInfo> CREATOR = new Creator<RouteInfo>() {
        @Override public RouteInfo createFromParcel(Parcel in) {return new RouteInfo(in);}
        @Override public RouteInfo[] newArray(int size) {return new RouteInfo[size];}
    };
}
