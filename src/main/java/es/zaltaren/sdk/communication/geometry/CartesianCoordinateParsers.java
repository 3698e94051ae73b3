/*
 * Parses a JSON object with "x" and "y" fields into a CartesianCoordinate. The static method can
 * be called directly, as DirectionsParsers does, or reached through parse as a ResponseParser.
 */
package es.zaltaren.sdk.communication.geometry;

import es.zaltaren.sdk.communication.net.json.ResponseParser;
import es.zaltaren.sdk.model.location.CartesianCoordinate;

import org.json.JSONException;
import org.json.JSONObject;

public class CartesianCoordinateParsers {

    private static final String TAG = CartesianCoordinateParsers.class.getSimpleName();

    public static final class CartesianCoordinateParser implements ResponseParser {

        public static CartesianCoordinate parseCartesianCoordinate(String response)
                throws JSONException {
            // A null or empty string gives null, while text that is not a JSON object throws
            // JSONException.
            if (response != null && !response.isEmpty()) {
                JSONObject json = new JSONObject(response);
                // A missing axis defaults to 0, so {"y":2} gives the point (0, 2).
                double x = json.optDouble("x", 0);
                double y = json.optDouble("y", 0);
                return new CartesianCoordinate(x, y);
            }
            return null;
        }

        @Override
        public final Object parse(String response) throws JSONException {
            return parseCartesianCoordinate(response);
        }
    }
}
