package es.zaltaren.sdk.communication.fetch;

import android.content.Context;
import android.graphics.Bitmap;

import es.zaltaren.sdk.communication.HttpRequestExecutor;
import es.zaltaren.sdk.communication.cache.CacheManager;
import es.zaltaren.sdk.communication.cache.CachePaths;
import es.zaltaren.sdk.communication.net.settings.location.Cache;
import es.zaltaren.sdk.communication.net.cache.CommunicationErrors;
import es.zaltaren.sdk.communication.fetch.json.JsonListParser;
import es.zaltaren.sdk.communication.fetch.json.OccurrenceJson;
import es.zaltaren.sdk.communication.fetch.json.building.BuildingDetailsJson;
import es.zaltaren.sdk.communication.fetch.json.building.BuildingInfoJson;
import es.zaltaren.sdk.communication.fetch.json.building.MapInfoJson;
import es.zaltaren.sdk.communication.fetch.serialization.DateSerializer;
import es.zaltaren.sdk.communication.geometry.DeviceIdHolder;
import es.zaltaren.sdk.communication.geometry.LocationPayloads;
import es.zaltaren.sdk.communication.fetch.json.upload.FilesPayload;
import es.zaltaren.sdk.communication.net.service.ApiClient;
import es.zaltaren.sdk.communication.net.service.ResourceLocator;
import es.zaltaren.sdk.communication.net.service.ResultCallback;
import es.zaltaren.sdk.communication.net.http.BitmapResponseParser;
import es.zaltaren.sdk.communication.net.http.ResponseReader;
import es.zaltaren.sdk.location.engine.LocationWithBuilding;
import es.zaltaren.sdk.model.URL;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.internal.BuildingInfo2;
import es.zaltaren.sdk.model.geofencing.EventOccurrence;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.model.location.building.MapInfo;
import es.zaltaren.sdk.utils.Handler;
import es.zaltaren.sdk.utils.support.BundleUtils;
import es.zaltaren.sdk.utils.support.ParameterBag;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Coordinates the calls to the cloud API.
 */
public class CommunicationService {

    /**
     * Tag name for log output.
     */
    private static final String TAG = CommunicationService.class.getSimpleName();

    public Context context;
    public ApiClient dataSource;
    final HttpRequestExecutor httpExecutor;
    public CacheManager cacheManager;

    /**
     * @param context       The context of the application.
     * @param dataSource    The HTTP-layer data source.
     * @param httpExecutor  The executor of the HTTP requests.
     * @param cacheManager  The manager of the cache folders.
     */
    public CommunicationService(Context context, ApiClient dataSource, HttpRequestExecutor httpExecutor, CacheManager cacheManager) {
        // Keeps the application context rather than the caller's, so a short-lived context such as
        // an Activity is not held for the life of the service. The context passed in must not be
        // null.
        this.context = context.getApplicationContext();
        this.dataSource = dataSource;
        this.httpExecutor = httpExecutor;
        this.cacheManager = cacheManager;
    }

    /**
     * Adds a parameter to the query string params, to fetch the data always
     * from the server, ignoring the cache.
     * @return the server_first query parameters
     */
    static ParameterBag serverFirstParams() {
        // Returns a new bag that holds only server_first=true. Callers that need other query
        // parameters must add them to this bag themselves.
        final HashMap<String, Object> params = new HashMap<>();
        params.put("server_first", true);
        return new ParameterBag(params);
    }

    /**
     * Returns the object that represents the list of buildings.
     *
     * @param params   the optional query parameters to make the request.
     * @param callback the callback to return the result of the request.
     */
    public final void fetchBuildings(ParameterBag params, Handler<? super List<Building>> callback) {
        // The list is stored as "buildings.json" at the root of the disk cache, not under any
        // building folder.
        Cache<InputStream> cache = cacheManager.getDiskCache();
        final ResourceFetcher<List<Building>> fetcher = new ResourceFetcher<>(
                dataSource, ResourceLocator.BUILDINGS, "buildings.json", cache, new ResponseReader(),
                new JsonListParser(new BuildingInfoJson.Parser()));
        // Null path arguments, because the buildings endpoint takes no identifier.
        fetcher.fetch(context, null, params, callback);
    }

    /**
     * Returns the object that represents the data of a building given its id.
     *
     * @param buildingId the identifier of the building object to get.
     * @param params     the optional query parameters to make the request.
     * @param callback   the callback to return the result of the request.
     */
    public final void fetchBuildingInfo(String buildingId, ParameterBag params, Handler<? super MapInfo> callback) {
        // For building id 2000 this gives "buildings/2000/building_info.json".
        // fetchBuildingDetails builds the same path, so both methods read and write one cache file
        // and differ only in the parser.
        final String path = CachePaths.buildingPath(buildingId, "building_info.json");

        final Cache<InputStream> cache = cacheManager.getDiskCache();
        final ResourceFetcher<MapInfo> fetcher = new ResourceFetcher<>(
                dataSource, ResourceLocator.BUILDING_INFO, path, cache, new ResponseReader(),
                MapInfoJson.Parser.INSTANCE);
        // The building id is the only path argument for the BUILDING_INFO locator.
        fetcher.fetch(context, new String[]{buildingId}, params, callback);
    }


