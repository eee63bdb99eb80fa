/*
 * Singleton process lifecycle whose registry receives ON_PAUSE when resumedCount is zero and
 * ON_STOP when startedCount is zero after a pause; PauseStopRunnable runs the two checks in that
 * order.
 */
package lifecycle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

public final class ProcessLifecycleOwner implements LifecycleOwner {
    private static final ProcessLifecycleOwner INSTANCE = new ProcessLifecycleOwner();
    private boolean pauseSent = true;
    final LifecycleHandler handler;
    private final LifecycleRegistry registry = new LifecycleRegistry(this);
    private final Runnable delayedPauseRunnable = new PauseStopRunnable(this);
    private int resumedCount = 0;
    private int startedCount = 0;
    private boolean stopSent = true;

    private ProcessLifecycleOwner() {
        handler = new LifecycleHandler(this);
    }

    public static LifecycleOwner get() {
        return INSTANCE;
    }

    final void dispatchPauseIfNeeded() {
        if (resumedCount == 0) {
            pauseSent = true;
            registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        }
    }

    final void dispatchStopIfNeeded() {
        // Stop requires pauseSent, which starts true, so at start a stop can go out with no prior
        // pause; afterward it follows dispatchPauseIfNeeded.
        if (startedCount == 0 && pauseSent) {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
            stopSent = true;
        }
    }

    @Override
    public Lifecycle getLifecycle() {
        return registry;
    }
}
