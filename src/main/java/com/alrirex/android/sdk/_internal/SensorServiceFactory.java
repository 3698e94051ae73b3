/*
 * Central factory for the service's collaborators: processing manager, log tags, scan controller,
 * REST client, session store, remote config, watchdog and connectivity manager. Most methods wrap
 * a constructor or a lookup on a ServiceContext. createApiClient also enables or disables HTTP
 * body logging, depending on whether the IAWire tag is loggable at verbose level when it runs.
 */
package com.alrirex.android.sdk._internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.alrirex.algorithm.ClientProcessingManager;
import com.alrirex.android.sdk.internal.DeviceWatchdog;

import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public final class SensorServiceFactory {

    /**
     * One builder instance, created at class load and returned on every call to getDefaultState.
     */
    private static StorageFactory defaultState = new StorageFactory.StorageFactoryBuilder();

    public static ClientProcessingManager createProcessingManager(ProcessingOptions opts) {
        return new ClientProcessingManager(opts);
    }

    public static LogTags createLogTags(ServiceContext service) {
        return LogTags.getInstance(service.context);
    }

    public static ScanController createScanController(ServiceContext service) {
        return new ScanController(service, service.scanHandler, service.scanSettings);
    }

    /**
     * Key and secret are checked for emptiness through Preconditions.checkNotEmpty before the
     * client is returned.
     */
    public static ApiClient createApiClient(String baseUrl, String apiKey, String apiSecret, String userAgent) {
        ApiRequestBuilder restClient = new ApiRequestBuilder(baseUrl, userAgent);

        restClient.apiKey = Preconditions.checkNotEmpty(apiKey, "apiKey must be non empty");
        restClient.apiSecret = Preconditions.checkNotEmpty(apiSecret, "apiSecret must be non empty");
        LogSettings.wireTag = "IAWire";
        // Attach or detach the wire logging interceptor to match the current log level
        boolean wireLogging = LogLevels.isLoggable("IAWire", Log.VERBOSE);
        // OkHttpClient instances are immutable, so adding the interceptor means rebuilding the
        // client from newBuilder and replacing the stored reference. Level.BODY logs both headers
        // and bodies.
        if (wireLogging && restClient.wireInterceptor == null) {
            restClient.wireInterceptor = new HttpLoggingInterceptor();
            restClient.wireInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            restClient.httpClient = restClient.httpClient.newBuilder().addInterceptor(restClient.wireInterceptor).build();
        } else if (!wireLogging && restClient.wireInterceptor != null) {
            OkHttpClient.Builder httpClientBuilder = restClient.httpClient.newBuilder();
            httpClientBuilder.interceptors().remove(restClient.wireInterceptor);
            restClient.wireInterceptor = null;
            restClient.httpClient = httpClientBuilder.build();
        }

        return restClient;
    }

    public static ApiSession createStore() {
        return new ApiSession();
    }


    public static StorageFactory getDefaultState() {
        return defaultState;
    }


    public static RemoteConfig createRemoteConfig(JSONObject jsonObject) {
        return new RemoteConfig(jsonObject);
    }

    public static DeviceWatchdog createDeviceWatchdog(ServiceContext sensorService) {
        return new DeviceWatchdog(sensorService);
    }

    /**
     * getSystemService returns Object, hence the cast to ConnectivityManager.
     */
    public static ConnectivityManager getConnectivityManager(ServiceContext sensorService) {
        return (ConnectivityManager) sensorService.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }


}
