/*
 * Callbacks only: an implementer must write every method, even the ones it ignores, since none has
 * a default body.
 */
package com.syronix.listeners;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.syronix.models.MapArea;
import com.syronix.models.PromoZone;
import com.syronix.models.VenueInfo;

/**
 * Receives the events of a {@link com.syronix.ui.SyronixMapFragment}: the map and the venue, floors, taps, the
 * camera, promo zones, floor-change regions, the user's heading and the sensor readings.
 */
public interface SyronixMapListener {
    /**
     * Passes the GoogleMap itself, so an implementer can change the map directly, next to what the
     * fragment draws.
     */
    void onMapReady(GoogleMap googleMap);

    void onVenueInfoReady(VenueInfo venueInfo);

    void onVenueError(String error);

    void onFloorChanged(int floor);

    void onFloorListItemClick(int floor);

    void onFloorListItemLongClick(int floor);

    void onMapClick(LatLng latLng, MapArea mapArea);

    void onMapLongClick(LatLng latLng, MapArea mapArea);

    void onMarkerClicked(Marker marker, MapArea mapArea);

    void onCameraChanged(CameraPosition cameraPosition);

    void onCameraIdle();

    void onCameraMove();

    void onCameraMoveCanceled();

    void onCameraMoveStarted(int reason);

    void onPromoZoneEntered(PromoZone promoZone);

    void onPromoZoneExited(PromoZone promoZone);

    void onFloorChangeRegionEntered(String travelModeName);

    void onFloorChangeRegionExited();

    /**
     * Same parameters as BearingToNorthProvider.ChangeEventListener.onBearingChanged, so a heading
     * from that provider fits here unchanged.
     */
    void onUserBearingChanged(double bearing, int headingAccuracy);

    void onFocusBuildingChanged(int buildingId);

    void onLocateStore(MapArea mapArea);

    void onSearchedPOISelected(MapArea mapArea);

    /**
     * Takes all four readings in one call, in this parameter order.
     */
    void sensorReading(float pressure, float altitude, float altitudeChange, float referencePressure);
}
