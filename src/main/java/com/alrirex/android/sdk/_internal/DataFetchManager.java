/*
 * Fetches named data from a CdnDataSource on one background thread and reports each result through
 * FetchCallback, retrying failed fetches later through FetchHandler. requestData skips a key that
 * already has an unfinished task; otherwise it submits a fetch and records its Future in
 * pendingRequests. On IOException the task posts a delayed message, and the handler drops that
 * key's entries and calls requestData again with the new delay. The type argument picks the
 * callback: 1 for the buffer alone, 2 for a FetchResult that also carries the key.
 */
package com.alrirex.android.sdk._internal;

import android.net.ConnectivityManager;
import android.os.Message;
import android.util.Pair;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class DataFetchManager {
    public final ExecutorService executor;
    /**
     * Holds the key and Future of each submitted fetch; finished entries are pruned only at the
     * next requestData call.
     */
    public List<Pair<String, Future>> pendingRequests;
    public final FetchHandler handler;

    final CdnDataSource source;
    final FetchCallback callback;
    final ConnectivityManager connectivityManager;

    /**
     * Both methods are called on the executor thread while the lock on the data source is held.
     */
    public interface FetchCallback {

        /**
         * Called with the fetched data only.
         */
        void onBufferReceived(ByteBuffer buffer);

        /**
         * Called with a {@link FetchResult} holding the fetched data and the requested key.
         */
        void onDataReceived(FetchResult data);
    }

    public final class FetchResult {
        public final ByteBuffer buffer;
        public final String name;

        FetchResult(String _name, ByteBuffer _buffer) {
            buffer = _buffer;
            name = _name;
        }
    }

    /**
     * The executor has one thread, so fetches run one at a time in submission order.
     */
    public DataFetchManager(final CdnDataSource dataSource, final FetchCallback callback,
                            ConnectivityManager connectivityManager) {
        this.source = dataSource;
        this.handler = new FetchHandler(this);
        this.callback = callback;
        this.executor = Executors.newSingleThreadExecutor(SdkUtils.threadFactory("IACdnManager", 5));
        this.pendingRequests = new ArrayList<>();
        this.connectivityManager = connectivityManager;
    }

    /**
     * delay is used only after a failure, as the retry wait in milliseconds. A type other than 1
     * or 2 still fetches but calls neither callback method.
     */
    public final void requestData(final String key, int delay, final int type) {
        List<Pair<String, Future>> doneRequests = new ArrayList<>();
        boolean exists = false;
        // Done futures are collected first and removed after the loop, since removing them inside
        // the for-each would throw ConcurrentModificationException.
        for (Pair<String, Future> pending : pendingRequests) {
            if (pending.second.isDone()) {
                doneRequests.add(pending);
            } else {
                if (pending.first.equals(key)) {
                    exists = true;
                }
            }
        }
        pendingRequests.removeAll(doneRequests);
        // A second request for a key whose fetch is still queued or running is dropped, so that
        // key is fetched only once.
        if (exists) {
            new StringBuilder("Requesting data for ")
                    .append(key)
                    .append(", but same request already pending. Currently ")
                    .append(pendingRequests.size())
                    .append(" requests in queue.");
            return;
        }
        new StringBuilder("Requesting data for ")
                .append(key)
                .append(", currently ")
                .append(pendingRequests.size())
                .append(" requests in queue.");
        Future pendingRequest = executor.submit(new Runnable() {
            @Override
            public void run() {
                // Locking on the source serialises fetch calls with any other code that locks the
                // same object.
                synchronized (DataFetchManager.this.source) {
                    ByteBuffer result;
                    // fetch the data and hand it to the callback
                    try {
                        result = SdkUtils.toByteBuffer(DataFetchManager.this.source.fetch(key));
                        if (type == 2) {
                            DataFetchManager.this.callback.onDataReceived(new FetchResult(key,
                                    result));
                        } else if (type == 1) {
                            DataFetchManager.this.callback.onBufferReceived(result);
                        }
                    } catch (IOException e) {
                        // Example: delay 1000 with an active connection retries in 2000 ms, then
                        // in 4000 ms after the next failure; without a connection the delay stays
                        // at 1000.
                        int newDelay = delay;
                        if (SdkUtils.isConnected(DataFetchManager.this.connectivityManager
                                .getActiveNetworkInfo())) {
                            // we have a connection but still we got an exception
                            // lets not be too aggressive and double the delay
                            newDelay *= 2;
                        }
                        // The retry carries what 0, arg1 = delay, arg2 = type and obj = key, which
                        // FetchHandler reads back into requestData.
                        Message delayedMessage = Message.obtain(DataFetchManager.this.handler, 0,
                                newDelay,
                                type, key);
                        new StringBuilder("Cannot find the data for ").append(key).append(" ," +
                                "trying to fetch from again in ").append(newDelay).append(" millis");
                        DataFetchManager.this.handler.sendMessageDelayed(delayedMessage,
                                newDelay);
                    } catch (RuntimeException e2) {
                        e2.getMessage();
                    }
                }
            }
        });
        // The entry is recorded after submit, so the single worker thread may already be running
        // or have finished the task by then.
        pendingRequests.add(Pair.create(key, pendingRequest));
    }

    /**
     * Messages other than what 0 are ignored.
     */
    public static final class FetchHandler extends WeakHandler {
        protected FetchHandler(DataFetchManager manager) {
            super(manager);
        }

        @Override
        protected final void handleMessage(Object owner, Message msg) {
            DataFetchManager manager = (DataFetchManager) owner;
            if (msg.what == 0) {
                // The failed task that posted this retry may not have completed yet, so its entry
                // must not block the retry.
                List<Pair<String, Future>> stale = new ArrayList<>();
                for (Pair<String, Future> pending : manager.pendingRequests) {
                    if (pending.first.equals(msg.obj)) {
                        stale.add(pending);
                    }
                }
                manager.pendingRequests.removeAll(stale);
                manager.requestData((String) msg.obj, msg.arg1, msg.arg2);
            }
        }
    }
}
