package es.zaltaren.sdk.communication.net.http;

import es.zaltaren.sdk.utils.support.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteArrayResponseParser implements Converter<byte[]> {
    private static final String TAG = ByteArrayResponseParser.class.getSimpleName();

    /**
     * Reads the stream to its end. An IOException is swallowed, so a failed read looks like a
     * shorter body and never reaches the caller.
     */
    private static byte[] readBytes(InputStream inputStream) {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        try {
            IoUtils.copy(inputStream, byteBuffer);
        } catch (IOException e) {
            // Whatever was read before the failure is returned.
        }
        return byteBuffer.toByteArray();
    }

    @Override
    public final byte[] convert(InputStream inputStream) {
        return readBytes(inputStream);
    }
}
