/*
 * Stores the result of a buildings-list request in an OutdoorLocationManager, or reports a
 * critical error and stops that manager. On success it writes the manager's buildings field and
 * sets positionReady, which the manager's initialization poll waits on before it switches to
 * STARTED. Every failure path first notifies the manager's listener, if one is set, and then calls
 * changeState(STOPPED).
 */
package es.zaltaren.sdk.location.indoor;

import es.zaltaren.sdk.model.cartography.info.BuildingInfo;
import es.zaltaren.sdk.utils.Handler;
import es.zaltaren.sdk.v1.ZaltarenError;

import java.util.List;

public final class BuildingsListHandler implements Handler {

    final OutdoorLocationManager manager;

    public BuildingsListHandler(OutdoorLocationManager outdoorLocationManager) {
        this.manager = outdoorLocationManager;
    }

    @Override
    public final void onSuccess(Object result) {
        // The unchecked cast assumes the request delivers a List of BuildingInfo; any other type
        // throws ClassCastException here.
        List<BuildingInfo> buildings = (List<BuildingInfo>) result;
        // An empty list ends startup with error 8002 and returns before buildings or positionReady
        // are written.
        if (buildings.isEmpty()) {
            ZaltarenError error = new ZaltarenError();
            error.type = ZaltarenError.ErrorType.CRITICAL.name();
            error.name = "User doesn't have buildings";
            error.errorId = 8002;
            if (manager.listener != null) {
                manager.listener.onError(error);
            }
            manager.changeState(ServiceState.STOPPED);
            return;
        }
        manager.buildings = buildings;
        if (!manager.request.useGlobalLocation()) {
            // if need to stay in a specified building (useGlobal false)
            // verify that building exist
            String userBuilding = manager.request.getBuildingIdentifier();
            BuildingInfo building = OutdoorLocationManager.findBuildingById(manager, userBuilding);
            // findBuildingById returns the BuildingInfo.EMPTY sentinel rather than null when
            // nothing matches, so an identity comparison is enough.
            if (building == BuildingInfo.EMPTY) {
                // report the error and stop the SM
                ZaltarenError error = new ZaltarenError();
                error.type = ZaltarenError.ErrorType.CRITICAL.name();
                error.name = "Cannot find building with id " + manager.request.getBuildingIdentifier() +
                        ". Double check that building correspond to your account";
                error.errorId = 9001;
                if (manager.listener != null) {
                    manager.listener.onError(error);
                }
                manager.changeState(ServiceState.STOPPED);
                return;
            }
        }
        /**
         *  RULE set Position Ready
         */
        manager.positionReady = true;
    }

    @Override
    public final void onFailure(es.zaltaren.sdk.error.Error error) {
        ZaltarenError err = new ZaltarenError();
        err.type = ZaltarenError.ErrorType.CRITICAL.name();
        err.name = "Cannot find buildings. Try to fix your internet connection";
        err.errorId = 3001;

        if (manager.listener != null) {
            manager.listener.onError(err);
        }
        manager.changeState(ServiceState.STOPPED);
    }
}
