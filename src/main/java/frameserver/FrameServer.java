/*
 * Gives callers one exclusive session at a time through a fair semaphore with one permit, and
 * shows through the availability setting whether a session can be opened now. Each session turns
 * the command holders into camera requests and sends them as a burst or a repeating burst to the
 * camera session current at that call. Camera callbacks come back on a dedicated handler and go to
 * each holder's listener. Repeating holders are kept so they can be closed when they are replaced
 * or stopped. close marks the server closed and closes the current camera session, so each open
 * session fails its next call.
 */
package frameserver;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import app.frame.CameraBurstException;
import app.session.CaptureException;
import app.session.CaptureListener;
import app.session.CaptureRequestHolder;
import app.session.CaptureSession;
import async.CompositeDisposable;
import async.HandlerFactory;
import capture.ResultRecorder;
import common.Releasable;
import logging.Log2;
import observable.BooleanValueProvider;
import observable.Setting;

/**
 * Sends the commands' requests to the camera's current capture session. One exclusive session is
 * open at a time; getAvailability() tells whether none is. The camera session may be replaced
 * (reconfiguration) between requests.
 */
public class FrameServer implements Releasable {
    private static final Log2.LogTag TAG = new Log2.LogTag("FrameServer");

    /**
     * Fair, so waiting openers get the session in arrival order; a second openSession blocks until
     * the first session's close releases the permit.
     */
    private final Semaphore exclusive = new Semaphore(1, true);
    /**
     * Starts true, since no session is open yet.
     */
    private final BooleanValueProvider<Boolean> available = new BooleanValueProvider<>(true);
    private final Handler callbackHandler;
    private final CaptureSession handle = new CaptureSession() {
        @Override
        public Session openSession() throws InterruptedException {
            // Blocks here and may be interrupted before availability changes, leaving the state
            // untouched.
            exclusive.acquire();
            available.update(false);
            return new ExclusiveSession();
        }
    };
    /**
     * Volatile because setSession may run on another thread; each call reads it once into a local,
     * so one submit uses one camera session throughout.
     */
    private volatile app.frame.CaptureSession session;
    /**
     * Guarded by the server's monitor through replaceRepeating.
     */
    private List<CaptureRequestHolder> repeating = new ArrayList<>();
    private volatile boolean closed;

    public FrameServer(CompositeDisposable lifetime, app.frame.CaptureSession session) {
        this.session = session;
        // Camera callbacks are posted to this handler, whose life is tied to lifetime.
        this.callbackHandler = new HandlerFactory().create(lifetime, "FrameServerCallbacks");
    }

    public void setSession(app.frame.CaptureSession session) {
        // Later calls go to the new camera session; the recorded repeating holders are kept.
        this.session = session;
    }

    public CaptureSession getHandle() {
        return handle;
    }

    /**
     * The handle the capture commands use; the same exclusive sessions as getHandle().
     */
    public CaptureSession getRequestProcessor() {
        return handle;
    }

    public Setting<Boolean> getAvailability() {
        return available;
    }

    @Override
    public void close() {
        // Set before the camera session closes, so checkOpen rejects every later call of an open
        // session.
        closed = true;
        app.frame.CaptureSession current = session;
        if (current != null) {
            current.close();
        }
    }

    /**
     * The requests that stop repeating end their outputs' timestamp queues.
     */
    private synchronized void replaceRepeating(List<CaptureRequestHolder> requests) {
        // Example: a repeating submit of [A] followed by one of [B] closes A and keeps B;
        // stopRepeating then closes B and leaves the list empty.
        for (CaptureRequestHolder old : repeating) {
            old.close();
        }
        // Copied, so later changes to the caller's list do not touch the record.
        repeating = new ArrayList<>(requests);
    }

    private class ExclusiveSession implements CaptureSession.Session {
        private boolean sessionClosed;

