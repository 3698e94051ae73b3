/*
 * Fetches a text resource as a T, preferring a key-addressed cache and otherwise sending a GET to
 * the URL the Resolver builds. Downloaded text is cached as bytes. Cached and downloaded data both
 * pass through parseAndDeliver, which reads the stream into a String with requestConverter and
 * then parses it. A successful download is delivered on the Android main looper, while cached data
 * and offline failures are delivered on the thread that called fetch.
 */
package es.zaltaren.sdk.communication.fetch;

import android.content.Context;
import android.os.Looper;

import es.zaltaren.sdk.communication.net.Calibration;
import es.zaltaren.sdk.communication.net.settings.location.Cache;
import es.zaltaren.sdk.communication.net.http.Converter;
import es.zaltaren.sdk.communication.net.cache.CommunicationErrors;
import es.zaltaren.sdk.communication.net.http.ResponseReader;
import es.zaltaren.sdk.communication.net.json.ResponseParser;
import es.zaltaren.sdk.communication.net.service.ApiClient;
import es.zaltaren.sdk.communication.net.service.ResourceLocator;
import es.zaltaren.sdk.communication.net.service.ResultCallback;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;
import es.zaltaren.sdk.utils.support.BundleUtils;
import es.zaltaren.sdk.utils.support.ParameterBag;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;

import org.json.JSONException;

class ResourceFetcher<T> {
    static final String LOG_TAG = ResourceFetcher.class.getSimpleName();
    private final ApiClient client;
    String cacheKey = null;
    Cache<InputStream> cache = null;
    private ResourceLocator.Resolver resolver;
    private Converter<String> requestConverter = null;
    ResponseParser<? extends T> parser;

    ResourceFetcher(ApiClient client, ResourceLocator.Resolver resolver) {
        // The short constructor disables caching and supplies no parser, so each fetch downloads
        // and delivers onSuccess(null).
        this(client, resolver, null, null, new ResponseReader(), null);
    }

    ResourceFetcher(ApiClient client, ResourceLocator.Resolver resolver, String cacheKey, Cache<InputStream> cache, Converter<String> requestConverter, ResponseParser<? extends T> parser) {
        this.client = client;
        this.cacheKey = cacheKey;
        this.resolver = resolver;
        this.requestConverter = requestConverter;
        this.cache = cache;
        this.parser = parser;
    }

    /**
     * The parser argument shadows the field, and callers pass the field itself. A JSONException
     * from parsing becomes a parse error instead of reaching the caller.
     */
    private void parseAndDeliver(ResponseParser<? extends T> parser, InputStream inputStream, Handler<? super T> handler) {
        try {
            if (parser != null) {
                handler.onSuccess(parser.parse(requestConverter.convert(inputStream)));
            } else {
                handler.onSuccess(null);
            }
        } catch (JSONException e) {
            handler.onFailure(CommunicationErrors.createParseError(e));
        }
    }

    private void handleError(Error error, Calibration<InputStream> cachedResult, Handler<? super T> handler) {
        new StringBuilder("fetch: server error response: ").append(error);
        // A 500 with cached data delivers the cached copy, while a 403 fails even when cached data
        // exists; handler is non-null because fetch returns early for null.
        if (cachedResult != null && cachedResult.data != null
                && (error.getCode() < 400 || error.getCode() > 499)) {
            // Deliver the cached result unless the request itself was rejected (4xx)
            parseAndDeliver(parser, cachedResult.data, handler);
        } else {
            handler.onFailure(error);
        }
    }

    final void fetch(Context context, String[] resourceAttributes,
                     ParameterBag parameterBag,
                     final Handler<? super T> handler) {
        if (handler == null)
        // No need to do anything if the result is ignored
        {
            return;
        }
        if (parameterBag == null) {
            parameterBag = ParameterBag.EMPTY;
        }
        boolean forceDownload = parameterBag.get(Boolean.class, "force_download", Boolean.FALSE);
        // server_first is ignored when force_download is set, since force_download already skips
        // the cache read.
        boolean serverFirst = !forceDownload && parameterBag.get(Boolean.class, "server_first", Boolean.FALSE);
        // Try first to get it from the cache
        Calibration<InputStream> cachedResult = !forceDownload && cacheKey != null && !cacheKey.isEmpty() && cache != null
                ? cache.load(cacheKey) : null;
        // Use the cached copy only if it is fresh (or we are offline) and the server is not preferred
        if ((cachedResult == null || (cachedResult.stale && BundleUtils.isOnline(context))) || serverFirst) {
            // Check online status and return if not online
            if (!BundleUtils.isOnline(context)) {
                // Offline with a non-null cachedResult reaches this point only when server_first
                // is set, so the connection error can still yield the cached copy.
                handleError(CommunicationErrors.createConnectionError(), cachedResult, handler);
                return;
            }
            // Download the resource
            String url = resolver.resolve(resourceAttributes);
            client.getWithParams(url, Collections.<String, String>emptyMap(), Collections.<String, String>emptyMap(), new ResultCallback.StringCallback() {
                @Override
                public final void onSuccess(final String body) {
                    // The text is re-encoded with the platform default charset before caching, so
                    // a later cache read yields these bytes rather than the bytes the server sent.
                    byte[] bytes = body.getBytes();
                    if (cacheKey != null && !cacheKey.isEmpty() && cache != null) {
                        cache.store(cacheKey, new ByteArrayInputStream(bytes));
                    }
                    // Parsing and the handler call are posted to the main looper, so the handler
                    // runs on the UI thread whichever thread invokes this callback.
                    new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public final void run() {
                            parseAndDeliver(parser, new ByteArrayInputStream(body.getBytes()), handler);
                        }
                    });
                }

                @Override
                public final void onError(final Error error) {
                    // A network failure reuses the cachedResult captured at the start of fetch,
                    // which may still be delivered.
                    handleError(error, cachedResult, handler);
                }
            });
        } else {
            // Parse and handle
            parseAndDeliver(parser, cachedResult.data, handler);
        }
    }

}
