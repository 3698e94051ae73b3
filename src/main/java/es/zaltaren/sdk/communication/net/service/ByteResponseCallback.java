/*
 * Adapts an OkHttp Callback to a ResultCallback.ByteArrayCallback. Network failures and non-2xx
 * responses become communication errors, and a successful body is read fully into memory; each
 * outcome reaches the wrapped callback through a Runnable posted to InternalComponents' main
 * handler.
 */
package es.zaltaren.sdk.communication.net.service;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import es.zaltaren.sdk.communication.net.cache.CommunicationErrors;
import es.zaltaren.sdk.internal.InternalComponents;

/**
 * Callback for obtaining a response.
 * It invokes its metodos on the main handler.
 */
final class ByteResponseCallback implements Callback {

    private final ResultCallback.ByteArrayCallback callback;

    ByteResponseCallback(ResultCallback.ByteArrayCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(Call call, final IOException exception) {
        InternalComponents.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onError(CommunicationErrors.createIoError(exception));
            }
        });
    }

    @Override
    public void onResponse(final Call call, final Response response) throws IOException {
        // isSuccessful covers codes 200 to 299; anything else, such as a 404, becomes an HTTP
        // error carrying the code, URL and method.
        if (!response.isSuccessful()) {
            InternalComponents.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(CommunicationErrors.createHttpError(response.code(), call.request().url().toString(), call.request().method(), response.message()));
                }
            });
            // The response is closed right after posting; the Runnable only reads the code,
            // message and request.
            response.close();
            return;
        }

        // The bytes are read on OkHttp's thread before closing, so the posted Runnable holds only
        // the array.
        final byte[] bytes = response.body().bytes();
        response.close();

        InternalComponents.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(bytes);
            }
        });
    }

}
