package camera.capture2;

import android.hardware.camera2.CameraAccessException;

import com.google.common.util.concurrent.Futures;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import app.frame.CameraBurstException;
import app.session.CaptureException;
import common.Releasable;
import logging.Log2;
import logging.LogWriter;
import supplier.ValueSupplier;

/**
 * Runs camera commands on a background executor. Camera errors of a command are logged and end
 * only that command. close() interrupts the running commands and refuses new ones.
 */
public class CaptureSession implements Releasable {
    private final LogWriter logger;
    private final ValueSupplier<ExecutorService> executorSupplier;
    private ExecutorService executor;
    private boolean closed;

    public CaptureSession(LogWriter.LoggerFactory loggerFactory, ValueSupplier<ExecutorService> executorSupplier) {
        this.logger = loggerFactory.create(new Log2.LogTag("CommandExecutor"));
        this.executorSupplier = executorSupplier;
    }

    /**
     * Once closed, the command is not run and the returned future is already cancelled.
     */
    public synchronized Future<?> schedule(final Command command) {
        if (closed) {
            return Futures.immediateCancelledFuture();
        }
        if (executor == null) {
            executor = executorSupplier.get();
        }
        return executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    command.run();
                } catch (InterruptedException e) {
                    logger.info("Interrupted while running " + command);
                    Thread.currentThread().interrupt();
                } catch (CameraAccessException | CameraBurstException | CaptureException e) {
                    logger.warn("Unable to run " + command + ": " + e);
                }
            }
        });
    }

    @Override
    public synchronized void close() {
        closed = true;
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }
}
