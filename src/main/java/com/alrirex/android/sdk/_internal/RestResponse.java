package com.alrirex.android.sdk._internal;

/**
 * Result of a REST call together with the {@link HttpResponse} it came from.
 *
 * @param <R>
 *          Return type of the response
 */
public final class RestResponse<R> {

    private final boolean success;
    public final R result;
    private final RequestError error;
    private HttpResponse response;

    /**
     * Always builds a successful response: success is true and error stays null, so toString
     * prints error=null.
     */
    public RestResponse(HttpResponse response, R result) {
        this.success = true;
        this.result = result;
        this.error = null;
        this.response = response;
    }

    @Override
    public final String toString() {
        return "RestResponse{" +
                "success=" + success +
                ", result=" + result +
                ", response=" + response +
                ", error=" + error +
                '}';
    }
}
