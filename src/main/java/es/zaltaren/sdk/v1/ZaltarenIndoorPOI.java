package es.zaltaren.sdk.v1;

import android.os.Parcel;
import android.os.Parcelable;

import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.Point;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Indoor point of interest
 * </p>
 */
@Deprecated
public class ZaltarenIndoorPOI extends ZaltarenPOI {

    @Deprecated
    public static final Parcelable.Creator<ZaltarenIndoorPOI> CREATOR =
            new Parcelable.Creator<ZaltarenIndoorPOI>() {
                @Override
                public ZaltarenIndoorPOI createFromParcel(Parcel source) {
                    return new ZaltarenIndoorPOI(source);
                }

                @Override
                public ZaltarenIndoorPOI[] newArray(int size) {
                    return new ZaltarenIndoorPOI[size];
                }
            };

    @Deprecated
    public ZaltarenIndoorPOI() {
        super();
        // Wrapping an empty indoor POI keeps poi non-null for the getters.
        poi = new Poi.Builder(Point.EMPTY_INDOOR).build();
    }

    @Deprecated
    public ZaltarenIndoorPOI(Poi poi) {
        super();
        this.poi = poi;
    }

    private ZaltarenIndoorPOI(Parcel in) {
        super(in);
    }

    @Deprecated
    public String getCustomId() {
        Map<String,String> customFields = poi.getCustomFields();
        // Returns null when this custom field is absent.
        return customFields.get("sergas_properties_custom_id");
    }

    @Override
    public int getLevelId() {
        return super.getLevelId();
    }

    @Deprecated
    public float getRadius() {
        // This is a fixed value and is not taken from the wrapped POI.
        return 5.0f;
    }

    @Deprecated
    public double getX() {
        return poi.getCartesianCoordinate().getX();
    }

    @Deprecated
    public double getY() {
        return poi.getCartesianCoordinate().getY();
    }

    @Deprecated
    public boolean isHasShifts() {
        Map<String,String> customFields = poi.getCustomFields();
        // Boolean.valueOf gives true only for "true" in any letter case; a missing field or any
        // other text gives false.
        return Boolean.valueOf(customFields.get("sergas_properties_has_shifts"));
    }

    /**
     * @param floorId  filter pois just in this floor.
     * @return the POIs on the given level.
     */
    @Deprecated
    public static List<ZaltarenPOI> filterByLevelId(List<ZaltarenIndoorPOI> pois, int floorId) {
        List<ZaltarenPOI> filtered = new ArrayList<>();

        // Keeps the input order; an empty list gives an empty list.
        for (ZaltarenPOI poi : pois) {
            if (poi.getLevelId() == floorId) filtered.add(poi);
        }

        return filtered;
    }

    /**
     * Filter pois by type.
     *
     * @param type type to filter by.
     * @return filtered list of POIs.
     */
    @Deprecated
    public static List<ZaltarenIndoorPOI> filterByType(String type, List<ZaltarenIndoorPOI> pois) {
        ArrayList<ZaltarenIndoorPOI> filtered = new ArrayList<>();

        for (ZaltarenIndoorPOI poi : pois) {
            // A null type argument matches nothing, while a POI whose type is null throws here.
            if (poi.getType().equals(type)) filtered.add(poi);
        }

        return filtered;
    }

    /**
     * Search for a POI of type 'Acceso principal'. If not found, null is returned.
     * The returned object contains the coordinates of the given POI and the level identifier to
     * which the POI belongs.
     *
     * @return A ZaltarenFloorPoint wrapping the coordinates and level of the POI of type 'Acceso
     * principal'
     */
    @Deprecated
    public static ZaltarenFloorPoint getMainEntrance(List<ZaltarenIndoorPOI> pois) {

        // The first match in list order wins, and null is returned when nothing matches.
        // Coordinates are narrowed to float.
        for (ZaltarenIndoorPOI poi : pois) {
            if (poi.getType().equals("Acceso principal")) {
                return new ZaltarenFloorPoint((float) poi.getX(), (float) poi.getY(), poi.getLevelId());
            }
        }

        return null;
    }

}
