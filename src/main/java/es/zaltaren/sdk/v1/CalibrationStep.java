/*
 * Holds what is captured between two consecutive recorded positions: per-sensor sample lists
 * filled by the recorder's callbacks, plus the start and end points and times that recordPosition
 * sets.
 */
package es.zaltaren.sdk.v1;

import es.zaltaren.sdk.location.fusion.sample.Acceleration;
import es.zaltaren.sdk.location.fusion.sample.BeaconSample;
import es.zaltaren.sdk.location.fusion.sample.ImuSample;
import es.zaltaren.sdk.location.fusion.sample.MagneticSample;
import es.zaltaren.sdk.location.fusion.sample.WifiSample;

import java.util.ArrayList;

/**
 * Data recorded for one calibration segment
 */
final class CalibrationStep {
    final ArrayList<WifiSample> wifiScans = new ArrayList<>();
    final ArrayList<BeaconSample> bleScans = new ArrayList<>();
    final ArrayList<MagneticSample> magneticSamples = new ArrayList<>();
    final ArrayList<Acceleration> events = new ArrayList<>();
    final ArrayList<TimedSample> sensorSamples = new ArrayList<>();
    final ArrayList<ImuSample> inertialSamples = new ArrayList<>();

    Point2f startPoint;
    Point2f endPoint;
    long startTime = 0;
    long endTime = 0;

    CalibrationStep() {
        // endPoint stays (0, 0) and endTime 0 until the next position closes the step; startPoint
        // is null until it is assigned.
        endPoint = new Point2f(0.0, 0.0);
    }
}
