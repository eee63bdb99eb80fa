/*
 * Runs on the scheduler to pass an effect created or not-created flag to the current session's
 * event sink. Nothing happens when the session or its sink is null.
 */
package app.burst;

class StateChangeTask implements Runnable {
    final BurstStateListener stateListener;
    final boolean created;

    StateChangeTask(BurstStateListener stateListener, boolean created) {
        this.stateListener = stateListener;
        this.created = created;
    }

    @Override
    public void run() {
        RecordingConfig session = stateListener.burstRecorder.videoRecorder.session;
        if ((session != null) && (session.getEventSink() != null)) {
            session.getEventSink().onEffectStateChanged(created);
        }
    }
}
