/*
 * Completion handler for one flush. On failure, the unsent lists go back into the buffer's pending
 * lists. On success, the buffer's flush time is stamped, which gates the next flush.
 */
package es.zaltaren.sdk.location.engine;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

final class FlushCallback implements Handler<Object> {
    final FlushTask task;

    FlushCallback(FlushTask task) {
        this.task = task;
    }

    @Override
    public final void onFailure(Error error) {
        task.buffer.enqueue(task.locations, task.buildingLocations);
    }

    @Override
    public final void onSuccess(Object object) {
        task.buffer.lastFlushTime = System.currentTimeMillis();
    }
}
