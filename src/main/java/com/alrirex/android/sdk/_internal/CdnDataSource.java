package com.alrirex.android.sdk._internal;

import java.io.IOException;

/**
 * Where {@link DataFetchManager} fetches data by key.
 */
public interface CdnDataSource {

    byte[] fetch(String key) throws IOException;
}
