package es.zaltaren.sdk.v1;

import org.json.JSONObject;

import java.util.Hashtable;

import cz.msebera.android.httpclient.Header;

/**
 * Receives the details of a building under the keys "levels", "pois", "events", "outdoorPOIs"
 * and "routeCalculator", or the error code.
 */
@Deprecated
public interface ZaltarenBuildingInfoCallback {

    void onSuccess(Hashtable<String, Object> buildingInfo);

    void onError(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse);
}
