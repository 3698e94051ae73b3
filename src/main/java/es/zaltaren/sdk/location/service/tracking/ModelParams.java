/*
 * Bundles a GPS threshold, a WiFi threshold and a two-state transition matrix, with zero and
 * default presets.
 */
package es.zaltaren.sdk.location.service.tracking;

import es.zaltaren.sdk.location.OutdoorLocationOptions;

public final class ModelParams {

    /**
     * Each row sums to 1. Both presets share this one array, so changing an entry changes every
     * model built from it.
     */
    public static final float[][] transitionMatrix = {{0.8f, 0.2f}, {0.2f, 0.8f}};

    public static final ModelParams zeroModel = new ModelParams(0.0f, transitionMatrix, 0.0f);
    public static final ModelParams defaultModel = new ModelParams(OutdoorLocationOptions.DEFAULT_SNR, transitionMatrix, 200f);

    public float[][] transitions;
    public final float gpsThreshold;
    private final float wifiThreshold;

    public ModelParams(float gpsThreshold, float[][] transitions, float wifiThreshold) {
        this.gpsThreshold = gpsThreshold;
        this.transitions = transitions;
        this.wifiThreshold = wifiThreshold;
    }

}
