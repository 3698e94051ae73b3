/*
 * Holds one store offer as plain fields. The long constructor chains to the short one and then
 * sets the rest, so an Offer built with the short constructor keeps null strings and zero numbers
 * for claim, floor, term and the other extra fields.
 */
package com.syronix.models;

/**
 * An offer of a store, as the offerondevice call gives it. The field names are what the app hands on as JSON.
 */
public class Offer {
    private String storeId;
    private String offertext;
    private String desc;
    private String offerimage;
    private String SectionName;
    private String OfferNumber;
    /**
     * A long kept exactly as passed; no conversion or comparison with the current time happens
     * here.
     */
    private long expire;
    private String claim;
    private int floor;
    private String term;
    private String externalid;
    private String catid;
    private int formap;
    private String cardicon;
    private String groupname;
    private String cardname;
    private int offercatid;
    /**
     * Set by neither constructor, so it stays false until setTimeBound is called.
     */
    private boolean timeBound;

    public Offer(String storeId, String offertext, String desc, String offerimage, String SectionName, String OfferNumber, long expire) {
        this.storeId = storeId;
        this.offertext = offertext;
        this.desc = desc;
        this.offerimage = offerimage;
        this.SectionName = SectionName;
        this.OfferNumber = OfferNumber;
        this.expire = expire;
    }

    public Offer(String storeId, String offertext, String desc, String offerimage, String SectionName, String OfferNumber, long expire,
                 String claim, int floor, String term, String externalid, String catid, int formap, String cardicon, String groupname,
                 String cardname, int offercatid) {
        // Delegating keeps the seven shared fields assigned in one place.
        this(storeId, offertext, desc, offerimage, SectionName, OfferNumber, expire);
        this.claim = claim;
        this.floor = floor;
        this.term = term;
        this.externalid = externalid;
        this.catid = catid;
        this.formap = formap;
        this.cardicon = cardicon;
        this.groupname = groupname;
        this.cardname = cardname;
        this.offercatid = offercatid;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setTimeBound(boolean timeBound) {
        this.timeBound = timeBound;
    }
}
