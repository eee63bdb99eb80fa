/*
 * Forwards an effect created or not-created flag to the recording session's event sink. It does
 * nothing when no session or no sink is set.
 */
package app.burst;

class FrameStateTask implements Runnable {
    final FrameStateListener stateListener;
    final boolean created;

    FrameStateTask(FrameStateListener stateListener, boolean created) {
        this.stateListener = stateListener;
        this.created = created;
    }

    @Override
    public void run() {
        RecordingConfig session = stateListener.burstRecorder.videoRecorder.session;
        if ((session != null) && (session.getEventSink() != null)) {
            stateListener.burstRecorder.videoRecorder.session.getEventSink().onEffectStateChanged(created);
        }
    }
}
