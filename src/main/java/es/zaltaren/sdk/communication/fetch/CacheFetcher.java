/*
 * Loads a resource as bytes, either from a key-addressed InputStream cache or from the network,
 * turns it into an F with the supplied Converter and passes it to a Handler. fetch chooses between
 * the cached copy and a download from the force_download and server_first flags, the staleness of
 * the copy and connectivity. A successful download is stored under the cache key before delivery.
 * CacheFetchCallback uses handleError, deliver and the package-private cacheKey and cache fields,
 * so their rules apply to both download callbacks.
 */
package es.zaltaren.sdk.communication.fetch;

import android.content.Context;

import es.zaltaren.sdk.communication.net.Calibration;
import es.zaltaren.sdk.communication.net.settings.location.Cache;
import es.zaltaren.sdk.communication.net.http.Converter;
import es.zaltaren.sdk.communication.net.cache.CommunicationErrors;
import es.zaltaren.sdk.communication.net.service.ApiClient;
import es.zaltaren.sdk.communication.net.service.ResultCallback;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;
import es.zaltaren.sdk.utils.support.BundleUtils;
import es.zaltaren.sdk.utils.support.ParameterBag;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class CacheFetcher<F> {
    private static final String LOG_TAG = CacheFetcher.class.getSimpleName();

    public final ApiClient client;

    public String url;
    String cacheKey = null;
    Cache<InputStream> cache = null;

    private Converter<? extends F> converter = null;

    public CacheFetcher(ApiClient client, String url, Converter<? extends F> converter) {
        // This constructor leaves cacheKey and cache null, so getCached returns null and every
        // fetch downloads, or fails when offline.
        this(client, url, null, null, converter);
    }

    public CacheFetcher(ApiClient client, String url, String cacheKey, Cache<InputStream> cache, Converter<? extends F> converter) {
        this.client = client;
        this.url = url;
        this.cacheKey = cacheKey;
        this.cache = cache;
        this.converter = converter;
    }

    /**
     * Returns null when caching is off. Otherwise it returns whatever the cache gives for the key,
     * and fetch treats null from the cache as no copy.
     */
    public final Calibration<InputStream> getCached() {
        if (cacheKey != null && !cacheKey.isEmpty() && cache != null) {
            return cache.load(cacheKey);
        }
        return null;
    }

    public final void fetch(Context context, ParameterBag parameterBag, final Handler<? super F> handler) {
        // Without a handler there is nothing to deliver, so neither a cache read nor a download
        // happens.
        if (handler == null) return;
        if (parameterBag == null) {
            parameterBag = ParameterBag.EMPTY;
        }
        boolean forceDownload = parameterBag.get(Boolean.class, "force_download", Boolean.FALSE);
        // force_download wins: it skips the cache read and forces serverFirst to false.
        boolean serverFirst = !forceDownload && parameterBag.get(Boolean.class, "server_first", Boolean.FALSE);
        // Try first to get it from the cache
        Calibration<InputStream> cachedResult = forceDownload ? null : getCached();
        // Use the cached copy only if it is fresh (or we are offline) and the server is not preferred
        if ((cachedResult == null || cachedResult.stale && BundleUtils.isOnline(context)) || serverFirst) {
            // Check online status and return if not online
            if (!BundleUtils.isOnline(context)) {
                // A non-null cachedResult can reach this point only when serverFirst is set, so
                // handleError may still deliver that copy instead of failing.
                handleError(CommunicationErrors.createConnectionError(), cachedResult, handler);
                return;
            }
            // Download the resource

            client.getBytes(url, new ResultCallback.ByteArrayCallback() {
                @Override
                public final void onSuccess(final byte[] body) {
                    InputStream bodyToStore = new ByteArrayInputStream(body);
                    if (cacheKey != null && !cacheKey.isEmpty() && cache != null) {
                        cache.store(cacheKey, bodyToStore);
                    }
                    if (handler != null) {
                        InputStream bodyToHandler = new ByteArrayInputStream(body);
                        deliver(bodyToHandler, handler);
                    }
                }

                @Override
                public final void onError(final Error error) {
                    handleError(error, cachedResult, handler);
                }
            });

        } else {
            // Parse and handle
            deliver(cachedResult.data, handler);
        }
    }

    /**
     * Falls back to cached data for any error code outside 400–499. A 503 delivers the cached
     * copy, while a 404 calls onFailure even if a copy exists. Nothing happens when handler is
     * null.
     */
    public final void handleError(Error error, Calibration<InputStream> cachedResult, Handler<? super F> handler) {
        if (handler != null) {
            // Fall back to the cached result unless the request itself was rejected (4xx)
            if (cachedResult != null && cachedResult.data != null
                    && (error.getCode() < 400 || error.getCode() > 499)) {
                // If so deliver the cached result and ignore the error
                deliver(cachedResult.data, handler);
            } else {
                handler.onFailure(error);
            }
        }
    }

    public final void deliver(InputStream is, Handler<? super F> handler) {

        // Without a converter the handler still gets onSuccess, with null; the stream is not
        // closed here.
        F value = converter != null ? converter.convert(is) : null;
        handler.onSuccess(value);
    }

}
