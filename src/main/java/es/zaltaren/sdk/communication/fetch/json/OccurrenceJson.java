/*
 * Holds a parser that turns one occurrence object into an EventOccurrence; the outer class cannot
 * be instantiated.
 */
package es.zaltaren.sdk.communication.fetch.json;

import es.zaltaren.sdk.communication.fetch.serialization.DateSerializer;
import es.zaltaren.sdk.communication.net.json.JsonUtils;
import es.zaltaren.sdk.communication.net.json.ResponseParser;
import es.zaltaren.sdk.model.geofencing.EventOccurrence;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An occurrence as the server keeps it: {"id", "event_id", "encoded_macaddr", "clicked_at",
 * "conversion_at"}.
 */
public final class OccurrenceJson {

    private OccurrenceJson() {
    }

    public static final class Parser implements ResponseParser<EventOccurrence> {
        @Override
        public EventOccurrence parse(String response) throws JSONException {
            JSONObject json = new JSONObject(response);
            // id and event_id are required and getInt throws without them; encoded_macaddr gives 0
            // when missing, and both dates are read as text with a null fallback before
            // DateSerializer converts them.
            return new EventOccurrence(json.getInt("id"), json.getInt("event_id"),
                    json.optLong("encoded_macaddr"),
                    DateSerializer.parse(JsonUtils.optString(json, "clicked_at", null)),
                    DateSerializer.parse(JsonUtils.optString(json, "conversion_at", null)));
        }
    }
}
