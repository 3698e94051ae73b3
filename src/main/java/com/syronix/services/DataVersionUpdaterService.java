package com.syronix.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.syronix.common.Utils;
import com.syronix.ui.MapHelper;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Asks the venue API (getmap) for the version of the venue's data. When it differs from the version saved
 * before, it saves the new one and marks the venue's data as changed, so the next load fetches the map, areas and
 * labels again instead of reading the cache; otherwise the mark is cleared. A venue without a version is left as
 * it is.
 */
public class DataVersionUpdaterService extends Service {
    private static final String TAG = "DataVersionUpdater";

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final int venueID = intent.getIntExtra("venueID", -1);
        final String authToken = intent.getStringExtra("authToken");
        final String endpoint = intent.getStringExtra("endpoint");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    checkVersion(venueID, authToken, endpoint);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    private void checkVersion(int venueID, String authToken, String endpoint) throws Exception {
        if (venueID == -1)
            return;
        HashMap<String, String> params = new HashMap<>();
        params.put("method", "getmap");
        params.put("id", String.valueOf(venueID));
        params.put("lng", Utils.getLanguageParamValueForAPICalls());
        params.put("online", String.valueOf(-999));
        JSONObject venue = new JSONObject(MapHelper.performPostSecure(endpoint, params, authToken, this));
        if (!venue.has("version"))
            return;
        int version = venue.getInt("version");
        int savedVersion = MapHelper.getApiVersion(this, venueID);
        // The first version seen is the one the cache was just filled with.
        MapHelper.saveApiDataChangedValue(this, venueID, savedVersion != -99 && savedVersion != version);
        MapHelper.saveApiVersion(this, venueID, version);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
