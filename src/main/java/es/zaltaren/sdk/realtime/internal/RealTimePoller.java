/*
 * Holds the shared polling state: the request, interval, context, Android handler and executor, in
 * package-visible fields that RealTimeManagerImpl sets. scheduleNextPoll posts a delayed task that
 * executes the current request and then reschedules itself. Polling therefore continues until the
 * handler's callbacks are removed.
 */
package es.zaltaren.sdk.realtime.internal;

import android.content.Context;
import android.os.Handler;

import es.zaltaren.sdk.communication.HttpRequest;
import es.zaltaren.sdk.communication.HttpRequestExecutor;
import es.zaltaren.sdk.communication.net.http.ResponseReader;

public final class RealTimePoller {
    HttpRequest request;
    /**
     * Milliseconds between polls. It is read each time a poll is posted, so a change applies from
     * the next scheduling.
     */
    int pollIntervalMs;
    Context context;
    Handler handler;
    HttpRequestExecutor executor;
    private ResponseReader responseReader;

    public RealTimePoller(Context context, android.os.Handler handler, HttpRequestExecutor executor, ResponseReader responseReader) {
        this.context = context;
        this.handler = handler;
        this.executor = executor;
        this.responseReader = responseReader;
    }

    final void scheduleNextPoll() {
        this.handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                // The request field is read when the task runs, so whatever request is assigned at
                // that moment is the one executed.
                RealTimePoller.this.executor.execute(RealTimePoller.this.context, RealTimePoller.this.request);
                RealTimePoller.this.scheduleNextPoll();
            }
        }, this.pollIntervalMs);
    }

    final synchronized void executeRequest() {
        this.executor.execute(this.context, this.request);
    }
}
