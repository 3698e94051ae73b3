/*
 * Copies a response stream into a new temporary file and returns it; an IOException from creating,
 * writing or closing the file gives null instead.
 */
package es.zaltaren.sdk.communication.fetch.http;

import es.zaltaren.sdk.communication.net.http.Converter;
import es.zaltaren.sdk.utils.support.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes the response body to a temporary file. A failed write gives null.
 */
public class FileResponseParser implements Converter<File> {

    @Override
    public final File convert(InputStream inputStream) {
        try {
            // A null suffix makes the file end in ".tmp"; nothing here deletes it, so the caller
            // owns the file.
            File file = File.createTempFile("response", null);
            try (OutputStream out = new FileOutputStream(file)) {
                IoUtils.copy(inputStream, out);
            }
            return file;
        } catch (IOException e) {
            return null;
        }
    }
}
