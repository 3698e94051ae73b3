package es.zaltaren.sdk.communication.net.json;

import org.json.JSONObject;

public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * @return the value under the key as text (an object or array as its JSON text), or the
     * fallback when the key is absent or null.
     */
    public static String optString(JSONObject json, String key, String fallback) {
        if (!json.has(key) || json.isNull(key)) {
            return fallback;
        }
        return String.valueOf(json.opt(key));
    }
}
