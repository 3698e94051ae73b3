/*
 * Holds an event's placement (building, floor, x/y point and radius), its name, HTML body,
 * conversion area and custom fields, and reports seen, clicked and converted interactions through
 * the SDK communication manager. notifySeen sends this event and, on success, stores the returned
 * EventOccurrence. notifyClicked and notifyConverted send that stored occurrence rather than the
 * event, so they rely on an earlier successful notifySeen and pass null until one has happened.
 * Each success replaces the stored occurrence and failures leave it as it was. Each notify method
 * returns whatever the communication manager call returns.
 */
package es.zaltaren.sdk.v1;

import android.content.Context;
import android.os.Handler;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.geofencing.EventOccurrence;

import java.util.Collections;
import java.util.Map;

public class ZaltarenEvent {

    private static final String TAG = ZaltarenEvent.class.getSimpleName();

    protected int buildingId;
    private int id;
    protected int floorId;

    protected float x;
    protected float y;

    protected float radius;

    /**
     * new Handler() binds to the constructing thread's Looper, so creating a ZaltarenEvent on a
     * thread without a Looper throws.
     */
    private final Handler handler = new Handler();

    protected String name = "";

    protected String html = "";

    /**
     * Starts as an area whose four corners are all (0,0) with a final argument of 0, so toString
     * can call conversionArea.toString() before any real area is assigned.
     */
    protected ZaltarenConversionArea conversionArea = new ZaltarenConversionArea(new Point2f(0.0, 0.0), new Point2f(0.0, 0.0), new Point2f(0.0, 0.0), new Point2f(0.0, 0.0), 0);

    /**
     * Defaults to the immutable empty map, so toString and getCustomFields have a non-null map
     * before one is assigned, and putting into this default throws UnsupportedOperationException.
     */
    protected Map<String, String> customFields = Collections.emptyMap();

    public int getBuildingId() {
        return buildingId;
    }

    public ZaltarenConversionArea getConversionArea() {
        return conversionArea;
    }

    public Map<String, String> getCustomFields() {
        return customFields;
    }

    public int getFloor_id() {
        return floorId;
    }

    public String getHtml() {
        return html;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public float getRadius() {
        return radius;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    private EventOccurrence eventOccurrence = null;

    @Deprecated
    public boolean notifySeen(Context context, String date) {
        return ZaltarenSdk.communicationManager().eventSeen(this, null, new es.zaltaren.sdk.utils.Handler<EventOccurrence>() {
            @Override
            public void onSuccess(EventOccurrence eventOccurrence) {
                ZaltarenEvent.this.eventOccurrence = eventOccurrence;
            }

            @Override
            public void onFailure(Error error) {
                // failures are ignored
            }
        });
    }

    @Deprecated
    public boolean notifyClicked(Context context, String date) {
        return ZaltarenSdk.communicationManager().eventClicked(eventOccurrence, null, new es.zaltaren.sdk.utils.Handler<EventOccurrence>() {
            @Override
            public void onSuccess(EventOccurrence eventOccurrence) {
                ZaltarenEvent.this.eventOccurrence = eventOccurrence;
            }

            @Override
            public void onFailure(Error error) {
                // failures are ignored
            }
        });
    }

    @Deprecated
    public boolean notifyConverted(Context context, String date) {
        return ZaltarenSdk.communicationManager().eventConverted(eventOccurrence, null, new es.zaltaren.sdk.utils.Handler<EventOccurrence>() {
            @Override
            public void onSuccess(EventOccurrence eventOccurrence) {
                ZaltarenEvent.this.eventOccurrence = eventOccurrence;
            }

            @Override
            public void onFailure(Error error) {
                // failures are ignored
            }
        });
    }

    /**
     * The only public setter; every other field is protected and is filled by subclasses or
     * same-package code.
     */
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // Html is left out; conversionArea and customFields are dereferenced here, so they must
        // not be set to null.
        return "ZaltarenEvent{" +
                "buildingId=" + buildingId +
                ", id=" + id +
                ", floor_id=" + floorId +
                ", x=" + x +
                ", y=" + y +
                ", radius=" + radius +
                ", name='" + name + '\'' +
                ", ca=" + conversionArea.toString() +
                ", customFields=" + customFields.toString() +
                '}';
    }
}
