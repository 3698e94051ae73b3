package es.zaltaren.sdk.communication;

import es.zaltaren.sdk.communication.net.service.ResourceLocator;
import es.zaltaren.sdk.utils.Handler;
import es.zaltaren.sdk.utils.support.ParameterBag;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>This is a wrapper on http requests to be executed with {@link HttpRequestExecutor}.</p>
 * <p>To create and configure a HttpRequest, use {@link HttpRequest.Builder}.</p>
 * The request carries its options, such as {@link CommunicationOptions#SERVER_FIRST}
 * or {@link CommunicationOptions#FORCE_DOWNLOAD}.
 */
public class HttpRequest {
    private static final String TAG = HttpRequest.class.getSimpleName();

    /**
     * The resource Url. It may be a relative path. Use {@link #getAbsoluteUrl()} to get the absolute URL.
     */
    String url = "";

    /**
     * Current implemented methods are: GET, POST, PUT.
     */
    String method = "GET";

    /**
     * The body content type.
     */
    String contentType = "application/json; charset=utf-8";

    /**
     * The body content.
     */
    String body = null;

    /**
     * A map with request parameters.
     */
    Map<String, Object> requestParams = Collections.emptyMap();

    /**
     * A map with custom headers to be sent in the request.
     */
    Map<String, String> customHeaders = Collections.emptyMap();

    /**
     * The client workflow options.
     */
    ParameterBag options = ParameterBag.EMPTY;

    /**
     * When set, the executor writes the response to this file after calling the callback's
     * onSuccess.
     */
    @Deprecated
    File responseDestinationFile = null;

    /**
     * This handler receives the response on success, or the error on failure.
     */
    Handler<? super InputStream> callback;

    /**
     * Get the Url requested.
     *
     * @return The Url with which this request will be constructed.
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * Get the absolute Url, resolving the url if it is a relative path.
     * @return The absolute Url with which this request will be constructed.
     */
    public String getAbsoluteUrl() {
        // Resolved through ResourceLocator.INSTANCE on every call, so the result follows the
        // locator and is not fixed at build time.
        return ResourceLocator.INSTANCE.resolve(this.url);
    }

    /**
     * Get the method used for the Url constructed.
     *
     * @return The method.
     */
    public String getMethod() {
        return this.method;
    }

    /**
     * Get the body contents if any.
     *
     * @return The body contents if defined, or null otherwise.
     */
    public String getBody() {
        return this.body;
    }

    /**
     * Get the request parameters if any.
     *
     * @return The request parameters if defined, or an empty map otherwise.
     */
    public Map<String, Object> getRequestParams() {
        return this.requestParams;
    }

    /**
     * Get the content type to be used in case of a POST or PUT request with a body.
     *
     * @return The body content type.
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Get the custom headers to send on the request.
     *
     * @return The headers expected in the request. Can be empty.
     */
    public Map<String, String> getCustomHeaders() {
        return this.customHeaders;
    }

    /**
     * Get the file which will contain the response contents.
     *
     * @return The file where the response is copied. Can be null.
     */
    @Deprecated
    public File getResponseDestinationFile() {
        return this.responseDestinationFile;
    }

    /**
     * Get the options to process this request.
     *
     * @return The map containing communication options.
     */
    public Map<String, Object> getOptions() {
        return this.options.toMap();
    }

    /**
     * The callback to be performed when response arrives.
     *
     * @return The defined callback.
     */
    public Handler<? super InputStream> getCallback() {
        return callback;
    }

    /**
     * Null builder values are skipped, so the field defaults survive. A request built without url
     * keeps the empty default and HttpRequestExecutor.validate rejects it; without method it is
     * GET; without content type it is JSON.
     */
    private HttpRequest(Builder builder) {
        if (builder.url != null) url = builder.url;
        if (builder.method != null) method = builder.method;
        if (builder.body != null) body = builder.body;
        if (builder.contentType != null) contentType = builder.contentType;
        // The requestParams and customHeaders maps are stored by reference, not copied, so later
        // changes to the caller's map show in this request.
        if (builder.requestParams != null) requestParams = builder.requestParams;
        if (builder.customHeaders != null) customHeaders = builder.customHeaders;
        // options() on the Builder ignores null, so a builder created with the no-argument
        // constructor always reaches this line.
        if (builder.options != null) options = new ParameterBag(builder.options);
        if (builder.callback != null) callback = builder.callback;
        if (builder.responseDestinationFile != null) responseDestinationFile = builder.responseDestinationFile;
    }

    /**
     * Mutable builder whose setters return this for chaining; each build() reads the builder's
     * current fields.
     */
    @SuppressWarnings({"UnusedParameters", "unused"})
    public static final class Builder {
        private String url;
        private String method;
        private String body;
        private String contentType;
        private Map<String, Object> requestParams = new HashMap<>();
        private Map<String, String> customHeaders = new HashMap<>();
        private Map<String, Object> options = new HashMap<>();
        private File responseDestinationFile = null;
        private Handler<? super InputStream> callback;

        public Builder() {
        }

        // Starts from an existing request's url, method, body, params, headers, options and
        // callback. The params and headers maps are the same instances the source request holds.
        public Builder(HttpRequest httpRequest) {
            this.url = httpRequest.url;
            this.method = httpRequest.method;
            this.body = httpRequest.body;
            this.contentType = httpRequest.contentType;
            this.requestParams = httpRequest.requestParams;
            this.customHeaders = httpRequest.customHeaders;
            this.options = httpRequest.options.toMap();
            this.callback = httpRequest.callback;
        }

        // A null contentType here leaves the request at its JSON default.
        public final Builder body(String body, String contentType) {
            this.body = body;
            this.contentType = contentType;
            return this;
        }

        // Same content type as the HttpRequest default.
        public final Builder bodyJson(String body) {
            this.body = body;
            this.contentType = "application/json; charset=utf-8";
            return this;

        }

        public final HttpRequest build() {
            return new HttpRequest(this);
        }

        public final Builder callback(Handler<? super InputStream> callback) {
            this.callback = callback;
            return this;
        }

        // Unlike options(), null is stored here, but the HttpRequest constructor then keeps its
        // empty default map.
        public final Builder customHeaders(Map<String, String> customHeaders) {
            this.customHeaders = customHeaders;
            return this;
        }

        public final Builder method(String method) {
            this.method = method;
            return this;
        }

        // Null is ignored, so the builder's options map stays non-null.
        public final Builder options(Map<String, Object> options) {
            if (options != null) this.options = options;
            return this;
        }

        // Sets the request parameters; null keeps the current map.
        public final Builder requestParams(Map<String, Object> requestParams) {
            if (requestParams != null) this.requestParams = requestParams;
            return this;
        }

        // Null leaves the response unwritten to any file.
        public final Builder responseDestinationFile(File responseDestinationFile) {
            this.responseDestinationFile = responseDestinationFile;
            return this;
        }

        public final Builder url(String url) {
            this.url = url;
            return this;
        }
    }
}
