package es.zaltaren.sdk.v1;

import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

/**
 * Receives the {@link ZaltarenRouteCalculator} of a building, or the error code.
 */
@Deprecated
public interface ZaltarenRouteCalculatorResponseHandler {

    void onRouteCalculatorReceived(ZaltarenRouteCalculator routeCalculator);

    void onErrorReceived(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse);
}
