package es.zaltaren.sdk.utils;

import es.zaltaren.sdk.error.Error;

/**
 * Receives the result of an asynchronous call: one of its two methods is called once.
 */
public interface Handler<T> {

    /**
     * Ignores both the result and the error.
     */
    Handler EMPTY_HANDLER = new Handler() {
        @Override
        public void onSuccess(Object object) {
        }

        @Override
        public void onFailure(Error error) {
        }
    };

    void onSuccess(T object);

    void onFailure(Error error);
}