        @Override
        public synchronized void submitRequests(List<CaptureRequestHolder> requests, CaptureSession.RepeatMode mode)
                throws CameraAccessException, InterruptedException, CameraBurstException, CaptureException {
            app.frame.CaptureSession current = checkOpen();
            // Maps each request sent to its holder's listener, so the Dispatcher can route
            // callbacks back to it.
            final Map<CaptureRequest, CaptureListener> listeners = new HashMap<>();
            List<CaptureRequest> burst = new ArrayList<>();
            for (CaptureRequestHolder holder : requests) {
                CaptureRequest request;
                try {
                    request = holder.allocate();
                } catch (ResultRecorder e) {
                    // An allocation failure surfaces as a CaptureException that carries the
                    // cause's text, and requests already allocated are not sent.
                    throw new CaptureException("Unable to get the request's outputs: " + e.getCause());
                }
                // A repeating request on a high-speed session is expanded into the camera's burst
                // list, and every request in it gets the same listener.
                List<CaptureRequest> sent = mode == CaptureSession.RepeatMode.REPEATING && current.isHighSpeed()
                        ? current.createBurstRequests(request) : java.util.Collections.singletonList(request);
                for (CaptureRequest one : sent) {
                    // The holder gives its listener for the repeating or the one-shot case.
                    listeners.put(one, holder.getListener(mode == CaptureSession.RepeatMode.REPEATING));
                    burst.add(one);
                }
            }
            app.frame.CaptureSession.CaptureSessionCaptureListener dispatcher = new Dispatcher(listeners);
            if (mode == CaptureSession.RepeatMode.REPEATING) {
                current.setRepeatingBurst(burst, dispatcher, callbackHandler);
                // Recorded only after setRepeatingBurst returns, so a failure leaves the earlier
                // repeating holders on record.
                replaceRepeating(requests);
            } else {
                current.captureBurst(burst, dispatcher, callbackHandler);
            }
        }

        @Override
        public synchronized void stopRepeating()
                throws CameraAccessException, InterruptedException, CameraBurstException, CaptureException {
            checkOpen().stopRepeating();
            // An empty list closes every holder that was repeating.
            replaceRepeating(new ArrayList<CaptureRequestHolder>());
        }

        @Override
        public synchronized void close() {
            // The guard releases the permit only once; a second release would let two sessions be
            // open together.
            if (!sessionClosed) {
                sessionClosed = true;
                available.update(true);
                exclusive.release();
            }
        }

        private app.frame.CaptureSession checkOpen() throws CaptureException {
            app.frame.CaptureSession current = session;
            // Fails when this session is closed, the server is closed, or there is no camera
            // session.
            if (sessionClosed || closed || current == null) {
                throw new CaptureException("Session is closed");
            }
            return current;
        }
    }

    /**
     * Looks each callback up by its request; a request not in the map, such as one from another
     * submit, is ignored.
     */
    private static class Dispatcher implements app.frame.CaptureSession.CaptureSessionCaptureListener {
        private final Map<CaptureRequest, CaptureListener> listeners;

        Dispatcher(Map<CaptureRequest, CaptureListener> listeners) {
            this.listeners = listeners;
        }

        @Override
        public void onCaptureStarted(app.frame.CaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            CaptureListener listener = listeners.get(request);
            if (listener != null) {
                listener.onCaptureStarted(timestamp);
            }
        }

        @Override
        public void onCaptureProgressed(app.frame.CaptureSession session, CaptureRequest request, CaptureResult result) {
        }

        @Override
        public void onCaptureCompleted(app.frame.CaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            CaptureListener listener = listeners.get(request);
            if (listener != null) {
                listener.onCaptureCompleted(result);
            }
        }

        @Override
        public void onCaptureFailed(app.frame.CaptureSession session, CaptureRequest request, CaptureFailure failure) {
            CaptureListener listener = listeners.get(request);
            if (listener != null) {
                listener.onCaptureFailed(failure);
            }
        }

        @Override
        public void onSequenceCompleted(app.frame.CaptureSession session, int sequenceId, long frameNumber) {
        }

        @Override
        public void onSequenceAborted(app.frame.CaptureSession session, int sequenceId) {
            // Aborted sequences are only logged; no listener is called.
            Log2.w(TAG, "capture sequence " + sequenceId + " aborted");
        }
    }
}
