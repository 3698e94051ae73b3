/*
 * Records one delivery of an event to a phone, with the moments it was clicked and converted. Each
 * moment is null until set, and isClicked and isConverted just test for null.
 */
package es.zaltaren.sdk.model.geofencing;

import java.util.Date;

/**
 * One time an event reached this device: seen, then maybe clicked and converted.
 */
public class EventOccurrence {

    /**
     * Marks an occurrence that has no id yet; hasId compares against it.
     */
    public static final int NO_ID = -1;

    private final int id;
    private final int eventId;
    private final long phoneId;
    private Date whenClicked;
    private Date whenConverted;

    /**
     * A fresh occurrence with no id that is neither clicked nor converted.
     */
    public EventOccurrence(int eventId, long phoneId) {
        this(NO_ID, eventId, phoneId, null, null);
    }

    public EventOccurrence(int id, int eventId, long phoneId, Date whenClicked, Date whenConverted) {
        this.id = id;
        this.eventId = eventId;
        this.phoneId = phoneId;
        this.whenClicked = whenClicked;
        this.whenConverted = whenConverted;
    }

    public int getId() {
        return id;
    }

    public boolean hasId() {
        return id != NO_ID;
    }

    public int getEventId() {
        return eventId;
    }

    public long getPhoneId() {
        return phoneId;
    }

    public boolean isClicked() {
        return whenClicked != null;
    }

    /**
     * Sets the click time to the current moment and replaces any earlier one; convertedNow works
     * the same way.
     */
    public void clickedNow() {
        whenClicked = new Date();
    }

    public Date getWhenClicked() {
        return whenClicked;
    }

    public boolean isConverted() {
        return whenConverted != null;
    }

    public void convertedNow() {
        whenConverted = new Date();
    }

    public Date getWhenConverted() {
        return whenConverted;
    }
}
