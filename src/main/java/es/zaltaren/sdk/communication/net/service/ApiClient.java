/*
 * Sends authenticated HTTP requests through one shared OkHttp client and delivers the results
 * asynchronously through callbacks. Each public request method first asks the AuthClient whether
 * credentials are set and, if not, reports an authentication error without touching the network;
 * otherwise it builds a Request and enqueues it, wrapping the caller's callback in a
 * StringResponseCallback or ByteResponseCallback. The client is built with the AuthClient's
 * authenticator and auth interceptor, so tokens are attached and refreshed beneath these methods.
 * setCacheEnabled swaps the client field, and only requests enqueued afterwards use the new
 * client.
 */
package es.zaltaren.sdk.communication.net.service;

import es.zaltaren.sdk.communication.net.cache.CommunicationErrors;
import es.zaltaren.sdk.communication.net.service.cache.HttpCache;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class ApiClient {

    private static final String TAG = ApiClient.class.getSimpleName();
    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    /**
     * Its authenticator and interceptor go into every client this class builds, and its
     * credentials decide whether any request is sent at all.
     */
    public final AuthClient authClient = new AuthClient();
    public boolean cacheEnabled;
    /**
     * Replaced by createClient and setCacheEnabled; each request method reads the current value
     * when it enqueues its call.
     */
    private OkHttpClient client;

    public ApiClient() {
        createClient();
    }

    /**
     * Copies each map entry into an OkHttp Headers; an empty map gives a request with no extra
     * headers.
     */
    private static Headers toHeaders(Map<String, String> headers) {
        Headers.Builder builder = new Headers.Builder();
        for (Map.Entry<String, String> pair : headers.entrySet()) {
            builder.add(pair.getKey(), pair.getValue());
        }
        return builder.build();
    }

    private static HttpUrl toHttpUrl(String path, Map<String, String> params) {
        HttpUrl parse = HttpUrl.parse(path);
        if (parse == null)
            throw new IllegalArgumentException(path + " is not a valid url");
        HttpUrl.Builder httpUrl = parse.newBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            httpUrl.addQueryParameter(param.getKey(), param.getValue());
        }
        return httpUrl.build();
    }

    /**
     * Interceptors run in the order added: RequestInterceptor, then the auth interceptor that adds
     * the bearer header in token mode, then logging; OkHttp consults the authenticator when a
     * response is 401. The method both stores the client in the field and returns it.
     */
    private OkHttpClient createClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .authenticator(authClient.authenticator)
                .addInterceptor(new RequestInterceptor())
                .addInterceptor(authClient.authInterceptor)
                .addInterceptor(HttpLogging.createLoggingInterceptor());
        return client = builder.build();
    }

    public final void getBytes(final String url, final ResultCallback.ByteArrayCallback callback) {
        // Byte downloads send no extra headers or query parameters; url is the full URL.
        Map<String, String> headers = Collections.emptyMap();
        Map<String, String> params = Collections.emptyMap();

        if (!authClient.hasCredentials()) {
            callback.onError(CommunicationErrors.createAuthError("No credentials set"));
            return;
        }

        Request request = new Request.Builder()
                .headers(toHeaders(headers))
                .url(toHttpUrl(url, params))
                .build();
        // ByteResponseCallback turns the response into bytes or an error and posts the outcome to
        // the main handler.
        client.newCall(request).enqueue(new ByteResponseCallback(callback));
    }


    /**
     * Shortcut for a JSON body with no extra headers or query parameters; a null params sends an
     * empty body.
     */
    public final void requestWithBody(String httpMethod, String path, String params, ResultCallback.StringCallback callback) {
        sendRequest(httpMethod, path, params, jsonMediaType.toString(), Collections.emptyMap(), Collections.emptyMap(), callback);
    }

    public final void sendRequest(String httpMethod, String path, String params, String contentType, Map<String, String> headers, Map<String, String> getParams, ResultCallback.StringCallback callback) throws IllegalArgumentException {
        if (!authClient.hasCredentials()) {
            callback.onError(CommunicationErrors.createAuthError("No credentials set"));
            return;
        }

        RequestBody body;
        // A null body string still yields a zero-length body, because OkHttp's method() rejects a
        // null body for methods such as POST; contentType is not parsed in this case.
        if (params == null) {
            body = RequestBody.create(null, new byte[0]);
        } else {
            MediaType mediaType = MediaType.parse(contentType);
            if (mediaType == null)
                throw new IllegalArgumentException("contentType is invalid");

            body = RequestBody.create(mediaType, params);
        }
        Request.Builder call = new Request.Builder()
                .url(toHttpUrl(path, getParams))
                .headers(toHeaders(headers))
                .method(httpMethod, body);

        // Reads the field once so building and enqueuing use the same client even if
        // setCacheEnabled replaces it meanwhile.
        OkHttpClient client = this.client;
        client.newCall(call.build()).enqueue(new StringResponseCallback(callback));
    }

    /**
     * Sends a multipart form POST: each params entry becomes a text field and each file a part
     * under the same form name, with its file name and type text/plain. The path goes straight to
     * Request.Builder.url rather than through toHttpUrl, so an invalid URL fails there.
     */
    public final void uploadFiles(String path, Map<String, String> params, String name, List<File> files, ResultCallback.StringCallback callback) {
        if (!authClient.hasCredentials()) {
            callback.onError(CommunicationErrors.createAuthError("No credentials set"));
            return;
        }

        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        for (Map.Entry<String, String> pair : params.entrySet()) {
            bodyBuilder.addFormDataPart(pair.getKey(), pair.getValue());
        }

        for (File file : files) {
            bodyBuilder.addFormDataPart(name, file.getName(),
                    RequestBody.create(MediaType.parse("text/plain"), file));
        }

        Request request = new Request.Builder()
                .url(path)
                .post(bodyBuilder.build())
                .build();

        client.newCall(request).enqueue(new StringResponseCallback(callback));
    }

    public final void getWithParams(String path, Map<String, String> headers, Map<String, String> params, ResultCallback.StringCallback callback) {
        if (!authClient.hasCredentials()) {
            callback.onError(CommunicationErrors.createAuthError("No credentials set"));
            return;
        }

        // Request.Builder defaults to GET when no method is set, so this sends a GET with the
        // caller's headers and query parameters.
        Request request = new Request.Builder()
                .headers(toHeaders(headers))
                .url(toHttpUrl(path, params))
                .build();
        client.newCall(request).enqueue(new StringResponseCallback(callback));
    }

    /**
     * Enables the http cache, or rebuilds the client without it.
     *
     * @param enabled
     */
    public synchronized void setCacheEnabled(boolean enabled) {
        // Enabling wraps the current client through HttpCache.attach; disabling builds a fresh
        // client, which carries nothing that attach added. The lock covers only calls of this
        // method; request methods read the field without it.
        if (enabled) {
            client = HttpCache.attach(client);
            cacheEnabled = true;
        } else {
            client = createClient();
            cacheEnabled = false;
        }
    }

}
