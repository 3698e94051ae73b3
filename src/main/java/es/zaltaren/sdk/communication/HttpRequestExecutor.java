/*
 * Validates an HttpRequest and passes it to an ApiClient, using getWithParams for GET and
 * sendRequest for POST or PUT, then routes the string result back to the request's own callback.
 * execute first checks the context, then calls validate, which checks the url, method, referenced
 * files and the body/parameter combinations and throws IllegalArgumentException before any client
 * call. On success the response text is wrapped in a byte stream for the callback and, when a
 * destination file is set, written to that file. Only String-valued request parameters reach the
 * client.
 */
package es.zaltaren.sdk.communication;

import android.content.Context;

import es.zaltaren.sdk.communication.net.service.ApiClient;
import es.zaltaren.sdk.communication.net.service.ResultCallback;
import es.zaltaren.sdk.utils.support.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class HttpRequestExecutor {

    private static final String TAG = HttpRequestExecutor.class.getSimpleName();
    /**
     * The set validate accepts; execute has one branch per value and no fallback, so a method
     * added here but not in execute passes validation and is never sent.
     */
    private static final Collection<String> ALLOWED_METHODS = new HashSet<>(
            Arrays.asList("GET", "POST", "PUT"));

    private final ApiClient client;

    public HttpRequestExecutor(ApiClient client) {
        this.client = client;
    }

    /**
     * Keeps only entries whose value is a String; File, File[], numbers and null values are
     * dropped, e.g. {"a":"x","b":3} becomes {"a":"x"}.
     */
    private static Map<String, String> filterStringParams(Map<String, Object> requestParams) {
        Map<String, String> filtered = new HashMap<>();
        for (Map.Entry<String, Object> entry : requestParams.entrySet()) {
            if (entry.getValue() instanceof String) {
                filtered.put(entry.getKey(), (String) entry.getValue());
            }
        }
        return filtered;
    }

    /**
     * Throws for a File value that FileUtils.allExist rejects, and for a File[] holding a null
     * element or a file that does not exist, naming the key and index; null values and other types
     * pass unchecked.
     */
    private static void validateRequestFiles(HttpRequest request) {
        for (Map.Entry<String, Object> entry : request.requestParams.entrySet()) {
            Object param = entry.getValue();
            if (param != null) {
                if (param instanceof File && !FileUtils.allExist((File) param)) {
                    throw new IllegalArgumentException(
                            "File in request.requestParams" +
                                    " with key " + entry.getKey() + " didn't exist.");
                } else  if (param instanceof File[]) {
                    File[] fileArr = (File[]) param;
                    for (int i = 0; i < fileArr.length; i++) {
                        if (fileArr[i] == null || !fileArr[i].exists()) {
                            throw new IllegalArgumentException(
                                    "File at " + i + " position, " +
                                    " in request.requestParams with key " + entry.getKey() +
                                    "," + " didn't exist.");
                        }
                    }
                }
            }
        }
    }

    /**
     * Validates the request and executes it, delivering the response or the error to the request's callback.
     */
    public final void execute(Context context, final HttpRequest request)
            throws IllegalArgumentException {

        // Rejects a null context, or one with no application context, before validation or any
        // client call.
        if (context == null) {
            throw new IllegalArgumentException("context was null");
        } else if (context.getApplicationContext() == null) {
            throw new IllegalArgumentException("context.getApplicationContext was null");
        }

        validate(request);

        // Adapts the client's String result to the InputStream handler carried by the request; the
        // request must have a callback, since both paths call it unchecked.
        ResultCallback.StringCallback complexCallback = new ResultCallback.StringCallback() {
            @Override
            public final void onError(es.zaltaren.sdk.error.Error error) {
                request.callback.onFailure(error);
            }

            @Override
            public final void onSuccess(String result) {
                // getBytes with no argument encodes using the platform default charset.
                InputStream is = new ByteArrayInputStream(result.getBytes());
                request.callback.onSuccess(is);
                // The file copy runs only after the callback's onSuccess returns, reading the same
                // stream in 1024-byte chunks; any exception here is printed and never reported to
                // the callback.
                if (request.responseDestinationFile != null) {
                    try {
                        OutputStream outputStream = new FileOutputStream(
                                request.responseDestinationFile);
                        int read = 0;
                        byte[] bytes = new byte[1024];
                        while ((read = is.read(bytes)) > 0) {
                            outputStream.write(bytes, 0, read);
                        }
                        outputStream.close();
                        is.close();

                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        };

        // getAbsoluteUrl resolves the url at this moment. validate has already limited method to
        // these three values, so exactly one branch runs.
        if ("GET".equals(request.method)) {
            client.getWithParams(request.getAbsoluteUrl(), request.customHeaders, filterStringParams(request.requestParams), complexCallback);
        } else if ("POST".equals(request.method)) {
            client.sendRequest("POST", request.getAbsoluteUrl(), request.body, request.contentType, request.customHeaders, filterStringParams(request.requestParams), complexCallback);
        } else if ("PUT".equals(request.method)) {
            client.sendRequest("PUT", request.getAbsoluteUrl(), request.body, request.contentType, request.customHeaders, filterStringParams(request.requestParams), complexCallback);
        }
    }

    /**
     * Checks run in order: null request, empty url, method outside ALLOWED_METHODS, file
     * parameters, then the per-method body rules; the first failure throws.
     */
    public final void validate(HttpRequest request) throws IllegalArgumentException {
        if (request == null) {
            throw new IllegalArgumentException("request was null");
        } else if (request.url.isEmpty()) {
            throw new IllegalArgumentException("request.url was empty");
        } else if (!ALLOWED_METHODS.contains(request.method)) {
            throw new IllegalArgumentException("request.method is not a " +
                    "es.zaltaren.sdk.Repository.HttpMethod valid: " + request.method);
        }

        validateRequestFiles(request);

        {
            // A POST may carry a body or parameters but not both; an empty body or map counts as
            // absent, so body "" with params {"k":"v"} passes.
            final boolean isPost = "POST".equals(request.method);
            final boolean postHasBody = request.body != null && !request.body.isEmpty();
            final boolean postHasParams =
                    request.requestParams != null && !request.requestParams.isEmpty();
            if (isPost && postHasBody && postHasParams) {
                throw new IllegalArgumentException(
                        "both request.body and request.requestParams" +
                                " was provided to a POST request." +
                                " Provide just one of them.");
            }
        }

        {
            // A PUT follows the same body-or-parameters rule, and without a body it may not
            // combine parameters with custom headers, e.g. params {"k":"v"} plus one header
            // throws, while either alone passes.
            final boolean isPut = "PUT".equals(request.method);
            final boolean putHasBody = request.body != null && !request.body.isEmpty();
            final boolean putHasParams =
                    request.requestParams != null && !request.requestParams.isEmpty();
            final boolean putHasCustomHeaders =
                    request.customHeaders != null && !request.customHeaders.isEmpty();
            if (isPut && putHasBody && putHasParams) {
                throw new IllegalArgumentException(
                        "both request.body and request.requestParams" +
                                " was provided to a PUT request." +
                                " Provide just one of them");
            }
            if (isPut && !putHasBody && putHasParams && putHasCustomHeaders) {
                throw new IllegalArgumentException(
                        "both request.customHeaders and request.requestParams" +
                                " was provided to a PUT request." +
                                " Provide just one of them.");
            }
        }
    }
}
