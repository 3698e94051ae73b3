/*
 * Parses one building's full response into a BuildingInfo2. The building object is read first
 * because the route network needs its identifier and a CoordinateConverter built from its
 * dimensions, centre and rotation. Floors, indoor and outdoor POIs and events then go through
 * their own list parsers into the same builder.
 */
package es.zaltaren.sdk.communication.fetch.json.building;

import es.zaltaren.sdk.communication.directions.DirectionsParsers;
import es.zaltaren.sdk.communication.fetch.json.JsonListParser;
import es.zaltaren.sdk.communication.fetch.parsers.EventJson;
import es.zaltaren.sdk.communication.fetch.parsers.model.FloorJson;
import es.zaltaren.sdk.communication.fetch.parsers.model.OutdoorPoiJson;
import es.zaltaren.sdk.communication.fetch.parsers.model.PoiJson;
import es.zaltaren.sdk.communication.net.json.JsonUtils;
import es.zaltaren.sdk.communication.net.json.ResponseParser;
import es.zaltaren.sdk.location.util.CoordinateConverter;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.internal.BuildingInfo2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything of one building: {"building", "floors", "indoor_pois", "outdoor_pois", "events",
 * "paths":{"nodes", "links"}}.
 */
public final class BuildingDetailsJson {

    private BuildingDetailsJson() {
    }

    public static final class Parser implements ResponseParser<BuildingInfo2> {
        @Override
        public BuildingInfo2 parse(String response) throws JSONException {
            JSONObject json = new JSONObject(response);
            // A response without a "building" object throws here, before anything else is read.
            Building building = BuildingInfoJson.building(json.getJSONObject("building")).build();
            CoordinateConverter converter = new CoordinateConverter(building.getDimensions(),
                    building.getCenter(), building.getRotation());
            BuildingInfo2.Builder builder = new BuildingInfo2.Builder();
            // The paths object is passed as text, with null as the fallback, together with the
            // converter built above.
            builder.network(new DirectionsParsers.RouteParser(building.getIdentifier(), converter)
                    .parseRoute(JsonUtils.optString(json, "paths", null)));
            builder.building(building);
            builder.floors(new FloorJson.ListParser().parse(list(json, "floors")));
            // Indoor and outdoor POIs use the same list parser with different item parsers, so
            // both end up as Poi lists.
            builder.indoorPOIs(new JsonListParser<Poi>(new PoiJson.Parser()).parse(list(json, "indoor_pois")));
            builder.outdoorPOIs(new JsonListParser<Poi>(new OutdoorPoiJson.Parser()).parse(list(json, "outdoor_pois")));
            builder.events(new EventJson.ListParser().parse(list(json, "events")));
            return builder.build();
        }

        /**
         * A missing list falls back to "[]", so the list parsers get an empty array and return an
         * empty list rather than throwing.
         */
        private static String list(JSONObject json, String key) {
            return JsonUtils.optString(json, key, "[]");
        }
    }
}
