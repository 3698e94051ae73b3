package es.zaltaren.sdk.v1;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import es.zaltaren.sdk.utils.support.BundleUtils;

/**
 * Error codes are grouped by thousands: 1xxx Bluetooth, 2xxx location, 3xxx network, 5xxx
 * building, 6xxx compass and magnetometer, 7xxx model download, 8xxx service or user, and 9xxx
 * parameters.
 */
@Deprecated
public class ZaltarenError implements Parcelable {

    /**
     * Current Bluetooth settings are not allowing the SDK do it's job.
     */
    public static final int BT_NOT_AVAILABLE = 1001;

    /**
     * Localization is off and needs to be set to High Precision.
     *
     * @hide
     */
    public static final int LOCALIZATION_IS_OFF = 2001;

    /**
     * We don't have permission to access the user's location.
     *
     * @hide
     */
    public static final int MISSING_LOCATION_PERMISSION = 2002;
    /**
     * We don't have permission to access the user's fine location.
     *
     * @hide
     */
    public static final int MISSING_FINE_LOCATION_PERMISSION = 2003;
    /**
     * Zaltaren SDK could not reach any of the Zaltaren server Urls.
     */
    public static final int INTERNET_NOT_AVAILABLE = 3001;
    /**
     * The current user is not within any of the available buildings.
     */
    public static final int USER_NOT_IN_BUILDING = 5001;
    /**
     * This building does not have any calibrations available so the calibration procedure cannot continue.
     */
    public static final int BUILDING_WITH_NO_CALIBRATIONS = 5002;
    /**
     * Zaltaren needs to calibrate the magnetometer before running.
     */
    public static final int NEED_TO_CALIBRATE_MAG = 6001;
    /**
     * Zaltaren does not need to calibrate the magnetometer now.
     */
    public static final int NO_NEED_TO_CALIBRATE_MAG = 6002;
    /**
     * You are trying to stop the compass when it is not being used.
     *
     * @hide
     */
    public static final int COMPASS_NOT_USED = 6003;
    /**
     * You are trying to start the compass when it is already being used.
     *
     * @hide
     */
    public static final int COMPASS_USED = 6004;
    /**
     * The asynchronous model download call returned an error.
     */
    public static final int MODEL_DOWNLOAD_ERROR = 7001;
    /**
     * You have requested the start of an already running service.
     */
    public static final int SERVICE_ALREADY_RUNNING_ERROR = 8001;
    /**
     * Currently logged user is not part of any buildings.
     */
    public static final int USER_WITHOUT_BUILDINGS = 8002;
    /**
     * You have passed some invalid parameters to one of the interface methods.
     *
     * @hide
     */
    public static final int INVALID_PARAMETERS = 9001;
    /**
     * The Parcelable contract requires this CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<ZaltarenError> CREATOR =
            new Parcelable.Creator<ZaltarenError>() {
                @Override
                public ZaltarenError createFromParcel(Parcel source) {
                    return new ZaltarenError(source);
                }

                @Override
                public ZaltarenError[] newArray(int size) {
                    return new ZaltarenError[size];
                }
            };
    /**
     * The id of this error.
     */
    public int errorId;
    /**
     * The type of this error as defined in ErrorType.
     */
    public String type = "";
    /**
     * The name of this error. Useful for display listings.
     */
    public String name = "";
    /**
     * The detailed description for this error. Useful for display listings.
     */
    public String description = "";
    /**
     * Bundle of extra arguments to be used in some case for this specific error.
     */
    public Bundle extras = new Bundle();

    /**
     * The read order must match writeToParcel exactly: one int, three strings, then the bundle.
     * readString may return null, so fields can be null after unparceling even though they default
     * to an empty string.
     */
    protected ZaltarenError(Parcel in) {
        errorId = in.readInt();
        type = in.readString();
        name = in.readString();
        description = in.readString();
        // This class's loader is used to resolve any parcelable values stored in the extras
        // bundle.
        extras = in.readBundle(getClass().getClassLoader());
    }

    public ZaltarenError() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.errorId);
        dest.writeString(this.type);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeBundle(extras);
    }

    @Override
    public String toString() {
        return "ZaltarenError{" +
                "errorId=" + errorId +
                ", type='" + type + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", extras=" + extras +
                '}';
    }

    /**
     * All five fields take part in equality. Extras go through BundleUtils.equalBundles because
     * Bundle does not override equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ZaltarenError that = (ZaltarenError) o;

        if (errorId != that.errorId) return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (description != null ? !description.equals(that.description) : that.description != null)
            return false;
        return BundleUtils.equalBundles(extras, that.extras);

    }

    @Override
    public int hashCode() {
        // Fields are combined with the usual multiplier of 31, and a null field counts as 0.
        int result = errorId;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        // Extras are left out because Bundle has no content-based hashCode.
        result = 31 * result;
        return result;
    }

    /**
     * The type field holds one of these names as a plain string, not the enum itself.
     */
    public enum ErrorType {
        WARNING, CRITICAL
    }
}
