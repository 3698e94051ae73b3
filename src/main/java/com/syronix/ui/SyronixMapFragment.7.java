package com.syronix.ui;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.IndoorBuilding;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.syronix.R;
import com.syronix.common.BearingToNorthProvider;
import com.syronix.common.SphericalUtil;
import com.syronix.common.Utils;
import com.syronix.listeners.SyronixError;
import com.syronix.listeners.SyronixMapListener;
import com.syronix.models.FloorInfo;
import com.syronix.models.LabelInfo;
import com.syronix.models.MapArea;
import com.syronix.models.Offer;
import com.syronix.models.PromoZone;
import com.syronix.models.VenueInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map fragment that handles POI markers, the indoor floor selector, promo-zone offers and label
 * rendering, and forwards camera events to SyronixMapListener. Errors are logged and are passed
 * to syronixError only when Utils.showDebugInfo is set.
 */
public class SyronixMapFragment extends SupportMapFragment implements OnMapReadyCallback,
        GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMapLoadedCallback,
        BearingToNorthProvider.ChangeEventListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraChangeListener, GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraMoveStartedListener {
private AsyncTask<JSONObject, JSONArray, JSONArray> PromoZoneTask;
private String authToken;
private SyronixError syronixError;
private HashMap<String, LabelInfo> labelInfoHashMap;
private Sensor mPressure;
private SensorManager mSensorManager;
private SyronixMapListener mapListener;
private PromoZone promoZone;
private UiSettings uiSettings;
private Marker userPositionMarker;
private int venueId;
private VenueInfo venueInfo;
private GoogleMap googleMap = null;
/**
 * -99 is the starting value for displayedFloor, userFloor and focusedBuilding, kept until a floor
 * or building is set.
 */
private int displayedFloor = -99;
private int userFloor = -99;
private Marker poiMarker = null;
private Handler mHandler = new Handler();
private int focusedBuilding = -99;
private boolean rotateMapWithArrowHead = false;
private boolean isLocatingPOI = false;
private JSONObject selectedSearchMarkerTag = null;
private boolean isCameraAnimating = false;

/**
 * Any existing POI marker is removed first, and a null area just clears it. On the displayed floor
 * the camera animates straight to the area. On another floor the floor is switched first and the
 * animation runs after a delay. isLocatingPOI stays true until a marker is placed.
 */
public void showPOIMarker(final MapArea mapArea, final MarkerOptions markerOptions) {
    try {
        if (poiMarker != null) {
            poiMarker.remove();
            poiMarker = null;
        }

        if (mapArea == null) {
            return;
        }
        try {
            // The search tag is only replaced when the area's label is highlighted. Otherwise the
            // previous tag is kept. If no label info is defined, the tag holds only the polygonId.
            if(MapHelper.isLabelHighlighted(mapArea.getAreaId())) {
                LabelInfo labelInfo = getDefinedLabelInfoForPOI(mapArea.getAreaId());

                if(labelInfo != null) {
                    selectedSearchMarkerTag = labelInfo.toJSON();
                }

                if(selectedSearchMarkerTag == null) {
                    selectedSearchMarkerTag = new JSONObject();
                    selectedSearchMarkerTag.put("polygonId", mapArea.getAreaId());
                }
            }
        } catch (JSONException e){
            e.toString();
        }

        if (mapArea.getFloor() == displayedFloor) {
            CameraPosition.Builder builder = new CameraPosition.Builder();
            builder.tilt(googleMap.getCameraPosition().tilt);

            // The zoom only ever increases. For example, at zoom 19 with a POI zoom of 18 it stays
            // at 19, and at zoom 16 it becomes 18. Tilt and bearing are kept as they are.
            if(googleMap.getCameraPosition().zoom > getPOIMarkerZoom(mapArea.getAreaId())) {
                builder.zoom(googleMap.getCameraPosition().zoom);
            } else {
                builder.zoom(getPOIMarkerZoom(mapArea.getAreaId()));
            }
            builder.target(mapArea.getCenter());
            builder.bearing(googleMap.getCameraPosition().bearing);
            // Turns off heading-follow mode, so isMapRotatingWithUserHeading reports false from
            // here on.
            rotateMapWithArrowHead = false;
            isLocatingPOI = true;
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()), new GoogleMap.CancelableCallback() {

                @Override
                public void onFinish() {
                    // Clears any marker added while the animation ran, so at most one poiMarker
                    // exists. The marker is placed on both finish and cancel, so a cancelled
                    // animation still shows it.
                    removePOIMarker();
                    markerOptions.position(mapArea.getCenter());

                    poiMarker = googleMap.addMarker(markerOptions);
                    if(MapHelper.isLabelHighlighted(mapArea.getAreaId())) {
                        markerOptions.visible(false);
                    }
                    // The marker's tag holds the floor number of the area.
                    poiMarker.setTag(mapArea.getFloor());
                    isLocatingPOI = false;
                }

                @Override
                public void onCancel() {
                    Log.d("SyronixMapFragment", "showPOIMarker: animation canceled");
                    removePOIMarker();

                    markerOptions.position(mapArea.getCenter());

                    poiMarker = googleMap.addMarker(markerOptions);
                    if(MapHelper.isLabelHighlighted(mapArea.getAreaId())) {
                        markerOptions.visible(false);
                    }
                    poiMarker.setTag(mapArea.getFloor());
                    isLocatingPOI = false;
                }
            });

        } else {
            changeFloor(mapArea.getFloor(), false);
            isLocatingPOI = true;
            // The camera is read 500 ms after changeFloor, so tilt, zoom and bearing are taken
            // from the map after the floor switch.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CameraPosition.Builder builder = new CameraPosition.Builder();
                    builder.tilt(googleMap.getCameraPosition().tilt);

                    if(googleMap.getCameraPosition().zoom > getPOIMarkerZoom(mapArea.getAreaId())) {
                        builder.zoom(googleMap.getCameraPosition().zoom);
                    } else {
                        builder.zoom(getPOIMarkerZoom(mapArea.getAreaId()));
                    }
                    builder.target(mapArea.getCenter());
                    builder.bearing(googleMap.getCameraPosition().bearing);
                    rotateMapWithArrowHead = false;

                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()), new GoogleMap.CancelableCallback() {

                        @Override
                        public void onFinish() {
                            removePOIMarker();
                            markerOptions.position(mapArea.getCenter());

                            poiMarker = googleMap.addMarker(markerOptions);
                            if(MapHelper.isLabelHighlighted(mapArea.getAreaId())) {
                                markerOptions.visible(false);
                            }
                            poiMarker.setTag(mapArea.getFloor());

                            isLocatingPOI = false;
                        }

                        @Override
                        public void onCancel() {
                            Log.d("SyronixMapFragment", "showPOIMarker: animation canceled");
                            removePOIMarker();
                            markerOptions.position(mapArea.getCenter());

                            poiMarker = googleMap.addMarker(markerOptions);
                            if(MapHelper.isLabelHighlighted(mapArea.getAreaId())) {
                                markerOptions.visible(false);
                            }
                            poiMarker.setTag(mapArea.getFloor());
                            isLocatingPOI = false;
                        }
                    });
                }
            }, 500);
        }
    } catch(Exception ex) {
        Log.e("SyronixMapFragment", ex.toString());
        if(syronixError != null && Utils.showDebugInfo) {
            syronixError.OnError(ex);
        }
        // Unlike the other methods here, the exception is rethrown after logging, so the caller
        // sees it.
        throw ex;
    }
}

