package es.zaltaren.sdk.location.indoor;

import es.zaltaren.sdk.location.service.tracking.ModelParams;
import es.zaltaren.sdk.location.service.tracking.SatelliteSnapshot;

import java.util.List;

/**
 * Implementations may keep state between calls, so each call should bring one new snapshot.
 */
public interface IndoorOutdoorClassifier {
    /**
     * Estimates the current environment from the satellites of the last snapshot and the
     * characteristics of the model.
     *
     * @param snapshots Snapshots with satellite information
     */
    Environment2 classify(List<SatelliteSnapshot> snapshots);

    /**
     * Replaces the model used by later classify calls.
     */
    void setSettings(ModelParams params);

    enum Environment2 { OUTDOOR, INDOOR }
}
