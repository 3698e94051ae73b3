package es.zaltaren.sdk.model.location.groundtruth;

/**
 * Receives the user's true position, marked by hand, for the positioning logs.
 */
public interface GroundTruth {

    /**
     * @return true when the event was taken.
     */
    boolean send(GroundTruthEvent event);
}
