/*
 * Parses a JSON object with "width" and "length" fields into Dimensions, directly through the
 * static method or through parse as a ResponseParser.
 */
package es.zaltaren.sdk.communication.geometry;

import es.zaltaren.sdk.communication.net.json.ResponseParser;
import es.zaltaren.sdk.model.location.Dimensions;

import org.json.JSONException;
import org.json.JSONObject;

public class DimensionsParsers {

    private static final String TAG = DimensionsParsers.class.getSimpleName();

    public static final class DimensionsParser implements ResponseParser {

        public static Dimensions parseDimensions(String response)
                throws JSONException {
            // A null or empty string gives null, while text that is not a JSON object throws
            // JSONException.
            if (response != null && !response.isEmpty()) {
                JSONObject json = new JSONObject(response);
                // A missing field defaults to 0, so {"width":3} gives width 3 and length 0.
                double width = json.optDouble("width", 0);
                double length = json.optDouble("length", 0);
                return new Dimensions(width, length);
            }
            return null;
        }

        @Override
        public final Object parse(String response) throws JSONException {
            return parseDimensions(response);
        }
    }
}
