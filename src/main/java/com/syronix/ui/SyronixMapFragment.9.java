package com.syronix.ui;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.syronix.common.BearingToNorthProvider;
import com.syronix.common.PolyUtil;
import com.syronix.common.Utils;
import com.syronix.listeners.SyronixError;
import com.syronix.listeners.SyronixHitTestListener;
import com.syronix.listeners.PathRenderingListener;
import com.syronix.models.LabelInfo;
import com.syronix.models.MapArea;
import com.syronix.models.PathSegment;
import com.syronix.models.PathSegments;
import com.syronix.models.UnLabelInfo;
import com.syronix.models.VenueInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyronixMapFragment extends SupportMapFragment implements OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMapLoadedCallback, BearingToNorthProvider.ChangeEventListener
        , GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnCameraMoveCanceledListener,
        GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveStartedListener
{
    private VenueInfo venueInfo;
    private int venueId;
    private String authToken;
    private GoogleMap googleMap = null;
    private UiSettings uiSettings;
    private HashMap<String, LabelInfo> labelInfoHashMap;
    /**
     * -99 is the value held before any floor has been shown.
     */
    private int displayedFloor = -99;
    private IconDownloadReceiver iconDownloadReceiver;
    private boolean isRoutePreview = false;
    private boolean isPathplotted = false;
    private PathRenderingListener pathRenderingListener;

    private PathOptions pathOptions;
    private Handler mHandler = new Handler();
    private JSONObject selectedSearchMarkerTag = null;
    private boolean isCameraAnimating = false;
    private SyronixError syronixError;

    private void addUnLabelPOIs(MapArea area)
    {
        try
        {
            if(MapHelper.unLabelInfoHashMap != null)
            {
                UnLabelInfo unLabelInfo=new UnLabelInfo(area.getName(),area.getFloor(),venueInfo.getMinZoom(),area.getCenter(),area.getAreaId());
                // The first entry stored under an area id is kept, and later areas with the same
                // id are ignored. When the shared map is null nothing is recorded.
                if(!MapHelper.unLabelInfoHashMap.containsKey(area.getAreaId()))
                    MapHelper.unLabelInfoHashMap.put(area.getAreaId(),unLabelInfo);
            }
        } catch (Exception e)
        {
            Log.e("SyronixMapFragment", e.getMessage());
            // Errors reach the listener only when Utils.showDebugInfo is on; otherwise they are
            // only logged.
            if (syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(e);
        }
    }

    private MapArea isPOIInDatabase(String polygonId)
    {
        MapArea res=null;
        try
        {
            for(MapArea a : venueInfo.getMapAreas())
            {
                // Matches either the exact id, ignoring case, or an area id that begins with
                // polygonId. The first area in list order wins, so a short id can select a longer
                // one. Returns null when nothing matches or on an exception.
                if(a.getAreaId().equalsIgnoreCase(polygonId)||a.getAreaId().startsWith(polygonId))
                {
                    res=a;
                    break;
                }
            }

        } catch (Exception e)
        {
            Log.e("SyronixMapFragment",e.toString());
            if (syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(e);
        }
        return res;
    }

    private UnLabelInfo getUndefinedUnLabelInfoForPOI(String polygonId)
    {
        UnLabelInfo res=null;
        try
        {
            if(MapHelper.unLabelInfoHashMap!= null)
            {

                for(UnLabelInfo i : MapHelper.unLabelInfoHashMap.values())
                {
                    // The loop stops at the first exact or prefix match, whichever it reaches
                    // first, so an exact match has no priority. HashMap iteration order is
                    // unspecified, so with several prefix matches the one returned is not fixed.
                    if(i.getPolygonId().equalsIgnoreCase(polygonId))
                    {
                        res=i;
                        break;
                    }else if(i.getPolygonId().startsWith(polygonId))
                    {
                        res=i;
                        break;
                    }
                }
            }

        } catch (Exception e)
        {
            Log.e("SyronixMapFragment",e.toString());
            if (syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(e);
        }
        return res;
    }

    private LabelInfo getDefinedLabelInfoForPOI(String polygonId)
    {
        LabelInfo res=null;
        try
        {
            for(LabelInfo i : labelInfoHashMap.values())
            {
                // Same rule as the unlabelled lookup: the first exact or prefix match in HashMap
                // order is returned, or null.
                if(i.getPolygonId().equalsIgnoreCase(polygonId))
                {
                    res=i;
                    break;
                }else if(i.getPolygonId().startsWith(polygonId))
                {
                    res=i;
                    break;
                }
            }

        } catch (Exception e)
        {
            Log.e("SyronixMapFragment",e.toString());
            if (syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(e);
        }
        return res;
    }

    private boolean isInSearchMode()
    {
        return MapHelper.isHighlightingPOIs();
    }

    private JSONObject getSelectedMarkerTag()
    {
        return selectedSearchMarkerTag;
    }

    @Override
    public void onMapLoaded()
    {
    }

    private void unregisterReceiver()
    {
        try
        {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is logged and ignored here.
            if (iconDownloadReceiver != null)
                getContext().unregisterReceiver(iconDownloadReceiver);
        } catch (Exception e)
        {
            Log.e("SyronixMapFragment", e.toString());
        }
    }

    private void registerReceiver()
    {
        try
        {
            IntentFilter i = new IntentFilter();
            i.addAction("com.syronix.map.LABEL_ICON_DOWNLOADED");
            iconDownloadReceiver = new IconDownloadReceiver();
            getContext().registerReceiver(iconDownloadReceiver, i);
        } catch (Exception e)
        {
            Log.e("SyronixMapFragment", e.toString());
        }
    }

    class IconDownloadReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                // Broadcasts without a "data" extra are ignored. Data that is not JSON fails in
                // the constructor and is only logged.
                if (intent.hasExtra("data"))
                {
                    JSONObject outletInfo = new JSONObject(intent.getStringExtra("data"));
                    String area = outletInfo.toString();
                    // While the camera is animating, the broadcast is dropped; nothing here
                    // retries the label refresh later.
                    if(!isCameraAnimating)
                    {
                        // The no-argument Handler is bound to the looper of the thread that
                        // created the fragment, so label rendering runs there rather than inside
                        // onReceive.
                        mHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    MapHelper.startRenderingLabels(getActivity(),googleMap, labelInfoHashMap, googleMap.getCameraPosition().zoom, displayedFloor, venueInfo.getMapAreas(), uiSettings, getSelectedMarkerTag());
                                } catch (Exception e)
                                {
                                    Log.e("SyronixMapFragment", e.toString());
                                }
                            }
                        });
                    }
                }
            } catch (Exception e)
            {
                Log.e("SyronixMapFragment", e.toString());
            }

        }
    }

    private boolean isTapMakerIsSelected(String polygonId)
    {
        try
        {
            // Any failure, such as a missing "polygonId" key or a failed area lookup, is caught
            // and yields false.
            if(selectedSearchMarkerTag != null && getAreaById(selectedSearchMarkerTag.getString("polygonId")).getAreaId().equals(polygonId))
                return true;
        } catch (Exception e) {
            Log.e("SyronixMapFragment", e.getMessage());
            if (syronixError != null && Utils.showDebugInfo)
                syronixError.OnError(e);
        }
        return false;
    }

    private boolean isUserWithInVenuePerimeter(LatLng position)
    {
        try
        {
            if(position != null && venueInfo != null)
            {
                // False for a null position, a null venue, or an exception.
                return MapHelper.contains(position.latitude,position.longitude,venueInfo.getBoundLatLngs());
            }
        } catch (Exception e)
        {
            Log.e("SyronixMapFragment", e.getMessage());
        }
        return false;
    }

    private long calculateTimeToDestination(double distanceToTravel) {
        long timeToDestination = 0;

        try {
            // Distance divided by walking speed, times 60, truncated to long. Example: 120 and 1.2
            // give 100, then 6000. A speed of zero gives Infinity, so Long.MAX_VALUE, or, for zero
            // distance, NaN, so 0.
            double distance = (double) (distanceToTravel /venueInfo.getAverageWalkingSpeed());
            timeToDestination = new Double((distance * 60)).longValue();
        }catch (Exception e){
            Log.e("SyronixMapFragment", e.toString());
        }
        return timeToDestination;
    }

    private double calculatePathDistance(PathSegments pathSegmentsInfo){
        double distance = 0;
        ArrayList<LatLng> intermediatePoint = new ArrayList<>();
        try
        {
            // Adds up the segment distances. An exception partway through returns the partial sum.
            for(PathSegment segment : pathSegmentsInfo.getPathSegmentList()){
                intermediatePoint.addAll(segment.getCoordinates());

                // Collect distance from each segment;
                distance = distance + segment.getDistance();
            }
        } catch (Exception e) {
            Log.e("SyronixMapFragment", e.toString());
        }
        return distance;
    }

    public static void isInsideVenue(final double latitude, final double longitude, int venueId, Context context,
                                     final SyronixHitTestListener syronixHitTestListener) throws Exception {
        isInsideVenue(new LatLng(latitude, longitude), venueId, context, syronixHitTestListener);
    }

    public static void isInsideVenue(final LatLng latLng, int venueId, Context context,
                                     final SyronixHitTestListener syronixHitTestListener) throws Exception {
        // 1. load all venue API data
        // 2. check whether venue API data has locationTriggerBounds key in the response
        // 3. if above key not found do nothing or throw exception;
        // if found create JSONArray from the string
        // 4.Create list of LatLng from JSONArray.
        // 5. validate given latlng coordinates lie in the region using above list or not.
        try
        {
            // metaData is null when the manifest declares none, so containsKey throws and the
            // exception reaches the caller.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            boolean containsAuthToken = bundle.containsKey("com.syronix.AUTH_TOKEN");
            if (!containsAuthToken)
                throw new RuntimeException("authToken is not set");
            final String authToken = bundle.getString("com.syronix.AUTH_TOKEN");
            final Context finalContext = context;
            final int finalVenueId = venueId;

            // The answer arrives later on the main thread through the listener. A failure to load
            // venue data is reported as false, not as an error.
            AsyncTask<Void, Void,Exception> getVenueInfo = new AsyncTask<Void, Void, Exception>()
            {
                VenueInfo venueInfo;
                @Override
                protected Exception doInBackground(Void... params)
                {
                    try {
                        venueInfo=MapHelper.getVenueInfo(finalVenueId,authToken, finalContext, MapHelper.isApiDataChanged(finalContext, finalVenueId));
                        return null;
                    }catch (Exception e){
                        return e;
                    }

                }

                @Override
                protected void onPostExecute(Exception e) {
                    try{
                        if (e != null){
                            syronixHitTestListener.onHitTestComplete(false);
                        }
                        else{
                            boolean isInsideVenue = SyronixMapFragment.isInsideVenue(latLng,venueInfo);
                            syronixHitTestListener.onHitTestComplete(isInsideVenue);
                        }
                    }catch (Exception ex){
                        Log.e("SyronixMapFragment", ex.toString());
                    }
                }


            };
           // THREAD_POOL_EXECUTOR lets this run in parallel instead of queuing behind other tasks
           // on the default serial executor.
           getVenueInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception e) {
            throw e;
        }
    }

    public static boolean isInsideVenue(final double latitude, final double longitude, VenueInfo venueInfo){
        return isInsideVenue(new LatLng(latitude,longitude),venueInfo);
    }

    public static boolean isInsideVenue(final LatLng latLng,VenueInfo venueInfo){
        boolean isInsideVenue = false;
        try {
            // Without "locationTriggerBounds" the point is never inside. The value is a JSON
            // string of pairs, where index 0 is latitude and index 1 is longitude, for example
            // [[1.0,2.0],[1.5,2.0],[1.5,2.5]].
            if(venueInfo.getExtras().containsKey("locationTriggerBounds")){
                JSONArray regionLatLngListJsonArray = new JSONArray(venueInfo.getExtras().getString("locationTriggerBounds"));
                ArrayList<LatLng> regionLatLngList = new ArrayList<>();
                for (int a = 0; a < regionLatLngListJsonArray.length(); a++){
                    regionLatLngList.add(new LatLng(regionLatLngListJsonArray.getJSONArray(a).getDouble(0),
                            regionLatLngListJsonArray.getJSONArray(a).getDouble(1)));
                }
                isInsideVenue = PolyUtil.containsLocation(latLng, regionLatLngList, true);


            }

        }catch (Exception e){
            // Malformed bounds are logged and give false.
            Log.e("SyronixMapFragment", e.toString());
        }
        return isInsideVenue;
    }


    private class ConnectionStateMonitor extends ConnectivityManager.NetworkCallback{

        final NetworkRequest networkRequest;

        public ConnectionStateMonitor() {
            // A request with several transport types matches a network that has any one of them,
            // so cellular or Wi-Fi.
            networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
        }

        public void enable(Context context) {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Registration needs the ACCESS_NETWORK_STATE permission. The callback stays
            // registered until it is unregistered.
            connectivityManager.registerNetworkCallback(networkRequest, this);
        }

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
        }

        @Override
        public void onLosing(Network network, int maxMsToLive) {
            super.onLosing(network, maxMsToLive);
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties);
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
        }
    }

    private class GetPathTask extends AsyncTask<Void, Void, JSONObject> {

        public boolean isRunning=false;
        LatLng start;
        LatLng destn;
        int startFloor;
        int endFloor;
        PathOptions pathOptions;
        boolean cropAtEntrance=false;

        public GetPathTask(LatLng startdata, LatLng destndata, int f1, int f2,PathOptions pathOptions,boolean cropAtEntrance)
        {
            start = startdata;
            destn = destndata;
            startFloor = f1;
            endFloor = f2;
            this.pathOptions=pathOptions;
            this.cropAtEntrance=cropAtEntrance;
        }

        @Override
        protected void onPreExecute() {
            // isRunning stays true from here until onPostExecute or either onCancelled clears it.
            isRunning=true;
            if (pathRenderingListener != null)
                pathRenderingListener.onPathFindingStarted();
        }

        @Override
        protected JSONObject doInBackground(Void... params)
        {
            JSONObject pathfindingData = null;
            try
            {
                pathfindingData = MapHelper.getDirectionPath(getContext(), venueId, authToken, start, destn, startFloor, endFloor,cropAtEntrance,pathOptions);
                // A cancelled task returns null; AsyncTask then calls onCancelled instead of
                // onPostExecute, so nothing is rendered.
                if(isCancelled())
                    return null;

            } catch (Exception e)
            {
                // Runs on the background thread. It resets the fragment's route state and clears
                // the outer pathOptions. The task keeps its own pathOptions field, which is why
                // the outer one is named through SyronixMapFragment.this.
                isPathplotted = false;
                isRoutePreview = false;
                SyronixMapFragment.this.pathOptions = null;
                if (pathRenderingListener != null)
                    pathRenderingListener.onPathFindingFailed(e.toString());

                Log.e("SyronixMapFragment", e.toString());
                if (syronixError != null && Utils.showDebugInfo)
                    syronixError.OnError(e);
            }
            return pathfindingData;
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            try
            {
                // The POI marker is removed before the result is checked, so a failed or empty
                // lookup also clears it.
                removePOIMarker();
                // If the map is gone or the task was given no options, the result is dropped and
                // the listener gets no completion or failure callback.
                if (googleMap != null && pathOptions != null)
                {
                    // An empty "features" array counts the same as no result: the route state is
                    // reset and "path not found" is reported.
                    if (result == null || result.getJSONArray("features").length() <= 0)
                    {
                        isPathplotted = false;
                        isRoutePreview = false;
                        SyronixMapFragment.this.pathOptions = null;
                        if (pathRenderingListener != null)
                            pathRenderingListener.onPathFindingFailed("path not found");
                    } else
                    {
                        pathOptions.renderPath(result.getJSONArray("features"), googleMap, startFloor, endFloor, pathRenderingListener,start, destn);
                        pathOptions.getPathSegmentsInfo().setPathGeoJSON(result);
                        // Distance has to be stored before time, because the time is worked out
                        // from the stored distance. The listener is called only after both are
                        // set.
                        pathOptions.getPathSegmentsInfo().setDistanceToDestination(calculatePathDistance(pathOptions.getPathSegmentsInfo()));
                        pathOptions.getPathSegmentsInfo().setTimeToDestination(calculateTimeToDestination(pathOptions.getPathSegmentsInfo().getDistanceToDestination()));
                        if (pathRenderingListener != null) {
                            pathRenderingListener.onPathFindingCompleted(pathOptions.getPathSegmentsInfo());
                        }

                        // The pair is computed twice: first tells whether the start floor differs,
                        // second gives that floor. The map switches to the new floor before the
                        // options record it.
                        if (isStartFloorDifferInPathSegment(pathOptions.getPathSegmentsInfo(),startFloor).first)
                        {
                            int newStartFloor= isStartFloorDifferInPathSegment(pathOptions.getPathSegmentsInfo(), startFloor).second;
                            if (newStartFloor != displayedFloor)
                                changeFloor(newStartFloor, false);
                            pathOptions.updateStartFloor(newStartFloor);
                        }else
                        {
                            if(startFloor != displayedFloor)
                            {
                                changeFloor(startFloor,false);
                            }
                        }
                        if(isEndFloorDifferInPathSegment(pathOptions.getPathSegmentsInfo(),endFloor).first)
                        {
                            int newEndFloor= isEndFloorDifferInPathSegment(pathOptions.getPathSegmentsInfo(), endFloor).second;
                            pathOptions.updateEndFloor(newEndFloor);
                        }
                        // Reads the building IDs of the first and last segment. An empty segment
                        // list throws here and is reported through the catch as a failed path.
                        pathOptions.pathPreview(googleMap,displayedFloor,pathOptions.getPathSegmentsInfo().getPathSegmentList().get(0).getBuildingID(),
                                pathOptions.getPathSegmentsInfo().getPathSegmentList().get(pathOptions.getPathSegmentsInfo().getPathSegmentList().size() -1).getBuildingID());
                    }
                }
            } catch (Exception e)
            {
                // Any failure while rendering resets state exactly like "path not found", but
                // passes the exception text instead.
                Log.e("SyronixMapFragment", e.toString());
                isPathplotted = false;
                isRoutePreview = false;
                SyronixMapFragment.this.pathOptions = null;
                if (pathRenderingListener != null)
                    pathRenderingListener.onPathFindingFailed(e.toString());
                if (syronixError != null && Utils.showDebugInfo)
                    syronixError.OnError(e);
            }
            isRunning=false;

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            isRunning =false;

        }

        @Override
        protected void onCancelled(JSONObject jsonObject) {
            super.onCancelled(jsonObject);
            isRunning =false;

        }
    }

}
