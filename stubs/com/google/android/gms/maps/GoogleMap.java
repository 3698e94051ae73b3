// Stand-in for Google Maps (play-services-maps), which needs Google Play services: called members only.
// It draws nothing: it keeps what is added, the camera and the listeners. A camera change fires
// MoveStarted, Move, Change and Idle on the main looper (an animation when its time is up, then its callback).
// click, longClick and clickMarker play a user's taps.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.IndoorBuilding;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    private static final int DEFAULT_ANIMATION_MS = 300;
    private static final float MAX_ZOOM = 21;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    View view;
    int width, height;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private float minZoom = 2, maxZoom = MAX_ZOOM;
    private LatLngBounds cameraTargetBounds;
    private Runnable pendingAnimation;
    private CancelableCallback pendingCallback;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapClickListener onMapClickListener;
    private OnMapLongClickListener onMapLongClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnCameraChangeListener onCameraChangeListener;
    private OnCameraMoveCanceledListener onCameraMoveCanceledListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnIndoorStateChangeListener onIndoorStateChangeListener;

    GoogleMap(View view) {
        this.view = view;
    }

    private void measure() {
        width = view != null && view.getWidth() > 0 ? view.getWidth() : Resources.getSystem().getDisplayMetrics().widthPixels;
        height = view != null && view.getHeight() > 0 ? view.getHeight() : Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public final Marker addMarker(MarkerOptions options) {
        return new Marker(options, markers);
    }

    public final Polyline addPolyline(PolylineOptions options) {
        return new Polyline(options, polylines);
    }

    public final Polygon addPolygon(PolygonOptions options) {
        return new Polygon(options, polygons);
    }

    public final Circle addCircle(CircleOptions options) {
        return new Circle(options, circles);
    }

    public final TileOverlay addTileOverlay(TileOverlayOptions options) {
        return new TileOverlay(options, tileOverlays);
    }

    /**
     * The real GoogleMap has no getters for its shapes; these return copies of the lists kept
     * here, so changing a copy leaves the map as it is.
     */
    public final List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public final List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public final List<Polygon> getPolygons() {
        return new ArrayList<>(polygons);
    }

    public final List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    public final List<TileOverlay> getTileOverlays() {
        return new ArrayList<>(tileOverlays);
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * Fixed at 21 unless a lower max preference is set; the real map's maximum depends on the map
     * type and the place shown.
     */
    public final float getMaxZoomLevel() {
        return maxZoom;
    }

    public final Projection getProjection() {
        measure();
        return new Projection(camera, width, height);
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Always null here; the real map returns the building in focus when an indoor map is shown.
     */
    public final IndoorBuilding getFocusedBuilding() {
        return null;
    }

    private CameraPosition clamp(CameraPosition position) {
        LatLng target = position.target;
        if (cameraTargetBounds != null && !cameraTargetBounds.contains(target)) {
            target = new LatLng(Math.max(cameraTargetBounds.southwest.latitude, Math.min(cameraTargetBounds.northeast.latitude, target.latitude)),
                    Math.max(cameraTargetBounds.southwest.longitude, Math.min(cameraTargetBounds.northeast.longitude, target.longitude)));
        }
        float zoom = Math.max(minZoom, Math.min(maxZoom, position.zoom));
        return new CameraPosition(target, zoom, Math.max(0, Math.min(90, position.tilt)), position.bearing);
    }

    private void moved(int reason) {
        if (onCameraMoveStartedListener != null) onCameraMoveStartedListener.onCameraMoveStarted(reason);
        if (onCameraMoveListener != null) onCameraMoveListener.onCameraMove();
        if (onCameraChangeListener != null) onCameraChangeListener.onCameraChange(camera);
        if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
    }

    public final void moveCamera(CameraUpdate update) {
        stopAnimation();
        measure();
        camera = clamp(update.change.apply(this));
        handler.post(() -> moved(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION));
    }

    public final void animateCamera(CameraUpdate update) {
        animateCamera(update, DEFAULT_ANIMATION_MS, null);
    }

    public final void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, DEFAULT_ANIMATION_MS, callback);
    }

    public final void animateCamera(final CameraUpdate update, int durationMs, final CancelableCallback callback) {
        if (durationMs <= 0) throw new IllegalArgumentException("durationMs must be positive");
        stopAnimation();
        pendingCallback = callback;
        pendingAnimation = () -> {
            pendingAnimation = null;
            pendingCallback = null;
            measure();
            camera = clamp(update.change.apply(this));
            moved(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
            if (callback != null) callback.onFinish();
        };
        handler.postDelayed(pendingAnimation, durationMs);
    }

    public final void stopAnimation() {
        if (pendingAnimation == null) return;
        handler.removeCallbacks(pendingAnimation);
        CancelableCallback callback = pendingCallback;
        pendingAnimation = null;
        pendingCallback = null;
        if (onCameraMoveCanceledListener != null) onCameraMoveCanceledListener.onCameraMoveCanceled();
        if (callback != null) callback.onCancel();
    }

    public final int getMapType() {
        return mapType;
    }

    public final void setMapType(int type) {
        mapType = type;
    }

    /**
     * Does nothing here; the real map turns its 3D buildings on or off.
     */
    public final void setBuildingsEnabled(boolean enabled) {
    }

    /**
     * Always true here, and no indoor map appears; the real map returns false when indoor maps
     * could not be turned on.
     */
    public final boolean setIndoorEnabled(boolean enabled) {
        return true;
    }

    /** Returns false when the style is not a JSON array of style rules, as the real map does. */
    public final boolean setMapStyle(MapStyleOptions style) {
        try {
            if (style != null) new JSONArray(style.getJson());
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public final void setMinZoomPreference(float zoom) {
        minZoom = zoom;
        if (maxZoom < minZoom) maxZoom = minZoom;
        camera = clamp(camera);
    }

    public final void setMaxZoomPreference(float zoom) {
        maxZoom = Math.min(MAX_ZOOM, zoom);
        if (minZoom > maxZoom) minZoom = maxZoom;
        camera = clamp(camera);
    }

    public final void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        cameraTargetBounds = bounds;
        camera = clamp(camera);
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /**
     * The callback runs on the next main-looper turn with nothing drawn; the real map waits until
     * its tiles have been rendered.
     */
    public final void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback != null) handler.post(callback::onMapLoaded);
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public final void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public final void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
        onCameraMoveCanceledListener = listener;
    }

    public final void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public final void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    /**
     * Stored but never called here, since this map shows no indoor buildings.
     */
    public final void setOnIndoorStateChangeListener(OnIndoorStateChangeListener listener) {
        onIndoorStateChangeListener = listener;
    }

    /** A user's tap on the map where no marker is. */
    public final void click(LatLng point) {
        if (onMapClickListener != null) onMapClickListener.onMapClick(point);
    }

    /** A user's long press on the map. */
    public final void longClick(LatLng point) {
        if (onMapLongClickListener != null) onMapLongClickListener.onMapLongClick(point);
    }

    /** A user's tap on a marker: the listener first; unless it consumes the tap, the info window opens. */
    public final void clickMarker(Marker marker) {
        if (!markers.contains(marker) || !marker.isVisible()) return;
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) return;
        if (infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(marker) == null) infoWindowAdapter.getInfoContents(marker);
        marker.showInfoWindow();
    }

    /** A user's tap on the open info window of a marker. */
    public final void clickInfoWindow(Marker marker) {
        if (marker.isInfoWindowShown() && onInfoWindowClickListener != null) onInfoWindowClickListener.onInfoWindowClick(marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnIndoorStateChangeListener {
        void onIndoorBuildingFocused();

        void onIndoorLevelActivated(IndoorBuilding building);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }
}
