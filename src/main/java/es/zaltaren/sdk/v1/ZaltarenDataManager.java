package es.zaltaren.sdk.v1;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import es.zaltaren.sdk.Configuration;
import es.zaltaren.sdk.communication.fetch.BuildingModelProvider;
import es.zaltaren.sdk.communication.fetch.CacheFetcher;
import es.zaltaren.sdk.communication.fetch.CommunicationService;
import es.zaltaren.sdk.communication.fetch.DataManager;
import es.zaltaren.sdk.communication.fetch.FetchHandler;
import es.zaltaren.sdk.communication.cache.CacheManager;
import es.zaltaren.sdk.communication.net.settings.location.Cache;
import es.zaltaren.sdk.communication.net.cache.CommunicationErrors;
import es.zaltaren.sdk.communication.net.http.ByteArrayResponseParser;
import es.zaltaren.sdk.communication.fetch.http.FileResponseParser;
import es.zaltaren.sdk.communication.net.service.ResourceLocator;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.model.cartography.internal.BuildingInfo2;
import es.zaltaren.sdk.model.location.building.MapInfo;
import es.zaltaren.sdk.utils.support.BuildingMapCache;
import es.zaltaren.sdk.utils.support.BundleUtils;
import es.zaltaren.sdk.utils.support.FileUtils;
import es.zaltaren.sdk.utils.support.ParameterBag;
import es.zaltaren.sdk.utils.support.files.DelegatingErrorHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A helper object that allows developers to access useful data
 * from the Zaltaren Platform.
 *
 * <p>This object allows developers to:
 * <ul>
 * <li>List all the available Buildings.</li>
 * <li>Fetch the available {@link ZaltarenLevel} of a given {@link ZaltarenBuilding}.</li>
 * <li>Fetch the available {@link ZaltarenIndoorPOI} of a given {@link ZaltarenBuilding}.</li>
 * <li>Fetch the available {@link ZaltarenOutdoorPOI} of a given {@link ZaltarenBuilding}.</li>
 * <li>Fetch the available categories for the {@link ZaltarenPOI}.</li>
 * <li>Retrieve the {@link ZaltarenRouteCalculator} for a given {@link ZaltarenBuilding}.</li>
 * <li>Download the map images for any given {@link ZaltarenLevel}.</li>
 * </ul>
 * </p>
 */
@Deprecated
public final class ZaltarenDataManager {

    private static final String TAG = ZaltarenDataManager.class.getSimpleName();
    /**
     * The single instance is created eagerly, but its services stay null until injectDependencies
     * runs. Any fetch called before that throws NullPointerException.
     */
    private static final ZaltarenDataManager INSTANCE = new ZaltarenDataManager();
    private final Handler handler;
    private Context context;

    private CacheManager networkSettings;

    private BuildingModelProvider modelCache;
    private ArrayList<ZaltarenModelTask> taskQueue = new ArrayList<>();
    private ZaltarenModelTask currentTask = ZaltarenModelTask.emptyTask();

    private CommunicationService communicationModule = null;
    private DataManager cartographyService = null;
    private Configuration configuration = null;


