package es.zaltaren.sdk.communication.net.storage;

import java.io.File;
import java.io.InputStream;

/**
 * Writes streams to files and reads them back.
 */
public interface StreamStore {

    boolean write(InputStream inputStream, File file);

    InputStream read(File file);
}
