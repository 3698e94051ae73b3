/*
 * Singleton JNI wrapper around a native pedometer and dead-reckoning library. The library is
 * loaded when the class initialises. Poses come back through a single listener slot.
 */
package es.zaltaren.sdk.v1.nat;

public class NativePedometer {

    private static final String TAG = NativePedometer.class.getSimpleName();
    private static final NativePedometer INSTANCE = new NativePedometer();

    static {
        System.loadLibrary("androidPodometro");
    }

    /**
     * Codes passed to setMotionMode and newPedometer: '1' selects car motion and '0' selects foot
     * motion.
     */
    static char carMotionCode = '1';
    static char footMotionCode = '0';
    /**
     * Single slot. Assigning a new listener replaces the previous one.
     */
    PoseListener poseListener;

    private NativePedometer() {
    }

    public static NativePedometer getInstance() {
        return INSTANCE;
    }

    /**
     * Expects at least three values, ordered x, y and yaw. Poses are dropped while no listener is
     * set.
     */
    public void receivePose(float[] pose) {
        if (poseListener == null) {
            return;
        }
        poseListener.onPose(pose[0], pose[1], pose[2]);
    }

    public native void initDeadReckoning();

    public native void stopDeadReckoning();

    public native void sendGyro(float[] sample, float timestamp);

    public native void sendMagneticField(float[] sample, int accuracy, float timestamp);

    public native void sendAcc(float[] sample, float timestamp);

    public native void setMotionMode(char motionCode);

    public native void setServerPose(float x, float y, float yaw);

    public native long newPedometer(boolean useArt);

    public native long newPedometer(boolean useArt, char footMotion);

    public native float[] getData();

    interface PoseListener {
        void onPose(float x, float y, float yaw);
    }
}
