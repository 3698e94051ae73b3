package es.zaltaren.sdk.v1;

import org.json.JSONObject;

import java.util.List;

import cz.msebera.android.httpclient.Header;

/**
 * Receives the list of a {@link ZaltarenDataManager} fetch, or its error code.
 */
@Deprecated
public interface ZaltarenResponseHandler<T> {

    void onListReceived(List<T> list);

    void onErrorReceived(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse);
}
