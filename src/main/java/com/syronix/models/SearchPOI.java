/*
 * Carries one search result between Android components as a Parcelable: the area hit, its
 * building, point, display texts and match kind. writeToParcel and the Parcel constructor must
 * keep the same field order. The area travels as a nested MapArea parcel, and the optional point
 * as a flag followed by two doubles.
 */
package com.syronix.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

/**
 * One result of a {@link com.syronix.search.SyronixSearchTask}: the area it belongs to and how it matched.
 */
public class SearchPOI implements Parcelable {
    private MapArea area;
    private int buildingID;
    /**
     * 1 for a store, 0 otherwise.
     */
    private int isStore;
    private String poiName;
    /**
     * May be null. In that case writeToParcel stores a 0 flag and no coordinates, so the point is
     * null again after a round trip.
     */
    private LatLng point;
    private String resultText;
    private String floorName;
    /**
     * 1 store match, 2 category match, 3 brand match.
     */
    private int searchOrigin;
    private boolean isAmenity;

    public SearchPOI() {
    }

    public MapArea getArea() {
        return area;
    }

    public void setArea(MapArea area) {
        this.area = area;
    }

    public int getBuildingID() {
        return buildingID;
    }

    public void setBuildingID(int buildingID) {
        this.buildingID = buildingID;
    }

    public int getIsStore() {
        return isStore;
    }

    public void setIsStore(int isStore) {
        this.isStore = isStore;
    }

    public String getPoiName() {
        return poiName;
    }

    public void setPoiName(String poiName) {
        this.poiName = poiName;
    }

    public LatLng getPoint() {
        return point;
    }

    public void setPoint(LatLng point) {
        this.point = point;
    }

    public String getResultText() {
        return resultText;
    }

    public void setResultText(String resultText) {
        this.resultText = resultText;
    }

    public void setFloorName(String floorName) {
        this.floorName = floorName;
    }

    public void setSearchOrigin(int searchOrigin) {
        this.searchOrigin = searchOrigin;
    }

    public void setIsAmenity(boolean isAmenity) {
        this.isAmenity = isAmenity;
    }

    protected SearchPOI(Parcel in) {
        // MapArea's class loader lets readParcelable find MapArea.CREATOR. A null area written by
        // writeParcelable comes back as null.
        area = in.readParcelable(MapArea.class.getClassLoader());
        buildingID = in.readInt();
        isStore = in.readInt();
        poiName = in.readString();
        if (in.readInt() == 1)
            point = new LatLng(in.readDouble(), in.readDouble());
        resultText = in.readString();
        floorName = in.readString();
        searchOrigin = in.readInt();
        // Booleans travel as ints: 1 reads back as true and any other value as false.
        isAmenity = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records the class name before MapArea's own fields, which readParcelable
        // needs to pick the right creator.
        dest.writeParcelable(area, flags);
        dest.writeInt(buildingID);
        dest.writeInt(isStore);
        dest.writeString(poiName);
        dest.writeInt(point != null ? 1 : 0);
        if (point != null) {
            dest.writeDouble(point.latitude);
            dest.writeDouble(point.longitude);
        }
        dest.writeString(resultText);
        dest.writeString(floorName);
        dest.writeInt(searchOrigin);
        dest.writeInt(isAmenity ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required public static field through which Android rebuilds SearchPOI objects and arrays
     * from a Parcel.
     */
    public static final Creator<SearchPOI> CREATOR = new Creator<SearchPOI>() {
        @Override
        public SearchPOI createFromParcel(Parcel in) {
            return new SearchPOI(in);
        }

        @Override
        public SearchPOI[] newArray(int size) {
            return new SearchPOI[size];
        }
    };
}
