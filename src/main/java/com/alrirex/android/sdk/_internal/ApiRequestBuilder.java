package com.alrirex.android.sdk._internal;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * The REST client: base URL, user agent, credentials and the HTTP client that carries its
 * requests.
 */
public final class ApiRequestBuilder implements ApiClient {
    public final String baseUrl;
    public final String userAgent;
    public String apiKey;
    public String apiSecret;
    public OkHttpClient httpClient = new OkHttpClient();
    public HttpLoggingInterceptor wireInterceptor;

    public ApiRequestBuilder(String baseUrl, String userAgent) {
        this.baseUrl = baseUrl;
        this.userAgent = userAgent;
    }
}
