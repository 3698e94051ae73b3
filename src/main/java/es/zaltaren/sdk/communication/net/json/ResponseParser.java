package es.zaltaren.sdk.communication.net.json;

import org.json.JSONException;

/**
 * Reads a value from the JSON text of a response.
 */
public interface ResponseParser<T> {

    T parse(String json) throws JSONException;
}
