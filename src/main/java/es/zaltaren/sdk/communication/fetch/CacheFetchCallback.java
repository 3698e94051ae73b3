/*
 * Receives the raw bytes of a download made for a CacheFetcher and writes them to that fetcher's
 * cache. It then hands a converted value to the handler. On error it lets the fetcher choose
 * between its cached copy and a failure.
 */
package es.zaltaren.sdk.communication.fetch;

import es.zaltaren.sdk.communication.net.Calibration;
import es.zaltaren.sdk.communication.net.service.ResultCallback;
import es.zaltaren.sdk.error.Error;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class CacheFetchCallback implements ResultCallback.ByteArrayCallback {
    final CacheFetcher fetcher;
    final FetchHandler handler;
    final Calibration cached;

    public CacheFetchCallback(final CacheFetcher fetcher, final Calibration cached, final FetchHandler handler) {
        this.fetcher = fetcher;
        this.cached = cached;
        this.handler = handler;
    }

    @Override
    public final void onError(Error error) {
        fetcher.handleError(error, cached, handler);
    }

    @Override
    public final void onSuccess(byte[] bytes) {
        InputStream bodyToStore = new ByteArrayInputStream(bytes);
        if (fetcher.cacheKey != null && !fetcher.cacheKey.isEmpty() && fetcher.cache != null) {
            fetcher.cache.store(fetcher.cacheKey, bodyToStore);
        }
        if (handler != null) {
            // A second stream is built over the same bytes, so the stream given to the cache and
            // the one given to the handler each start at the first byte, however far the other was
            // read.
            InputStream bodyToHandler = new ByteArrayInputStream(bytes);
            fetcher.deliver(bodyToHandler, handler);
        }
    }
}
