/*
 * Parses a real-time JSON reply into one RealTimeUserLocation per array entry, in array order, and
 * keeps the building id the reply belongs to.
 */
package es.zaltaren.sdk.realtime.internal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A real-time response: {"locations":[{"device_id", "floor_id", "x", "y", "lat", "lng",
 * "yaw" (radians), "timestamp"}]}.
 */
final class RealTimeResponse {

    final String buildingId;
    final List<RealTimeUserLocation> locations = new ArrayList<>();

    RealTimeResponse(String buildingId, JSONObject json) throws JSONException {
        this.buildingId = buildingId;
        // Throws JSONException when "locations" is missing or is not an array, so no partial
        // response is built.
        JSONArray array = json.getJSONArray("locations");
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            RealTimeUserLocation location = new RealTimeUserLocation();
            location.deviceId = entry.getString("device_id");
            location.floorId = entry.getString("floor_id");
            location.x = entry.getDouble("x");
            location.y = entry.getDouble("y");
            location.latitude = entry.getDouble("lat");
            location.longitude = entry.getDouble("lng");
            // Only yaw is optional: when it is absent or not numeric it becomes 0, while any other
            // missing field throws and fails the whole response.
            location.bearingRadians = entry.optDouble("yaw", 0);
            location.timestamp = entry.getString("timestamp");
            locations.add(location);
        }
    }
}
