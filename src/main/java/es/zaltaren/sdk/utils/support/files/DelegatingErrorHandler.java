/*
 * An abstract Handler that forwards failures to another handler and leaves success handling to
 * subclasses; a null delegate makes failures drop silently.
 */
package es.zaltaren.sdk.utils.support.files;

import es.zaltaren.sdk.utils.Handler;

public abstract class DelegatingErrorHandler<T> implements Handler<T> {

    @SuppressWarnings("unused")
    private static final String TAG = DelegatingErrorHandler.class.getSimpleName();

    /**
     * Raw Handler type, so the forwarding call below needs the unchecked suppression.
     */
    private final Handler delegate;

    public DelegatingErrorHandler(Handler delegate) {
        this.delegate = delegate;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onFailure(es.zaltaren.sdk.error.Error error) {
        if (delegate != null)
            delegate.onFailure(error);
    }
}
