/*
 * A flat motion record: a timestamp, three accelerometer and three gyroscope components, and a
 * moving flag, all public and mutable. The data constructor reads data[0..5] as accel x, y, z then
 * gyro x, y, z and needs at least six elements. The no-argument form leaves every field zero or
 * false.
 */
package es.zaltaren.sdk.location.fusion.sample;

public final class MotionSample {

    public long timestamp;

    public float accelX;
    public float accelY;
    public float accelZ;
    public float gyroX;
    public float gyroY;
    public float gyroZ;

    public boolean moving = false;

    public MotionSample(long timestamp, float[] data){
        this.accelX  = data[0];
        this.accelY = data[1];
        this.accelZ = data[2];
        this.gyroX = data[3];
        this.gyroY = data[4];
        this.gyroZ = data[5];
        this.timestamp = timestamp;
    }

    public MotionSample(){

    }

    @Override
    public final String toString() {
        return "";
    }
}
