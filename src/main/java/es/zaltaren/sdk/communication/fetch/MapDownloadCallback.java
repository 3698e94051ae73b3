package es.zaltaren.sdk.communication.fetch;

import es.zaltaren.sdk.communication.net.settings.location.Cache;
import es.zaltaren.sdk.utils.Handler;
import es.zaltaren.sdk.utils.support.files.DelegatingErrorHandler;

import java.io.File;

// Notifies the file of the cache that has the given name, or null when there is no cache
public final class MapDownloadCallback extends DelegatingErrorHandler {

    /**
     * Error paths are handled by DelegatingErrorHandler through the errorHandler given to it.
     */
    final CommunicationService service;
    final Cache cache;
    final Handler callback;
    final String fileName;

    /**
     * @param errorHandler the handler that receives the errors.
     * @param callback     the callback to notify the file.
     */
    public MapDownloadCallback(CommunicationService service, Handler errorHandler, Cache cache, Handler callback, String fileName) {
        super(errorHandler);
        this.service = service;
        this.cache = cache;
        this.callback = callback;
        this.fileName = fileName;
    }

    @Override
    public final void onSuccess(Object data) {
        // The downloaded data is ignored. The callback gets the file at the cache directory plus
        // fileName, or null when there is no cache.
        callback.onSuccess(cache == null ? null : new File(cache.getDirectory(), fileName));
    }
}
