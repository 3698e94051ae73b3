package es.zaltaren.sdk;

import android.content.Context;

import es.zaltaren.sdk.communication.CommunicationManager;
import es.zaltaren.sdk.communication.HttpRequestExecutor;
import es.zaltaren.sdk.communication.fetch.BuildingModelProvider;
import es.zaltaren.sdk.communication.fetch.BuildingModelProviderFactory;
import es.zaltaren.sdk.communication.fetch.CommunicationService;
import es.zaltaren.sdk.communication.fetch.DataManager;
import es.zaltaren.sdk.communication.cache.DiskCacheManager;
import es.zaltaren.sdk.communication.fetch.credentials.Credentials;
import es.zaltaren.sdk.communication.net.http.ResponseReader;
import es.zaltaren.sdk.communication.net.service.ApiClient;
import es.zaltaren.sdk.directions.DirectionsManager;
import es.zaltaren.sdk.directions.routing.DirectionsManagerImpl;
import es.zaltaren.sdk.internal.InternalComponents;
import es.zaltaren.sdk.location.LocationManager;
import es.zaltaren.sdk.navigation.NavigationManager;
import es.zaltaren.sdk.navigation.internal.NavigationManagerImpl;
import es.zaltaren.sdk.realtime.RealTimeManager;
import es.zaltaren.sdk.realtime.internal.RealTimeManagerImpl;
import es.zaltaren.sdk.realtime.internal.RealTimePoller;
import es.zaltaren.sdk.utils.support.BundleUtils;
import es.zaltaren.sdk.utils.support.CredentialsStore;
import es.zaltaren.sdk.v1.CalibrationRecorder;
import es.zaltaren.sdk.v1.ZaltarenDataManager;
import es.zaltaren.sdk.v1.ZaltarenLogin;

/**
 * Static entry point holding the single set of managers built by init(Context). Accessors throw
 * IllegalStateException until init has run, and most also need an account email.
 */
public class ZaltarenSdk {

    private static final String TAG = ZaltarenSdk.class.getSimpleName();

    private static CommunicationManager communicationManagerInstance;
    private static Configuration configuration;
    private static LocationManager locationManager;
    private static LocationManager simulatedLocationManager;
    private static RealTimeManager realtimeManager;
    private static DirectionsManager directionsManager;
    private static NavigationManager navigationManager;
    private static Context appContext;
    private static long deviceId;
    public static ApiClient httpClient;


    public static CommunicationManager communicationManager() {
        return requireCredentials(communicationManagerInstance);
    }

    /**
     * Needs only init, not credentials, so callers can set credentials through the returned
     * configuration.
     */
    public static Configuration configuration() {
        return requireInitialized(configuration);
    }

    /**
     * Return the global DirectionsManager instance.
     *
     * @return the DirectionsManager instance if the SDK was initialized
     * with the method ZaltarenSdk.init().
     *
     * The method will throw an Illegal State Exception if the SDK was not initialized.
     *
     */
    public static DirectionsManager directionsManager() {
        return requireCredentials(directionsManager);
    }

    /**
     * Return the global LocationManager instance.
     *
     * @return the LocationManager instance if the SDK was initialized
     * with the method ZaltarenSdk.init().
     *
     * The method will throw an Illegal State Exception if the SDK was not initialized.
     *
     */
    public static LocationManager locationManager() {
        // A simulated manager takes precedence and is returned even before init or without
        // credentials.
        if(simulatedLocationManager != null){
            return simulatedLocationManager;
        }
        return requireCredentials(locationManager);
    }


    public static NavigationManager navigationManager() {
        return requireCredentials(navigationManager);
    }

    /**
     * A setter for a local LocationManager instance. Used for synthetic location sources.
     * @param locationManager the simulated location manager, or null to use the real one.
     */
    public static void setSimulatedLocationManager(LocationManager locationManager){
        simulatedLocationManager = locationManager;
    }

    /**
     * Returns if SDK is using real location or a simulated one
     * @return true if using simulated data; false otherwise
     */
    public static boolean isUsingSimulatedLocationManager(){
        return simulatedLocationManager != null;
    }

   public static RealTimeManager realtimeManager() {
        return requireCredentials(realtimeManager);
    }

