/*
 * Parses a JSON object with "lat" and "lng" fields into a Coordinate, directly through the static
 * method or through parse as a ResponseParser.
 */
package es.zaltaren.sdk.communication.geometry;

import es.zaltaren.sdk.communication.net.json.ResponseParser;
import es.zaltaren.sdk.model.location.Coordinate;

import org.json.JSONException;
import org.json.JSONObject;

public class CoordinateParsers {

    private static final String TAG = CoordinateParsers.class.getSimpleName();

    public static final class CoordinateParser implements ResponseParser {

        public static Coordinate parseCoordinate(String response)
                throws JSONException {
            // A null or empty string gives null, while text that is not a JSON object throws
            // JSONException.
            if (response != null && !response.isEmpty()) {
                JSONObject json = new JSONObject(response);
                // A missing field defaults to 0, so {"lat":40.5} gives latitude 40.5 and longitude
                // 0.
                double latitude = json.optDouble("lat", 0);
                double longitude = json.optDouble("lng", 0);
                return new Coordinate(latitude, longitude);
            }
            return null;
        }

        @Override
        public final Object parse(String response) throws JSONException {
            return parseCoordinate(response);
        }
    }
}
