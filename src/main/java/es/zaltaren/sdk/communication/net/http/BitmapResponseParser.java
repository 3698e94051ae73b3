/*
 * Decodes a response stream into an Android Bitmap with BitmapFactory.
 */
package es.zaltaren.sdk.communication.net.http;

import android.graphics.BitmapFactory;

import java.io.InputStream;

public class BitmapResponseParser implements Converter {
    public static final String TAG = BitmapResponseParser.class.getSimpleName();

    @Override
    public final Object convert(InputStream stream) {
        if (stream == null) {
            return null;
        }
        // BitmapFactory returns null when the bytes cannot be decoded as an image, so callers get
        // null both for that case and for a null stream.
        return BitmapFactory.decodeStream(stream);
    }
}
