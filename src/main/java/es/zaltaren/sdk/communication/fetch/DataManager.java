/*
 * Exposes a CommunicationManager that queues most requests onto one private background looper and
 * hands their results back on the Android main looper. Each public fetch checks its arguments,
 * wraps the caller's handler with wrapForMainThread, and posts a Runnable to workerHandler. The
 * Runnable either calls a CommunicationService method or builds a ResourceFetcher over the
 * service's data source and disk cache. Several paths chain steps inside callbacks: POI categories
 * load before POIs or building details, and floor maps are requested one by one before floors are
 * delivered. Event reports retry once after a delay, and the boolean returned is only whether the
 * first task could be queued.
 */
package es.zaltaren.sdk.communication.fetch;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.HandlerThread;
import android.os.Looper;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.communication.CommunicationManager;
import es.zaltaren.sdk.communication.HttpRequestExecutor;
import es.zaltaren.sdk.communication.cache.CacheManager;
import es.zaltaren.sdk.communication.cache.CachePaths;
import es.zaltaren.sdk.communication.net.cache.CommunicationErrors;
import es.zaltaren.sdk.communication.net.http.ResponseReader;
import es.zaltaren.sdk.communication.net.service.ResourceLocator;
import es.zaltaren.sdk.communication.fetch.json.JsonListParser;
import es.zaltaren.sdk.communication.fetch.parsers.EventJson;
import es.zaltaren.sdk.communication.fetch.parsers.model.CalibrationAreaJson;
import es.zaltaren.sdk.communication.fetch.parsers.model.FloorJson;
import es.zaltaren.sdk.communication.fetch.parsers.model.OutdoorPoiJson;
import es.zaltaren.sdk.communication.fetch.parsers.model.PoiCategoryJson;
import es.zaltaren.sdk.communication.fetch.parsers.model.PoiJson;
import es.zaltaren.sdk.communication.fetch.parsers.model.RailWidthJson;
import es.zaltaren.sdk.communication.fetch.parsers.model.ScansJson;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.logging.RecordingSession;
import es.zaltaren.sdk.location.util.CoordinateConverter;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.cartography.CalibrationArea;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.cartography.calibration.Scans;
import es.zaltaren.sdk.model.cartography.calibration.impl.ScansImpl;
import es.zaltaren.sdk.model.cartography.internal.BuildingInfo2;
import es.zaltaren.sdk.model.cartography.impl.CalibrationAreaImpl;
import es.zaltaren.sdk.model.geofencing.EventOccurrence;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.utils.Handler;
import es.zaltaren.sdk.utils.support.ParameterBag;
import es.zaltaren.sdk.utils.support.files.DelegatingErrorHandler;
import es.zaltaren.sdk.utils.support.files.DelegatingSuccessHandler;
import es.zaltaren.sdk.v1.ZaltarenEvent;
import es.zaltaren.sdk.v1.ZaltarenRouteCalculator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DataManager implements CommunicationManager {

    /**
     * Log tag built from the class name; nothing in this class reads it.
     */
    static final String TAG = DataManager.class.getSimpleName();

    /**
     * Handler bound to the looper of the single thread started in the constructor, so queued tasks
     * and delayed retries run one at a time in the order they were posted.
     */
    protected final android.os.Handler workerHandler;
    /**
     * Backend service that every worker task calls into; its dataSource, cacheManager, context and
     * httpExecutor feed the ResourceFetchers and PutRequesters built here.
     */
    public final CommunicationService source;

    /**
     * Used only by clearCaches to reach RecordingSession.
     */
    private final Context context;
    /**
     * Cleared by invalidateCache; the fetchers use source.cacheManager's disk cache instead, and
     * nothing here ties the two together.
     */
    private CacheManager cache;

    /**
     * The constructor starts the worker thread at once, so the manager can accept requests as soon
     * as it is built.
     */
    public DataManager(Context context, CommunicationService source, CacheManager cache) {
        this.context = context;
        this.source = source;
        this.cache = cache;

        // The thread must be started before getLooper is called, because HandlerThread.getLooper
        // returns null for a thread that is not alive and otherwise waits until its looper exists.
        HandlerThread handlerThread = new HandlerThread("DataManagerThread");
        handlerThread.start();
        // Every later workerHandler.post runs on this background thread, never on the thread that
        // called the public method.
        this.workerHandler = new android.os.Handler(handlerThread.getLooper());
    }

    /**
     * Queues RecordingSession.uploadPendingLogs on the worker thread; the boolean is the result of
     * post, not of the upload, and no handler is told when it ends.
     */
    public final boolean clearCaches() {
        return workerHandler.post(new Runnable() {
            @Override
            public void run() {
                RecordingSession.uploadPendingLogs(context);
            }
        });
    }

    @Override
    public boolean eventClicked(final EventOccurrence occurrence,
                                final Handler<EventOccurrence> outerHandler) {
        return eventClicked(occurrence, null, outerHandler);
    }

    /**
     * Marks the occurrence as clicked and reports it, retrying once after 30 seconds when the
     * first send fails.
     */
    @Override
    public boolean eventClicked(final EventOccurrence occurrence,
                                Map<String, Object> params,
                                final Handler<EventOccurrence> outerHandler) {
        // Returning false here means nothing was queued; an occurrence without an id is refused
        // because the click report needs one.
        if (occurrence == null || !occurrence.hasId() || outerHandler == null) {
            return false;
        }
        // The click time is set only once, so calling this again for an occurrence that is already
        // clicked keeps the first click time.
        if (!occurrence.isClicked()) {
            occurrence.clickedNow();
        }
        final ParameterBag p = new ParameterBag(params);
        // Both the first attempt and the retry report through this main-thread wrapper.
        final Handler<EventOccurrence> h = wrapForMainThread(outerHandler);
        // The first attempt gets a handler whose onFailure only schedules the retry, so that first
        // error never reaches the caller.
        return workerHandler.post(clickedTask(occurrence, p, new DelegatingSuccessHandler<EventOccurrence>(h) {
            // The retry is posted with h itself rather than another retrying wrapper, so there are
            // at most two attempts and a second failure goes to the caller's onFailure.
            @Override
            public void onFailure(Error error) {
                // Retry the request in 30 seconds
                workerHandler.postDelayed(clickedTask(occurrence, p, h), 30000);
            }
        }));
    }

    @Override
    public boolean eventConverted(final EventOccurrence occurrence,
                                  final Handler<EventOccurrence> outerHandler) {
        return eventConverted(occurrence, null, outerHandler);
    }

    /**
     * Marks the occurrence as converted and reports it with the same single 30-second retry as
     * eventClicked.
     */
    @Override
    public boolean eventConverted(final EventOccurrence occurrence,
                                  Map<String, Object> params,
                                  final Handler<EventOccurrence> outerHandler) {
        // A conversion is refused unless the occurrence is already clicked, so callers must run
        // eventClicked (or set the click) first.
        if (occurrence == null || outerHandler == null || !occurrence.isClicked() || !occurrence.hasId()) {
            return false;
        }
        // As with clicks, the conversion time is kept from the first call.
        if (!occurrence.isConverted()) {
            occurrence.convertedNow();
        }
        final ParameterBag p = new ParameterBag(params);
        final Handler<EventOccurrence> h = wrapForMainThread(outerHandler);
        return workerHandler.post(convertedTask(occurrence, p, new DelegatingSuccessHandler<EventOccurrence>(h) {
            @Override
            public void onFailure(Error error) {
                // Retry the request in 30 seconds
                workerHandler.postDelayed(convertedTask(occurrence, p, h), 30000);
            }
        }));
    }

    @Override
    public boolean eventSeen(ZaltarenEvent event, Handler<EventOccurrence> outerHandler) {
        return eventSeen(event, null, outerHandler);
    }

    /**
     * Builds a new occurrence for the event and the current device, then reports it as seen with
     * one delayed retry on failure.
     */
    @Override
    public boolean eventSeen(ZaltarenEvent event, Map<String, Object> params,
                             Handler<EventOccurrence> outerHandler) {
        if (event == null || outerHandler == null) {
            return false;
        }
        // A fresh occurrence is created on every call, so two calls for the same event report two
        // separate occurrences.
        final EventOccurrence occurrence = new EventOccurrence(event.getId(), ZaltarenSdk.getDeviceID());
        final ParameterBag p = new ParameterBag(params);
        final Handler<EventOccurrence> h = wrapForMainThread(outerHandler);
        return workerHandler.post(seenTask(occurrence, p, new DelegatingSuccessHandler<EventOccurrence>(h) {
            @Override
            public void onFailure(Error error) {
                // Retry the request in 30 seconds
                workerHandler.postDelayed(seenTask(occurrence, p, h), 30000);
            }
        }));
    }

    @Override
    public boolean fetchBuildingInfo(final Building building,
                                     final Handler<BuildingInfo> handler) {
        return fetchBuildingInfo(building, null, handler);
    }

    /**
     * Full building info comes from postBuildingInfo; a Handler<BuildingInfo> is accepted there
     * because BuildingInfo2 is a subtype of BuildingInfo.
     */
    @Override
    public boolean fetchBuildingInfo(final Building building,
                                     Map<String, Object> params,
                                     final Handler<BuildingInfo> outerHandler) {
        return postBuildingInfo(building, params, outerHandler);
    }

    @Override
    public boolean fetchBuildings(final Handler<Collection<Building>> handler) {
        return fetchBuildings(null, handler);
    }

    @Override
    public boolean fetchBuildings(final Map<String, Object> queryParameters, final Handler<Collection<Building>> outerHandler) {
        // Without a handler no request is queued and false is returned.
        if (outerHandler == null) {
            return false; // Nothing to do
        }

        // Clone the collection before passing it on.
        final Handler<Collection<Building>> handler = wrapForMainThread(new DelegatingErrorHandler<Collection<Building>>(outerHandler) {
            @Override
            public void onSuccess(Collection<Building> data) {
                // The copy runs on the main thread, after the main-thread hop, so the caller gets
                // its own ArrayList separate from whatever collection the service produced.
                ArrayList<Building> copy = new ArrayList<>(data);
                outerHandler.onSuccess(copy);
            }
        });

        // The query parameters are wrapped inside the task, on the worker thread, just before the
        // service call.
        return workerHandler.post(new Runnable() {
            @Override
            public void run() {
                ParameterBag requestParameters = new ParameterBag(queryParameters);
                source.fetchBuildings(requestParameters, handler);
            }
        });
    }

    /**
     * Downloads the calibration areas of one floor, reading the server first, and converts their
     * points into geographic coordinates before delivering a copied list.
     */
    @Override
    public boolean fetchCalibratedArea(final Building building, final Floor floor,
                                       final Handler<Collection<CalibrationArea>> outerHandler) {
        // Clone the collection before passing it on.
        Handler<Collection<CalibrationArea>> handler = new DelegatingErrorHandler<Collection<CalibrationArea>>(outerHandler) {
            @Override
            public void onSuccess(Collection<CalibrationArea> data) {
                ArrayList<CalibrationArea> copy = new ArrayList<>(data);
                outerHandler.onSuccess(copy);
            }
        };

        // The copying handler is built before this check but is unused when false is returned.
        if (building == null || floor == null) {
            return false;
        }

        // Conversion in the inner onSuccess happens before this wrapper posts to the main thread;
        // the list copy happens after.
        final Handler<Collection<CalibrationArea>> h = wrapForMainThread(handler);
        return workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // The cache file sits under the floor's own building and floor folders, so each
                // floor keeps its own cached areas.
                String path = CachePaths.buildingSubPath(floor.getBuildingIdentifier(), floor.getIdentifier(),
                        "calibrated_areas.json");
                // The floor identifier is the only locator argument, and serverFirstParams
                // replaces any caller parameters, since this method takes none.
                new ResourceFetcher<>(source.dataSource, ResourceLocator.CALIBRATED_AREAS, path,
                        source.cacheManager.getDiskCache(), new ResponseReader(),
                        new CalibrationAreaJson.ListParser())
                        .fetch(source.context, new String[]{floor.getIdentifier()},
                                CommunicationService.serverFirstParams(),
                                new DelegatingErrorHandler<List<CalibrationAreaImpl>>(h) {
                            @Override
                            public void onSuccess(List<CalibrationAreaImpl> areas) {
                                // Converted areas keep their original cartesian points next to the
                                // new coordinates.
                                h.onSuccess(convertCalibrationAreas(building, floor, areas));
                            }
                        });
            }
        });
    }

    @Override
    public boolean fetchCalibrationBleScans(final Building building, final Floor floor,
                                            final Handler<Scans> outerHandler) {
        // This handler only forwards success; errors go to outerHandler through
        // DelegatingErrorHandler.
        Handler<Scans> handler = new DelegatingErrorHandler<Scans>(outerHandler) {
            @Override
            public void onSuccess(Scans data) {
                outerHandler.onSuccess(data);
            }
        };

        // Building and floor are both needed later, for the cache path and for the coordinate
        // conversion.
        if (building == null || floor == null) {
            return false;
        }

        final Handler<Scans> h = wrapForMainThread(handler);
        return workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // BLE scans are cached per floor in their own file, beside the Wi-Fi scans and
                // calibrated areas.
                String path = CachePaths.buildingSubPath(floor.getBuildingIdentifier(), floor.getIdentifier(),
                        "ble_scans.json");
                // Uses the same ScansJson.Parser as the Wi-Fi path; only the locator and cache
                // file differ.
                new ResourceFetcher<>(source.dataSource, ResourceLocator.BLE_SCANS, path,
                        source.cacheManager.getDiskCache(), new ResponseReader(), new ScansJson.Parser())
                        .fetch(source.context, new String[]{floor.getIdentifier()},
                                CommunicationService.serverFirstParams(),
                                new DelegatingErrorHandler<ScansImpl>(h) {
                            @Override
                            public void onSuccess(ScansImpl data) {
                                // The scans object is filled with converted points in place before
                                // it is passed on, so the caller receives an object that already
                                // has its points.
                                setCalibrationPoints(data, building, floor);
                                h.onSuccess(data);
                            }
                        });
            }
        });
    }

    @Override
    public boolean fetchCalibrationWifiScans(final Building building, final Floor floor,
                                             final Handler<Scans> outerHandler) {
        Handler<Scans> handler = new DelegatingErrorHandler<Scans>(outerHandler) {
            @Override
            public void onSuccess(Scans data) {
                outerHandler.onSuccess(data);
            }
        };

        if (building == null || floor == null) {
            return false;
        }

        final Handler<Scans> h = wrapForMainThread(handler);
        return workerHandler.post(new Runnable() {
            @Override
            public void run() {
                String path = CachePaths.buildingSubPath(floor.getBuildingIdentifier(), floor.getIdentifier(),
                        "wifi_scans.json");
                // Same flow as fetchCalibrationBleScans, but with the WIFI_SCANS locator and a
                // separate per-floor cache file.
                new ResourceFetcher<>(source.dataSource, ResourceLocator.WIFI_SCANS, path,
                        source.cacheManager.getDiskCache(), new ResponseReader(), new ScansJson.Parser())
                        .fetch(source.context, new String[]{floor.getIdentifier()},
                                CommunicationService.serverFirstParams(),
                                new DelegatingErrorHandler<ScansImpl>(h) {
                            @Override
                            public void onSuccess(ScansImpl data) {
                                // Mutates the parsed scans so their points carry geographic
                                // coordinates as well as the original cartesian ones.
                                setCalibrationPoints(data, building, floor);
                                h.onSuccess(data);
                            }
                        });
            }
        });
    }

    @Override
    public boolean fetchEventsFromBuilding(final Building building,
                                           final Handler<Collection<ZaltarenEvent>> outerHandler) {
        return fetchEventsFromBuilding(building, null, outerHandler);
    }

    @Override
    public boolean fetchEventsFromBuilding(final Building building,
                                           final Map<String, Object> params,
                                           final Handler<Collection<ZaltarenEvent>> outerHandler) {
        // Both a building and a handler are required; otherwise nothing is queued.
        if (outerHandler == null || building == null) {
            return false; // Nothing to do
        }

        final Handler<Collection<ZaltarenEvent>> h = wrapForMainThread(outerHandler);
        return workerHandler.post(new Runnable() {
            @Override
            public void run() {
                String identifier = building.getIdentifier();
                ParameterBag p = new ParameterBag(params);
                // Events are cached once per building, not per floor.
                String path = CachePaths.buildingPath(identifier, "events.json");
                // Unlike the calibration paths, the caller's parameters are passed through
                // unchanged here.
                new ResourceFetcher<>(source.dataSource, ResourceLocator.EVENTS, path,
                        source.cacheManager.getDiskCache(), new ResponseReader(), new EventJson.ListParser())
                        .fetch(source.context, new String[]{identifier}, p, h);
            }
        });
    }

    @Override
    public boolean fetchFloorsFromBuilding(final Building building,
                                           final Handler<Collection<Floor>> handler) {
        return fetchFloorsFromBuilding(building, null, handler);
    }

    @Override
    public boolean fetchFloorsFromBuilding(final Building building,
                                           final Map<String, Object> params,
                                           final Handler<Collection<Floor>> outerHandler) {
        // Returns false without queuing when either argument is null.
        if (building == null || outerHandler == null) {
            return false;
        }
        final Handler<Collection<Floor>> h = wrapForMainThread(outerHandler);
        return workerHandler.post(new Runnable() {
            @Override
            public void run() {
                final ParameterBag p = new ParameterBag(params);
                String identifier = building.getIdentifier();
                // Floors are cached per building; their maps are then requested one after another
                // before the list is delivered.
                String path = CachePaths.buildingPath(identifier, "floors.json");
                new ResourceFetcher<>(source.dataSource, ResourceLocator.FLOORS, path,
                        source.cacheManager.getDiskCache(), new ResponseReader(), new FloorJson.ListParser())
                        .fetch(source.context, new String[]{identifier}, p,
                                new DelegatingErrorHandler<List<Floor>>(h) {
                    @Override
                    public void onSuccess(List<Floor> floors) {
                        // Delivery of the floors waits for the map chain, starting at index 0; a
                        // map error cuts the chain short but still delivers the floors.
                        fetchFloorMaps(DataManager.this, floors, 0, p, h);
                    }
                });
            }
        });
    }


    @Override
    public boolean fetchIndoorPOIsFromBuilding(final Building building,
                                               final Handler<Collection<Poi>> outerHandler) {
        return fetchIndoorPOIsFromBuilding(building, null, outerHandler);
    }

    @Override
    public boolean fetchIndoorPOIsFromBuilding(final Building building,
                                               final Map<String, Object> params,
                                               final Handler<Collection<Poi>> outerHandler) {
        // Requires both a building and a handler.
        if (outerHandler == null || building == null) {
            return false;
        }
        final Handler<Collection<Poi>> h = wrapForMainThread(outerHandler);
        return workerHandler.post(new Runnable() {
            @Override
            public void run() {
                final ParameterBag p = new ParameterBag(params);
                // Categories are loaded first so the POIs can share those exact category
                // instances; a failure in either step reaches h through DelegatingErrorHandler.
                loadPoiCategories(p, new DelegatingErrorHandler<Collection<PoiCategory>>(h) {
                    @Override
                    public void onSuccess(final Collection<PoiCategory> categories) {
                        String identifier = building.getIdentifier();
                        // Indoor POIs are cached under the building's data folder.
                        String path = CachePaths.buildingPath(identifier, "data/points_of_interest.json");
                        new ResourceFetcher<>(source.dataSource, ResourceLocator.POINTS_OF_INTEREST, path,
                                source.cacheManager.getDiskCache(), new ResponseReader(),
                                new JsonListParser(new PoiJson.Parser()))
                                .fetch(source.context, new String[]{identifier}, p,
                                        new DelegatingErrorHandler<Collection<Poi>>(h) {
                            @Override
                            public void onSuccess(Collection<Poi> data) {
                                // Replaces each POI's category with the matching loaded instance
                                // when the identifiers agree.
                                Collection<Poi> response = mergePoiCategories(categories, data);
                                h.onSuccess(response);
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public boolean fetchMapFromFloor(final Floor floor, final Handler<Bitmap> outerHandler) {
        return fetchMapFromFloor(floor, null, outerHandler);
    }

    @Override
    public boolean fetchMapFromFloor(final Floor floor,
                                     final Map<String, Object> params,
                                     final Handler<Bitmap> outerHandler) {
        if (floor == null || outerHandler == null) {
            return false;
        }

        final Handler<Bitmap> h = wrapForMainThread(outerHandler);
        return workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // The floor and a parameter bag built from the caller's map go straight to the
                // service, whose bitmap reaches the caller on the main thread.
                source.fetchFloorMap(floor, new ParameterBag(params), h);
            }
        });
    }

    @Override
    public boolean fetchOutdoorPOIsFromBuilding(final Building building,
                                                final Handler<Collection<Poi>> outerHandler) {
        return fetchOutdoorPOIsFromBuilding(building, null, outerHandler);
    }

    @Override
    public boolean fetchOutdoorPOIsFromBuilding(final Building building,
                                                final Map<String, Object> params,
                                                final Handler<Collection<Poi>> outerHandler) {
        // Requires both a building and a handler.
        if (outerHandler == null || building == null) {
            return false;
        }
        final Handler<Collection<Poi>> h = wrapForMainThread(outerHandler);
        return workerHandler.post(new Runnable() {
            @Override
            public void run() {
                final ParameterBag p = new ParameterBag(params);
                loadPoiCategories(p, new DelegatingErrorHandler<Collection<PoiCategory>>(h) {
                    @Override
                    public void onSuccess(final Collection<PoiCategory> categories) {
                        String identifier = building.getIdentifier();
                        // Outdoor POIs have their own locator and cache file but follow the same
                        // category-first flow as indoor POIs.
                        String path = CachePaths.buildingPath(identifier, "data/exterior_pois.json");
                        new ResourceFetcher<>(source.dataSource, ResourceLocator.EXTERIOR_POIS, path,
                                source.cacheManager.getDiskCache(), new ResponseReader(),
                                new JsonListParser(new OutdoorPoiJson.Parser()))
                                .fetch(source.context, new String[]{identifier}, p,
                                new DelegatingErrorHandler<Collection<Poi>>(h) {
                                    @Override
                                    public void onSuccess(Collection<Poi> data) {
                                        // Categories are merged the same way as for indoor POIs.
                                        Collection<Poi> response = mergePoiCategories(categories,
                                                data);
                                        h.onSuccess(response);
                                    }
                                });
                    }
                });
            }
        });
    }

    /**
     * Assembles the full building info in three chained steps (POI categories, building details,
     * then every floor map) and only then reports success.
     */
    public final boolean postBuildingInfo(final Building building,
                                          final Map<String, Object> params,
                                          final Handler<? super BuildingInfo2> outerHandler) {
        // Returns false and queues nothing without a building and a handler.
        if (building == null || outerHandler == null) {
            return false;
        }
        final ParameterBag p = new ParameterBag(params);
        final Handler<? super BuildingInfo2> h = wrapForMainThread(outerHandler);
        return workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // The same parameter bag is reused for the categories, the details and every floor
                // map request.
                loadPoiCategories(p, new DelegatingErrorHandler<Collection<PoiCategory>>(h) {
                    @Override
                    public void onSuccess(final Collection<PoiCategory> categories) {
                        // Runs only after categories load; a categories failure ends the chain
                        // before any detail request.
                        source.fetchBuildingDetails(building.getIdentifier(), p,
                                new DelegatingErrorHandler<BuildingInfo2>(h) {
                            @Override
                            public void onSuccess(BuildingInfo2 data) {

                                // Rebuilds the info from the fetched data so both POI lists point
                                // at the loaded category instances.
                                BuildingInfo2.Builder builder = new BuildingInfo2.Builder(data);
                                builder.indoorPOIs(mergePoiCategories(categories, data.getIndoorPOIs()));
                                builder.outdoorPOIs(mergePoiCategories(categories, data.getOutdoorPOIs()));
                                final BuildingInfo2 fullBuildingInfo = builder.build();

                                // Floors are copied into a list so fetchFloorMaps can step through
                                // them by index.
                                ArrayList<Floor> array = new ArrayList<>(fullBuildingInfo.getFloors());
                                // Map failures do not fail this call: the chain reports success
                                // even when a map cannot be fetched.
                                fetchFloorMaps(DataManager.this, array, 0, p,
                                        new DelegatingErrorHandler<Object>(h) {
                                    @Override
                                    public void onSuccess(Object ignored) {
                                        // The callback's argument is the floor list and is
                                        // discarded; the caller gets the rebuilt info.
                                        h.onSuccess(fullBuildingInfo);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Builds a route calculator from freshly fetched building details, with no argument checks and
     * no request parameters.
     */
    @Deprecated
    public final boolean fetchRouteCalculator(final Building building,
                                              final Handler<ZaltarenRouteCalculator> handler) {
        final Handler<ZaltarenRouteCalculator> h = wrapForMainThread(handler);
        return workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // Details are requested with null parameters, and any error is passed through
                // unchanged.
                source.fetchBuildingDetails(building.getIdentifier(), null,
                        new Handler<BuildingInfo2>() {
                    @Override
                    public void onFailure(Error error) {
                        h.onFailure(error);
                    }

                    @Override
                    public void onSuccess(BuildingInfo2 buildingInfo) {
                        // Combines the building, its floors and the network field from the fetched
                        // details.
                        ZaltarenRouteCalculator result =
                                new ZaltarenRouteCalculator(buildingInfo.getBuilding(),
                                        buildingInfo.getFloors(),
                                        buildingInfo.network);
                        h.onSuccess(result);
                    }
                });
            }
        });
    }

    @Override
    public boolean fetchPoiCategories(final Handler<Collection<PoiCategory>> handler) {
        return fetchPoiCategories(null, handler);
    }

    /**
     * Loads POI categories on the worker thread, which also starts icon downloads for each
     * category.
     */
    @Override
    public boolean fetchPoiCategories(final Map<String, Object> params,
                                      final Handler<Collection<PoiCategory>> outerHandler) {
        if (outerHandler == null) {
            return false;
        }

        final Handler<Collection<PoiCategory>> h = wrapForMainThread(outerHandler);
        return workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // The wrapped handler receives the categories after loadPoiCategories has started
                // the icon requests.
                loadPoiCategories(new ParameterBag(params), h);
            }
        });
    }

    @Override
    public boolean fetchPoiCategoryIconNormal(final PoiCategory category,
                                              final Handler<Bitmap> outerHandler) {
        return fetchPoiCategoryIconNormal(category, null, outerHandler);
    }

    @Override
    public boolean fetchPoiCategoryIconNormal(final PoiCategory category,
                                              final Map<String, Object> params,
                                              final Handler<Bitmap> outerHandler) {
        if (category == null || outerHandler == null) {
            return false;
        }

        final Handler<Bitmap> h = wrapForMainThread(outerHandler);
        return workerHandler.post(new Runnable() {
            @Override
            public void run() {
                source.fetchSelectedPoiIcon(category, new ParameterBag(params), h);
            }
        });
    }

    @Override
    public boolean fetchPoiCategoryIconSelected(final PoiCategory category,
                                                final Handler<Bitmap> outerHandler) {
        return fetchPoiCategoryIconSelected(category, null, outerHandler);
    }

    @Override
    public boolean fetchPoiCategoryIconSelected(final PoiCategory category,
                                                final Map<String, Object> params,
                                                final Handler<Bitmap> outerHandler) {
        if (category == null || outerHandler == null) {
            return false;
        }

        final Handler<Bitmap> h = wrapForMainThread(outerHandler);
        return workerHandler.post(new Runnable() {
            @Override
            public void run() {
                source.fetchNormalPoiIcon(category, new ParameterBag(params), h);
            }
        });
    }

    /**
     * Reads the building's rail width, server first, and delivers it as a Float on the main
     * thread.
     */
    @Override
    public boolean fetchRailWidth(final Building building, final Handler<Float> outerHandler) {
        if (outerHandler == null || building == null) {
            return false;
        }

        final Handler<Float> h = wrapForMainThread(outerHandler);
        return workerHandler.post(new Runnable() {
            @Override
            public void run() {
                String identifier = building.getIdentifier();
                String path = CachePaths.buildingPath(identifier, "rail_width.json");
                // The building identifier is the only locator argument, and serverFirstParams
                // decides the request options.
                new ResourceFetcher<>(source.dataSource, ResourceLocator.RAIL_WIDTH, path,
                        source.cacheManager.getDiskCache(), new ResponseReader(), new RailWidthJson.Parser())
                        .fetch(source.context, new String[]{identifier},
                                CommunicationService.serverFirstParams(), h);
            }
        });
    }

    /**
     * Returns the service's executor directly, without any worker-thread hop.
     */
    @Override
    public HttpRequestExecutor getHttpRequestExecutor() {
        return source.httpExecutor;
    }

    /**
     * Unlike the fetches, this runs synchronously on the caller's thread.
     */
    @Override
    public void invalidateCache() {
        cache.clear();
    }

    /**
     * The handler is passed on unwrapped, so its callbacks run on whatever thread the service
     * uses, not necessarily the main thread.
     */
    @Override
    public boolean logout(final Handler<Object> outerHandler) {
        return source.clearCache(outerHandler);
    }

    /**
     * Sends a new rail width for the building, accepting only values from 1 to 12 inclusive.
     */
    @Override
    public boolean updateRailWidth(final Building building, final float width,
                                   final Handler<Object> outerHandler) {
        if (building == null) {
            return false;
        }
        else if (width < 1.0F || width > 12.0F) {
            // Values outside the range are refused: 0.5 or 12.5 return false, while 1.0 and 12.0
            // are sent.
            return false;
        }

        // No null check is made on outerHandler before it is wrapped.
        final Handler<Object> h = wrapForMainThread(outerHandler);
        return workerHandler.post(new Runnable() {
            @Override
            public void run() {
                String identifier = building.getIdentifier();
                try {
                    // The body is a one-field JSON object, so a width of 3.5 becomes a rail_width
                    // member holding 3.5.
                    String body = new JSONObject().put("rail_width", Float.valueOf(width)).toString();
                    // The building identifier fills the resource locator, and the PUT result goes
                    // to the main-thread handler.
                    new PutRequester<>(source.dataSource, ResourceLocator.RAIL_WIDTH, null)
                            .put(body, new String[]{String.valueOf(identifier)}, h);
                } catch (JSONException e) {
                    // A failure to build the JSON body reaches the caller as a parse error instead
                    // of throwing on the worker thread.
                    h.onFailure(CommunicationErrors.createParseError(e));
                }
            }
        });
    }

    /**
     * The handler is passed on unwrapped, so callbacks are not moved to the main thread here.
     */
    @Override
    public boolean validateUserCredentials(final Handler<Object> outerHandler) {
        return source.fetchString(outerHandler);
    }

    /**
     * Fetches the maps of the given floors one after another, starting at {@code index}.
     * Map errors are not propagated: the floors are passed on to the handler anyway.
     */
    private static void fetchFloorMaps(final DataManager dataManager, final List<Floor> floors,
                               final int index, final ParameterBag params,
                               final Handler<? super List<Floor>> handler) {
        // The index is checked against both ends, so an empty list or an index past the end
        // delivers the floors at once; with three floors the calls go through 0, 1, 2 and then 3,
        // which delivers.
        if (index >= 0 && index < floors.size()) {
            // The next map is requested only from inside the previous map's callback, so only one
            // map request is pending at a time.
            dataManager.source.fetchFloorMap(floors.get(index), params,
                    new Handler<Bitmap>() {
                @Override
                public void onFailure(Error error) {
                    //We are not propagating the error as maps are not critical.
                    handler.onSuccess(floors); //Pass the data
                }

                @Override
                public void onSuccess(Bitmap data) {
                    // Only the fact that the fetch finished matters here; the bitmap is recycled
                    // at once and never reaches the caller.
                    if (data != null) {
                        //Free the memory of the fetched bitmap.
                        data.recycle();
                    }
                    // On an error the recursion stops: if the map at index 1 of three fails, the
                    // map at index 2 is never requested, but all three floors are still delivered.
                    fetchFloorMaps(dataManager, floors, index + 1, params, handler);
                }
            });
        } else {
            // Reached once every map has been requested successfully, or at once for an empty or
            // out-of-range start.
            handler.onSuccess(floors);
        }
    }

    /**
     * Auxiliary function to obtain the updated POI categories collection.
     *
     * Ensures that the category instances that belong to the POIs map to the same
     * instances present in the {@code categories} collection.
     */
    private static Collection<Poi> mergePoiCategories(Collection<PoiCategory> categories,
                                                      Collection<Poi> data) {
        // On any null or empty input the same collection instance comes back unchanged, not a
        // copy.
        if (categories == null || data == null || categories.isEmpty() || data.isEmpty()) {
            // Insufficient input data.
            return data;
        }

        // Hash the categories, so we can easily replace the proper ones.
        Map<String, PoiCategory> categoriesMap = new HashMap<>();
        // If two categories share an identifier, the one that comes later in iteration order wins
        // the map entry.
        for (PoiCategory category : categories) {
            categoriesMap.put(category.getIdentifier(), category);
        }

        // Go through the POIs, updating each one with the read category.
        Collection<Poi> response = new ArrayList<>(data.size());
        for (Poi poi : data) {
            // A POI with no category, or whose category identifier is not among the loaded
            // categories, keeps its own category instance.
            PoiCategory updatedCategory = poi.getCategory() == null ? null
                    : categoriesMap.get(poi.getCategory().getIdentifier());
            // Example: a POI whose category id is absent from the map keeps its own instance,
            // while one with a matching id gets the loaded instance.
            if (updatedCategory == null) {
                updatedCategory = poi.getCategory();
            }
            // Each POI is rebuilt rather than changed in place, so the input collection is left
            // untouched.
            Poi.Builder builder = new Poi.Builder(poi);
            builder.category(updatedCategory);
            response.add(builder.build());
        }

        // Return an now updated collection.
        return response;
    }

    /**
     * Rebuilds each calibration area with its points converted to geographic coordinates.
     */
    private static List<CalibrationArea> convertCalibrationAreas(Building building, Floor floor,
                                                                 List<CalibrationAreaImpl> areas) {
        // One converter, built from the building's dimensions, center and rotation, is reused for
        // every point of every area.
        List<CalibrationArea> result = new ArrayList<>();
        CoordinateConverter coordinateConverter = new CoordinateConverter(building.getDimensions(),
                building.getCenter(), building.getRotation());
        for (CalibrationAreaImpl area : areas) {
            List<Point> points = new ArrayList<>();
            for (CartesianCoordinate cartesianCoordinate : area.coordinates) {
                // The Y axis is flipped before conversion: with a building height of 50 and y
                // equal to 10, the converter receives y equal to 40.
                Coordinate coordinate = coordinateConverter.toCoordinate(
                        new CartesianCoordinate(cartesianCoordinate.getX(),
                                building.getDimensions().getHeight() - cartesianCoordinate.getY()));
                // Each point keeps the unflipped cartesian coordinate alongside the converted
                // geographic one.
                points.add(new Point(floor.getBuildingIdentifier(), floor.getIdentifier(), coordinate, cartesianCoordinate));
            }
            // Areas are rebuilt with the new points, so the parsed area objects are not changed.
            result.add(new CalibrationAreaImpl.Builder(area).points(points).build());
        }
        return result;
    }

    /**
     * Converts every cartesian coordinate of the scans into a point tagged with the floor's
     * building and floor identifiers, then stores them on the scans object.
     */
    private static void setCalibrationPoints(ScansImpl data,
                                             Building building, Floor floor) {
        Collection<CartesianCoordinate> cartesianCoordinates = data.cartesianCoordinates;
        CoordinateConverter coordinateConverter = new CoordinateConverter(building.getDimensions(),
                building.getCenter(), building.getRotation());
        List<Point> points = new ArrayList<>();
        for (CartesianCoordinate cartesianCoordinate : cartesianCoordinates) {
            // Uses the same Y flip as convertCalibrationAreas, subtracting y from the building
            // height.
            Coordinate coordinate = coordinateConverter.toCoordinate(
                    new CartesianCoordinate(cartesianCoordinate.getX(),
                            building.getDimensions().getHeight() - cartesianCoordinate.getY()));
            Point point = new Point(floor.getBuildingIdentifier(), floor.getIdentifier(), coordinate, cartesianCoordinate);
            points.add(point);
        }
        // Replaces the scans object's points in place; an empty coordinate collection leaves it
        // with an empty list.
        data.setPoints(points);
    }

    // ----------------------------------------------------
    //                  Generic
    // ----------------------------------------------------

    private <T> Handler<T> wrapForMainThread(final Handler<T> handler) {
        // Each callback is posted to the main looper even when it already fires on the main
        // thread, so delivery is always deferred to a later turn of the main message loop.
        return new Handler<T>() {
            @Override
            public void onFailure(final Error error) {
                final Handler<T> h = handler;
                // A new android.os.Handler on the main looper is created for every callback; both
                // outcomes use the same looper queue, so they arrive in posting order.
                new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        h.onFailure(error);
                    }
                });
            }

            @Override
            public void onSuccess(final T data) {
                final Handler<T> h = handler;
                // The data reference is captured as is, not copied, before being posted to the
                // main thread.
                new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        h.onSuccess(data);
                    }
                });
            }
        };
    }


    // ----------------------------------------------------
    //                  Private
    // ----------------------------------------------------

    private void loadPoiCategories(
            ParameterBag params,
            final Handler<Collection<PoiCategory>> outerHandler) {
        // Wraps the caller's handler so successful category loads first start icon requests;
        // errors go to outerHandler through DelegatingErrorHandler.
        final Handler<Collection<PoiCategory>> h = new DelegatingErrorHandler<Collection<PoiCategory>>(outerHandler) {
            @Override
            public void onSuccess(Collection<PoiCategory> categories) {
                // Each category triggers two icon requests, for the normal and the selected icon,
                // with EMPTY_HANDLER, so their outcome is ignored and nothing waits for them.
                for (PoiCategory category : categories) {
                    source.fetchNormalPoiIcon(category, null, Handler.EMPTY_HANDLER);
                    source.fetchSelectedPoiIcon(category, null, Handler.EMPTY_HANDLER);
                }
                // Categories are forwarded right after the icon requests are started, not after
                // the icons arrive.
                outerHandler.onSuccess(categories); // Forward the data.
            }
        };

        // Categories are not tied to a building: the cache file sits at a fixed relative path and
        // no locator arguments are given.
        new ResourceFetcher<>(source.dataSource, ResourceLocator.POI_CATEGORIES, "poi_categories.json",
                source.cacheManager.getDiskCache(), new ResponseReader(), new PoiCategoryJson.ListParser())
                .fetch(source.context, null, params, h);
    }

    /**
     * Returns a new Runnable on each call, so the first attempt and the delayed retry are separate
     * tasks that send the same occurrence object.
     */
    private Runnable clickedTask(final EventOccurrence occurrence, final ParameterBag params,
                                 final Handler<EventOccurrence> handler) {
        return new Runnable() {
            @Override
            public void run() {
                source.sendClickedOccurrence(occurrence, handler);
            }
        };
    }

    /**
     * Same pattern as clickedTask, for the conversion report sent by eventConverted and its retry.
     */
    private Runnable convertedTask(final EventOccurrence occurrence, final ParameterBag params,
                                   final Handler<EventOccurrence> handler) {
        return new Runnable() {
            @Override
            public void run() {
                source.sendConvertedOccurrence(occurrence, handler);
            }
        };
    }

    /**
     * Same pattern as clickedTask, for the seen report that eventSeen sends and retries.
     */
    private Runnable seenTask(final EventOccurrence occurrence, final ParameterBag params,
                              final Handler<EventOccurrence> handler) {
        return new Runnable() {
            @Override
            public void run() {
                source.sendOccurrence(occurrence, handler);
            }
        };
    }

}
