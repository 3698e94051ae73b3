/*
 * Detects stillness from accelerometer samples delivered by SensorStateHub. Each onAcceleration
 * posts the sample to workHandler, whose thread appends it to a bounded buffer and runs
 * checkStillness; verdicts are posted to callbackHandler and delivered to the StillCallback.
 * setListener registers with the hub and must come first for any samples to arrive; stop
 * unregisters, drops queued work and resets the buffer on the work thread. Every other hub
 * callback is ignored.
 */
package es.zaltaren.sdk.location.motion;

import android.os.Handler;

import es.zaltaren.sdk.location.fusion.SensorStateHub;
import es.zaltaren.sdk.location.fusion.sample.Acceleration;
import es.zaltaren.sdk.location.fusion.sample.BeaconSample;
import es.zaltaren.sdk.location.fusion.sample.ImuSample;
import es.zaltaren.sdk.location.fusion.sample.MagneticSample;
import es.zaltaren.sdk.location.fusion.sample.MotionSample;
import es.zaltaren.sdk.location.fusion.sample.WifiSample;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StillDetector implements StillSource, SensorStateHub.Listener {

    private final static String TAG = StillDetector.class.getSimpleName();
    private final SensorStateHub sensorSource;
    /**
     * Read and changed only inside Runnables run by workHandler, so it is confined to that
     * handler's thread.
     */
    private final List<Acceleration> samples = new ArrayList<>();
    /**
     * 0 means no still stretch is running; otherwise the wall time of the first still window in
     * the current stretch.
     */
    private long stillSince = 0;
    StillCallback listener;
    private final Handler workHandler;
    private final Handler callbackHandler;

    public StillDetector(Handler workHandler, Handler callbackHandler, SensorStateHub sensorSource) {
        this.sensorSource = sensorSource;
        this.workHandler = workHandler;
        this.callbackHandler = callbackHandler;
    }

    private void checkStillness() {

        // Checks only once 100 samples exist, then on every fifth sample; trimming from 201 to 101
        // keeps that rhythm, since the next check falls at 105.
        if (samples.size() >= 100 && samples.size() % 5 == 0) {

            final List<Float> x = new ArrayList<>();
            final List<Float> y = new ArrayList<>();
            final List<Float> z = new ArrayList<>();

            // The window is the 100 most recent samples.
            for (int i = samples.size() - 100; i < samples.size(); i++) {
                x.add(samples.get(i).getX());
                y.add(samples.get(i).getY());
                z.add(samples.get(i).getZ());
            }

            Float minXValue = Collections.min(x);
            Float maxXValue = Collections.max(x);
            Float meanXValue = average(x);
            Float minYValue = Collections.min(y);
            Float maxYValue = Collections.max(y);
            Float meanYValue = average(y);
            Float minZValue = Collections.min(z);
            Float maxZValue = Collections.max(z);
            Float meanZValue = average(z);

            // Still means each axis spans under 0.2 over the window: x between 9.70 and 9.85 spans
            // 0.15 and passes, a span of 0.25 fails.
            if (maxXValue - minXValue < 0.2 && maxYValue - minYValue < 0.2 && maxZValue - minZValue < 0.2) {
                if (stillSince == 0)
                    stillSince = System.currentTimeMillis();

                // After more than 5000 ms of continuous stillness, onStillDetected is posted again
                // at every check, so listeners see repeats.
                if (System.currentTimeMillis() - stillSince > 5000) {
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The listener is read when the post runs, so a callback that survives
                            // stop() finds null and does nothing.
                            if (listener != null)
                                listener.onStillDetected();
                        }
                    });
                }
            } else {
                // Any moving window restarts the timer and posts onMovementDetected at every
                // check, repeatedly while movement lasts.
                stillSince = 0;
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onMovementDetected();
                    }
                });
            }
        }
    }

    /**
     * Only called with the 100-value window, so the division never sees an empty list.
     */
    private static Float average(List<Float> vals) {
        Float result = 0F;
        for (Float d : vals) result += d;

        return result / vals.size();
    }

    @Override
    public final void stop() {
        // Pending samples and callbacks are discarded before the reset is posted, so the reset
        // runs on the work thread that owns samples.
        workHandler.removeCallbacksAndMessages(null);
        callbackHandler.removeCallbacksAndMessages(null);
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                samples.clear();
                stillSince = 0;
            }
        });

        sensorSource.removeListener(this);
        listener = null;
    }

    @Override
    public final void setListener(StillCallback callback) {
        sensorSource.addListener(this);
        this.listener = callback;
    }

    @Override
    public final void onAcceleration(final Acceleration acceleration) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                samples.add(acceleration);
                // Past 200 samples the oldest 100 are dropped, bounding memory while keeping the
                // 100-sample window filled.
                if (samples.size() > 200)
                    samples.subList(0, 100).clear();
                checkStillness();
            }
        });
    }

    /**
     * Only acceleration is used; the remaining hub callbacks are empty.
     */
    @Override
    public final void onMagnetic(MagneticSample magnetic) {
    }

    @Override
    public final void onImu(ImuSample accel) {
    }

    @Override
    public final void onMotion(MotionSample motion) {
    }

    @Override
    public final void onWifi(WifiSample scans) {
    }

    @Override
    public final void onBeacons(BeaconSample beaconSample) {
    }
}
