package es.zaltaren.sdk.communication.net.http;

import es.zaltaren.sdk.utils.support.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteArrayResponseParser implements Converter<byte[]> {
    private static final String TAG = ByteArrayResponseParser.class.getSimpleName();

    /**
     * Reads the stream to its end. A failed read gives null, as in ResponseReader, so it never
     * looks like a shorter body.
     */
    private static byte[] readBytes(InputStream inputStream) {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        try {
            IoUtils.copy(inputStream, byteBuffer);
        } catch (IOException e) {
            // A partial body is not returned as a complete one.
            return null;
        }
        return byteBuffer.toByteArray();
    }

    @Override
    public final byte[] convert(InputStream inputStream) {
        return readBytes(inputStream);
    }
}
