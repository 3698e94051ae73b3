/*
 * Reads each file completely into memory, encodes it as Base64 without line breaks, and adds one
 * entry per file in list order; an empty list gives {"files":[]}.
 */
package es.zaltaren.sdk.communication.fetch.json.upload;

import android.util.Base64;

import es.zaltaren.sdk.utils.support.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of a files upload: {"files":[{"name", "data" (Base64)}]}.
 */
public class FilesPayload {

    public String build(List<File> files) throws JSONException {
        JSONArray array = new JSONArray();
        for (File file : files) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(file)) {
                IoUtils.copy(in, bytes);
            } catch (IOException e) {
                // A read failure becomes a JSONException so build throws one kind of exception; no
                // partial payload is returned.
                throw new JSONException("can't read " + file + ": " + e.getMessage());
            }
            array.put(new JSONObject()
                    .put("name", file.getName())
                    .put("data", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)));
        }
        return new JSONObject().put("files", array).toString();
    }
}
