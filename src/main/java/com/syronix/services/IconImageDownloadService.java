/*
 * Downloads the icon images of one venue's labels on a background thread, one thread per start
 * command, and stops the service with that command's startId when done. The label list comes from
 * the "allLabel" preference cache, and each label with a refno can give two files named after that
 * number, one in each private folder. Each file is first written under a ".part" name and renamed
 * only after the whole body is copied, so a broken download never sits under the final name. Only
 * files that reached their final name are counted, and a count of zero sends no broadcast.
 */
package com.syronix.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.syronix.ui.MapHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the icons of a venue's cached labels: "icon" to app_Syronix/&lt;refno&gt;.png and "customicon" to
 * app_SyronixPOI/&lt;refno&gt;.png, where the label rendering reads them. Files already there are kept unless the
 * venue's data changed. When it got any, it broadcasts {@link #ACTION_LABEL_ICON_DOWNLOADED} with extra "data"
 * (the venue and the count, as JSON) and the map redraws its labels.
 */
public class IconImageDownloadService extends Service {
    public static final String ACTION_LABEL_ICON_DOWNLOADED = "com.syronix.map.LABEL_ICON_DOWNLOADED";
    private static final String TAG = "IconImageDownload";

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Without the extra this is -1, and cachedLabels then finds no labels unless a cached
        // entry really has venueId -1.
        final int venueID = intent.getIntExtra("venueID", -1);
        // Passed on as replace: true downloads again files that already exist, false keeps them
        // and skips their URLs.
        final boolean isApiVersionChanged = intent.getBooleanExtra("isApiVersionChanged", false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    downloadIcons(venueID, isApiVersionChanged);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
                // Runs after success and after a caught exception alike; stopSelf(startId) stops
                // the service only if no newer command has arrived since.
                stopSelf(startId);
            }
        }).start();
        // START_NOT_STICKY: a process killed mid-download is not restarted to finish the job.
        return START_NOT_STICKY;
    }

    private void downloadIcons(int venueID, boolean replace) throws JSONException {
        JSONArray labels = cachedLabels(venueID);
        File iconFolder = getDir("Syronix", Context.MODE_PRIVATE);
        File customIconFolder = getDir("SyronixPOI", Context.MODE_PRIVATE);
        int downloaded = 0;
        for (int i = 0; i < labels.length(); i++) {
            JSONObject label = labels.getJSONObject(i);
            if (!label.has("refno"))
                continue;
            // getInt throws if refno is not a number; the exception ends the whole loop before the
            // broadcast and is logged in run.
            String fileName = label.getInt("refno") + ".png";
            // The two downloads are counted separately, so one label adds 0, 1 or 2; three labels
            // with both icons new give 6.
            if (download(label.optString("icon", ""), new File(iconFolder, fileName), replace))
                downloaded++;
            if (download(label.optString("customicon", ""), new File(customIconFolder, fileName), replace))
                downloaded++;
        }
        if (downloaded > 0) {
            JSONObject data = new JSONObject();
            data.put("venueId", venueID);
            data.put("icons", downloaded);
            Intent broadcast = new Intent(ACTION_LABEL_ICON_DOWNLOADED);
            // Limiting the broadcast to this package keeps other apps' receivers from getting it.
            broadcast.setPackage(getPackageName());
            broadcast.putExtra("data", data.toString());
            sendBroadcast(broadcast);
        }
    }

    /**
     * The labels that MapHelper cached for the venue (its last entry).
     */
    private JSONArray cachedLabels(int venueID) throws JSONException {
        JSONArray labels = new JSONArray();
        Object cached = MapHelper.getPreferences(this, "allLabel", MapHelper.PREFTYPE_STRING);
        // No cache yet gives an empty array, so downloadIcons loops zero times and sends nothing.
        if (cached == null)
            return labels;
        JSONArray allLabels = new JSONArray(String.valueOf(cached));
        // The loop does not stop at a match, so when the venue appears twice the later entry's
        // labels win.
        for (int i = 0; i < allLabels.length(); i++) {
            if (allLabels.getJSONObject(i).getInt("venueId") == venueID)
                labels = allLabels.getJSONObject(i).getJSONArray("labels");
        }
        return labels;
    }

    private boolean download(String url, File file, boolean replace) {
        // An empty URL means the label had no such key; an existing file is kept unless replace is
        // set, and neither case counts.
        if (url.isEmpty() || (file.exists() && !replace))
            return false;
        File part = new File(file.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            // Any status other than 200 counts as a failure and writes nothing.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return false;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                // Copies until read returns -1 at the end of the body.
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            }
            // The download counts only if the rename succeeds, so the returned flag matches a file
            // under its final name.
            return part.renameTo(file);
        } catch (IOException e) {
            Log.e(TAG, url + ": " + e);
            // Reached on timeouts, bad URLs and write errors alike; removes the half-written part
            // file.
            part.delete();
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