public void removePOIMarker() {
    if (poiMarker != null) {
        poiMarker.remove();
        poiMarker = null;
    }
}

/**
 * Returns silently without venue data or a map. A found store only switches floor without moving
 * the camera, and the area is handed to the listener. An unknown name shows a toast.
 */
@Deprecated
public void locateStore(final String storeName) {
    try {
        if (venueInfo == null ||  googleMap == null) {
            return;
        }

        MapArea mapArea = MapHelper.getMapArea(venueInfo, storeName);
        if (mapArea != null) {
            changeFloor(mapArea.getFloor(), false);

            if (mapListener != null) {
                mapListener.onLocateStore(mapArea);
            }
        } else {
            Toast.makeText(getActivity(), getActivity().getString(R.string.syronix_sdk_store_not_found), Toast.LENGTH_SHORT).show();
        }
    } catch(Exception ex) {
        Log.e("SyronixMapFragment", ex.toString());
        if(syronixError != null && Utils.showDebugInfo) {
            syronixError.OnError(ex);
        }
    }
}

/**
 * Only runs for venues whose map type is "google" (in any case). It refreshes the floor selector
 * with the focused building's floors and reports the building id, which is 0 when no venue
 * building matches.
 */
private void setFocusedBuilding() {
    try {
        if(venueInfo != null && venueInfo.getMapType().equalsIgnoreCase("google")) {
            IndoorBuilding indoorBuilding = googleMap.getFocusedBuilding();
            if (indoorBuilding != null) {
                focusedBuilding = getFocusedBuildingId(indoorBuilding.hashCode());

                ArrayList<FloorInfo> buildingFloors = getFocusedBuildingLevels(focusedBuilding);

                initializeMapFloorSelector(buildingFloors);

                if (mapListener != null) {
                    mapListener.onFocusBuildingChanged(focusedBuilding);
                }
            }
        }
    } catch (Exception ex) {
        Log.e("SyronixMapFragment", ex.toString());
        if(syronixError != null && Utils.showDebugInfo) {
            syronixError.OnError(ex);
        }
    }
}

