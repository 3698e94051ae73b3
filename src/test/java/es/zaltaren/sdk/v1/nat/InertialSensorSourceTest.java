/*
 * Exercises InertialSensorSource and NativePedometer with synthetic accelerations pushed into
 * SensorStateHub. Dead-reckoning poses appear only after a server pose and cease after
 * stopDeadReckoning. In car motion mode the shaking produces no steps. tearDown stops the source
 * and restores BY_FOOT, because the motion mode is set through static Settings2 and would
 * otherwise carry into later tests.
 */
package es.zaltaren.sdk.v1.nat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.fusion.SensorStateHub;
import es.zaltaren.sdk.location.fusion.config.Settings2;
import es.zaltaren.sdk.location.fusion.sample.Acceleration;
import es.zaltaren.sdk.location.fusion.sample.MotionSample;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InertialSensorSourceTest {

    private InertialSensorSource source;

    @After
    public void tearDown() {
        source.stop();
        Settings2.setMotionMode(LocationRequest.MotionMode.BY_FOOT);
    }

    /** Two steps a second at 50 Hz, as MotionSensorListener hands them on (dt in accuracy). */
    private static void walk(double seconds) {
        // walk(1) thus feeds 50 samples covering two bounce cycles.
        for (int i = 0; i < seconds * 50; i++) {
            float bounce = (float) (3 * Math.sin(2 * Math.PI * 2 * i * 0.02));
            SensorStateHub.getInstance().setAcceleration(
                    new Acceleration(i, new float[]{0, 0, 9.81f + bounce}, 0.02f));
        }
    }

    @Test
    public void deadReckoningGivesPosesOnlyFromAServerPoseUntilTheStop() {
        source = new InertialSensorSource(true);
        final List<float[]> poses = new ArrayList<>();
        NativePedometer pedometer = NativePedometer.getInstance();
        // The listener is a field of the shared singleton, so it is cleared at the end to keep
        // later tests from adding to this list.
        pedometer.poseListener = new NativePedometer.PoseListener() {
            @Override
            public void onPose(float x, float y, float yaw) {
                poses.add(new float[]{x, y, yaw});
            }
        };
        pedometer.initDeadReckoning();
        // Two seconds of walking before any server pose must produce nothing.
        walk(2);
        assertTrue("no pose before the server's", poses.isEmpty());

        // Yaw pi/2 heads along +y. One second walked gives two poses, the second at y = 20 + 2 ×
        // 0.7 = 21.4.
        pedometer.setServerPose(10, 20, (float) (Math.PI / 2));
        walk(1);
        assertEquals(2, poses.size());
        assertEquals("along the server's yaw", 21.4f, poses.get(1)[1], 0.01f);

        pedometer.stopDeadReckoning();
        walk(2);
        assertEquals("none after the stop", 2, poses.size());
        pedometer.poseListener = null;
    }

    @Test
    public void byCarTheShakingMakesNoSteps() {
        Settings2.setMotionMode(LocationRequest.MotionMode.BY_CAR);
        source = new InertialSensorSource(true);
        walk(3);
        // The test reads a zero accelX and a gyroZ other than 1 in the sample as no step having
        // been registered.
        MotionSample motion = source.readSample();
        assertEquals(0f, motion.accelX, 0f);
        assertFalse((int) motion.gyroZ == 1);
    }
}
