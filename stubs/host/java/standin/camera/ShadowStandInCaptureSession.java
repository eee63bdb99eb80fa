/*
 * Stand-in for a camera capture session of the stand-in camera (see StandInCamera): keeps the
 * session's queue of single and burst captures and its repeating request or burst, which the
 * device (ShadowStandInCameraDevice) runs frame by frame, and sends the session's state, sequence
 * and failure callbacks. List this shadow in @Config(shadows=...).
 */
package standin.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowStandInCaptureSession extends ShadowCameraCaptureSessionImpl {

    /** One request of a capture sequence. */
    static final class Job {
        ShadowStandInCaptureSession owner;
        CaptureRequest request;
        CameraCaptureSession.CaptureCallback callback;
        Executor executor;
        int sequence;
        boolean last;
        boolean repeating;
    }

    private ShadowStandInCameraDevice device;
    CameraCaptureSession session;
    Map<Surface, Size> sizes;
    int sessionType;
    private CameraCaptureSession.StateCallback stateCallback;
    private Executor stateExecutor;
    private final Deque<Job> pending = new ArrayDeque<>();
    private List<Job> repeating;
    private int repeatingAt;
    long repeatingLast = -1;
    private boolean closing;
    private boolean active;
    // 3A state: frames shot in this session, and whether a trigger locked the focus.
    int frames;
    boolean afLocked;
    int afMode = -1;

    void open(ShadowStandInCameraDevice device, CameraCaptureSession session, CameraCaptureSession.StateCallback callback,
              Executor executor, Map<Surface, Size> sizes) {
        this.device = device;
        this.session = session;
        this.stateCallback = callback;
        this.stateExecutor = executor;
        this.sizes = sizes;
    }

    @Implementation
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        return submit(Collections.singletonList(request), callback, handler, false);
    }

    @Implementation
    protected int captureBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        return submit(requests, callback, handler, false);
    }

    @Implementation
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        return submit(Collections.singletonList(request), callback, handler, true);
    }

    @Implementation
    protected int setRepeatingBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        return submit(requests, callback, handler, true);
    }

    @Implementation
    protected void stopRepeating() {
        synchronized (device) {
            checkOpen();
            stopRepeatingLocked();
        }
    }

    @Implementation
    protected void abortCaptures() {
        synchronized (device) {
            checkOpen();
            abortLocked();
        }
    }

    @Implementation
    protected void close() {
        synchronized (device) {
            if (!closing) {
                stopRepeatingLocked();
                closing = true;
                device.notifyAll();
            }
        }
    }

    private int submit(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback, Handler handler,
                       boolean repeat) {
        // As in camera2, a callback without a handler is called on this thread's looper.
        Handler target = handler != null || callback == null ? handler : new Handler(Looper.myLooper());
        synchronized (device) {
            checkOpen();
            int sequence = device.nextSequence++;
            List<Job> jobs = new ArrayList<>();
            for (CaptureRequest request : requests) {
                Job job = new Job();
                job.owner = this;
                job.request = request;
                job.callback = callback;
                job.executor = target == null ? null : target::post;
                job.sequence = sequence;
                job.repeating = repeat;
                jobs.add(job);
            }
            jobs.get(jobs.size() - 1).last = true;
            if (repeat) {
                stopRepeatingLocked();
                repeating = jobs;
                repeatingAt = 0;
                repeatingLast = -1;
            } else {
                pending.addAll(jobs);
            }
            device.notifyAll();
            return sequence;
        }
    }

    private void checkOpen() {
        if (closing) {
            throw new IllegalStateException("Session has been closed; further changes are illegal.");
        }
    }

    /**
     * The next request to shoot, or null when idle. Called by the device under its lock. A closed
     * session's state callback hears no more onReady or onActive, only onClosed.
     */
    Job nextLocked() {
        Job job = pending.poll();
        if (job == null && repeating != null) {
            job = repeating.get(repeatingAt);
            repeatingAt = (repeatingAt + 1) % repeating.size();
        }
        if (job == null) {
            if (active && !closing) {
                active = false;
                stateExecutor.execute(() -> stateCallback.onReady(session));
            }
            return null;
        }
        if (!active && !closing) {
            active = true;
            stateExecutor.execute(() -> stateCallback.onActive(session));
        }
        return job;
    }

    boolean isClosing() {
        return closing;
    }

    /** Ends the repeating sequence: completed at its last frame, or aborted if it shot none. */
    private void stopRepeatingLocked() {
        if (repeating == null) {
            return;
        }
        Job first = repeating.get(0);
        long last = repeatingLast;
        repeating = null;
        if (first.callback != null) {
            first.executor.execute(() -> {
                if (last >= 0) {
                    first.callback.onCaptureSequenceCompleted(session, first.sequence, last);
                } else {
                    first.callback.onCaptureSequenceAborted(session, first.sequence);
                }
            });
        }
    }

    /** Drops the repeating request and every pending capture (failed as flushed). */
    void abortLocked() {
        stopRepeatingLocked();
        for (Job job : pending) {
            if (job.callback != null) {
                CaptureFailure failure = new CaptureFailure(job.request, CaptureFailure.REASON_FLUSHED, true,
                        job.sequence, -1, null);
                job.executor.execute(() -> job.callback.onCaptureFailed(session, job.request, failure));
                if (job.last) {
                    job.executor.execute(() -> job.callback.onCaptureSequenceAborted(session, job.sequence));
                }
            }
        }
        pending.clear();
    }

    /** Closes at once (device closed); the state callback hears onClosed. */
    void closeNowLocked() {
        abortLocked();
        closing = true;
        finishCloseLocked();
    }

    void finishCloseLocked() {
        stateExecutor.execute(() -> stateCallback.onClosed(session));
    }
}
