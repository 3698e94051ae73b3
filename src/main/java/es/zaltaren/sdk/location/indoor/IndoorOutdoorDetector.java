/*
 * Classifies the device as indoor or outdoor with a two-state hidden Markov filter fed by
 * satellite signal strength. Each classify call turns the last snapshot into one vote from its
 * mean non-zero SNR. It then predicts through a sticky transition matrix, weighs the prediction by
 * the emission row for that vote, and renormalizes state probabilities that persist between calls.
 * setSettings swaps in the model threshold and emission matrix, so results depend on earlier
 * calls. Every result is also broadcast with the satellite count and mean SNR that were used.
 */
package es.zaltaren.sdk.location.indoor;

import es.zaltaren.sdk.internal.InternalComponents;
import es.zaltaren.sdk.location.service.tracking.ModelParams;
import es.zaltaren.sdk.location.service.tracking.SatelliteInfo;
import es.zaltaren.sdk.location.service.tracking.SatelliteSnapshot;

import java.util.ArrayList;
import java.util.List;

public final class IndoorOutdoorDetector implements IndoorOutdoorClassifier {

    private static final String TAG = IndoorOutdoorDetector.class.getSimpleName();
    /**
     * The mean SNR is used only when more than minSamples non-zero satellites are present, so at
     * least five; with fewer, the vote is indoor.
     */
    private static int minSamples = 4;

    // Transition probabilities: each state is much more likely to stay the same
    private static float[][] transitionMatrix = new float[][]{ new float[]{0.99f, 0.01f}, new float[]{0.01f, 0.99f}};

    /**
     * Rows are the true state and columns the observed vote, with row 0 indoor and row 1 outdoor;
     * params.transitions from setSettings must follow the same layout.
     */
    private float[][] emissionMatrix;
    /**
     * Posterior [indoor, outdoor] carried from one classify call to the next; it is the filter's
     * only memory.
     */
    private float[] stateProbabilities;
    private static int indoorIndex = 0;
    private static int outdoorIndex = 1;

    /**
     * Added to both emission terms before normalizing so that a single vote cannot drive either
     * state to zero. With the default matrix and an outdoor vote, (0.2+0.05, 0.8+0.05) normalizes
     * to about (0.227, 0.773).
     */
    final float smoothing = 0.05F;

    /**
     * Used only in the broadcast; set to 0 whenever the snapshot yields no vote from SNR.
     */
    private int sampleCount = 0;
    private float averageValue = 0;

    private ModelParams settings = ModelParams.defaultModel;

    public IndoorOutdoorDetector() {
        // Initial state probabilities: Initially we do not know if we start in indoor/outdoor
        // Current state probabilities are always kept normalized
        this.stateProbabilities = new float[]{0.5f, 0.5f};

        // Emission probability matrix, replaced by the one of the model settings
        this.emissionMatrix = new float[][]{new float[]{0.8f, 0.2f}, new float[]{0.2f, 0.8f}};
    }

    /**
     * Divides each entry by the total in place and returns the same array; an all-zero input gives
     * NaN entries.
     */
    private static float[] normalize(float[] probabilities) {
        float sum = 0;
        for (float probability : probabilities) {
            sum += probability;
        }

        for (int i=0; i<probabilities.length; i++) {
            probabilities[i] = probabilities[i] / sum;
        }

        return probabilities;
    }

    /**
     * Returns a new list holding, in their original order, only the satellites whose snr is
     * non-zero; the input list is left as it was.
     */
    private static List<SatelliteInfo> filterNonZero(List<SatelliteInfo> satellites) {
        List<SatelliteInfo> instances = new ArrayList<>();
        for (SatelliteInfo satellite : satellites) {
            if (satellite.snr != 0) {
                instances.add(satellite);
            }
        }
        return instances;
    }

    /**
     * Estimates the current environment from the satellites of the last snapshot and the
     * characteristics of the model.
     *
     * @param snapshots Snapshots with satellite information
     */
    @Override
    public final Environment2 classify(List<SatelliteSnapshot> snapshots) {
        // Cleared on every call so that the broadcast reports 0 whenever no mean was computed.
        averageValue = 0;
        int consensus;
        if (!snapshots.isEmpty()) {
            // Only the most recent snapshot is read; earlier ones have no effect.
            SatelliteSnapshot last = snapshots.get(snapshots.size() - 1);
            final List<SatelliteInfo> satellites = new ArrayList<>();
            for (SatelliteInfo satellite : last.satellites) {
                satellites.add(satellite);
            }

            List<SatelliteInfo> instances = filterNonZero(satellites);
            // Example: five non-zero satellites get an SNR vote, while four fall through to the
            // indoor vote.
            if (instances.size() > minSamples) {
                float emean = 0;
                for (SatelliteInfo elem : instances) {
                    emean += elem.snr;
                }
                if (instances.size() > 0) {
                    emean /= instances.size();
                }

                sampleCount = instances.size();
                averageValue = emean;
                // A mean SNR above settings.gpsThreshold votes outdoor. A mean equal to it or below votes
                // indoor.
                if (emean > this.settings.gpsThreshold) {
                    consensus = outdoorIndex;
                } else {
                    consensus = indoorIndex;
                }

            } else {
                sampleCount = 0;
                consensus = indoorIndex;
            }
        } else {
            sampleCount = 0;
            consensus = indoorIndex;
        }

        // 1-Predicted state probability
        float indoor = stateProbabilities[indoorIndex] * transitionMatrix[indoorIndex][indoorIndex] +
                stateProbabilities[outdoorIndex] * transitionMatrix[outdoorIndex][indoorIndex];

        // The outdoor prior is the chance of moving from indoor plus the chance of staying
        // outdoor. From (0.5, 0.5) both predictions stay at 0.5; from (0.9, 0.1) they become
        // (0.892, 0.108).
        float outdoor = stateProbabilities[indoorIndex] * transitionMatrix[indoorIndex][outdoorIndex] +
                stateProbabilities[outdoorIndex] * transitionMatrix[outdoorIndex][outdoorIndex];

        float[] predicted = new float[]{indoor, outdoor};

        // 2-Emission probability
        float[] observation = new float[]{emissionMatrix[indoorIndex][consensus], emissionMatrix[outdoorIndex][consensus]};

        observation[0] += smoothing;
        observation[1] += smoothing;

        observation = normalize(observation);


        // 3-Update recalculation
        stateProbabilities[0] = predicted[0] * observation[0];
        // Bayes update: prediction times likelihood. From (0.5, 0.5) with an outdoor vote and the
        // default matrix, the products 0.1135 and 0.3865 normalize to about (0.227, 0.773), so
        // OUTDOOR is returned.
        stateProbabilities[1] = predicted[1] * observation[1];

        stateProbabilities = normalize(stateProbabilities);

        // A probability of exactly 0.5 resolves to INDOOR.
        if (stateProbabilities[outdoorIndex] > 0.5) {
            InternalComponents.getInternalBroadcaster().notifyIndoorOutdoorInfo(Environment2.OUTDOOR.name(), sampleCount, averageValue);
            return Environment2.OUTDOOR;
        } else {
            InternalComponents.getInternalBroadcaster().notifyIndoorOutdoorInfo(Environment2.INDOOR.name(), sampleCount, averageValue);
            return Environment2.INDOOR;
        }
    }

    @Override
    public final void setSettings(ModelParams params) {
        // The new values apply from the next classify call; the stored state probabilities are
        // kept, not reset.
        this.settings = params;
        this.emissionMatrix = params.transitions;
    }
}
