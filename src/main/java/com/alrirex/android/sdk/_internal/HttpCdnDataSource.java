/*
 * Implements CdnDataSource over HTTP with one OkHttpClient per instance; fetch runs the GET
 * synchronously on the calling thread and returns the whole body.
 */
package com.alrirex.android.sdk._internal;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches a key with GET {baseUrl}/{key}; a reply other than 2xx is an IOException.
 */
public final class HttpCdnDataSource implements CdnDataSource {
    private final OkHttpClient client = new OkHttpClient();
    private final String baseUrl;

    public HttpCdnDataSource(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public byte[] fetch(String key) throws IOException {
        // The key is appended as given, and a baseUrl that ends in "/" produces "//" in the URL.
        Request request = new Request.Builder().url(baseUrl + "/" + key).build();
        // try-with-resources closes the response, and with it the body, on every path, including
        // the thrown IOException.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + key);
            }
            return response.body().bytes();
        }
    }
}
