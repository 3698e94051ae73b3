/*
 * Contract for a motion data source that can be polled for samples and stopped.
 */
package es.zaltaren.sdk.v1.nat;

import es.zaltaren.sdk.location.fusion.sample.MotionSample;

public interface PedometerSource {

    void stop();

    MotionSample readSample();

    enum MotionType {
        BY_FOOT,
        BY_CAR
    }
}
