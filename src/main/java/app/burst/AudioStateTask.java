/*
 * Runs on the facade's scheduler and passes the effect's enabled flag to the recording session's
 * event sink; it does nothing when no session or sink is set.
 */
package app.burst;

class AudioStateTask implements Runnable{
    final AudioStateListener listener;
    final boolean enabled;
    AudioStateTask(AudioStateListener listener, boolean enabled){
        this.listener = listener;
        this.enabled = enabled;
    }
    @Override
    public void run() {
        if (listener.burst.facade.getSession() != null && listener.burst.facade.getSession().getEventSink() != null) {
            listener.burst.facade.getSession().getEventSink().onEffectStateChanged(enabled);
        }
    }
}
