/*
 * Calls the owner's pause check before its stop check, because stop only fires once pauseSent is
 * set.
 */
package lifecycle;

final class PauseStopRunnable implements Runnable {
    final ProcessLifecycleOwner owner;

    PauseStopRunnable(ProcessLifecycleOwner processLifecycleOwner) {
        owner = processLifecycleOwner;
    }

    @Override
    public final void run() {
        owner.dispatchPauseIfNeeded();
        owner.dispatchStopIfNeeded();
    }
}
