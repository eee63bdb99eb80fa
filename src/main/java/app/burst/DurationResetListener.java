/*
 * Sets the facade's recorded duration back to zero when it is closed along with the recording
 * callback's disposables.
 */
package app.burst;

import common.Releasable;

class DurationResetListener implements Releasable {

    DurationResetListener(final BurstRecordingCallback callback) {
        this.callback = callback;
    }

    private final BurstRecordingCallback callback;

    @Override
    public void close() {
        // reset duration to 0
        callback.facade.getDurationRef().update(0L);
    }
}
