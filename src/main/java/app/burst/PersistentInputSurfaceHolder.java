/*
 * Creates an encoder input surface on its own handler thread and lets other threads wait for it.
 * The constructor posts a creation task that retries failures every 300 ms and completes
 * readyFuture with true or with an exception. getSurface blocks on that future; release quits the
 * thread, completes the future with false and closes the surface. Access to inputSurface and
 * released is synchronized on released, so a release that races with creation closes the newly
 * made surface.
 */
package app.burst;

import android.content.Context;
import android.media.CamcorderProfile;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.android.camera.FatalErrorHandler;
import com.google.common.util.concurrent.SettableFuture;

import logging.Log2;

import trace.TraceSession;
import trace.Tracer2;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.cyvitor.InputSurface;
import app.cyvitor.InputSurfaceFactory;

public class PersistentInputSurfaceHolder {

    private static final Log2.LogTag TAG = new Log2.LogTag("PersistentInputSurface");
    // The task runs on this handler.
    private final Handler handler;

    // The future of initialization.
    private final SettableFuture<Boolean> readyFuture;

    // The error callback.
    private final FatalErrorHandler errorCallback;

    // True if call released.
    private final AtomicBoolean released;

    // The attempt count of init surface.
    private final AtomicInteger attemptCount;

    /**
     * Set only by the creation task and cleared only by release, both under the released lock.
     */
    private InputSurface inputSurface;

    public PersistentInputSurfaceHolder(final CamcorderProfile profile,
                                        final Context context,
                                        FatalErrorHandler errorCallback) {

        this.errorCallback = errorCallback;
        released = new AtomicBoolean(false);
        attemptCount = new AtomicInteger(0);
        // Each holder starts its own thread, whose looper release quits.
        HandlerThread handlerThread = new HandlerThread("PersistentInputSurface");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        final TraceSession trace = Tracer2.getInstance().newTrace().withName("Init surface").start();
        readyFuture = SettableFuture.create();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Counts attempts across reposts of the same runnable. Attempts 1 to 9 repost on
                // failure and attempt 10 fails the future, so creation is tried at most 10 times
                // with 2700 ms of delays in total.
                int myAttempt = attemptCount.incrementAndGet();
                try {
                    trace.mark("prepare InputSurface E");
                    InputSurface surface = InputSurfaceFactory.createInputSurface(context, profile, true);
                    synchronized (released) {
                        // If release ran during creation, the new surface is closed here; the
                        // future, already completed with false by release, is left as it is.
                        if (released.get()) {
                            surface.close();
                            return;
                        }
                        inputSurface = surface;
                    }
                    Log2.info(TAG, "prepare InputSurface ok");
                    trace.mark("prepare InputSurface X");
                    readyFuture.set(true);
                    trace.checkpoint("Prepare media surface success.");
                } catch (Exception e) {
                    Log2.error(TAG, "Exception: " + e);
                    trace.mark("prepare InputSurface Exception: " + e);
                    if (myAttempt < 10) { // Attempt up to 10 times
                        // After release the looper has quit safely, so a pending delayed retry
                        // never runs.
                        handler.postDelayed(this, 300);
                    } else {
                        readyFuture.setException(new RuntimeException("Prepare media surface fail."));
                        trace.checkpoint("Prepare media surface fail.");
                    }
                }
            }
        });
    }

    /**
     * Only the first call acts. Completing the future with false wakes any thread blocked in
     * getSurface. If creation had already succeeded, the future stays true, but getSurface still
     * returns null through the released check or the cleared field.
     */
    public void release() {
        synchronized (released) {
            if (released.getAndSet(true)) {
                return;
            }
            if (handler != null) {
                handler.getLooper().quitSafely();
            }
            readyFuture.set(false);
            if (inputSurface != null) {
                inputSurface.close();
                inputSurface = null;
            }
        }
    }

    // Returns the input surface if ready. Null if release has been called or previous attempt to
    // get the surface failed.
    public Surface getSurface() {
        synchronized (released) {
            if (released.get()) {
                return null;
            }
        }
        // Blocks with no timeout until creation succeeds, fails after all attempts, or release
        // runs. A failed future lands in the catch, which reports an invalid system resource and
        // returns null.
        try {
            if (readyFuture.get()) {
                synchronized (released) {
                    if (inputSurface != null) {
                        return inputSurface.getSurface();
                    }
                }
            }
        } catch (Exception e) {
            Log2.error(TAG, "Exception: " + e);
            errorCallback.handleSystemResourceInvalid();
        }
        return null;
    }
}
