package es.zaltaren.sdk.model.cartography.impl;

import es.zaltaren.sdk.model.cartography.CalibrationArea;
import es.zaltaren.sdk.model.location.CartesianCoordinate;

import java.util.List;

/**
 * A calibrated area as the server gives it: its corners in the building's metres, y pointing
 * down the floor map.
 */
public class CalibrationAreaImpl extends CalibrationArea {

    public final List<CartesianCoordinate> coordinates;

    public CalibrationAreaImpl(CalibrationArea.Builder builder, List<CartesianCoordinate> coordinates) {
        super(builder);
        this.coordinates = coordinates;
    }

    public static class Builder extends CalibrationArea.Builder {

        public Builder(CalibrationAreaImpl area) {
            super(area);
        }
    }
}
