/*
 * An accelerometer reading with a timestamp, x, y and z values in a fixed three-element array, and
 * a mutable accuracy. toProto turns it into a CalibrationEvent that carries the timestamp and an
 * AccelerometerSample.
 */
package es.zaltaren.sdk.location.fusion.sample;

public final class Acceleration {

    protected final long timestamp;

    /**
     * Always of length 3. getValues returns this array itself, so a caller that writes to the
     * result changes the sample.
     */
    protected final float[] values = new float[3];

    public float accuracy;

    public Acceleration(long timestamp, float[] values, float accuracy) {
        this.timestamp = timestamp;
        this.accuracy = accuracy;
        // Copies values.length elements. Input longer than 3 throws
        // ArrayIndexOutOfBoundsException, and shorter input leaves the trailing axes at 0.
        System.arraycopy(values, 0, this.values, 0, values.length);
    }

    public Acceleration(float[] values) {
        this.timestamp = 0;
        // Always copies three elements, so shorter input throws. Timestamp and accuracy stay 0.
        System.arraycopy(values, 0, this.values, 0, 3);
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final float[] getValues() {
        return values;
    }

    public final float getX() {
        return values[0];
    }

    public final float getY() {
        return values[1];
    }

    public final float getZ() {
        return values[2];
    }

    public final es.zaltaren.sdk.v1.proto.calibration.model.CalibrationEvent toProto() {
        es.zaltaren.sdk.v1.proto.calibration.model.CalibrationEvent.Builder pVector = es.zaltaren.sdk.v1.proto.calibration.model.CalibrationEvent.newBuilder();
        pVector.setTimestamp(this.timestamp);
        es.zaltaren.sdk.v1.proto.sensor.data.AccelerometerSample.Builder pAccel = es.zaltaren.sdk.v1.proto.sensor.data.AccelerometerSample.newBuilder();
        // Accuracy is not written to the message.
        pAccel.setX(values[0]).setY(values[1]).setZ(values[2]);
        pVector.setAccelerometer(pAccel);
        return pVector.build();
    }

    @Override
    public final String toString() {
        return "";
    }
}
