/*
 * Writes batches of device positions into a caller-supplied JSON payload. Indoor locations go
 * under "indoor_position" and outdoor locations with their building under "outdoor_position".
 * Every entry is stamped with the device id given to the builder's constructor. Both methods add
 * their key only when the list is non-empty, so an empty list leaves the payload unchanged.
 */
package es.zaltaren.sdk.communication.geometry;

import es.zaltaren.sdk.location.engine.LocationWithBuilding;
import es.zaltaren.sdk.model.location.Location;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocationPayloads {

    public static final class LocationPayloadBuilder {
        private long mDeviceId;

        public LocationPayloadBuilder(long deviceId) {
            mDeviceId = deviceId;
        }

        /**
         * Each entry records time, device id, Cartesian x and y, latitude and longitude, Cartesian
         * bearing as "yaw", building and floor (as "level_id") and accuracy.
         */
        public final void writeIndoorPositions(List<es.zaltaren.sdk.model.location.Location> locationList,
                JSONObject payload)
                throws JSONException {
            if (locationList.isEmpty()) {
                return;
            }
            JSONArray positionsArray = new JSONArray();
            es.zaltaren.sdk.model.location.Location location;
            JSONObject locationPayload;
            // The loop's update clause does the writing. The body first takes the next location
            // and a fresh object, and then the update fills that object and appends it, so each
            // entry is built from the location fetched in the same pass.
            for (Iterator iterator = locationList.iterator(); iterator.hasNext();
                    positionsArray
                            .put(locationPayload
                                    .put("timestamp", location.getTime())
                                    .put("device_id", mDeviceId)
                                    .put("x", location.getCartesianCoordinate().getX())
                                    .put("y", location.getCartesianCoordinate().getY())
                                    .put("lat", location.getCoordinate().getLatitude())
                                    .put("lng", location.getCoordinate().getLongitude())
                                    .put("yaw", location.getCartesianBearing().degrees())
                                    .put("building_id", location.getBuildingIdentifier())
                                    .put("level_id", location.getFloorIdentifier())
                                    .put("accuracy", location.getAccuracy()))) {
                location = (es.zaltaren.sdk.model.location.Location) iterator.next();
                locationPayload = new JSONObject();
            }
            payload.put("indoor_position", positionsArray);
        }

        /**
         * Outdoor entries use the plain bearing instead of the Cartesian one. They carry no x or
         * y; instead they carry a "building_ids" array.
         */
        public final void writeOutdoorPositions(List<LocationWithBuilding> locationList,
                JSONObject payload)
                throws JSONException {
            if (locationList.isEmpty()) {
                return;
            }
            ArrayList gpsPositions = new ArrayList();
            LocationWithBuilding locationWithBuilding;
            Location gpsLocation;
            JSONObject gpsPayload;
            JSONArray buildingIdsArray;
            // As in the indoor loop, the body builds gpsPayload and the update clause then appends
            // it to the list.
            for (Iterator iterator = locationList.iterator(); iterator.hasNext();
                 gpsPositions.add(gpsPayload)) {
                locationWithBuilding = (LocationWithBuilding) iterator.next();
                gpsLocation = locationWithBuilding.location;

                gpsPayload = new JSONObject();
                gpsPayload.put("timestamp", gpsLocation.getTime());
                gpsPayload.put("device_id", mDeviceId);
                gpsPayload.put("lat", gpsLocation.getCoordinate().getLatitude());
                gpsPayload.put("lng", gpsLocation.getCoordinate().getLongitude());
                gpsPayload.put("yaw", gpsLocation.getBearing().degrees());
                gpsPayload.put("accuracy", gpsLocation.getAccuracy());

                // With a building id the array holds that single id as an Integer. Without one the
                // array is empty, so "building_ids" is present in every entry.
                if (locationWithBuilding.buildingId != null) {
                    List<Integer> buildingIds = new ArrayList<>();
                    buildingIds.add(Integer.valueOf(locationWithBuilding.buildingId));
                    buildingIdsArray = new JSONArray(buildingIds);
                } else {
                    buildingIdsArray = new JSONArray();
                }

                gpsPayload.put("building_ids", buildingIdsArray);
            }
            // The entries are collected in a list and wrapped in one JSONArray only after the
            // loop.
            payload.put("outdoor_position", new JSONArray(gpsPositions));
        }
    }
}