    /**
     * The HandlerThread is started once per instance. Because the instance is static, the thread
     * and its looper last for the life of the process.
     */
    protected ZaltarenDataManager() {
        HandlerThread thread = new HandlerThread("DataManagerThread");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Fetch the buildings that can be retrieved by the current user.
     */
    @Deprecated
    public final void fetchBuildings(final ZaltarenResponseHandler<ZaltarenBuilding> handler) {
        final es.zaltaren.sdk.utils.Handler<Collection<ZaltarenBuilding>> handler1 = toCollectionHandler(handler);
        cartographyService.fetchBuildings(new DelegatingErrorHandler<Collection<Building>>(handler1) {
            @Override
            public void onSuccess(Collection<Building> data) {
                // A null result is reported as an empty list, not as an error.
                if (data == null) {
                    handler1.onSuccess(new ArrayList<ZaltarenBuilding>());
                    return;
                }
                List<ZaltarenBuilding> temp = new ArrayList<>(data.size());
                for (Building b : data) {
                    temp.add(new ZaltarenBuilding(b));
                }
                handler1.onSuccess(temp);
            }
        });
    }

    /**
     * Fetch the available {@link ZaltarenEvent} for a given {@link ZaltarenBuilding}.
     *
     * @param building The building for which to list the events.
     */
    @Deprecated
    public final void fetchEventsForBuilding(final ZaltarenBuilding building, final ZaltarenResponseHandler<ZaltarenEvent> handler) {
        cartographyService.fetchEventsFromBuilding(building.getWrapped(), toCollectionHandler(handler));
    }

    /**
     * Fetch the {@link ZaltarenIndoorPOI} for a building.
     *
     * @param building The building to get the indoor POIs from.
     */
    @Deprecated
    public final void fetchIndoorPOIsForBuilding(final ZaltarenBuilding building, final ZaltarenResponseHandler<ZaltarenIndoorPOI> handler) {
        cartographyService.fetchIndoorPOIsFromBuilding(building.getWrapped(), new es.zaltaren.sdk.utils.Handler<Collection<Poi>>() {
            @Override
            public void onSuccess(Collection<Poi> data) {
                List<ZaltarenIndoorPOI> temp = new ArrayList<>(data.size());
                for (Poi p : data) {
                    temp.add(new ZaltarenIndoorPOI(p));
                }
                handler.onListReceived(temp);
            }

            @Override
            public void onFailure(Error error) {
                // Only the error code reaches the handler, and the remaining arguments are always
                // null.
                handler.onErrorReceived(error.getCode(), null, null, null);
            }
        });
    }

    /**
     * Fetch the {@link ZaltarenIndoorPOI} for a building.
     *
     * @param building The building to get the indoor POIs from.
     */
    @Deprecated
    public final void fetchIndoorPOIsForBuilding(final ZaltarenBuilding building,
                                                 final Map<Integer, Object> fetchingOptions,
                                                 final ZaltarenResponseHandler<ZaltarenIndoorPOI> handler) {
        final es.zaltaren.sdk.utils.Handler<Collection<ZaltarenIndoorPOI>> handler1 = toCollectionHandler(handler);

        cartographyService.fetchIndoorPOIsFromBuilding(building.getWrapped(), new DelegatingErrorHandler<Collection<Poi>>(handler1) {
            @Override
            public void onSuccess(Collection<Poi> data) {
                List<ZaltarenIndoorPOI> temp = new ArrayList<>(data.size());
                for (Poi p : data) {
                    temp.add(new ZaltarenIndoorPOI(p));
                }

                List<ZaltarenIndoorPOI> result = temp;

                // Filtering applies only when options are given and the filter list is non-empty.
                // FetchOptions is built inside this success callback, so an
                // IllegalArgumentException for a badly typed option is thrown on the callback's
                // thread rather than to the caller.
                if (fetchingOptions != null) {
                    FetchOptions options = new FetchOptions(fetchingOptions);
                    if (options.customFieldsFilters != null && !options.customFieldsFilters.isEmpty()) {
                        result = ZaltarenSearchManager.filterCustomFieldsOfPOIs(temp, options.customFieldsFilters, options.filterMode);
                    }
                }

                handler1.onSuccess(result);

            }

        });
    }


    /**
     * Fetch the available {@link ZaltarenLevel} for a given {@link ZaltarenBuilding}
     *
     * @param building   The building for which to list the levels.
     * @param responseHandler The callback object that will receive the {@link ZaltarenLevel}.
     */
    @Deprecated
    public final void fetchLevelsForBuilding(final ZaltarenBuilding building, final ZaltarenResponseHandler<ZaltarenLevel> responseHandler) {
        cartographyService.fetchFloorsFromBuilding(building.getWrapped(), new es.zaltaren.sdk.utils.Handler<Collection<Floor>>() {
            @Override
            public void onSuccess(Collection<Floor> data) {
                if (data == null) {
                    responseHandler.onListReceived(new ArrayList<ZaltarenLevel>());
                    return;
                }

                List<ZaltarenLevel> temp = new ArrayList<>(data.size());
                for (Floor f : data) {
                    temp.add(new ZaltarenLevel(f));
                }
                responseHandler.onListReceived(temp);
            }

            @Override
            public void onFailure(Error error) {
                responseHandler.onErrorReceived(error.getCode(), null, null, null);
            }
        });
    }

    /**
     * This method takes in a {@link ZaltarenLevel} and a callback to process the file results.
     * Through this method it is possible to download the map of a level.
     *
     * @param level            The level to obtain the map from.
     * @param responseHandler The callback to process the network call result.
     */
    @Deprecated
    public final void fetchMapForLevel(final ZaltarenLevel level, final FileAsyncHttpResponseHandler responseHandler) {
        // Map fetches run on the DataManagerThread looper. Both outcomes are re-posted to the main
        // looper, so the FileAsyncHttpResponseHandler callbacks always run on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                CommunicationService service = communicationModule;
                Floor floor = level.getWrapped();
                final es.zaltaren.sdk.utils.Handler<File> mapHandler = new es.zaltaren.sdk.utils.Handler<File>() {
                    @Override
                    public void onSuccess(final File data) {
                        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // No HTTP response is exposed here, so the status code is always 0
                                // and the header array is empty.
                                responseHandler.onSuccess(0, new Header[]{}, data);
                            }
                        });
                    }

