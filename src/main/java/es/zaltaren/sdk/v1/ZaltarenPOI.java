/*
 * Legacy point-of-interest view over a wrapped Poi. Getters forward to the Poi and turn its string
 * identifiers into ints, falling back to 0. Type data comes from the Poi's custom-field map under
 * the keys in CUSTOM_FIELDS_IDS. Equality, hashing, parceling and custom-field filtering all work
 * on the wrapped Poi alone.
 */
package es.zaltaren.sdk.v1;

import android.os.Parcel;
import android.os.Parcelable;

import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.utils.filter.Filterable;

import java.util.Map;

@Deprecated
public abstract class ZaltarenPOI implements Parcelable, Filterable {

    @Deprecated protected Poi poi;

    @Deprecated
    protected ZaltarenPOI(){}

    protected ZaltarenPOI(Parcel in) {
        poi = in.readParcelable(Poi.class.getClassLoader());
    }

    @Deprecated
    public int getId() {
        // A POI without identifier (-1) has an ID of 0.
        try {
            // Example: "-1" gives 0 and "42" gives 42, while "A7" or null fall to the catch below
            // and also give 0.
            return "-1".equals(poi.getIdentifier()) ? 0 : Integer.valueOf(poi.getIdentifier());
        } catch (NumberFormatException e) {
            return 0; // Return zero by default.
        }
    }

    @Deprecated
    protected int getLevelId() {
        try {
            return Integer.valueOf(poi.getFloorIdentifier());
        } catch (NumberFormatException e) {
            return 0; // Return zero by default.
        }
    }

    @Deprecated
    public int getBuildingId() {
        try {
            return Integer.valueOf(poi.getBuildingIdentifier());
        } catch (NumberFormatException e) {
            return 0; // Return zero by default.
        }
    }

    @Deprecated
    public String getName() {
        return poi.getName();
    }

    @Deprecated
    public String getDescription() {
        return poi.getInfoHtml();
    }

    /**
     * Returns the same info HTML as getDescription, since both read one field.
     */
    @Deprecated
    public String getHtmldescription() {
        return poi.getInfoHtml();
    }

    @Deprecated
    public ZaltarenPOICategory getCategory() {
        // A new category wrapper is built on each call.
        return new ZaltarenPOICategory(poi.getCategory());
    }

    @Deprecated
    public String getType() {
        String s = poi.getCustomFields().get(CUSTOM_FIELDS_IDS.TYPE_NAME);
        if (s == null) return "";
        else return s;
    }

    @Deprecated
    public int getTypeId() {
        String s = poi.getCustomFields().get(CUSTOM_FIELDS_IDS.TYPE_ID);
        // Unlike the identifier getters, a non-numeric type_id is not caught here, so parseInt's
        // NumberFormatException reaches the caller; only a missing key yields 0.
        if (s == null) return 0;
        else return Integer.parseInt(s);
    }

    @Deprecated
    public Poi getWrapped() {
        return poi;
    }

    /**
     * @return the map of custom fields of the wrapped point of interest.
     */
    @Override
    @Deprecated
    public Map<String, String> getCustomFields() {
        return poi.getCustomFields();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings("all")
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because of the getClass comparison, a ZaltarenOutdoorPOI never equals an instance of
        // another subclass, even when both wrap equal Poi values.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ZaltarenPOI poi = (ZaltarenPOI) o;
        return this.poi != null ? this.poi.equals(poi.poi) : poi.poi == null;
    }

    @SuppressWarnings("all")
    @Override
    public int hashCode() {
        return poi != null ? poi.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "ZaltarenPOI{" +
                "wrapped=" + poi +
                '}';
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest the Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the Poi is written, and the parcel constructor reads it back with readParcelable,
        // so both sides must stay in step.
        dest.writeParcelable(poi, flags);
    }

    /**
     * Keys looked up in the wrapped Poi's custom-field map; getType and getTypeId read the first
     * two.
     */
    @Deprecated
    public final static class CUSTOM_FIELDS_IDS {
        public static final String TYPE_ID = "type_id";
        public static final String TYPE_NAME = "type_name";
        public static final String SERGAS_HAS_SHIFTS = "sergas_properties_has_shifts";
        public static final String SERGAS_CUSTOM_ID = "sergas_properties_custom_id";
    }
}
