package es.zaltaren.sdk.model.cartography.calibration;

import es.zaltaren.sdk.model.cartography.Point;

import java.util.List;

/**
 * The places of a floor where calibration scans were taken.
 */
public interface Scans {

    List<Point> getPoints();
}
