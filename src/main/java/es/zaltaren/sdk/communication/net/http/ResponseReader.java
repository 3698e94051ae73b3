package es.zaltaren.sdk.communication.net.http;

import es.zaltaren.sdk.utils.support.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a response body as UTF-8 text.
 */
public class ResponseReader implements Converter<String> {

    /**
     * @return the text, or null when the stream is null or can't be read.
     */
    public static String read(InputStream stream) {
        if (stream == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            IoUtils.copy(stream, out);
        } catch (IOException e) {
            return null;
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    public String convert(InputStream stream) {
        return read(stream);
    }
}
