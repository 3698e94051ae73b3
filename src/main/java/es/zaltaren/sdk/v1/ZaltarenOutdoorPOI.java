/*
 * Outdoor version of the legacy point-of-interest wrapper. It holds a Poi and reads latitude and
 * longitude from that Poi's coordinate. Parcel round trips go through the superclass, which writes
 * and reads only the wrapped Poi.
 */
package es.zaltaren.sdk.v1;

import android.os.Parcel;
import android.os.Parcelable;

import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.Point;

@Deprecated
public class ZaltarenOutdoorPOI extends ZaltarenPOI {

    /**
     * Android looks this creator up by its field name to rebuild instances from a parcel, and each
     * one is built through the parcel constructor.
     */
    public static final Parcelable.Creator<ZaltarenOutdoorPOI> CREATOR =
            new Parcelable.Creator() {

                @Override
                public Parcelable createFromParcel(Parcel in) {
                    return new ZaltarenOutdoorPOI(in);
                }

                @Override
                public ZaltarenOutdoorPOI[] newArray(int size) {
                    return new ZaltarenOutdoorPOI[size];
                }
            };

    /**
     * Constructor to use when re-constructing objects from a parcel.
     *
     * @param in the parcel from which to re-create the object
     */
    public ZaltarenOutdoorPOI(Parcel in) {
        super(in);
    }

    public ZaltarenOutdoorPOI() {
        super();
        poi = new Poi.Builder(Point.EMPTY_OUTDOOR).build();
    }

    public ZaltarenOutdoorPOI(Poi poi) {
        this.poi = poi;
    }

    public double getLatitude() {
        return poi.getCoordinate().getLatitude();
    }

    public double getLongitude() {
        return poi.getCoordinate().getLongitude();
    }
}