    /**
     * Initialize Zaltaren SDK.
     *
     * It must be called before any RealTimeManager, CommunicationManager or LocationManager usage.
     */
    public static void init(Context context) {

        // appContext marks that init has run, so later calls do nothing, even with a different
        // context.
        if(ZaltarenSdk.appContext != null) return;

        initializeSituamHttpDependencies(context);

        // Stored credentials, if found, are applied after those set during setup, so they take
        // effect last.
        Credentials credentials = getCredentials();

        if (credentials != null) {
            configuration.setApiKey(credentials.email, credentials.apiKey);
        }

        ZaltarenSdk.deviceId = BundleUtils.getDeviceId(context);
        // Runs last because it needs the data manager built during setup.
        clearCache();
    }

    private static void initializeSituamHttpDependencies(final Context context) {
        // The application context is stored so that the static field does not hold on to an
        // Activity.
        ZaltarenSdk.appContext = context.getApplicationContext();

        ZaltarenSdk.httpClient = new ApiClient();
        // One ApiClient and one executor are shared by realtime polling and the communication
        // service.
        HttpRequestExecutor httpRequestExecutor = new HttpRequestExecutor(ZaltarenSdk.httpClient);

        final DiskCacheManager cacheManager = new DiskCacheManager(context);
        BuildingModelProvider buildingModelProvider = BuildingModelProviderFactory.create(cacheManager);

        CommunicationService communicationService = new CommunicationService(ZaltarenSdk.appContext, ZaltarenSdk.httpClient, httpRequestExecutor, cacheManager);
        // Must run before the main handler and the location manager are read from
        // InternalComponents below.
        InternalComponents.initialize(context, communicationService, cacheManager);

        ResponseReader responseReader = new ResponseReader();
        RealTimePoller realTimePoller = new RealTimePoller(context, InternalComponents.getMainHandler(), httpRequestExecutor, responseReader);
        realtimeManager = new RealTimeManagerImpl(realTimePoller);

        DataManager dataManager = new DataManager(ZaltarenSdk.appContext, communicationService, cacheManager);
        communicationManagerInstance = dataManager;

        locationManager = InternalComponents.getLocationManager();
        directionsManager = new DirectionsManagerImpl(context, communicationService);
        navigationManager = new NavigationManagerImpl();
        // Configuration shares the communication service and cache manager, so its setters act on
        // the same instances the managers use.
        configuration = new Configuration(communicationService, ZaltarenSdk.httpClient, cacheManager);

        CalibrationRecorder.setCommunicator(communicationService);

        // The v1 classes are given the same instances, so both APIs work on one shared state.
        ZaltarenDataManager.getZaltarenDataManager().initialize(context);
        ZaltarenDataManager.injectDependencies(communicationService, dataManager, configuration, cacheManager, buildingModelProvider);
        ZaltarenLogin.injectDependencies(communicationService);
        // configuration is already assigned above, so configuration() does not throw here. Single
        // spaces are non-empty and pass setUserPass validation.
        ZaltarenSdk.configuration().setUserPass(" ", " ");
    }

    private static Credentials getCredentials(){
        new CredentialsStore();
        Credentials credentials = CredentialsStore.loadCredentials(ZaltarenSdk.appContext);
        return credentials;
    }

    /**
     * Has no effect.
     *
     * @param mode            debug mode.
     * @param debugDir Directory for debugging file outputs.
     */
    public static void setDebugOption(int mode, final String debugDir) {
    }

    public static String getVersion() {
        return "2.9.0 (build 20170918_133938)";
    }

    /**
     * Returns the device id of the Android Phone.
     *
     * @return device id of the Android Phone.
     */
    public static long getDeviceID() {
        // appContext is the init check here, because deviceId is a primitive that reads 0 before
        // init.
        requireInitialized(appContext);
        return deviceId;
    }

    /** Requires that the user is logged. If not throws IllegalStateException*/
    private static <T> T requireCredentials(T t) {
        // The init check comes first, so an uninitialized SDK reports that rather than missing
        // credentials.
        requireInitialized(t);
        if (ZaltarenSdk.configuration().currentEmailAccount() == null) {
            throw new IllegalStateException("Zaltaren SDK has no credentials");
        }
        return t;
    }

    /** Requires that the sdk is initialized. If not throws IllegalStateException*/
    private static <T> T requireInitialized(T t) {
        if (t == null) {
            throw new IllegalStateException("Zaltaren SDK must be initialized by calling ZaltarenSDK.init(Context)");
        }
        return t;
    }

    /**
     * Relies on the communication manager being the DataManager created during setup, otherwise
     * the cast fails.
     */
    private static void clearCache() {
       ((DataManager) communicationManagerInstance).clearCaches();
    }
}