    /**
     * Returns the object that represents the data of a building plus some extra info, given
     * its id.
     *
     * @param buildingId the identifier of the building object to get.
     * @param params     the optional query parameters to make the request.
     * @param callback   the callback to return the result of the request.
     */
    public final void fetchBuildingDetails(String buildingId, ParameterBag params, Handler<? super BuildingInfo2> callback) {
        // Same cache file as fetchBuildingInfo; see there.
        final String path = CachePaths.buildingPath(buildingId, "building_info.json");

        final Cache<InputStream> cache = cacheManager.getDiskCache();
        final ResourceFetcher<BuildingInfo2> fetcher = new ResourceFetcher<>(dataSource, ResourceLocator.BUILDING_INFO, path, cache,
                new ResponseReader(), new BuildingDetailsJson.Parser());
        fetcher.fetch(context, new String[]{buildingId}, params, callback);
    }

    /**
     * Returns the object that represents the map of the floor given
     * its identifier.
     *
     * @param floor    the floor's identifier.
     * @param params   the optional query parameters to make the request.
     * @param callback the callback to return the result of the request.
     */
    public final void fetchFloorMap(Floor floor, ParameterBag params, Handler<? super Bitmap> callback) {
        final String buildingId = floor.getBuildingIdentifier();
        final URL mapUrl = floor.getMapUrl();

        // Floor maps are kept per building, apart from the global image cache.
        final Cache<InputStream> cache = cacheManager.getBuildingImages(buildingId);
        // The file is named after the last term of the map URL. For example, a URL ending in
        // "map.png" is stored as "map.png" in that building's images cache.
        final CacheFetcher<Bitmap> fetcher = new CacheFetcher<>(dataSource, mapUrl.getValue(), mapUrl.getLastTerm(), cache,
                new BitmapResponseParser());
        fetcher.fetch(context, params, callback);
    }

    /**
     * Returns the object that represents the icon of the given poi category given
     * its identifier.
     *
     * @param category the poi category.
     * @param params   the optional query parameters to make the request.
     * @param callback the callback to return the result of the request.
     */
    public final void fetchNormalPoiIcon(PoiCategory category, ParameterBag params, Handler<? super Bitmap> callback) {
        // For category id 7 and last term "icon.png" this gives "poi_category/normal/7_icon.png".
        // The id prefix keeps categories whose icons share a file name apart.
        final String path = String.format("%s/%s/%s_%s", "poi_category", "normal", category.getIdentifier(), category.getUnselectedIconUrl().getLastTerm());
        final CacheFetcher<Bitmap> fetcher = new CacheFetcher<>(dataSource, category.getSelectedIconUrl().getValue(), path, cacheManager.getImageCache(),
                new BitmapResponseParser());
        fetcher.fetch(context, params, callback);
    }

    /**
     * Returns the object that represents the icon of the given poi category given
     * its identifier.
     *
     * @param category the poi category.
     * @param params   the optional query parameters to make the request.
     * @param callback the callback to return the result of the request.
     */
    public final void fetchSelectedPoiIcon(PoiCategory category, ParameterBag params, Handler<? super Bitmap> callback) {
        // Same layout as the normal icon but under "selected", so both states of one category can
        // be cached side by side.
        final String path = String.format("%s/%s/%s_%s", "poi_category", "selected", category.getIdentifier(), category.getUnselectedIconUrl().getLastTerm());
        final CacheFetcher<Bitmap> fetcher = new CacheFetcher<>(dataSource, category.getUnselectedIconUrl().getValue(), path, cacheManager.getImageCache(),
                        new BitmapResponseParser());
        fetcher.fetch(context, params, callback);
    }