/**
 * Returns an empty list when buildingId is 0, which getFocusedBuildingId uses for no match. The
 * matching FloorInfo objects are the ones held by venueInfo, so the googleseq, floorName and
 * iafloorplan values written here stay on the venue's floors after the call. A non-numeric
 * building "name" throws, and the floors collected before it are still returned.
 */
private ArrayList<FloorInfo> getFocusedBuildingLevels(int buildingId) {
    ArrayList<FloorInfo> floorInfoList = new ArrayList<>();

    if (buildingId != 0) {
        try {
            // Add all floors in the selected building
            for (int i = 0; i < venueInfo.getFloors().size(); i++) {
                FloorInfo floor = (FloorInfo) venueInfo.getFloors().get(i);

                JSONArray array = floor.getBuildings();

                for (int j = 0; j < array.length(); j++) {
                    JSONObject buildingObject = array.getJSONObject(j);
                    if (Integer.valueOf(buildingObject.getString("name")) == buildingId) {
                        floor = (FloorInfo) venueInfo.getFloors().get(i);
                        floor.setGoogleSeq(buildingObject.getInt("googleseq"));
                        floor.setName(buildingObject.getString("floorName"));
                        floor.setFloorPlanId(buildingObject.getString("iafloorplan"));
                        floorInfoList.add(floor);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("SyronixMapFragment", ex.toString());
            if (syronixError != null && Utils.showDebugInfo) {
                syronixError.OnError(ex);
            }
        }
    }
    return floorInfoList;
}

/**
 * Maps the hashCode of Google's focused IndoorBuilding to the venue's own building id by comparing
 * it with "GoogleBuildingNo". Entries without that key are skipped and the first match wins.
 * Returns 0 when there is no "buildings" array, it is empty, nothing matches or parsing fails.
 */
private int getFocusedBuildingId(int googleBuildingNumber) {
    int buildingId = 0;

    try {
        JSONArray buildings = null;
        if (venueInfo.getVenueObject().has("buildings")) {
            buildings = venueInfo.getVenueObject().getJSONArray("buildings");
        }

        if (buildings != null && buildings.length() > 0) {
            for (int j = 0; j < buildings.length(); j++) {
                if (buildings.getJSONObject(j).has("GoogleBuildingNo")) {
                    if (googleBuildingNumber == buildings.getJSONObject(j).getInt("GoogleBuildingNo")) {
                        buildingId = Integer.valueOf(buildings.getJSONObject(j).getString("id"));
                        break;
                    }
                }
            }
        }
    } catch (Exception ex) {
        Log.e("SyronixMapFragment", ex.toString());
        if (syronixError != null && Utils.showDebugInfo) {
            syronixError.OnError(ex);
        }
    }

    return buildingId;
}

/**
 * Latitude goes in pos_x and longitude in pos_y. All values except accuracy and color are sent as
 * strings. setPackage limits the broadcast to this app's own package. A null position sends
 * nothing.
 */
private void logLocation(LatLng latLng, int floorNo, double accuracy, int icon, int color) {
    try {
        if (latLng != null) {
            JSONObject lastKnownLocation = new JSONObject();
            lastKnownLocation.put("pos_x", String.valueOf(latLng.latitude));
            lastKnownLocation.put("pos_y", String.valueOf(latLng.longitude));
            lastKnownLocation.put("floor", String.valueOf(floorNo));
            lastKnownLocation.put("accuracy", accuracy);
            lastKnownLocation.put("icon", String.valueOf(icon));
            lastKnownLocation.put("color", color);

            Intent i = new Intent("com.syronix.location.receive");
            i.setPackage(getActivity().getPackageName());
            i.putExtra("lastKnownLocation", lastKnownLocation.toString());
            getActivity().sendBroadcast(i);
        }
    } catch (Exception ex) {
        Log.e("SyronixMapFragment", ex.toString());
        if(syronixError != null && Utils.showDebugInfo) {
            syronixError.OnError(ex);
        }
    }
}

/**
 * The request runs on a worker thread, and onPostExecute handles the reply on the main thread. An
 * empty reply or an error yields null, and then no zone is built and the listener is not called.
 * The same happens for an empty offer array.
 */
private void getPromoZones(JSONObject promoZone) {
    try {
        PromoZoneTask = new AsyncTask<JSONObject, JSONArray, JSONArray>() {
            private JSONObject promoZoneobject = null;

            @Override
            protected JSONArray doInBackground(JSONObject... objects) {
                try {
                    promoZoneobject = objects[0];
                    String url = MapHelper.getBaseUrl() + "endpoint.php";
                    HashMap<String, String> params = new HashMap<>();
                    params.put("method", "offerondevice");
                    params.put("mapid", String.valueOf(venueId));
                    params.put("ids", promoZoneobject.getString("id"));
                    params.put("lng",  Utils.getLanguageParamValueForAPICalls());
                    String promoZonetResponse = MapHelper.performPostSecure(url, params, authToken, getContext());
                    if (!promoZonetResponse.isEmpty()) {
                        return new JSONArray(promoZonetResponse);
                    }
                } catch (Exception ex) {
                    Log.e("SyronixMapFragment", ex.toString());
                    if (syronixError != null && Utils.showDebugInfo) {
                        syronixError.OnError(ex);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(JSONArray result) {
                super.onPostExecute(result);
                ArrayList<Offer> offerList = new ArrayList<>();

                if (result != null) {
                    try {
                        if (result.length() > 0) {
                            for (int i = 0; i < result.length(); i++) {
                                Offer offer;
                                JSONObject offerObject = result.getJSONObject(i);

                                // A missing "formap" becomes -99 and a missing "cardicon" becomes
                                // "". Without either key, cardname is also "" and offercatid is
                                // -99. Any other missing key throws and drops the whole zone.
                                if(offerObject.has("formap") && offerObject.has("cardicon")) {
                                    offer = new Offer(offerObject.getString("id"), offerObject.getString("offertext"), offerObject.getString("desc"),
                                            offerObject.getString("offerimage"), offerObject.getString("SectionName"), offerObject.getString("OfferNumber"),
                                            offerObject.getLong("expire"), offerObject.getString("claim"), offerObject.getInt("floor"), offerObject.getString("term"), offerObject.getString("externalid"),
                                            offerObject.getString("catid"), Integer.valueOf(offerObject.getString("formap")), offerObject.getString("cardicon"), offerObject.getString("groupname"),
                                            offerObject.getString("cardname"), offerObject.getInt("offercatid"));
                                } else if (offerObject.has("formap")) {
                                    offer = new Offer(offerObject.getString("id"), offerObject.getString("offertext"), offerObject.getString("desc"),
                                            offerObject.getString("offerimage"), offerObject.getString("SectionName"), offerObject.getString("OfferNumber"),
                                            offerObject.getLong("expire"), offerObject.getString("claim"), offerObject.getInt("floor"), offerObject.getString("term"), offerObject.getString("externalid"),
                                            offerObject.getString("catid"), Integer.valueOf(offerObject.getString("formap")), "", offerObject.getString("groupname"),
                                            offerObject.getString("cardname"), offerObject.getInt("offercatid"));
                                } else if (offerObject.has("cardicon")) {
                                    offer = new Offer(offerObject.getString("id"), offerObject.getString("offertext"), offerObject.getString("desc"),
                                            offerObject.getString("offerimage"), offerObject.getString("SectionName"), offerObject.getString("OfferNumber"),
                                            offerObject.getLong("expire"), offerObject.getString("claim"), offerObject.getInt("floor"), offerObject.getString("term"), offerObject.getString("externalid"),
                                            offerObject.getString("catid"), -99, offerObject.getString("cardicon"), offerObject.getString("groupname"),
                                            offerObject.getString("cardname"), offerObject.getInt("offercatid"));
                                } else {
                                    offer = new Offer(offerObject.getString("id"), offerObject.getString("offertext"), offerObject.getString("desc"),
                                            offerObject.getString("offerimage"), offerObject.getString("SectionName"), offerObject.getString("OfferNumber"),
                                            offerObject.getLong("expire"), offerObject.getString("claim"), offerObject.getInt("floor"), offerObject.getString("term"), offerObject.getString("externalid"),
                                            offerObject.getString("catid"), -99, "", offerObject.getString("groupname"),
                                            "", -99);
                                }

                                // Only an explicit istimebound of 1 marks the offer as time-bound.
                                if(offerObject.has("istimebound") && offerObject.getInt("istimebound") == 1) {
                                    offer.setTimeBound(true);
                                } else {
                                    offer.setTimeBound(false);
                                }

                                offerList.add(offer);
                            }

                            ArrayList<LatLng> points = MapHelper.getLatLngFromJSON(promoZoneobject);
                            SyronixMapFragment.this.promoZone = new PromoZone(
                                    promoZoneobject.getString("id"),
                                    Integer.parseInt(promoZoneobject.getString("f")),
                                    points,
                                    offerList);

                            if (SyronixMapFragment.this.promoZone != null && mapListener != null) {
                                mapListener.onPromoZoneEntered(SyronixMapFragment.this.promoZone);
                            }
                        }

                    } catch(Exception ex) {
                        Log.e("SyronixMapFragment", ex.toString());
                        if(syronixError != null && Utils.showDebugInfo) {
                            syronixError.OnError(ex);
                        }
                    }
                }
            }
        };
        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // queueing behind them.
        PromoZoneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, promoZone);
    } catch (Exception ex) {
        Log.e("SyronixMapFragment", ex.toString());
        if (syronixError != null && Utils.showDebugInfo) {
            syronixError.OnError(ex);
        }
    }
}

@Override
public void onCameraIdle() {
    if(mapListener != null) {
        mapListener.onCameraIdle();
    }

    // The camera has settled, so labels are re-rendered for the current zoom and the displayed
    // floor. This needs the map, the label map and uiSettings to all be set.
    isCameraAnimating = false;

    try {
        if(googleMap != null && labelInfoHashMap != null && uiSettings != null) {
            MapHelper.startRenderingLabels(getActivity(), googleMap, labelInfoHashMap, googleMap.getCameraPosition().zoom, displayedFloor, venueInfo.getMapAreas(), uiSettings, getSelectedMarkerTag());
        }
    } catch (Exception ex) {
        Log.e("SyronixMapFragment", ex.toString());
        if (syronixError != null && Utils.showDebugInfo) {
            syronixError.OnError(ex);
        }
    }
}

@Override
public void onCameraMoveCanceled() {
    if(mapListener != null) {
        mapListener.onCameraMoveCanceled();
    }
}

@Override
public void onCameraMove() {
    if(mapListener != null) {
        mapListener.onCameraMove();
    }

    // Set on every move frame. It is cleared only in onCameraIdle.
    isCameraAnimating = true;
}

@Override
public void onCameraMoveStarted(int reason) {
    // Gestures and API animations turn heading-follow mode off. Camera moves started by the app
    // leave it unchanged.
    switch (reason) {
        //The user gestured on the map.
        case GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE:{
            rotateMapWithArrowHead = false;
            break;
        }
        //The user tapped something on the map.
        case GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION:{
            rotateMapWithArrowHead = false;
            break;
        }
        //The app moved the camera.
        case GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION:{
            break;
        }
    }

    if(mapListener != null) {
        mapListener.onCameraMoveStarted(reason);
    }
}

/**
 * The blue dot counts as centred only when the user is on the displayed floor and the camera
 * target is closer than 2.5 to the marker, in the unit computeDistanceBetween returns.
 */
public boolean isBlueDotCentered() {
    try {
        if(userPositionMarker != null &&  googleMap != null && displayedFloor == userFloor) {
            double distance = SphericalUtil.computeDistanceBetween(googleMap.getCameraPosition().target,
                userPositionMarker.getPosition());

            return distance < 2.5;
        }
    } catch(Exception ex) {
        Log.e("SyronixMapFragment", ex.toString());
        if(syronixError != null && Utils.showDebugInfo) {
            syronixError.OnError(ex);
        }
    }

    return false;
}

public boolean isMapRotatingWithUserHeading() {
    return this.rotateMapWithArrowHead;
}

/**
 * Failures while stopping the sensors are only logged here, never forwarded to syronixError.
 */
@Override
public void onDestroy() {
    super.onDestroy();

    try {
        stopSensorManager();
    } catch(Exception ex) {
        Log.e("SyronixMapFragment", ex.toString());
    }
}

/**
 * getDefaultSensor returns null on devices without a pressure sensor, so mPressure can be null
 * after this.
 */
private void initializeSensorManager() {
    try {
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        mPressure = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
    } catch(Exception ex) {
        Log.e("SyronixMapFragment", ex.toString());
        if(syronixError != null && Utils.showDebugInfo) {
            syronixError.OnError(ex);
        }
    }
}
}
