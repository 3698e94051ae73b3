/*
 * Schedules the session log upload job with JobScheduler and copies the upload settings into the
 * job's extras. A call that is forced, or comes at least UPLOAD_MIN_UPLOAD_DELAY milliseconds
 * after the last roll, closes the active session log in the background. It then records the time
 * and passes the current active log name to the job. Otherwise the job is only held back by a
 * minimum latency. lastUploadTime is static state shared by all calls.
 */
package com.alrirex.android.sdk._internal;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.SystemClock;

import com.alrirex.android.sdk.internal.offline.DataUploadService;

public final class DataUploadScheduler {

    /**
     * Starts at class load, so a non-forced call soon after start counts as recent and gets a
     * delayed job.
     */
    private static long lastUploadTime = SystemClock.elapsedRealtime();

    public static void scheduleUpload(
            ThreadPools threadPools,
            Context context,
            Bundle uploadConfig,
            boolean forceUpload) {
        // Without a config no job is scheduled at all.
        if (uploadConfig == null) {
            LogLevels.log("DataUploadScheduler", "Could not upload session data: invalid upload config");
            return;
        }
        String newLogFileName = null;

        final JobScheduler scheduler = (JobScheduler)
                context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        if (scheduler != null) {
            // Scheduling again with the same fixed job id replaces any pending job with that id,
            // so only one such upload job is queued at a time.
            final JobInfo.Builder builder = new JobInfo.Builder(
                    414674862,
                    new ComponentName(context, DataUploadService.class));

            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

            // Bundle.getLong returns 0 for a missing key, which makes every call due.
            final long minUploadDelay = uploadConfig.getLong("UPLOAD_MIN_UPLOAD_DELAY");

            long nowMillis = SystemClock.elapsedRealtime();
            // elapsedRealtime keeps counting in deep sleep and ignores wall clock changes, so the
            // gap is unaffected by clock adjustments.
            long timeSinceLastUploadMillis = nowMillis - lastUploadTime;
            if (forceUpload || timeSinceLastUploadMillis >= minUploadDelay) {
                // forced, or long enough time has passed since last upload:
                // let's roll logs and run as soon as network is available
                final String oldLogFileName = threadPools.sessionLog.getActiveLogFile();
                ThreadPools.execute(new Runnable() {
                    @Override
                    public void run() {
                        threadPools.closeLogFile(oldLogFileName);
                    }
                });
                lastUploadTime = SystemClock.elapsedRealtime();
                newLogFileName = threadPools.sessionLog.getActiveLogFile();
            } else {
                // The full delay is applied, not the remainder: with a 60000 ms delay and a roll
                // 20000 ms ago, the job still waits at least 60000 ms.
                builder.setMinimumLatency(minUploadDelay);
            }

            PersistableBundle jobBundle = null;
            if (uploadConfig != null) {
                jobBundle = new PersistableBundle();
                jobBundle.putString(
                        "UPLOAD_BASE_URL",
                        uploadConfig.getString("UPLOAD_BASE_URL"));
                jobBundle.putLong(
                        "UPLOAD_MAX_AGE",
                        uploadConfig.getLong("UPLOAD_MAX_AGE"));
                jobBundle.putLong(
                        "UPLOAD_MIN_UPLOAD_DELAY",
                        uploadConfig.getLong("UPLOAD_MIN_UPLOAD_DELAY"));
                jobBundle.putLong(
                        "UPLOAD_EXPIRES",
                        uploadConfig.getLong("UPLOAD_EXPIRES"));
                jobBundle.putStringArray(
                        "UPLOAD_AUTH_HEADERS",
                        uploadConfig.getStringArray("UPLOAD_AUTH_HEADERS"));
                jobBundle.putStringArray(
                        "UPLOAD_AUTH_HEADER_VALUES",
                        uploadConfig.getStringArray("UPLOAD_AUTH_HEADER_VALUES"));
                // activeLogFile is sent only when the log was rolled during this call.
                if (newLogFileName != null) {
                    jobBundle.putString("activeLogFile", newLogFileName);
                }
            }
            builder.setExtras(jobBundle);

            scheduler.schedule(builder.build());
        }
    }
}
