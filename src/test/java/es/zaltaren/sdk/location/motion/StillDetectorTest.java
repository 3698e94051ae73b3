/*
 * Feeds a still detector accelerometer samples on the main looper and records the callbacks it
 * makes. The trace shows a 100-sample window, a check on every fifth sample, and that a range of
 * 0.2 on one axis counts as movement while 0.19 does not.
 */
package es.zaltaren.sdk.location.motion;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import es.zaltaren.sdk.location.fusion.SensorStateHub;
import es.zaltaren.sdk.location.fusion.sample.Acceleration;

@RunWith(RobolectricTestRunner.class)
public class StillDetectorTest {

    private final List<String> heard = new ArrayList<>();

    /**
     * Sends count samples with the given x and gravity on z, then runs whatever they posted to the
     * main looper.
     */
    private void feed(StillDetector detector, int count, float x) {
        for (int i = 0; i < count; i++) {
            detector.onAcceleration(new Acceleration(new float[]{x, 0, 9.81f}));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aHundredSampleWindowVaryingByPointTwoOnAnAxisIsMovement() {
        Handler main = new Handler(Looper.getMainLooper());
        // Both handlers use the main looper, so the idle() in feed runs all the work the detector
        // posts.
        StillDetector detector = new StillDetector(main, main, SensorStateHub.getInstance());
        detector.setListener(new StillSource.StillCallback() {
            @Override
            public void onStillDetected() {
                heard.add("still");
            }

            @Override
            public void onMovementDetected() {
                heard.add("moving");
            }
        });
        feed(detector, 99, 0f);
        // Sample 100 fills the window; its x range is 0.19, which counts as still.
        feed(detector, 1, 0.19f);
        // a still window starts the 5 s wait; nothing is told yet
        assertEquals(0, heard.size());
        feed(detector, 4, 0.2f);
        assertEquals(0, heard.size());
        // checked on every fifth sample
        feed(detector, 1, 0.2f);
        assertEquals(Arrays.asList("moving"), heard);

        detector.stop();
        // After stop, five samples at x 1, enough for a check, bring no callback.
        feed(detector, 5, 1f);
        assertEquals(1, heard.size());
    }
}
