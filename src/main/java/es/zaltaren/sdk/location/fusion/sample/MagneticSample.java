/*
 * A magnetometer reading with a timestamp, three-axis values, a magnitude and an accuracy. toProto
 * emits a CalibrationEvent holding the timestamp and a MagnetometerSample with x, y and z only.
 */
package es.zaltaren.sdk.location.fusion.sample;

public final class MagneticSample {

    protected final long timestamp;
    public float magnitude;

    protected final float[] values = new float[3];

    public int accuracy;

    public MagneticSample(long timestamp, float[] values, float magnitude, int accuracy) {
        this.timestamp = timestamp;
        this.accuracy = accuracy;
        this.magnitude = magnitude;
        // Copies values.length elements, so more than three throws and fewer leave trailing zeros.
        System.arraycopy(values, 0, this.values, 0, values.length);
    }

    public MagneticSample(float[] values){
            this.timestamp = 0;
            // Requires at least three values. Timestamp, magnitude and accuracy stay 0.
            System.arraycopy(values, 0, this.values, 0, 3);
    }

    public final long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the internal array, not a copy.
     */
    public final float[] getValues() {
        return values;
    }

    public final es.zaltaren.sdk.v1.proto.calibration.model.CalibrationEvent toProto() {
        es.zaltaren.sdk.v1.proto.calibration.model.CalibrationEvent.Builder pVector = es.zaltaren.sdk.v1.proto.calibration.model.CalibrationEvent.newBuilder();
        pVector.setTimestamp(timestamp);
        es.zaltaren.sdk.v1.proto.sensor.data.MagnetometerSample.Builder pMag = es.zaltaren.sdk.v1.proto.sensor.data.MagnetometerSample.newBuilder();
        pMag.setX(values[0]).setY(values[1]).setZ(values[2]);
        pVector.setMagnetometer(pMag);
        return pVector.build();
    }

    @Override
    public final String toString() {
        return "";
    }
}
