/*
 * A point of interest with no setters, built with Poi.Builder or rebuilt from a Parcel. All place
 * data comes from its Point, and the building, floor and coordinate getters forward to it. On the
 * builder path, name and infoHtml are never null, which lets equals and hashCode use them
 * directly; category may be null and is compared null-safely. writeToParcel and the Parcel
 * constructor must keep the same field order after the Resource part.
 */
package es.zaltaren.sdk.model.cartography;

import android.os.Parcel;
import android.os.Parcelable;

import es.zaltaren.sdk.model.Resource;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;

/**
 * A point of interest: a named place of a category, indoor or outdoor.
 */
public class Poi extends Resource implements Parcelable {

    private final Point position;
    /**
     * Empty-text defaults, kept when the builder's value is null, so parsers can pass absent JSON
     * fields straight through.
     */
    private String name = "";
    private String infoHtml = "";
    private PoiCategory category;

    private Poi(Builder builder) {
        super(builder);
        this.position = builder.position;
        if (builder.name != null) {
            this.name = builder.name;
        }
        if (builder.infoHtml != null) {
            this.infoHtml = builder.infoHtml;
        }
        this.category = builder.category;
    }

    private Poi(Parcel in) {
        super(in);
        position = in.readParcelable(Point.class.getClassLoader());
        name = in.readString();
        infoHtml = in.readString();
        category = in.readParcelable(PoiCategory.class.getClassLoader());
    }

    public Point getPosition() {
        return position;
    }

    /**
     * Forwarded to the position, so an outdoor poi, whose Point has no building, returns null.
     */
    public String getBuildingIdentifier() {
        return position.getBuildingIdentifier();
    }

    public String getFloorIdentifier() {
        return position.getFloorIdentifier();
    }

    public Coordinate getCoordinate() {
        return position.getCoordinate();
    }

    public CartesianCoordinate getCartesianCoordinate() {
        return position.getCartesianCoordinate();
    }

    public String getName() {
        return name;
    }

    public String getInfoHtml() {
        return infoHtml;
    }

    public PoiCategory getCategory() {
        return category;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }
        Poi poi = (Poi) o;
        return position.equals(poi.position) && name.equals(poi.name)
                && infoHtml.equals(poi.infoHtml)
                && (category != null ? category.equals(poi.category) : poi.category == null);
    }

    /**
     * infoHtml is left out of the hash; that still keeps equal pois hashing alike, since equals
     * compares every field used here.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + position.hashCode();
        result = 31 * result + name.hashCode();
        return 31 * result + (category != null ? category.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "Poi{position=" + position + ", name='" + name + '\'' + ", category=" + category
                + "} " + super.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Resource fields go first, then this class's fields in the order the Parcel constructor
        // reads them; changing one order without the other misreads every later field.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(position, flags);
        dest.writeString(name);
        dest.writeString(infoHtml);
        dest.writeParcelable(category, flags);
    }

    public static final Creator<Poi> CREATOR = new Creator<Poi>() {
        @Override public Poi createFromParcel(Parcel in) {return new Poi(in);}
        @Override public Poi[] newArray(int size) {return new Poi[size];}
    };

    /**
     * Holds the values until build; a name or info left unset stays null and becomes empty text in
     * Poi.
     */
    public static class Builder extends Resource.Builder<Poi.Builder> {
        private Point position;
        private String name;
        private String infoHtml;
        private PoiCategory category;

        public Builder(Point position) {
            this.position = position;
        }

        /**
         * Starts from an existing poi's values, so setting only category and then calling build
         * gives a copy that differs in category alone.
         */
        public Builder(Poi poi) {
            super(poi);
            this.position = poi.position;
            this.name = poi.name;
            this.infoHtml = poi.infoHtml;
            this.category = poi.category;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder infoHtml(String infoHtml) {
            this.infoHtml = infoHtml;
            return this;
        }

        public Builder category(PoiCategory category) {
            this.category = category;
            return this;
        }

        public Poi build() {
            return new Poi(this);
        }
    }
}
