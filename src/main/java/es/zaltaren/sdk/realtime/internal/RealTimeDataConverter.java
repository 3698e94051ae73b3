/*
 * Turns a parsed real-time response for one building into RealTimeData, with one Location per user
 * location in the response. Each Location carries the Cartesian and global positions from the
 * response, zero accuracy, the device id, and a bearing converted out of the building's Cartesian
 * frame.
 */
package es.zaltaren.sdk.realtime.internal;

import es.zaltaren.sdk.location.util.CoordinateConverter;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.model.realtime.RealTimeData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

final class RealTimeDataConverter {
    static RealTimeData toRealTimeData(Building building, RealTimeResponse response) {
        List<Location> locations = new ArrayList<>();
        for (RealTimeUserLocation l : response.locations) {
            // A timestamp that cannot be parsed becomes 0.
            long timestamp = parseTimestamp(l);
            CartesianCoordinate cart = new CartesianCoordinate(l.x, l.y);
            Coordinate coord = new Coordinate(l.latitude, l.longitude);
            Point position = new Point(building.getIdentifier(), l.floorId, coord, cart);
            float accuracy = 0.0F;

            Angle cartesianBearing = Angle.fromRadians(l.bearingRadians);
            // The radian bearing is in the building's Cartesian frame. A converter built from the
            // building's dimensions, center and rotation turns it into a global angle, and 90
            // degrees are then added; for example, a converted 30 degrees becomes 120.
            Angle bearing = (new CoordinateConverter(
                    building.getDimensions(), building.getCenter(), building.getRotation())
            ).toAngle(cartesianBearing);
            bearing = Angle.fromDegrees(bearing.degrees() + 90);

            Location.Builder builder = new Location.Builder(timestamp, "CLOUD", position, accuracy);
            builder.cartesianBearing(cartesianBearing, bearing);
            builder.deviceId(l.deviceId);
            locations.add(builder.build());
        }
        return new RealTimeData.Builder().locations(locations).build();
    }

    private static long parseTimestamp(RealTimeUserLocation l) {
        try {
            // No time zone or locale is set on the format, so the defaults apply. On a parse
            // failure the trace is printed and 0 is returned.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(l.timestamp).getTime();
        } catch (ParseException parseException) {
            parseException.printStackTrace();
        }
        return 0L;
    }
}
