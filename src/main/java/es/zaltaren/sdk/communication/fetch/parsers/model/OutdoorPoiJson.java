/*
 * Parses an outdoor point of interest by building a Point from the coordinate alone, which leaves
 * building, floor and cartesian coordinate null so isOutdoor is true. It then shares PoiJson.poi
 * with the indoor parser for the name, info and category.
 */
package es.zaltaren.sdk.communication.fetch.parsers.model;

import es.zaltaren.sdk.communication.net.json.ResponseParser;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.Coordinate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An outdoor point of interest: as an indoor one, placed only by "lat" and "lng".
 */
public final class OutdoorPoiJson {

    private OutdoorPoiJson() {
    }

    public static final class Parser implements ResponseParser<Poi> {
        @Override
        public Poi parse(String response) throws JSONException {
            JSONObject json = new JSONObject(response);
            return PoiJson.poi(json, new Point(
                    new Coordinate(json.optDouble("lat", 0), json.optDouble("lng", 0))));
        }
    }
}
