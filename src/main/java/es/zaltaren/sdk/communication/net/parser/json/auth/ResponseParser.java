package es.zaltaren.sdk.communication.net.parser.json.auth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the token of a login or refresh response: {"token":"..."}.
 */
public final class ResponseParser {

    private ResponseParser() {
    }

    public static String parse(String json) throws JSONException {
        return new JSONObject(json).getString("token");
    }
}
