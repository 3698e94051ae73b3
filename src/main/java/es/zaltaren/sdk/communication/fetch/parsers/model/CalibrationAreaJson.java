/*
 * Turns the JSON text of one calibrated area, or of a list of them, into CalibrationAreaImpl
 * values. Parser reads the four scalar fields with JsonUtils.optString, so an absent or null id,
 * floor or building becomes null and an absent name becomes empty text. It then hands the same
 * JSONObject to ScansJson.coordinates for the outline points. ListParser wraps a new Parser in
 * JsonListParser on each call.
 */
package es.zaltaren.sdk.communication.fetch.parsers.model;

import es.zaltaren.sdk.communication.fetch.json.JsonListParser;
import es.zaltaren.sdk.communication.net.json.JsonUtils;
import es.zaltaren.sdk.communication.net.json.ResponseParser;
import es.zaltaren.sdk.model.cartography.CalibrationArea;
import es.zaltaren.sdk.model.cartography.impl.CalibrationAreaImpl;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A calibrated area: {"id", "name", "floor_id", "building_id", "points":[{"x","y"}]}.
 */
public final class CalibrationAreaJson {

    private CalibrationAreaJson() {
    }

    public static final class Parser implements ResponseParser<CalibrationAreaImpl> {
        @Override
        public CalibrationAreaImpl parse(String response) throws JSONException {
            // Text that isn't a JSON object throws JSONException here, and nothing in this class
            // catches it, so the caller sees the failure.
            JSONObject json = new JSONObject(response);
            return new CalibrationAreaImpl(new CalibrationArea.Builder(
                    JsonUtils.optString(json, "id", null),
                    JsonUtils.optString(json, "name", ""),
                    JsonUtils.optString(json, "floor_id", null),
                    JsonUtils.optString(json, "building_id", null)),
                    ScansJson.coordinates(json));
        }
    }

    public static final class ListParser implements ResponseParser<List<CalibrationAreaImpl>> {
        @Override
        public List<CalibrationAreaImpl> parse(String response) throws JSONException {
            return new JsonListParser<CalibrationAreaImpl>(new Parser()).parse(response);
        }
    }
}
