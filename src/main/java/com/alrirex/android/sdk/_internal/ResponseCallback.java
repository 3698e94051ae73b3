package com.alrirex.android.sdk._internal;

/**
 * Receives the outcome of a REST call.
 */
public interface ResponseCallback<T> {

    void onSuccess(RestResponse<T> response);

    void onFailure(RequestError error);
}
