/*
 * Defines the success and error callbacks that request methods report through; the two
 * subinterfaces fix the result type to a byte array or a string.
 */
package es.zaltaren.sdk.communication.net.service;

import es.zaltaren.sdk.error.Error;

/**
 * Callback for obtaining a result.
 *
 * @see StringResponseCallback
 */
public interface ResultCallback<T> {

    void onError(Error error);

    void onSuccess(T string);

    interface ByteArrayCallback extends ResultCallback<byte[]> {
    }

    interface StringCallback extends ResultCallback<String> {

    }
}
