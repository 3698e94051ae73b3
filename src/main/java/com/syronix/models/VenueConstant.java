package com.syronix.models;

/**
 * The venue and the auth token that the map fragment works with, shared by the whole library.
 */
public class VenueConstant {
    private static VenueConstant instance;
    private int venueID = -1;
    private String venueCode = "";
    private String authToken;

    public static synchronized VenueConstant getInstance() {
        if (instance == null)
            instance = new VenueConstant();
        return instance;
    }

    public int getVenueID() {
        return venueID;
    }

    public void setVenueID(int venueID) {
        this.venueID = venueID;
    }

    public String getVenueCode() {
        return venueCode;
    }

    public void setVenueCode(String venueCode) {
        this.venueCode = venueCode;
    }

    public void setAuthToke(String authToken) {
        this.authToken = authToken;
    }
}
