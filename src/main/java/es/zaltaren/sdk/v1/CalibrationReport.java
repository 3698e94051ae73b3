package es.zaltaren.sdk.v1;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Statistical report about an ongoing calibration.
 */
public class CalibrationReport implements Parcelable {

    /**
     * Approximate distance recorded so far in the calibration, in meters.
     */
    private float distanceMeters;

    /**
     * Number of points recorded in the calibration.
     */
    private int points;

    /**
     * Number of WiFi access points detected during the calibration.
     */
    private int numWifiAps;

    /**
     * Number of beacons detected during the calibration.
     */
    private int numBeacons;

    /**
     * Package-private, so reports are built only inside this package, as
     * ZaltarenCalibrationManager.report() does.
     */
    CalibrationReport(float approximateDistanceMeters, int userPoints, int wifiAps, int beacons) {
        distanceMeters = approximateDistanceMeters;
        points = userPoints;
        numWifiAps = wifiAps;
        numBeacons = beacons;
    }

    /**
     * Retrieves the approximate distance covered by the calibration report.
     *
     * @return The distance in meters recorded so far.
     */
    public float getDistanceMeters() {
        return distanceMeters;
    }

    /**
     * Retrieves the number of beacons captured in the current calibration.
     *
     * @return The number of beacons.
     */
    public int getNumBeacons() {
        return numBeacons;
    }

    /**
     * Retrieves the number of WiFi access points captured in the current calibration.
     *
     * @return The number of WiFi access points.
     */
    public int getNumWifiAps() {
        return numWifiAps;
    }

    /**
     * Retrieves the number of points recorded in the calibration so far.
     *
     * @return The number of recorded points
     */
    public int getPoints() {
        return points;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them: one float, then points, WiFi
     * APs and beacons as ints. Changing the order on only one side misreads every later field.
     */
    protected CalibrationReport(Parcel in) {
        distanceMeters = in.readFloat();
        points = in.readInt();
        numWifiAps = in.readInt();
        numBeacons = in.readInt();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(distanceMeters);
        dest.writeInt(points);
        dest.writeInt(numWifiAps);
        dest.writeInt(numBeacons);
    }

    /**
     * Required by Parcelable. Unparcelling goes through the protected Parcel constructor.
     */
    public static final Creator<CalibrationReport> CREATOR = new Creator<CalibrationReport>() {
        @Override
        public CalibrationReport createFromParcel(Parcel in) {
            return new CalibrationReport(in);
        }

        @Override
        public CalibrationReport[] newArray(int size) {
            return new CalibrationReport[size];
        }
    };
}
