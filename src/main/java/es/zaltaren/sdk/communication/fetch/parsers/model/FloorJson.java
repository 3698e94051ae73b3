/*
 * Parses one floor, or a list of floors, into Floor values. Parser passes a fresh Floor.Builder
 * through BuildingInfoJson.resource, then chains the floor's own fields, each with a default for
 * an absent key: level 0, scale 1.0, altitude 0 and building identifier null. ListParser runs a
 * new Parser through JsonListParser.
 */
package es.zaltaren.sdk.communication.fetch.parsers.model;

import es.zaltaren.sdk.communication.fetch.json.JsonListParser;
import es.zaltaren.sdk.communication.fetch.json.building.BuildingInfoJson;
import es.zaltaren.sdk.communication.net.json.JsonUtils;
import es.zaltaren.sdk.communication.net.json.ResponseParser;
import es.zaltaren.sdk.model.URL;
import es.zaltaren.sdk.model.cartography.Floor;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A floor: {"id", "building_id", "level", "scale", "altitude", "map_url"}.
 */
public final class FloorJson {

    private FloorJson() {
    }

    public static final class Parser implements ResponseParser<Floor> {
        @Override
        public Floor parse(String response) throws JSONException {
            JSONObject json = new JSONObject(response);
            Floor.Builder builder = BuildingInfoJson.resource(new Floor.Builder(), json)
                    .buildingIdentifier(JsonUtils.optString(json, "building_id", null))
                    .level(json.optInt("level", 0))
                    .scale(json.optDouble("scale", 1.0))
                    .altitude(json.optDouble("altitude", 0));
            // The map URL is set only when the key is present and not null, so a floor without a
            // map leaves the builder's map URL unset rather than building a URL from null.
            String mapUrl = JsonUtils.optString(json, "map_url", null);
            if (mapUrl != null) {
                builder.mapUrl(new URL(mapUrl));
            }
            return builder.build();
        }
    }

    public static final class ListParser implements ResponseParser<List<Floor>> {
        @Override
        public List<Floor> parse(String response) throws JSONException {
            return new JsonListParser<Floor>(new Parser()).parse(response);
        }
    }
}
