/*
 * Uploads cached session log files by HTTP PUT in an AsyncTask, deleting each one once it is
 * uploaded or too old. uploadFiles lists the log cache folder, skips the excluded file, prunes
 * stale files and passes each remaining file's bytes to uploadBytes. A true result from
 * uploadBytes triggers the delete. When the background work ends, onPostExecute notifies the
 * callback whatever the outcome.
 */
package com.alrirex.android.sdk._internal;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class LogUploadTask extends AsyncTask<Void, Void, Boolean> {
    private final UploadCallback callback;
    private final File cacheDir;
    private final String uploadUrl;
    private final HashMap<String, String> headers;
    /**
     * Age limit in milliseconds, compared with the time since a file was last modified.
     */
    private final long maxFileAge;
    /**
     * Wall clock time in milliseconds after which no further uploads are attempted.
     */
    private final long expiresAt;
    private final String excludedFileName;

    public interface UploadCallback {
        void onUploadFinished();
    }

    public LogUploadTask(
            Context context,
            UploadCallback callback,
            String uploadUrl,
            String[] headerNames,
            String[] headerValues,
            long maxAgeMsec,
            long jobExpiresAt,
            String excludedFileName) {
        this.cacheDir = context.getCacheDir();
        this.callback = callback;
        this.uploadUrl = uploadUrl;
        this.headers = new HashMap<>();
        // Headers are kept only when both arrays exist and have equal length; otherwise none are
        // sent, and a repeated name keeps its last value.
        if (headerNames != null && headerValues != null &&
                headerNames.length == headerValues.length) {
            for (int i = 0; i < headerNames.length; i++) {
                headers.put(headerNames[i], headerValues[i]);
            }
        }
        this.maxFileAge = maxAgeMsec;
        this.expiresAt = jobExpiresAt;
        this.excludedFileName = excludedFileName;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return uploadFiles();
    }

    private Boolean uploadFiles() {
        boolean success = true;
        File logDir = new File(cacheDir, "com.alrirex.log.cache");
        // listFiles returns null when the folder is missing or unreadable, which ends the run with
        // nothing done.
        File[] filesToUpload = logDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return !file.getName().equals(excludedFileName);
            }
        });
        if (filesToUpload != null && filesToUpload.length != 0) {
            new StringBuilder("Uploading ").append(filesToUpload.length)
                    .append(" session log files");
            RandomAccessFile sessionFile = null;
            for (File logFile : filesToUpload) {
                String fileName = logFile.getName();
                try {
                    // An IOException while opening or reading skips this file and leaves it in
                    // place.
                    sessionFile = new RandomAccessFile(logFile, "rw");
                    boolean deleteFile;
                    // Stale files are deleted without being uploaded.
                    if (System.currentTimeMillis() - logFile.lastModified() > this.maxFileAge) {
                        // file too old, needs to be pruned
                        deleteFile = true;
                    } else {
                        // The whole file is read into memory, with its length cast to int.
                        byte[] buf = new byte[(int) sessionFile.length()];
                        sessionFile.readFully(buf);
                        // name without an appended date: append the modification time
                        if (!fileName.contains("_")) {
                            // Example: a file named session last modified at 12345 is uploaded as
                            // session_12345, while a name that already contains _ is sent
                            // unchanged.
                            fileName = fileName + "_" + logFile.lastModified();
                        }
                        deleteFile = uploadBytes(buf, fileName);
                    }
                    // A failed or skipped upload leaves the file for the next run.
                    if (deleteFile) {
                        logFile.delete();
                    }
                } catch (IOException e) {
                    /* ignore */
                } finally {
                    if (sessionFile != null) {
                        try {
                            sessionFile.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        } else {
            return success;
        }
        return success;
    }

    private boolean uploadBytes(byte[] sampleData, String fileName) {
        // Returning false after expiry keeps every remaining file on disk.
        if (System.currentTimeMillis() > this.expiresAt) {
            // too late
            return false;
        } else {
            String fullUrl = uploadUrl + "/" + fileName;
            new StringBuilder("Trying to upload ").append(sampleData.length)
                    .append(" bytes of session data to ").append(fullUrl);
            // A new client is built for each upload, with a 20 second connect timeout.
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(20000L,
                    TimeUnit.MILLISECONDS).build();
            Request.Builder builder = new Request.Builder();
            if (fullUrl == null) {
                throw new IllegalArgumentException("url == null");
            } else {
                // ws: and wss: prefixes become http: and https: before parsing. An unparsable URL
                // throws IllegalArgumentException, which the IOException handling in uploadFiles
                // does not catch.
                if (fullUrl.regionMatches(true, 0, "ws:", 0, 3)) {
                    fullUrl = "http:" + fullUrl.substring(3);
                } else if (fullUrl.regionMatches(true, 0, "wss:", 0, 4)) {
                    fullUrl = "https:" + fullUrl.substring(4);
                }
                HttpUrl httpUrl = HttpUrl.parse(fullUrl);
                if (httpUrl == null) {
                    throw new IllegalArgumentException("unexpected url: " + fullUrl);
                } else {
                    Request.Builder builderWithUrl = builder.url(httpUrl);
                    // The body has no media type and holds the raw file bytes.
                    Request.Builder request = builderWithUrl.method("PUT", RequestBody.create((MediaType) null, sampleData));
                    for (String key : headers.keySet()) {
                        // header replaces any earlier value set for the same name.
                        request.header(key, headers.get(key));
                    }
                    Response response = null;
                    try {
                        response = client.newCall(request.build()).execute();
                        // Any status outside 200..299 keeps the file. The body is closed in both
                        // branches so the connection is released.
                        if (!response.isSuccessful()) {
                            new StringBuilder("Failed to upload binary log: ")
                                    .append(response.code())
                                    .append(", msg:")
                                    .append(response.message());
                            response.body().close();
                            return false;
                        } else {
                            response.body().close();
                            return true;
                        }
                    } catch (IOException e) {
                        return false;
                    }
                }
            }
        }
    }

    @Override
    protected final void onPostExecute(Boolean success) {
        this.callback.onUploadFinished();
    }
}
