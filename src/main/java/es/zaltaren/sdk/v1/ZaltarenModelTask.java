package es.zaltaren.sdk.v1;

import es.zaltaren.sdk.model.location.building.MapInfo;

/**
 * <p>
 * This class represents a task to download a model of a building.
 */
public class ZaltarenModelTask {
    /**
     * A single shared instance with no model and no callback. isValid() is false for it.
     */
    private static final ZaltarenModelTask EMPTY_TASK = new ZaltarenModelTask(null, null);
    private MapInfo buildingModel;
    private ModelOfBuildingTaskCallback callback;

    public ZaltarenModelTask(MapInfo buildingModel, ModelOfBuildingTaskCallback callback) {
        this.buildingModel = buildingModel;
        this.callback = callback;
    }

    /**
     * @return an empty task.
     */
    public static ZaltarenModelTask emptyTask() {
        return EMPTY_TASK;
    }

    public MapInfo getBuildingModel() {
        return buildingModel;
    }

    public ModelOfBuildingTaskCallback getCallback() {
        return callback;
    }

    /**
     * A task needs both a model and a callback. A task missing either one is invalid.
     */
    public boolean isValid() {
        return buildingModel != null && callback != null;
    }

    /**
     * A task must carry one of these to be valid; see isValid().
     */
    public interface ModelOfBuildingTaskCallback {
        void onAddedToQueue(String task);

        void onStarted(String task);

        void onStep(String task, ProcessingSteps step, float percentage);

        void onCancel(String task);

        void onError(String task);

        void onFinish(String task);
    }

    /**
     * <p>
     * The steps in which the processing of a model is split. The reported progress in each of these steps is sent
     * to the given callback.
     */
    public enum ProcessingSteps {
        /**
         * This is the step corresponding to perform validations about the model.
         */
        VALIDATION,
        /**
         * This is the step corresponding to the download of the model.
         */
        DOWNLOADING,
        /**
         * This is the step corresponding to the installation of the model.
         */
        INSTALLING,
        /**
         * This is the step corresponding to the clearing of the model.
         */
        CLEARING
    }
}
