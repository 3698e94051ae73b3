/*
 * Supplies one shared logging interceptor to the OkHttp clients of this layer. Each call sets its
 * level to NONE and returns the same instance, so requests pass through unlogged.
 */
package es.zaltaren.sdk.communication.net.service;

import okhttp3.Interceptor;
import okhttp3.logging.HttpLoggingInterceptor;

public final class HttpLogging {

    private static final HttpLoggingInterceptor.Level LEVEL = HttpLoggingInterceptor.Level.BASIC;
    private static HttpLoggingInterceptor logger = new HttpLoggingInterceptor();

    public static Interceptor createLoggingInterceptor() {
        logger.setLevel(HttpLoggingInterceptor.Level.NONE);
        return logger;
    }

}
