/*
 * An abstract Handler that forwards successful responses to another handler and leaves failure
 * handling to subclasses; a null delegate makes successes drop silently.
 */
package es.zaltaren.sdk.utils.support.files;

import es.zaltaren.sdk.utils.Handler;

public abstract class DelegatingSuccessHandler<T> implements Handler<T> {

    @SuppressWarnings("unused")
    private static final String TAG = DelegatingSuccessHandler.class.getSimpleName();

    /**
     * Typed as Handler<? super T>, so a handler of any supertype of T can receive the response.
     */
    private final Handler<? super T> delegate;

    public DelegatingSuccessHandler(Handler<? super T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onSuccess(T response) {
        if (delegate != null)
            delegate.onSuccess(response);
    }
}
