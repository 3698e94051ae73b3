package com.syronix.models;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * An offer zone of the venue: its area on a floor and the offers of the stores in it.
 */
public class PromoZone {
    private final String zoneId;
    private final int floor;
    private final ArrayList<LatLng> coordinates;
    private final ArrayList<Offer> offers;

    public PromoZone(String zoneId, int floor, ArrayList<LatLng> coordinates, ArrayList<Offer> offers) {
        this.zoneId = zoneId;
        this.floor = floor;
        this.coordinates = coordinates;
        this.offers = offers;
    }

    public String getZoneId() {
        return zoneId;
    }

    public int getFloor() {
        return floor;
    }

    public ArrayList<LatLng> getCoordinates() {
        return coordinates;
    }

    public ArrayList<Offer> getOffers() {
        return offers;
    }
}
