package es.zaltaren.sdk.communication.net.service.cache;

import java.io.File;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

/**
 * The HTTP response cache, in the app's cache directory (java.io.tmpdir on Android).
 */
public final class HttpCache {

    private static final long SIZE = 10L * 1024 * 1024;

    private HttpCache() {
    }

    /**
     * @return a client like the given one that keeps responses in the HTTP cache.
     */
    public static OkHttpClient attach(OkHttpClient client) {
        File dir = new File(System.getProperty("java.io.tmpdir"), "http");
        return client.newBuilder().cache(new Cache(dir, SIZE)).build();
    }
}
