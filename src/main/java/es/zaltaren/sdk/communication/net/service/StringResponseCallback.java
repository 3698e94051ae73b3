/*
 * Adapts an OkHttp Callback to a ResultCallback.StringCallback while also being a StringCallback
 * itself. Network failure, a non-2xx response, a successful body, or a direct onError or onSuccess
 * call each post a Runnable to InternalComponents' main handler that invokes the wrapped callback,
 * so callers see results on that handler's thread. The body is read into a string on OkHttp's
 * thread before posting.
 */
package es.zaltaren.sdk.communication.net.service;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import es.zaltaren.sdk.communication.net.cache.CommunicationErrors;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.InternalComponents;

/**
 * Callback for obtaining a response.
 * It invokes its metodos on the main handler.
 */
public final class StringResponseCallback implements ResultCallback.StringCallback, Callback {

    final ResultCallback.StringCallback callback;

    public StringResponseCallback(ResultCallback.StringCallback callback) {
        this.callback = callback;
    }

    /**
     * Lets code holding this wrapper report a result itself and still get main-handler delivery.
     */
    @Override
    public void onError(final Error error) {
        InternalComponents.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onError(error);
            }
        });
    }

    @Override
    public void onSuccess(final String string) {
        InternalComponents.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(string);
            }
        });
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
        // Any status outside 200 to 299 becomes an HTTP error with the code, URL, method and
        // reason phrase; the body is not read.
        if (!response.isSuccessful()) {
            InternalComponents.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(CommunicationErrors.createHttpError(response.code(), call.request().url().toString(), call.request().method(), response.message()));
                }
            });
            response.close();
            return;
        }

        // Reading the whole body here, then closing, means the posted Runnable carries only the
        // string.
        final String bodyString = response.body().string();
        response.close();

        InternalComponents.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(bodyString);
            }
        });
    }
}
