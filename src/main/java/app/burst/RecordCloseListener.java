/*
 * On close, sets the burst recorder's record-process-done flag to true inside a block synchronized
 * on that flag object, then logs the change.
 */
package app.burst;

import logging.Log2;

import common.Releasable;

class RecordCloseListener implements Releasable {
    final VideoBurstRecorder burstRecorder;

    RecordCloseListener(VideoBurstRecorder burstRecorder) {
        this.burstRecorder = burstRecorder;
    }

    @Override
    public void close() {
        synchronized (burstRecorder.recordProcessDone) {
            burstRecorder.recordProcessDone.set(true);
        }
        Log2.verbose(VideoRecorder.logTag, "mIsRecordProcessDone set to true.");
    }
}
