/*
 * Handles the server's reply to a sensor information upload. On success it can record in
 * preferences when and what was sent, then forwards the response to the parent handler as result
 * 1004. On failure it forwards the error as result 1005, unless the service has already stopped.
 */
package com.alrirex.android.sdk._internal;

import org.json.JSONObject;

final class SensorInfoCallback implements ResponseCallback<JSONObject> {
    final  ServiceContext.ServiceHandler.SensorInfoSender   sender;
    final JSONObject info;
    /**
     * When false, a success is reported but no preference state is written.
     */
    final boolean updateState;

    SensorInfoCallback(ServiceContext.ServiceHandler.SensorInfoSender sender, boolean updateState, JSONObject info) {
        this.sender = sender;
        this.updateState = updateState;
        this.info = info;
    }

    /**
     * Stores the send time, a hash of the exact info object that was sent, and a cleared flag,
     * then saves them together before reporting the result.
     */
    @Override
    public final void onSuccess(RestResponse<JSONObject> response) {

        if (updateState) {
            PreferenceStore preferenceStore = sender.parent.service.preferenceStore;
            long currentTimeMillis = System.currentTimeMillis();
            preferenceStore.editor.putLong("sensorInfoSent", currentTimeMillis);
            preferenceStore.editor.putString("sensorInfoSha", PreferenceStore.sha(info));
            preferenceStore.editor.putBoolean("sensorInfoFlag", false);
            preferenceStore.save();
        }
        sender.parent.sendResult(1004, response.result);
    }

    /**
     * Errors that arrive after the service has stopped are dropped rather than delivered.
     */
    @Override
    public final void onFailure(RequestError re) {
        if (!sender.parent.service.stopped) {
            sender.parent.sendResult(1005, re);
        }
    }
}
