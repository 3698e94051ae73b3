package com.syronix.ui;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.syronix.common.BearingToNorthProvider;
import com.syronix.common.Utils;
import com.syronix.listeners.SyronixError;
import com.syronix.models.LabelInfo;
import com.syronix.models.MapArea;
import com.syronix.models.VenueInfo;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map fragment that marks points of interest on the map: it places and replaces the marker,
 * moves the camera to the area, and switches floors when the area lies on another floor.
 */
public class SyronixMapFragment extends SupportMapFragment implements OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMapLoadedCallback, BearingToNorthProvider.ChangeEventListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveStartedListener {
    /**
     * Null until set elsewhere. The camera code uses it without a check, so a call before then
     * throws, which showPOIMarker logs and rethrows.
     */
    private GoogleMap googleMap = null;
    /**
     * Starts at -99, so an area on any other floor takes the floor-change path in showPOIMarker.
     */
    private int displayedFloor = -99;
    private SyronixError syronixError;
    private VenueInfo venueInfo;
    /**
     * Holds the single POI marker; each showPOIMarker call removes it before placing a new one.
     */
    private Marker poiMarker = null;
    private boolean rotateMapWithArrowHead = false;
    /**
     * True from the start of a camera move toward an area until its marker has been added.
     */
    private boolean isLocatingPOI = false;

    /**
     * Set only for areas whose label is highlighted. Later calls keep it unless label info
     * replaces it.
     */
    private JSONObject selectedSearchMarkerTag = null;

