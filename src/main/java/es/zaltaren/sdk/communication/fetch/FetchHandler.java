package es.zaltaren.sdk.communication.fetch;

import es.zaltaren.sdk.utils.Handler;

/**
 * Callback for result of FETCH operation.
 * @param <T>  The type of value
 */
public interface FetchHandler<T> extends Handler<T> {
}
