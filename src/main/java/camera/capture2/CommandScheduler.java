/*
 * Reschedules its command on the session each time it runs. The previous Future is cancelled with
 * interruption before the new one is stored, so at most one scheduled run is kept. The lock
 * serializes concurrent runs. Because the initial Future has already completed, the first cancel
 * has no effect.
 */
package camera.capture2;

import com.google.common.util.concurrent.Futures;

import java.util.concurrent.Future;

public final class CommandScheduler implements Runnable {

    private final CaptureSession scheduler;
    private final Command command;
    private final Object lock;
    private Future<?> future;
    private Runnable pending;

    public CommandScheduler(CaptureSession scheduler, Command command) {
        this.scheduler = scheduler;
        this.command = command;
        this.lock = new Object();
        this.future = Futures.immediateFuture(new Object());
    }

    @Override
    public void run() {
        synchronized (lock) {
            if (pending != null) {
                pending.run();
            }
            future.cancel(true);
            future = scheduler.schedule(command);
        }
    }
}