    /**
     * Bound to the looper of the thread that creates the fragment, so the delayed camera moves run
     * on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * add marker at default position
     */
    public void showPOIMarker(final MapArea selectedPolygon) {
        try {
            // The old marker is removed before the null check, so passing null just clears the
            // current marker.
            if (this.poiMarker != null) {
                this.poiMarker.remove();
                this.poiMarker = null;
            }

            if (selectedPolygon == null) {
                return;
            }

            // A JSON error only stops the tag from being built; the camera move and the marker
            // still follow.
            try {
                if (MapHelper.isLabelHighlighted(selectedPolygon.getAreaId())) {

                    LabelInfo sponsoredLabelFromConfigPage = this.getDefinedLabelInfoForPOI(selectedPolygon.getAreaId());
                    if (sponsoredLabelFromConfigPage != null) {
                        selectedSearchMarkerTag = sponsoredLabelFromConfigPage.toJSON();
                    }

                    // A tag holding only the polygon id is built only when no tag exists yet. A
                    // tag left from an earlier area is kept when no label info is found.
                    if (selectedSearchMarkerTag == null) {
                        selectedSearchMarkerTag = new JSONObject();
                        selectedSearchMarkerTag.put("polygonId", selectedPolygon.getAreaId());
                    }
                }
            } catch (JSONException e) {
                e.toString();
            }
            // On the displayed floor the camera animates straight to the area. Otherwise the floor
            // is changed first and the camera moves after a delay.
            if (selectedPolygon.getFloor() == this.displayedFloor) {
                // Tilt and bearing are copied from the current camera, so only the target and zoom
                // change.
                CameraPosition.Builder builder = new CameraPosition.Builder();
                float tiltAngle = this.googleMap.getCameraPosition().tilt;
                builder.tilt(tiltAngle);

                // This never zooms out. The current zoom is kept when it is already closer than
                // the area's marker zoom. For example, current 19 with marker zoom 18 stays at 19,
                // and current 16 moves in to 18.
                if (this.googleMap.getCameraPosition().zoom > this.getPOIMarkerZoom(selectedPolygon.getAreaId())) {
                    builder.zoom(this.googleMap.getCameraPosition().zoom);
                } else {
                    builder.zoom(this.getPOIMarkerZoom(selectedPolygon.getAreaId()));
                }
                builder.target(selectedPolygon.getCenter());
                builder.bearing(googleMap.getCameraPosition().bearing);

                // Rotation with the arrow head is switched off before the camera moves, and this
                // method never switches it back on.
                this.rotateMapWithArrowHead = false;
                // Set before animating and cleared in both onFinish and onCancel after the marker
                // is added.
                this.isLocatingPOI = true;
                this.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()), new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        try {
                            // The marker field can be set by another showPOIMarker call while this
                            // animation runs. Removing again here keeps at most one POI marker on
                            // the map.
                            SyronixMapFragment.this.removePOIMarker();
                            // No icon is set, so the map's default marker image is used.
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.position(selectedPolygon.getCenter());
                            // x = 0.5 centers the icon horizontally on the area center; the
                            // vertical anchor comes per area from getPOIMarkerVerticalOffset.
                            markerOptions.anchor(0.5f, getPOIMarkerVerticalOffset(selectedPolygon.getAreaId()));
                            // A highlighted label still gets a marker object that is only hidden,
                            // so poiMarker and its floor tag are set either way.
                            if (MapHelper.isLabelHighlighted(selectedPolygon.getAreaId())) {
                                // if we are highlighting just make marker invisible :)
                                markerOptions.visible(false);
                            }
                            SyronixMapFragment.this.poiMarker = SyronixMapFragment.this.googleMap.addMarker(markerOptions);
                            // The marker tag is the area's floor number, boxed as an Integer, not
                            // the JSON search tag.
                            SyronixMapFragment.this.poiMarker.setTag(selectedPolygon.getFloor());
                            isLocatingPOI = false;
                        } catch (Exception ex) {
                            Log.e("SyronixMapFragment",ex.toString());
                        }
                    }

                    @Override
                    public void onCancel() {
                        try {
                            SyronixMapFragment.this.removePOIMarker();
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.position(selectedPolygon.getCenter());
                            markerOptions.anchor(0.5f, getPOIMarkerVerticalOffset(selectedPolygon.getAreaId()));
                            if (MapHelper.isLabelHighlighted(selectedPolygon.getAreaId())) {
                                // if we are highlighting just make marker invisible :)
                                markerOptions.visible(false);
                            }
                            SyronixMapFragment.this.poiMarker = SyronixMapFragment.this.googleMap.addMarker(markerOptions);
                            SyronixMapFragment.this.poiMarker.setTag(selectedPolygon.getFloor());
                            isLocatingPOI = false;
                        } catch (Exception ex) {
                            Log.e("SyronixMapFragment",ex.toString());
                        }
                    }
                });
            } else {
                this.changeFloor(selectedPolygon.getFloor(), false);
                // Raised right after the floor change, so it is true while the delayed camera move
                // is pending.
                isLocatingPOI = true;
                // give the floor change time to finish before moving the camera
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CameraPosition.Builder builder = new CameraPosition.Builder();
                        float tiltAngle = SyronixMapFragment.this.googleMap.getCameraPosition().tilt;
                        builder.tilt(tiltAngle);
                        if (SyronixMapFragment.this.googleMap.getCameraPosition().zoom > getPOIMarkerZoom(selectedPolygon.getAreaId())) {
                            builder.zoom(SyronixMapFragment.this.googleMap.getCameraPosition().zoom);
                        } else {
                            builder.zoom(getPOIMarkerZoom(selectedPolygon.getAreaId()));
                        }
                        builder.target(selectedPolygon.getCenter());
                        builder.bearing(googleMap.getCameraPosition().bearing);

                        SyronixMapFragment.this.rotateMapWithArrowHead = false;
                        SyronixMapFragment.this.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()), new GoogleMap.CancelableCallback() {
                            @Override
                            public void onFinish() {
                                SyronixMapFragment.this.removePOIMarker();
                                MarkerOptions markerOptions = new MarkerOptions();
                                markerOptions.position(selectedPolygon.getCenter());
                                markerOptions.anchor(0.5f, getPOIMarkerVerticalOffset(selectedPolygon.getAreaId()));
                                if (MapHelper.isLabelHighlighted(selectedPolygon.getAreaId())) {
                                    // if we are highlighting just make marker invisible :)
                                    markerOptions.visible(false);
                                }
                                SyronixMapFragment.this.poiMarker = SyronixMapFragment.this.googleMap.addMarker(markerOptions);
                                SyronixMapFragment.this.poiMarker.setTag(selectedPolygon.getFloor());
                                isLocatingPOI = false;
                            }

                            // Same marker placement as onFinish, so a cancelled move still ends
                            // with the marker shown.
                            @Override
                            public void onCancel() {
                                Log.d("SyronixMapFragment", "showPOIMarker: animation canceled");
                                SyronixMapFragment.this.removePOIMarker();
                                MarkerOptions markerOptions = new MarkerOptions();
                                markerOptions.position(selectedPolygon.getCenter());
                                markerOptions.anchor(0.5f,getPOIMarkerVerticalOffset(selectedPolygon.getAreaId()));
                                if (MapHelper.isLabelHighlighted(selectedPolygon.getAreaId())) {
                                    // if we are highlighting just make marker invisible :)
                                    markerOptions.visible(false);
                                }
                                SyronixMapFragment.this.poiMarker = SyronixMapFragment.this.googleMap.addMarker(markerOptions);
                                SyronixMapFragment.this.poiMarker.setTag(selectedPolygon.getFloor());
                                isLocatingPOI = false;
                            }
                        });
                    }
                }, 500);
            }
        } catch (Exception ex) {
            Log.e("SyronixMapFragment",ex.toString());
            // Only unchecked exceptions can reach this catch, because JSONException is handled
            // inside, so the rethrow needs no throws clause. Adding a call that throws a checked
            // exception to this try would change that. Exceptions in the animation callbacks and
            // the delayed runnable happen later on the handler's thread and never arrive here.
            throw (ex);
        }
    }

    /**
     * Returns a zoom level that fits all given points, worked out from their bounding box and the
     * screen width and height. A null list fails in the loop and an empty one fails in build().
     * Both fall back to the map's maximum zoom.
     */
    private float getZoomForLatLngBound(List<LatLng> latLngList) {
        double zoom;
        this.venueInfo.getMaxZoom();
        try {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            //Loop through all your points and add them to the builder.
            for (LatLng loc : latLngList) {
                builder.include(loc);
            }
            //Build the bounds.
            LatLngBounds bounds = builder.build();
            //Get the north east and south west lat, lng values.
            LatLng northEast = bounds.northeast;
            LatLng southWest = bounds.southwest;

            zoom = Utils.getBoundsZoomLevel(northEast,
                    southWest,
                    Utils.getScreenWidth(),
                    Utils.getScreenHeight());
        } catch (Exception ex) {
            Log.e("SyronixMapFragment",ex.toString());
            zoom = googleMap.getMaxZoomLevel();

        }
        // The double zoom is narrowed to float, the type camera zoom uses.
        return (float) zoom;
    }


    /**
     * @param selectedPolygon Selected polygon object that contains polygon details
     * @param markerImageResource  Marker image resource
     */
    public void showPOIMarker(final MapArea selectedPolygon, final int markerImageResource) {
        try {
            if (this.poiMarker != null) {
                this.poiMarker.remove();
                this.poiMarker = null;
            }

            if (selectedPolygon == null) {
                return;
            }
            try {
                if (MapHelper.isLabelHighlighted(selectedPolygon.getAreaId())) {
                    LabelInfo sponsoredLabelFromConfigPage = this.getDefinedLabelInfoForPOI(selectedPolygon.getAreaId());
                    if (sponsoredLabelFromConfigPage != null) {
                        selectedSearchMarkerTag = sponsoredLabelFromConfigPage.toJSON();
                    }
                    if (selectedSearchMarkerTag == null) {
                        selectedSearchMarkerTag = new JSONObject();
                        selectedSearchMarkerTag.put("polygonId", selectedPolygon.getAreaId());
                    }
                }
            } catch (JSONException e) {
                e.toString();
            }

            // Same floor check, zoom rule and camera handling as the default-icon overload; only
            // the icon differs.
            if (selectedPolygon.getFloor() == this.displayedFloor) {
                CameraPosition.Builder builder = new CameraPosition.Builder();
                float tiltAngle = this.googleMap.getCameraPosition().tilt;
                builder.tilt(tiltAngle);

                if (this.googleMap.getCameraPosition().zoom > this.getPOIMarkerZoom(selectedPolygon.getAreaId())) {
                    builder.zoom(this.googleMap.getCameraPosition().zoom);
                } else {
                    builder.zoom(this.getPOIMarkerZoom(selectedPolygon.getAreaId()));
                }

                builder.target(selectedPolygon.getCenter());

                builder.bearing(googleMap.getCameraPosition().bearing);

                this.rotateMapWithArrowHead = false;
                this.isLocatingPOI = true;
                this.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()), new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {

                        try {
                            SyronixMapFragment.this.removePOIMarker();
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.position(selectedPolygon.getCenter());
                            // The icon comes from the drawable resource id passed in, on every
                            // path that places the marker.
                            markerOptions.icon(BitmapDescriptorFactory.fromResource(markerImageResource));
                            markerOptions.anchor(0.5f, getPOIMarkerVerticalOffset(selectedPolygon.getAreaId()));
                            if (MapHelper.isLabelHighlighted(selectedPolygon.getAreaId())) {
                                // if we are highlighting just make marker invisible :)
                                markerOptions.visible(false);
                            }
                            SyronixMapFragment.this.poiMarker = SyronixMapFragment.this.googleMap.addMarker(markerOptions);
                            SyronixMapFragment.this.poiMarker.setTag(selectedPolygon.getFloor());
                        } catch (Exception ex) {
                            Log.e("SyronixMapFragment",ex.toString());
                        }
                        // This sits outside the try, so isLocatingPOI is cleared even when
                        // creating the marker fails.
                        isLocatingPOI = false;

                    }

                    @Override
                    public void onCancel() {
                        Log.d("SyronixMapFragment", "showPOIMarker: animation canceled");
                        try {
                            SyronixMapFragment.this.removePOIMarker();
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.position(selectedPolygon.getCenter());
                            markerOptions.icon(BitmapDescriptorFactory.fromResource(markerImageResource));
                            markerOptions.anchor(0.5f, getPOIMarkerVerticalOffset(selectedPolygon.getAreaId()));
                            if (MapHelper.isLabelHighlighted(selectedPolygon.getAreaId())) {
                                // if we are highlighting just make marker invisible :)
                                markerOptions.visible(false);
                            }
                            SyronixMapFragment.this.poiMarker = SyronixMapFragment.this.googleMap.addMarker(markerOptions);
                            SyronixMapFragment.this.poiMarker.setTag(selectedPolygon.getFloor());
                        } catch (Exception ex) {
                            Log.e("SyronixMapFragment",ex.toString());
                        }
                        isLocatingPOI = false;

                    }
                });
            } else {
                // The floor is changed before the delayed move, as in the default-icon overload.
                this.changeFloor(selectedPolygon.getFloor(), false);
                isLocatingPOI = true;
                // give the floor change time to finish before moving the camera
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CameraPosition.Builder builder = new CameraPosition.Builder();
                        float tiltAngle = SyronixMapFragment.this.googleMap.getCameraPosition().tilt;
                        builder.tilt(tiltAngle);
                        if (SyronixMapFragment.this.googleMap.getCameraPosition().zoom > getPOIMarkerZoom(selectedPolygon.getAreaId())) {
                            builder.zoom(SyronixMapFragment.this.googleMap.getCameraPosition().zoom);
                        } else {
                            builder.zoom(getPOIMarkerZoom(selectedPolygon.getAreaId()));
                        }
                        builder.target(selectedPolygon.getCenter());
                        builder.bearing(googleMap.getCameraPosition().bearing);
                        SyronixMapFragment.this.rotateMapWithArrowHead = false;
                        SyronixMapFragment.this.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()), new GoogleMap.CancelableCallback() {
                            @Override
                            public void onFinish() {
                                SyronixMapFragment.this.removePOIMarker();
                                MarkerOptions markerOptions = new MarkerOptions();
                                markerOptions.position(selectedPolygon.getCenter());
                                markerOptions.icon(BitmapDescriptorFactory.fromResource(markerImageResource));
                                markerOptions.anchor(0.5f, getPOIMarkerVerticalOffset(selectedPolygon.getAreaId()));
                                if (MapHelper.isLabelHighlighted(selectedPolygon.getAreaId())) {
                                    // if we are highlighting just make marker invisible :)
                                    markerOptions.visible(false);
                                }
                                SyronixMapFragment.this.poiMarker = SyronixMapFragment.this.googleMap.addMarker(markerOptions);
                                SyronixMapFragment.this.poiMarker.setTag(selectedPolygon.getFloor());
                                isLocatingPOI = false;
                            }

                            @Override
                            public void onCancel() {
                                Log.d("SyronixMapFragment", "showPOIMarker: animation canceled");
                                SyronixMapFragment.this.removePOIMarker();
                                MarkerOptions markerOptions = new MarkerOptions();
                                markerOptions.position(selectedPolygon.getCenter());
                                markerOptions.icon(BitmapDescriptorFactory.fromResource(markerImageResource));
                                markerOptions.anchor(0.5f, getPOIMarkerVerticalOffset(selectedPolygon.getAreaId()));
                                if (MapHelper.isLabelHighlighted(selectedPolygon.getAreaId())) {
                                    // if we are highlighting just make marker invisible :)
                                    markerOptions.visible(false);
                                }
                                SyronixMapFragment.this.poiMarker = SyronixMapFragment.this.googleMap.addMarker(markerOptions);
                                SyronixMapFragment.this.poiMarker.setTag(selectedPolygon.getFloor());
                                isLocatingPOI = false;
                            }
                        });
                    }
                }, 500);
            }
        } catch (Exception ex) {
            Log.e("SyronixMapFragment",ex.toString());
            // The error listener hears of the failure only when it is set and Utils.showDebugInfo
            // is on. The exception is rethrown either way.
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(ex);
            }
            throw (ex);
        }
    }

    /**
     * @param selectedPolygon Selected polygon object that contains polygon details
     * @param markerImage  Marker image bitmap
     */
    public void showPOIMarker(final MapArea selectedPolygon, final Bitmap markerImage) {
        try {
            if (this.poiMarker != null) {
                this.poiMarker.remove();
                this.poiMarker = null;
            }
            if (selectedPolygon == null) {
                return;
            }
            try {
                if (MapHelper.isLabelHighlighted(selectedPolygon.getAreaId())) {
                    LabelInfo sponsoredLabelFromConfigPage = this.getDefinedLabelInfoForPOI(selectedPolygon.getAreaId());
                    if (sponsoredLabelFromConfigPage != null) {
                        selectedSearchMarkerTag = sponsoredLabelFromConfigPage.toJSON();
                    }
                    if (selectedSearchMarkerTag == null) {
                        selectedSearchMarkerTag = new JSONObject();
                        selectedSearchMarkerTag.put("polygonId", selectedPolygon.getAreaId());
                    }
                }
            } catch (JSONException e) {
                e.toString();
            }

            // Same steps as the resource overload, with the icon built from the given bitmap.
            if (selectedPolygon.getFloor() == this.displayedFloor) {

                CameraPosition.Builder builder = new CameraPosition.Builder();
                float tiltAngle = this.googleMap.getCameraPosition().tilt;
                builder.tilt(tiltAngle);

                if (this.googleMap.getCameraPosition().zoom > this.getPOIMarkerZoom(selectedPolygon.getAreaId())) {
                    builder.zoom(this.googleMap.getCameraPosition().zoom);
                } else {
                    builder.zoom(this.getPOIMarkerZoom(selectedPolygon.getAreaId()));
                }

                builder.target(selectedPolygon.getCenter());
                builder.bearing(googleMap.getCameraPosition().bearing);

                this.rotateMapWithArrowHead = false;
                this.isLocatingPOI = true;
                this.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()), new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        SyronixMapFragment.this.removePOIMarker();
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(selectedPolygon.getCenter());
                        // The same bitmap is used for the icon whether the animation finishes or
                        // is cancelled.
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerImage));
                        markerOptions.anchor(0.5f, getPOIMarkerVerticalOffset(selectedPolygon.getAreaId()));
                        if (MapHelper.isLabelHighlighted(selectedPolygon.getAreaId())) {
                            // if we are highlighting just make marker invisible :)
                            markerOptions.visible(false);
                        }
                        SyronixMapFragment.this.poiMarker = SyronixMapFragment.this.googleMap.addMarker(markerOptions);
                        SyronixMapFragment.this.poiMarker.setTag(selectedPolygon.getFloor());
                        isLocatingPOI = false;

                    }

                    @Override
                    public void onCancel() {
                        Log.d("SyronixMapFragment", "showPOIMarker: animation canceled");
                        SyronixMapFragment.this.removePOIMarker();
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(selectedPolygon.getCenter());
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerImage));
                        markerOptions.anchor(0.5f, getPOIMarkerVerticalOffset(selectedPolygon.getAreaId()));
                        if (MapHelper.isLabelHighlighted(selectedPolygon.getAreaId())) {
                            // if we are highlighting just make marker invisible :)
                            markerOptions.visible(false);
                        }
                        SyronixMapFragment.this.poiMarker = SyronixMapFragment.this.googleMap.addMarker(markerOptions);
                        SyronixMapFragment.this.poiMarker.setTag(selectedPolygon.getFloor());
                        isLocatingPOI = false;

                    }
                });
            } else {

                // The floor is changed first and the camera moves after the same 500 ms delay.
                this.changeFloor(selectedPolygon.getFloor(), false);
                isLocatingPOI = true;
                // give the floor change time to finish before moving the camera
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CameraPosition.Builder builder = new CameraPosition.Builder();
                        float tiltAngle = SyronixMapFragment.this.googleMap.getCameraPosition().tilt;
                        builder.tilt(tiltAngle);

                        if (SyronixMapFragment.this.googleMap.getCameraPosition().zoom > getPOIMarkerZoom(selectedPolygon.getAreaId())) {
                            builder.zoom(SyronixMapFragment.this.googleMap.getCameraPosition().zoom);
                        } else {
                            builder.zoom(getPOIMarkerZoom(selectedPolygon.getAreaId()));
                        }
                        builder.target(selectedPolygon.getCenter());
                        builder.bearing(googleMap.getCameraPosition().bearing);
                        SyronixMapFragment.this.rotateMapWithArrowHead = false;
                        SyronixMapFragment.this.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()), new GoogleMap.CancelableCallback() {
                            @Override
                            public void onFinish() {

                                SyronixMapFragment.this.removePOIMarker();
                                MarkerOptions markerOptions = new MarkerOptions();
                                markerOptions.position(selectedPolygon.getCenter());
                                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerImage));
                                markerOptions.anchor(0.5f, getPOIMarkerVerticalOffset(selectedPolygon.getAreaId()));
                                if (MapHelper.isLabelHighlighted(selectedPolygon.getAreaId())) {
                                    // if we are highlighting just make marker invisible :)
                                    markerOptions.visible(false);
                                }
                                SyronixMapFragment.this.poiMarker = SyronixMapFragment.this.googleMap.addMarker(markerOptions);
                                SyronixMapFragment.this.poiMarker.setTag(selectedPolygon.getFloor());
                                isLocatingPOI = false;


                            }

                            @Override
                            public void onCancel() {
                                Log.d("SyronixMapFragment", "showPOIMarker: animation canceled");
                                SyronixMapFragment.this.removePOIMarker();
                                MarkerOptions markerOptions = new MarkerOptions();
                                markerOptions.position(selectedPolygon.getCenter());
                                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerImage));
                                markerOptions.anchor(0.5f, getPOIMarkerVerticalOffset(selectedPolygon.getAreaId()));
                                if (MapHelper.isLabelHighlighted(selectedPolygon.getAreaId())) {
                                    // if we are highlighting just make marker invisible :)
                                    markerOptions.visible(false);
                                }
                                SyronixMapFragment.this.poiMarker = SyronixMapFragment.this.googleMap.addMarker(markerOptions);
                                SyronixMapFragment.this.poiMarker.setTag(selectedPolygon.getFloor());
                                isLocatingPOI = false;

                            }
                        });
                    }
                }, 500);
            }
        } catch (Exception ex) {
            Log.e("SyronixMapFragment",ex.toString());
            // Reported only in debug mode with a listener set, then rethrown to the caller.
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(ex);
            }
            throw (ex);
        }
    }
}
