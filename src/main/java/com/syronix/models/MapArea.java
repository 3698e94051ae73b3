/*
 * Holds one venue area, with its id, name, floor, geometry and store details, and builds it from a
 * GeoJSON feature by turning each [lng, lat] pair into a LatLng. getBounds works from the stored
 * points. getCenter prefers a label location set later through setLabelLocation, and otherwise
 * uses the middle of those bounds. The Parcel constructor and writeToParcel must handle the fields
 * in the same order, so a field added to one must go into the other at the same place.
 */
package com.syronix.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * An area of the venue (a store, an amenity, a hall) on one floor: a polygon, or a single point for type 0.
 */
public class MapArea implements Parcelable {
    private String areaId = "";
    private String name = "";
    private int floor;
    /**
     * 0 for a point, 1 for a polygon.
     */
    private int areaType;
    /**
     * Holds one point for type 0, or the ring's vertices in file order for type 1. Both
     * getAreaBoundslatlng and getCoordinates return this same list, so changes made through either
     * alter the area.
     */
    private ArrayList<LatLng> areaBoundslatlng = new ArrayList<>();
    private LatLng labelLocation;
    private boolean businessArea;
    private String hours = "";
    private String mainCategory = "";

    public MapArea() {
    }

    /**
     * Reads an area from a GeoJSON feature of the venuestore list: properties IID, attrs-title, level and the
     * optional isbusinessarea, hours and category; geometry Point or Polygon (first ring) in [lng, lat].
     */
    public static MapArea fromJSON(JSONObject feature) throws JSONException {
        MapArea area = new MapArea();
        JSONObject properties = feature.getJSONObject("properties");
        // IID and level are read with getString and getInt, so a feature missing either makes the
        // whole call throw JSONException. The other properties fall back to "" or false.
        area.areaId = properties.getString("IID");
        area.name = properties.optString("attrs-title", "");
        area.floor = properties.getInt("level");
        area.businessArea = properties.optBoolean("isbusinessarea", false);
        area.hours = properties.optString("hours", "");
        area.mainCategory = properties.optString("category", "");
        JSONObject geometry = feature.getJSONObject("geometry");
        JSONArray coordinates = geometry.getJSONArray("coordinates");
        // Any geometry type other than Point, in any letter case, takes the polygon path.
        if (geometry.getString("type").equalsIgnoreCase("Point")) {
            area.areaType = 0;
            // GeoJSON puts longitude first, so [55.3, 25.2] becomes LatLng(25.2, 55.3).
            area.areaBoundslatlng.add(new LatLng(coordinates.getDouble(1), coordinates.getDouble(0)));
        } else {
            area.areaType = 1;
            // Only the first ring is read, so any further rings of the polygon are dropped. Every
            // position of that ring is kept, including a closing point that repeats the first.
            JSONArray ring = coordinates.getJSONArray(0);
            for (int i = 0; i < ring.length(); i++)
                area.areaBoundslatlng.add(new LatLng(ring.getJSONArray(i).getDouble(1), ring.getJSONArray(i).getDouble(0)));
        }
        return area;
    }

    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getFloor() {
        return floor;
    }

    public int getAreaType() {
        return areaType;
    }

    public ArrayList<LatLng> getAreaBoundslatlng() {
        return areaBoundslatlng;
    }

    public ArrayList<LatLng> getCoordinates() {
        return areaBoundslatlng;
    }

    /**
     * The box spans every stored point. With an empty list, as after the no-argument constructor,
     * LatLngBounds.Builder.build throws IllegalStateException.
     */
    public LatLngBounds getBounds() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng latLng : areaBoundslatlng)
            builder.include(latLng);
        return builder.build();
    }

    /**
     * The label location when the venue's labels gave one, else the middle of the area's bounds.
     */
    public LatLng getCenter() {
        // For a point area the bounds shrink to that one point, so the centre is the point itself.
        return labelLocation != null ? labelLocation : getBounds().getCenter();
    }

    public void setLabelLocation(LatLng labelLocation) {
        this.labelLocation = labelLocation;
    }

    public boolean isBusinessArea() {
        return businessArea;
    }

    public String getHours() {
        return hours;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    public String getMainCategory() {
        return mainCategory;
    }

    protected MapArea(Parcel in) {
        areaId = in.readString();
        name = in.readString();
        floor = in.readInt();
        areaType = in.readInt();
        int count = in.readInt();
        for (int i = 0; i < count; i++)
            areaBoundslatlng.add(new LatLng(in.readDouble(), in.readDouble()));
        // A 1 flag from writeToParcel means two doubles follow, latitude then longitude. A 0
        // leaves labelLocation null.
        if (in.readInt() == 1)
            labelLocation = new LatLng(in.readDouble(), in.readDouble());
        businessArea = in.readInt() == 1;
        hours = in.readString();
        mainCategory = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(areaId);
        dest.writeString(name);
        dest.writeInt(floor);
        dest.writeInt(areaType);
        // The count goes first so the Parcel constructor knows how many latitude and longitude
        // pairs to read back.
        dest.writeInt(areaBoundslatlng.size());
        for (LatLng latLng : areaBoundslatlng) {
            dest.writeDouble(latLng.latitude);
            dest.writeDouble(latLng.longitude);
        }
        dest.writeInt(labelLocation != null ? 1 : 0);
        if (labelLocation != null) {
            dest.writeDouble(labelLocation.latitude);
            dest.writeDouble(labelLocation.longitude);
        }
        dest.writeInt(businessArea ? 1 : 0);
        dest.writeString(hours);
        dest.writeString(mainCategory);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this public static field named CREATOR to rebuild MapArea objects from a
     * Parcel.
     */
    public static final Creator<MapArea> CREATOR = new Creator<MapArea>() {
        @Override
        public MapArea createFromParcel(Parcel in) {
            return new MapArea(in);
        }

        @Override
        public MapArea[] newArray(int size) {
            return new MapArea[size];
        }
    };
}
