/*
 * A six-value IMU reading with a timestamp, a magnitude and a rate. The values array always has
 * length 6. The full constructor copies values.length elements, so more than six throws. The short
 * constructor copies exactly six and leaves timestamp and magnitude at 0 and rate at 4.
 */
package es.zaltaren.sdk.location.fusion.sample;

public final class ImuSample {

    public final float[] values;
    public final long timestamp;
    public float magnitude;
    private int rate = 4;

    public ImuSample(long timestamp, float values[], float magnitude, int rate) {
        this.values = new float[6];
        this.timestamp = timestamp;
        this.magnitude = magnitude;
        this.rate = rate;

        System.arraycopy(values, 0, this.values, 0, values.length);
    }

    public ImuSample(float[] values){
        this.values = new float[6];
        this.timestamp = 0;
        System.arraycopy(values, 0, this.values, 0, 6);
    }

    @Override
    public final String toString() {
        return "";
    }
}
