/*
 * Registers itself for rotation vector events between start and stop. It turns each event into a
 * heading through a rotation matrix and orientation angles, then adds the declination of the last
 * location given. It passes that heading, with the last accuracy the sensor reported, to the one
 * listener set.
 */
package com.syronix.common;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;

/**
 * The device's heading from the rotation vector sensor, in degrees clockwise from true north once a location has
 * given the magnetic declination (from magnetic north before).
 */
public class BearingToNorthProvider implements SensorEventListener {

    public interface ChangeEventListener {
        void onBearingChanged(double bearing, int headingAccuracy);
    }

    private final SensorManager sensorManager;
    private final Sensor rotationVectorSensor;
    private ChangeEventListener changeEventListener;
    private GeomagneticField geomagneticField;
    /**
     * Stays at unreliable until the sensor first reports its accuracy.
     */
    private int headingAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;

    public BearingToNorthProvider(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Null on devices without this sensor; start then registers nothing and isCompassSupported
        // is false.
        rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    public void setChangeEventListener(ChangeEventListener changeEventListener) {
        this.changeEventListener = changeEventListener;
    }

    public void setLocation(Location location) {
        // Computed once per call for the current time; each later location replaces the field.
        geomagneticField = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
                (float) location.getAltitude(), System.currentTimeMillis());
    }

    public boolean isCompassSupported() {
        return rotationVectorSensor != null;
    }

    public void start() {
        if (rotationVectorSensor != null)
            sensorManager.registerListener(this, rotationVectorSensor, SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] rotation = new float[9];
        float[] orientation = new float[3];
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        SensorManager.getOrientation(rotation, orientation);
        // orientation[0] is the azimuth in radians from -π to π, so this gives -180 to 180
        // degrees.
        double bearing = Math.toDegrees(orientation[0]);
        if (geomagneticField != null)
            bearing += geomagneticField.getDeclination();
        // Brings the sum into 0 to 360: an azimuth of -170 with a declination of -15 gives -185,
        // then 175.
        bearing = (bearing + 360) % 360;
        if (changeEventListener != null)
            changeEventListener.onBearingChanged(bearing, headingAccuracy);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        headingAccuracy = accuracy;
    }
}
