/*
 * Wraps a JSON configuration object and derives typed settings from it. applyConfig stores the
 * object, then reads a metrics limit, Base64-decodes two embedded protobuf blobs, and builds an
 * upload settings Bundle. The constructor runs applyConfig, and calling it again replaces these
 * fields from the new object. The CPA config, id and CDN section are read lazily from the stored
 * object on each call.
 */
package com.alrirex.android.sdk._internal;

import android.os.Bundle;
import android.util.Base64;

import com.alrirex.android.sdk.IALocationRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

public final class RemoteConfig {


    public JSONObject     config;
    /**
     * Left unchanged when decoding fails, so it keeps the previous value, or null if no decode has
     * succeeded.
     */
    SensorConfigProtos.SensorConfig sensorConfig;
    private LogConfigProtos.LogConfig logConfig;
    int maxMetricsPerRequest;
    IALocationRequest locationRequest;
    public Bundle uploadBundle;

    public RemoteConfig(JSONObject jo) {
        applyConfig(jo);
    }




    /**
     * Order matters: config is assigned first because buildUploadBundle reads the upload section
     * from the field, not from the argument.
     */
    public final void applyConfig(JSONObject jo) {

        config = jo;

        // Falls back to 5 when the key is absent or not numeric.
        this.maxMetricsPerRequest = jo.optInt("positioning.maxMetricsPerRequest", 5);

        // A missing key yields an empty string, which decodes to an empty byte array.
        byte[] sc = Base64.decode(config.optString("sensorConfig"), Base64.DEFAULT);
        byte[] lc = Base64.decode(config.optString("logConfig"), Base64.DEFAULT);
        try {
            this.sensorConfig = ProtoDecoder.decode(new SensorConfigProtos.SensorConfig(), sc, sc.length);
        } catch (DecodeException ignored) {
        }
        try {
            this.logConfig = ProtoDecoder.decode(new LogConfigProtos.LogConfig(), lc, lc.length);
        } catch (DecodeException ignored) {
        }

        uploadBundle = buildUploadBundle();
    }

    /**
     * Decoded on every call; a string that is not valid Base64 produces an empty array rather than
     * an exception.
     */
    public final byte[] getCpaConfig() {
        byte[] dcpaConf;
        try {
            dcpaConf = Base64.decode(config.optString("cpaConfig"), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            dcpaConf = new byte[0];
        }
        return dcpaConf;
    }

    /**
     * Returns null both before any config exists and when the object has no "id" key.
     */
    public final String getId() {
        return config == null ? null : config.optString("id", null);
    }

    final JSONObject getCdn() {
        return config == null ? null : config.optJSONObject("cdn");
    }

    /**
     * Returns null unless upload, upload.auth and upload.auth.headers are all present as JSON
     * objects.
     */
    private Bundle buildUploadBundle() {

        JSONObject upload = config.optJSONObject("upload");
        if (upload == null) {
            return null;
        }
        JSONObject auth = upload.optJSONObject("auth");
        if (auth == null) {
            return null;
        }
        JSONObject ob = auth.optJSONObject("headers");
        if (ob == null) {
            return null;
        }
        Bundle uploadBundle = new Bundle();
        uploadBundle.putString("UPLOAD_BASE_URL", upload.optString("baseUrl", null));
        // Default maximum age is 172800000 ms, which is 48 hours.
        uploadBundle.putLong("UPLOAD_MAX_AGE", upload.optLong("maxAge", 172800000L));

        // Default minimum delay is 20000 ms, which is 20 seconds.
        uploadBundle.putLong("UPLOAD_MIN_UPLOAD_DELAY", upload.optLong("minUploadDelay", 20000L));

        Date storeTime;
        // The 'Z' is matched as a literal character, so the timestamp is interpreted in the
        // device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        String expires = upload.optString("expires", null);
        try {
            // A missing expiry is parsed as an empty string, which throws ParseException and takes
            // the fallback path.
            storeTime = sdf.parse(expires == null ? "" : expires);
        } catch (ParseException e) {
            // Missing or unparseable expiry: expire one day from now
            storeTime = new Date(new Date().getTime() + 86400000L);
        }
        uploadBundle.putLong("UPLOAD_EXPIRES", storeTime.getTime());

        Iterator<String> it = ob.keys();

        ArrayList<String> authKeys = new ArrayList<>();
        ArrayList<String> authValues = new ArrayList<>();

        // Keys and values are appended in the same iteration, so index i in both arrays describes
        // one header.
        while (it.hasNext()) {
            String key = it.next();
            String val = ob.optString(key, null);
            authKeys.add(key);
            authValues.add(val);
        }

        uploadBundle.putStringArray(
                "UPLOAD_AUTH_HEADERS", authKeys.toArray(new String[authKeys.size()]));
        uploadBundle.putStringArray(
                "UPLOAD_AUTH_HEADER_VALUES", authValues.toArray(new String[authKeys.size()]));

        return uploadBundle;
    }
}