    /**
     * Sends a list of location information to the cloud.
     *
     * @param locationList  The list of locations.
     * @param callback      The callback to return the result of the request.
     */
    public final boolean sendLocations(List<Location> locationList, Handler<Object> callback) {
        // Posts to the LOCATIONS resource with no response parser.
        final PostRequester<Object> sender;
        sender = new PostRequester<>(dataSource, ResourceLocator.LOCATIONS);
        try {
            // The device id is read once per call, and every position in the batch carries the
            // same value.
            final long deviceId = BundleUtils.getDeviceId(context);
            final DeviceIdHolder.DeviceId idLoc = new DeviceIdHolder.DeviceId(deviceId);
            final JSONObject requestJsonObject = new JSONObject();
            final JSONArray indoorPositions = new JSONArray();
            // An empty list still posts, with body {"indoor_position":[]}.
            for (Location location : locationList) {
                JSONObject indoorPositionJson = new JSONObject()
                    .put("timestamp", location.getTime())
                    .put("device_id", idLoc.deviceId)
                    .put("x", location.getCartesianCoordinate().getX())
                    .put("y", location.getCartesianCoordinate().getY())
                    .put("lat", location.getCoordinate().getLatitude())
                    .put("lng", location.getCoordinate().getLongitude())
                    .put("yaw", location.getCartesianBearing().degrees())
                    .put("building_id", location.getBuildingIdentifier())
                    .put("level_id", location.getFloorIdentifier())
                    .put("accuracy", location.getAccuracy());
                indoorPositions.put(indoorPositionJson);
            }
            requestJsonObject.put("indoor_position", indoorPositions);
            // Null path arguments, because the locations endpoint takes no identifier.
            sender.post(requestJsonObject.toString(), null, callback);
            return true;
        } catch (JSONException ex) {
            callback.onFailure(CommunicationErrors.createParseError(ex));
            return false;
        }
    }

    /**
     * Sends a list of Location entities (indoor and/or outdoor) to the cloud.
     *
     * @param indoorLocations           The list of indoor locations
     * @param outdoorLocations          The list of outdoor locations
     * @param callback                  Callback to receive the result of the post
     */
    public final boolean sendLocationsWithSensors(
            List<Location> indoorLocations,
            List<LocationWithBuilding> outdoorLocations,
            Handler<Object> callback) {

        try {
            final PostRequester<Object> sender = new PostRequester<>(dataSource, ResourceLocator.LOCATIONS);
            final long deviceId = BundleUtils.getDeviceId(context);
            // The builder carries the device id into every entry it writes. Indoor and outdoor
            // entries go into the same request object, in that order.
            final LocationPayloads.LocationPayloadBuilder builder = new LocationPayloads.LocationPayloadBuilder(deviceId);
            final JSONObject requestJsonObject = new JSONObject();
            builder.writeIndoorPositions(indoorLocations, requestJsonObject);
            builder.writeOutdoorPositions(outdoorLocations, requestJsonObject);
            sender.post(requestJsonObject.toString(), null, callback);
            return true;
        } catch (JSONException ex) {
            callback.onFailure(CommunicationErrors.createParseError(ex));
            return false;
        }
    }

    /**
     * Fetches a string from the cloud.
     *
     * @param callback      Callback to receive the result of the request.
     */
    public final synchronized boolean fetchString(final Handler<Object> callback) {
        final ApiClient dataSource = this.dataSource;
        // Adapts the client's string callback to the SDK handler.
        final ResultCallback.StringCallback clientCallback = new ResultCallback.StringCallback() {
            @Override
            public void onError(es.zaltaren.sdk.error.Error error) {
                callback.onFailure(error);
            }

            @Override
            public void onSuccess(String data) {
                // requestToken delivers an empty string; the token stays in the auth client.
                String dataStr = data;
                callback.onSuccess(dataStr);
            }
        };
        // The request is only queued, so the result arrives later through the callback. The return
        // value is always true.
        dataSource.authClient.requestToken(clientCallback);
        return true;
    }

    /**
     * Enables or disables the use of a cache system to fetch information from the cloud.
     *
     * @param enabled Whether the cache should be enabled or not.
     * @return always {@code true}.
     */
    public final synchronized boolean setEnabled(boolean enabled) {
        this.dataSource.setCacheEnabled(enabled);
        return true;
    }

    /**
     * Returns if the use of cache system is enabled or not.
     *
     * @return {@code true} if cache is enabled, {@code false} otherwise.
     */
    public final synchronized boolean isEnabled() {
        return this.dataSource.cacheEnabled;
    }

