/*
 * Reads the rail_width number of a response as a Float. getDouble throws JSONException when the
 * key is missing or can't be read as a number, and the cast to float may round the value.
 */
package es.zaltaren.sdk.communication.fetch.parsers.model;

import es.zaltaren.sdk.communication.net.json.ResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The width of a building's walkable rails, in metres: {"rail_width": 2.5}.
 */
public final class RailWidthJson {

    private RailWidthJson() {
    }

    public static final class Parser implements ResponseParser<Float> {
        @Override
        public Float parse(String response) throws JSONException {
            return (float) new JSONObject(response).getDouble("rail_width");
        }
    }
}
