package es.zaltaren.sdk.realtime.internal;

/**
 * One user's entry of a real-time response.
 */
final class RealTimeUserLocation {
    String deviceId;
    String floorId;
    double x;
    double y;
    double latitude;
    double longitude;
    double bearingRadians;
    String timestamp;
}
