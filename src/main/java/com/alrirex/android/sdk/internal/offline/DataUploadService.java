/*
 * Runs a scheduled background upload job. onStartJob builds an upload task from the job's extras:
 * base URL, auth header names and values, max age, expiry and the active log file. It runs the
 * task on the shared upload pool when that pool exists and is not shut down, and otherwise calls
 * the task's own execute. The task's callback ends the job, so the job stays open until the upload
 * reports it is done.
 */
package com.alrirex.android.sdk.internal.offline;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.os.PersistableBundle;

import com.alrirex.android.sdk._internal.LogUploadTask;
import com.alrirex.android.sdk._internal.ThreadPools;

import java.util.concurrent.ExecutorService;

public class DataUploadService extends JobService  {

    @Override
    public boolean onStartJob(final JobParameters params) {

        PersistableBundle extras = params.getExtras();

        LogUploadTask.UploadCallback callback = new LogUploadTask.UploadCallback() {
            @Override
            public final void onUploadFinished() {
                // Passing false tells the scheduler not to reschedule this job after the upload
                // finishes.
                jobFinished(params, false);
            }
        };

        LogUploadTask uploadTask = new LogUploadTask(getApplicationContext(), callback,
                extras.getString("UPLOAD_BASE_URL"),
                extras.getStringArray("UPLOAD_AUTH_HEADERS"),
                extras.getStringArray("UPLOAD_AUTH_HEADER_VALUES"),
                extras.getLong("UPLOAD_MAX_AGE"),
                extras.getLong("UPLOAD_EXPIRES"),
                extras.getString("activeLogFile")
        );

        // use the shared upload pool only while it is still running
        ExecutorService executor;
        if (ThreadPools.uploadExecutor != null && !ThreadPools.uploadExecutor.isShutdown()) {
            executor = ThreadPools.uploadExecutor;
        } else {
            executor = null;
        }

        if (executor != null) {
            uploadTask.executeOnExecutor(executor);
        } else {
            uploadTask.execute();
        }
        // Returning true tells the system the work goes on after this method returns; the
        // callback's jobFinished call ends it.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {

        JobScheduler scheduler = (JobScheduler) getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Cancels the pending job by its id, and returning false stops the system from
        // rescheduling the interrupted run.
        scheduler.cancel(params.getJobId());

        return false;
    }
}
