/*
 * Replaces the -1 start time set by startRecording with the uptime of the first engine frame, then
 * refreshes the shown recording time on the facade executor.
 */
package app.burst;

class UpdateFirstFrameTimeTask implements Runnable {

    UpdateFirstFrameTimeTask(RecordingEventListener listener, long time) {
        this.listener = listener;
        this.uptimeMillis = time;
    }

    private final RecordingEventListener listener;
    private final long uptimeMillis;

    @Override
    public void run() {
        // First frame arrived, reset the start time.
        listener.callback.facade.startTime = uptimeMillis;
        listener.callback.facade.updateRecordingTime();
    }
}
