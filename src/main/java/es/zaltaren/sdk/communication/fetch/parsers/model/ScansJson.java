/*
 * Reads the x/y pairs under points into a list of CartesianCoordinate. ScansJson.Parser wraps that
 * list in ScansImpl, and CalibrationAreaJson reuses coordinates for area outlines.
 */
package es.zaltaren.sdk.communication.fetch.parsers.model;

import es.zaltaren.sdk.communication.net.json.ResponseParser;
import es.zaltaren.sdk.model.cartography.calibration.impl.ScansImpl;
import es.zaltaren.sdk.model.location.CartesianCoordinate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The places of a floor's scans: {"points":[{"x","y"}]}.
 */
public final class ScansJson {

    private ScansJson() {
    }

    static List<CartesianCoordinate> coordinates(JSONObject json) throws JSONException {
        List<CartesianCoordinate> coordinates = new ArrayList<>();
        JSONArray points = json.optJSONArray("points");
        // A missing points key, or one that isn't an array, gives an empty list. An element that
        // isn't an object, or lacks a readable x or y, throws JSONException and aborts the whole
        // list.
        for (int i = 0; points != null && i < points.length(); i++) {
            JSONObject point = points.getJSONObject(i);
            coordinates.add(new CartesianCoordinate(point.getDouble("x"), point.getDouble("y")));
        }
        return coordinates;
    }

    public static final class Parser implements ResponseParser<ScansImpl> {
        @Override
        public ScansImpl parse(String response) throws JSONException {
            return new ScansImpl(coordinates(new JSONObject(response)));
        }
    }
}
