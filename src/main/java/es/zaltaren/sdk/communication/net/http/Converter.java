package es.zaltaren.sdk.communication.net.http;

import java.io.InputStream;

/**
 * Turns a response body into a value.
 */
public interface Converter<T> {

    T convert(InputStream stream);
}
