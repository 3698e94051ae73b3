/*
 * Parser turns one event object into an anonymous subclass of ZaltarenEvent whose initializer
 * block fills its fields, and ListParser wraps Parser in a JsonListParser for arrays. Custom
 * fields are gathered into a map before the event is built, because the initializer only reads
 * captured final variables.
 */
package es.zaltaren.sdk.communication.fetch.parsers;

import es.zaltaren.sdk.communication.fetch.json.JsonListParser;
import es.zaltaren.sdk.communication.net.json.JsonUtils;
import es.zaltaren.sdk.communication.net.json.ResponseParser;
import es.zaltaren.sdk.v1.ZaltarenEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event of a building: {"id", "building_id", "floor_id", "x", "y", "radius", "name", "html",
 * "custom_fields"}.
 */
public final class EventJson {

    private EventJson() {
    }

    public static final class Parser implements ResponseParser<ZaltarenEvent> {
        @Override
        public ZaltarenEvent parse(String response) throws JSONException {
            final JSONObject json = new JSONObject(response);
            final Map<String, String> fields = new HashMap<>();
            JSONObject custom = json.optJSONObject("custom_fields");
            // A missing custom_fields, or one that is not an object, leaves the map empty; values
            // are stored as text.
            if (custom != null) {
                for (Iterator<String> keys = custom.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    fields.put(key, custom.getString(key));
                }
            }
            // The anonymous subclass's instance initializer assigns the inherited fields as it is
            // constructed.
            ZaltarenEvent event = new ZaltarenEvent() {
                {
                    // building_id and floor_id give 0 when missing.
                    buildingId = json.optInt("building_id");
                    floorId = json.optInt("floor_id");
                    // x, y and radius are read as doubles, 0 when missing, and narrowed to float.
                    x = (float) json.optDouble("x", 0);
                    y = (float) json.optDouble("y", 0);
                    radius = (float) json.optDouble("radius", 0);
                    name = JsonUtils.optString(json, "name", "");
                    html = JsonUtils.optString(json, "html", "");
                    customFields = fields;
                }
            };
            // id is required: getInt throws when it is missing or not a number, and it is set
            // through the setter after construction.
            event.setId(json.getInt("id"));
            return event;
        }
    }

    public static final class ListParser implements ResponseParser<List<ZaltarenEvent>> {
        @Override
        public List<ZaltarenEvent> parse(String response) throws JSONException {
            // Creates a fresh item parser on each call.
            return new JsonListParser<ZaltarenEvent>(new Parser()).parse(response);
        }
    }
}