                    @Override
                    public void onFailure(final Error error) {
                        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // The error is handed over only as the message of a
                                // FileNotFoundException, and the response file is null.
                                responseHandler.onFailure(0, new Header[]{}, new FileNotFoundException(error.getMessage()), null);
                            }
                        });
                    }

                };
                String buildingIdentifier = floor.getBuildingIdentifier();
                // The last term of the map URL serves as the file name inside the building's
                // cache.
                String fileName = floor.getMapUrl().getLastTerm();
                String url = floor.getMapUrl().getValue();
                // Cached map files are kept per building identifier.
                Cache<InputStream> buildingCache = service.cacheManager.getBuildingImages(buildingIdentifier);
                new CacheFetcher<File>(service.dataSource, url, fileName, buildingCache, new FileResponseParser())
                        .fetch(service.context, null, new FetchHandler<File>() {
                            @Override
                            public void onSuccess(File file) {
                                mapHandler.onSuccess(file);
                            }

                            @Override
                            public void onFailure(Error error) {
                                mapHandler.onFailure(error);
                            }
                        });
            }
        });
    }

    /**
     * Fetch the available {@link ZaltarenOutdoorPOI} for a given {@link ZaltarenBuilding}.
     *
     * @param building   The building for which to list the outdoor POIs
     *
     */
    @Deprecated
    public final void fetchOutdoorPOIsForBuilding(
            final ZaltarenBuilding building,
            final ZaltarenResponseHandler<ZaltarenOutdoorPOI> handler) {

        cartographyService.fetchOutdoorPOIsFromBuilding(building.getWrapped(), new es.zaltaren.sdk.utils.Handler<Collection<Poi>>() {
            @Override
            public void onSuccess(Collection<Poi> data) {
                List<ZaltarenOutdoorPOI> temp = new ArrayList<>(data.size());
                for (Poi p : data) {
                    temp.add(new ZaltarenOutdoorPOI(p));
                }
                handler.onListReceived(temp);
            }
            @Override
            public void onFailure(Error error) {
                handler.onErrorReceived(error.getCode(), null, null, null);
            }
        });

    }

    /**
     * Fetch the available {@link ZaltarenOutdoorPOI} for a given {@link ZaltarenBuilding}.
     *
     * @param building   The building for which to list the outdoor POIs
     */
    @Deprecated
    public final void fetchOutdoorPOIsForBuilding(final ZaltarenBuilding building,
                                                  final Map<Integer, Object> fetchingOptions,
                                                  final ZaltarenResponseHandler<ZaltarenOutdoorPOI> handler) {
        final es.zaltaren.sdk.utils.Handler<Collection<ZaltarenOutdoorPOI>> handler1 = toCollectionHandler(handler);
        cartographyService.fetchOutdoorPOIsFromBuilding(building.getWrapped(), new DelegatingErrorHandler<Collection<Poi>>(handler1) {
            @Override
            public void onSuccess(Collection<Poi> data) {
                List<ZaltarenOutdoorPOI> temp = new ArrayList<>(data.size());
                for (Poi p : data) {
                    temp.add(new ZaltarenOutdoorPOI(p));
                }

                List<ZaltarenOutdoorPOI> result = temp;

                if (fetchingOptions != null) {
                    FetchOptions options = new FetchOptions(fetchingOptions);
                    if (options.customFieldsFilters != null && !options.customFieldsFilters.isEmpty()) {
                        result = ZaltarenSearchManager.filterCustomFieldsOfPOIs(temp, options.customFieldsFilters, options.filterMode);
                    }
                }

                handler1.onSuccess(result);
            }

        });
    }

    /**
     * Fetch the available {@link ZaltarenPOICategory} from the server.
     */
    @Deprecated
    public final void fetchPoiCategories(final ZaltarenResponseHandler<ZaltarenPOICategory> handler) {
        cartographyService.fetchPoiCategories(new es.zaltaren.sdk.utils.Handler<Collection<PoiCategory>>() {
            @Override
            public void onSuccess(Collection<PoiCategory> data) {

                List<ZaltarenPOICategory> temp = new ArrayList<>(data.size());
                for (PoiCategory cat : data) {
                    temp.add(new ZaltarenPOICategory(cat));
                }

                handler.onListReceived(temp);
            }

            @Override
            public void onFailure(Error error) {
                handler.onErrorReceived(error.getCode(), null, null, null);
            }

        });
    }

    /**
     * Fetches the normal icon of the given {@link ZaltarenPOICategory} as a {@link Bitmap}
     *
     * @param category The category to fetch the icon from.
     * @param callback The callback to receive the bitmap on.
     */
    @Deprecated
    public final void fetchPoiCategoryIconNormal(final ZaltarenPOICategory category, final ZaltarenBitmapResponseCallback callback) {
        es.zaltaren.sdk.utils.Handler<Bitmap> cbk = new es.zaltaren.sdk.utils.Handler<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                callback.onSuccess(bitmap);
            }
            @Override
            public void onFailure(Error responseError) {
                callback.onError(new ZaltarenDataManagerError(responseError.getMessage()));
            }
        };
        cartographyService.fetchPoiCategoryIconNormal(category.getWrapped(), cbk);
    }

    /**
     * Fetches the selected icon of the given {@link ZaltarenPOICategory} as a {@link Bitmap}
     *
     * @param category The category to fetch the icon from.
     * @param callback The callback to receive the bitmap on.
     */
    @Deprecated
    public final void fetchPoiCategoryIconSelected(final ZaltarenPOICategory category, final ZaltarenBitmapResponseCallback callback) {
        es.zaltaren.sdk.utils.Handler<Bitmap> cbk = new es.zaltaren.sdk.utils.Handler<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                callback.onSuccess(bitmap);
            }
            @Override
            public void onFailure(Error responseError) {
                callback.onError(new ZaltarenDataManagerError(responseError.getMessage()));
            }
        };
        cartographyService.fetchPoiCategoryIconSelected(category.getWrapped(), cbk);
    }

    /**
     * Fetch the {@link ZaltarenRouteCalculator} for a given {@link ZaltarenBuilding}.
     *
     * @param building The building for which to get the route calculator for.
     */
    @Deprecated
    public final void fetchRouteCalculatorForBuilding(final ZaltarenBuilding building, final ZaltarenRouteCalculatorResponseHandler handler) {

        es.zaltaren.sdk.utils.Handler<ZaltarenRouteCalculator> handler1 = new es.zaltaren.sdk.utils.Handler<ZaltarenRouteCalculator>() {
            @Override
            public void onSuccess(ZaltarenRouteCalculator data) {
                handler.onRouteCalculatorReceived(data);
            }
            @Override
            public void onFailure(Error error) {
                handler.onErrorReceived(error.getCode(), null, null, null);
            }
        };
        cartographyService.fetchRouteCalculator(building.getWrapped(), handler1);

    }

    /**
     * Fetch the details of a building.
     *
     * @param building The {@link ZaltarenBuilding} that you want to fetch the details from.
     * @see ZaltarenBuildingInfoCallback
     */
    @Deprecated
    public final void fetchBuildingInfo(ZaltarenBuilding building, final ZaltarenBuildingInfoCallback callback) {

        cartographyService.postBuildingInfo(building.getWrapped(), null, new es.zaltaren.sdk.utils.Handler<BuildingInfo2>() {
            @Override
            public void onSuccess(final BuildingInfo2 data) {
                final Hashtable<String, Object> dataObject = new Hashtable<>();
                List<ZaltarenLevel> temp = new ArrayList<>(data.getFloors().size());
                for (Floor f : data.getFloors()) {
                    temp.add(new ZaltarenLevel(f));
                }
                dataObject.put("levels", temp);
                List<ZaltarenIndoorPOI> aux = new ArrayList<>(data.getIndoorPOIs().size());
                for (Poi p : data.getIndoorPOIs()) {
                    aux.add(new ZaltarenIndoorPOI(p));
                }
                dataObject.put("pois", aux);
                dataObject.put("events", data.getEvents());
                List<ZaltarenOutdoorPOI> temp3 = new ArrayList<>(data.getOutdoorPOIs().size());
                for (Poi p : data.getOutdoorPOIs()) {
                    temp3.add(new ZaltarenOutdoorPOI(p));
                }
                dataObject.put("outdoorPOIs", temp3);
                ZaltarenRouteCalculator wrapped = new ZaltarenRouteCalculator(data.getBuilding(), data.getFloors(), data.network);
                dataObject.put("routeCalculator", wrapped);
                callback.onSuccess(dataObject);

            }

            @Override
            public void onFailure(Error error) {
                callback.onError(error.getCode(), null, null, null);
            }
        });
    }

    /**
     * This method allows you to fetch a buildings model to provide information about all its floors.
     *
     * @param mapInfo  the building model of which to get the map for.
     * @param callback the interface that receives the progress and result of the task.
     */
    public final void retrieveModelForBuilding(MapInfo mapInfo, ZaltarenModelTask.ModelOfBuildingTaskCallback callback) {
        ZaltarenModelTask task = new ZaltarenModelTask(mapInfo, callback);

        // Dont process no building
        if ("-1".equals(mapInfo.buildingId)) {
            // onError receives the floor id rather than an error object. The task is never queued,
            // so the queue is not advanced.
            callback.onError(mapInfo.floorId);
            return;
        }

        // The task is queued before processing starts, and onAddedToQueue fires even when the task
        // will wait behind another one.
        taskQueue.add(task);
        task.getCallback().onAddedToQueue(task.getBuildingModel().floorId);
        this.processCurrentTask();
    }

    // --- Private --- //


    /*
    This function is responsible of downloading and unzipping
        the correct building model from the remote server.
    */
    private void processCurrentTask() {
        // Only one model task runs at a time. While currentTask is valid, later calls return here
        // and their tasks wait in the queue until removeFinishedTask resets currentTask.
        if (currentTask.isValid()) return;

        if (this.taskQueue.isEmpty()) return;

        // The running task stays at index 0 of taskQueue until removeFinishedTask drops it, so the
        // head of the queue is always the current task.
        currentTask = this.taskQueue.get(0);
        final ZaltarenModelTask task = currentTask;
        final MapInfo mapInfo = task.getBuildingModel();
        final BuildingMapCache mapCache = new BuildingMapCache(mapInfo, modelCache);

        // Start processing task
        task.getCallback().onStarted(mapInfo.floorId);
        // VALIDATION is reported at 0 and then 100 straight away, and the stamp read below is not
        // tracked as progress.
        notifyStep(ZaltarenModelTask.ProcessingSteps.VALIDATION, 0, task);

        // 1. Check for updates
        notifyStep(ZaltarenModelTask.ProcessingSteps.VALIDATION, 100, task);
        long previousStamp = mapCache.readGenerationStamp();

        // Use cached version if it is up to date. Otherwise download it
        if (mapInfo.getTimestamp().getTime() == previousStamp) {
            // 2. Present this map
            mapCache.printBuildingTree();
            mapCache.clearDir(true);
            task.getCallback().onFinish(mapInfo.floorId);
            // removeFinishedTask calls processCurrentTask again. A run of up-to-date cached models
            // is therefore completed one after another within this same call stack.
            removeFinishedTask();
        } else {
            notifyStep(ZaltarenModelTask.ProcessingSteps.DOWNLOADING, 0, task);
            //3: if not the same, download and unwrap
            final FetchHandler<byte[]> fetchCbk = new FetchHandler<byte[]>() {
                @Override
                public void onSuccess(byte[] result) {
                    if (result == null) {
                        onFailure(CommunicationErrors.createConnectionError());
                        return;
                    }
                    // This shadows the outer mapInfo but refers to the same task's model.
                    MapInfo mapInfo = task.getBuildingModel();
                    // Save map model to disk from tmp dir
                    notifyStep(ZaltarenModelTask.ProcessingSteps.DOWNLOADING, 100, task);
                    notifyStep(ZaltarenModelTask.ProcessingSteps.INSTALLING, 0, task);

                    // 1. Write the downloaded archive
                    File dlMapZip = new File(mapCache.tmpDir, mapCache.mapInfo.buildingId + ".zip");
                    FileUtils.writeBytes(dlMapZip, result);
                    notifyStep(ZaltarenModelTask.ProcessingSteps.INSTALLING, 20, task);

                    // 2. Unzip
                    mapCache.unzipMapArchive();
                    notifyStep(ZaltarenModelTask.ProcessingSteps.INSTALLING, 40, task);

                    // 3. Write stamp
                    mapCache.writeGenerationStamp();
                    notifyStep(ZaltarenModelTask.ProcessingSteps.INSTALLING, 50, task);

                    // 4. Cleanup
                    mapCache.clearDir(false);

                    // 5. Rename temporal directory to building directory
                    mapCache.tmpBuildingDir.renameTo(mapCache.buildingDir);
                    // Log all dirs
                    mapCache.printBuildingTree();

                    // 6. Remove scaffolding
                    mapCache.clearDir(true);

                    // 7. Present the map
                    task.getCallback().onFinish(mapInfo.floorId);

                    // 8. Process next in queue
                    removeFinishedTask();
                }

                @Override
                public void onFailure(es.zaltaren.sdk.error.Error error) {
                    // A non-zero generation stamp means an earlier install of this building's
                    // model exists. onFinish is reported so that model can still be shown, and
                    // onError is reported only when no stamp was ever written.
                    long lastMapGeneration = mapCache.readGenerationStamp();
                    // Try to present any map, so user can see something
                    if ("-1".equals(mapInfo.buildingId)) {
                        task.getCallback().onError(mapInfo.floorId);
                    } else if (lastMapGeneration != 0) {
                        task.getCallback().onFinish(mapInfo.floorId);
                    } else {
                        task.getCallback().onError(mapInfo.floorId);
                    }

                    // The queue advances on failure as well as on success, so a failed download
                    // does not block the tasks behind it.
                    removeFinishedTask();
                }
            };

            // Download the model, or use the cached copy when the settings allow it
            String modelUrl = mapInfo.imageUrl.getValue();
            CommunicationService service = communicationModule;
            final CacheFetcher<byte[]> fetcher = new CacheFetcher<>(service.dataSource, ResourceLocator.INSTANCE.resolve(modelUrl), new ByteArrayResponseParser());
            fetcher.fetch(service.context, null, fetchCbk);
        }
    }

    public interface PrefetchModelOfBuildingInterface {
        void onFailure();

        void onProgress(float pct);

        void onSuccess(byte[] zipFileBinaryData);
    }


    /**
     * Every progress step is reported with the floor id of the task's model.
     */
    private static void notifyStep(ZaltarenModelTask.ProcessingSteps step, float percent, ZaltarenModelTask task) {
        task.getCallback().onStep(task.getBuildingModel().floorId, step, percent);
    }


    /**
     * This drops the finished head task, clears currentTask and starts the next queued task, if
     * any.
     */
    private void removeFinishedTask() {
        if (taskQueue.isEmpty()) return;

        taskQueue.remove(0);
        currentTask = ZaltarenModelTask.emptyTask();
        processCurrentTask();
    }

    /**
     * @return An instance of ZaltarenDataManager
     */
    public static ZaltarenDataManager getZaltarenDataManager() {
        return INSTANCE;
    }

    /**
     * Each call replaces all five dependencies on the shared instance, including with null if null
     * is passed.
     */
    public static synchronized void injectDependencies(
            CommunicationService communicationModule,
            DataManager cartographyService,
            Configuration configuration,
            CacheManager networkSettings,
            BuildingModelProvider modelCache) {
        INSTANCE.communicationModule = communicationModule;
        INSTANCE.cartographyService = cartographyService;
        INSTANCE.configuration = configuration;
        INSTANCE.networkSettings = networkSettings;
        INSTANCE.modelCache = modelCache;
    }

    /**
     * Stores the application context of the given context.
     */
    @Deprecated
    public final synchronized void initialize(Context context, String username) {
        // Only the context is used, and the application context is stored as in the
        // single-argument form.
        initialize(context.getApplicationContext());
    }

    /**
     * Stores the application context of the given context.
     */
    @Deprecated
    public final synchronized void initialize(Context context) {
        // Only the application context is kept, so this process-wide singleton never holds on to
        // an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Clears the cache where all communication with the server is dumped for a set amount of time.
     */
    @Deprecated
    public final void invalidateCache() {
        networkSettings.clear();
    }

    /**
     * Retrieves the {@link ZaltarenCalibrationManager} for the handling of calibrations.
     */
    @Deprecated
    public final ZaltarenCalibrationManager getCalibrationManager(ZaltarenBuilding mZaltarenBuilding) {
        return ZaltarenCalibrationManager.getInstance(mZaltarenBuilding.getWrapped());
    }

    /**
     * Adapts a collection callback to the list-based handler. Elements are copied into a new
     * ArrayList, a null collection becomes an empty list, and only the error code is forwarded on
     * failure.
     */
    private <T> es.zaltaren.sdk.utils.Handler<Collection<T>> toCollectionHandler(final ZaltarenResponseHandler<T> handler) {
        return new es.zaltaren.sdk.utils.Handler<Collection<T>>() {
            @Override
            public void onSuccess(Collection<T> arrayHandler) {
                List<T> temp;
                if (arrayHandler != null) {
                    temp = new ArrayList<>(arrayHandler);

                } else {
                    temp = new ArrayList<>();
                }
                handler.onListReceived(temp);
            }

            @Override
            public void onFailure(Error error) {
                handler.onErrorReceived(error.getCode(), null, null, null);
            }
        };

    }

    @Deprecated
    public final String getDashboardUrl() {
        return configuration.getDashboardURL();
    }


    /**
     * Returns the cache max age.
     *
     * @return max age time.
     */
    @Deprecated
    public final long getCacheMaxAge() {
        return configuration.getCacheMaxAge();
    }

    /**
     * Sets the cache max age.
     * @param cacheMaxAge time to be saved as max age.
     * @param timeUnit timeUnit of the previous value.
     */
    @Deprecated
    public final void setCacheMaxAge(int cacheMaxAge, TimeUnit timeUnit) {
        configuration.setCacheMaxAge(cacheMaxAge, timeUnit);
    }


    /**
     * Option keys 0, 1 and 2 are force download, custom field filters and filter mode. A missing
     * key keeps the default shown here.
     */
    private final class FetchOptions {

        boolean forceDownload = false;

        List<ZaltarenSearchManager.KeyValueFilter> customFieldsFilters = new ArrayList<>();
        ZaltarenSearchManager.FilterMode filterMode = ZaltarenSearchManager.DEFAULT_MODE;


        public FetchOptions(Map<Integer, Object> options) {
            if (options.containsKey(0)) {
                try {
                    forceDownload = (Boolean) options.get(0);
                } catch (ClassCastException e) {
                    throw new IllegalArgumentException("The FORCE_DOWNLOAD option value must be a boolean");
                }
            }
            if (options.containsKey(1)) {
                try {
                    // This unchecked cast only verifies that the value is a List. Element types
                    // are not checked here, and a null value leaves the filters null, which
                    // callers treat as no filter.
                    customFieldsFilters = (List<ZaltarenSearchManager.KeyValueFilter>) options.get(1);
                } catch (ClassCastException e) {
                    throw new IllegalArgumentException("The CUSTOM_FIELDS_FILTER option value must be a List<ZaltarenSearchManager.KeyValueFilter>");
                }
            }
            if (options.containsKey(2)) {
                try {
                    filterMode = (ZaltarenSearchManager.FilterMode) options.get(2);
                } catch (ClassCastException e) {
                    throw new IllegalArgumentException("The CUSTOM_FIELDS_FILTER_MODE option value must be a ZaltarenSearchManager.FilterMode");
                }
            }

        }

    }

}