    /**
     * Asks the server to clear the cache and, when it succeeds, clears the local request cache.
     *
     * @param callback Callback to receive the result of the request, may be {@code null}.
     */
    public final synchronized boolean clearCache(final Handler<Object> callback) {
        // Wraps the caller's handler so that a null callback is allowed on both paths.
        final Handler<Object> clear = new Handler<Object>() {

            @Override
            public void onFailure(es.zaltaren.sdk.error.Error error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }

            @Override
            public void onSuccess(Object data) {
                // The credentials are dropped only after the server reports success. On failure
                // they are kept.
                dataSource.authClient.reset();
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        };
        // Null path arguments and params, because CLEAR_CACHE takes no identifier or query
        // parameters.
        new ResourceFetcher<>(dataSource, ResourceLocator.CLEAR_CACHE).fetch(context, null, null, clear);

        // True only means the request was issued, not that the cache was cleared.
        return true;
    }

    /**
     * Stops the use of the SDK, clearing the cached data and the local request cache.
     */
    @Deprecated
    public final synchronized void stop() {
        // Issues the server request with a no-op handler and does not wait for it. The credentials
        // are then dropped at once, whatever the server answers.
        clearCache(Handler.EMPTY_HANDLER);
        dataSource.authClient.reset();
    }

    /**
     * Notifies the server that the user has received an occurrence.
     *
     * @param occurrence the occurrence that has been received.
     * @param callback   the callback to return the result of the request.
     */
    public final boolean sendOccurrence(final EventOccurrence occurrence, final Handler<? super EventOccurrence> callback) {
        final PostRequester<EventOccurrence> sender;
        sender = new PostRequester<>(dataSource, ResourceLocator.OCCURRENCE, new OccurrenceJson.Parser());

        try {
            // The body has the form {"occurrence":{"encoded_macaddr":...}}.
            JSONObject jsonOccurrence = new JSONObject();
            jsonOccurrence.put("encoded_macaddr", occurrence.getPhoneId());
            final String jsonOccurrenceString = new JSONObject()
                    .put("occurrence", jsonOccurrence)
                    .toString();
            // The POST is keyed by the event id. The clicked and converted updates are keyed by
            // the occurrence id instead.
            sender.post(jsonOccurrenceString, new String[]{String.valueOf(occurrence.getEventId())}, callback);
            return true;
        } catch (JSONException ex) {
            callback.onFailure(CommunicationErrors.createParseError(ex));
            return false;
        }
    }

    /**
     * Notifies the server that the user has viewed the content of an occurrence.
     *
     * @param occurrence the occurrence that has been viewed.
     * @param callback   the callback to return the result of the request.
     */
    public final boolean sendClickedOccurrence(final EventOccurrence occurrence, final Handler<EventOccurrence> callback) {
        final PutRequester<EventOccurrence> sender;
        sender = new PutRequester<>(dataSource, ResourceLocator.OCCURRENCE_CLICKED, new OccurrenceJson.Parser());

        try {
            JSONObject jsonOccurrence = new JSONObject();
            jsonOccurrence.put("encoded_macaddr", occurrence.getPhoneId());
            // Unlike sendOccurrence, this adds the click time, serialized with DateSerializer.
            jsonOccurrence.put("clicked_at", DateSerializer.format(occurrence.getWhenClicked()));
            final String jsonOccurrenceString = new JSONObject()
                    .put("occurrence", jsonOccurrence)
                    .toString();
            // Keyed by the occurrence id, not the event id.
            sender.put(jsonOccurrenceString, new String[]{String.valueOf(occurrence.getId())}, callback);
            return true;
        } catch (JSONException ex) {
            callback.onFailure(CommunicationErrors.createParseError(ex));
            return false;
        }
    }

    /**
     * Notifies the server that an occurrence has been converted.
     *
     * @param occurrence the converted occurrence.
     * @param callback   the callback to return the result of the request.
     */
    public final boolean sendConvertedOccurrence(final EventOccurrence occurrence, final Handler<EventOccurrence> callback) {
        final PutRequester<EventOccurrence> sender;
        sender = new PutRequester<>(dataSource, ResourceLocator.OCCURRENCE_CONVERTED, new OccurrenceJson.Parser());

        try {
            JSONObject jsonOccurrence = new JSONObject();
            jsonOccurrence.put("encoded_macaddr", occurrence.getPhoneId());
            // The key is "conversion_at", not "converted_at"; the server reads this name.
            jsonOccurrence.put("conversion_at", DateSerializer.format(occurrence.getWhenConverted()));
            final String jsonOccurrenceString = new JSONObject()
                    .put("occurrence", jsonOccurrence)
                    .toString();
            // Keyed by the occurrence id, as in sendClickedOccurrence.
            sender.put(jsonOccurrenceString, new String[]{String.valueOf(occurrence.getId())}, callback);
            return true;
        } catch (JSONException ex) {
            callback.onFailure(CommunicationErrors.createParseError(ex));
            return false;
        }
    }

    /**
     * Uploads files to the cloud.
     *
     * @param buildingId The building id to associate with files.
     * @param files The list of files.
     * @param callback   the callback to return the result of the request.
     * @return {@code true} if the request starts, {@code false} otherwise.
     */
    public final boolean uploadFiles(final int buildingId, final List<File> files, final Handler<? super byte[]> callback) {
        final PostRequester<byte[]> sender;
        sender = new PostRequester<>(dataSource, ResourceLocator.UPLOAD_FILES);

        try {
            // The int building id becomes the only path argument. If building the payload throws
            // JSONException, nothing is posted.
            sender.post(new FilesPayload().build(files), new String[]{String.valueOf(buildingId)}, callback);
            return true;
        } catch (JSONException ex) {
            callback.onFailure(CommunicationErrors.createParseError(ex));
            return false;
        }
    }
}
