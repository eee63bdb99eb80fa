/*
 * Runs an image detector on its own handler thread. The public calls post numbered action
 * messages, and ActionHandler applies them one at a time: it moves a shared DetectorState between
 * created, ready, running, error and released, and calls the subclass hooks onInit, onStart,
 * onStop, onRelease and processFrame. Frame bytes wait in a cache keyed by timestamp, and only the
 * frame info travels in the message. Results and errors reach the caller through DetectorCallback,
 * called on the handler thread.
 */
package app.detect;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;

import app.camera2.CameraControl.PreviewFrameInfo;

import logging.Log2;

import camera.control.ImageByteCache;

public abstract class ImageDetector {
    private final Log2.LogTag logger = new Log2.LogTag("ImageDetector");
    /**
     * Subclasses call this directly as well, for engine errors inside processFrame or for results
     * they deliver themselves.
     */
    protected final DetectorCallback callback;
    private final DetectorState state;
    /**
     * Holds frame bytes until the handler thread takes them back by timestamp. It is closed in
     * release after the looper is told to quit.
     */
    private final ImageByteCache frameBuffer;
    private final ActionHandler handler;

    public interface DetectorCallback {
        void onStopped();

        void onError(int errorCode);

        void onStarted();

        void onResult(HashMap<Short, Object> results);
    }

    /* States: 1 created, 2 ready, 4 error, 8 running, 16 released. */
    protected static class DefaultDetectorState extends DetectorState {
        public DefaultDetectorState() {
            super(1);
        }
    }

    protected abstract boolean onInit(HashMap<Short, Object> config);

    protected abstract void onRelease();

    protected abstract void onStart();

    protected abstract void onStop();

    protected abstract HashMap<Short, Object> processFrame(byte[] data, PreviewFrameInfo previewFrameInfo);

    public ImageDetector(DetectorCallback callback, HashMap<Short, Object> config) {
        Log2.debug(this.logger, "init");
        this.callback = callback;
        this.state = new DefaultDetectorState();
        this.frameBuffer = new ImageByteCache(8);
        HandlerThread engineHandlerThread = new HandlerThread("ImageDetector");
        try {
            // A failure to start the thread is logged and rethrown, so no detector is built
            // without a running looper.
            engineHandlerThread.start();
        } catch (Throwable e) {
            Log2.error(this.logger, "Exception when start engineHandlerThread: " + Log.getStackTraceString(e));
            throw e;
        }
        this.handler = new ActionHandler(engineHandlerThread.getLooper());
        // Messages run in order, so a start posted after construction is handled after init. It is
        // ignored if init left the state at 4.
        this.handler.obtainMessage(1, config).sendToTarget();
    }

    public final void start() {
        // The released flag is set on the handler thread only after onRelease, so a call made
        // while a release is still queued is posted anyway and then skipped in handleMessage.
        if (!this.state.isReleased()) {
            Log2.debug(this.logger, "start");
            this.handler.obtainMessage(3).sendToTarget();
        }
    }

    public final void stop() {
        if (!this.state.isReleased()) {
            Log2.debug(this.logger, "stop");
            this.handler.obtainMessage(4).sendToTarget();
        }
    }

    public final void release() {
        if (!this.state.isReleased()) {
            Log2.debug(this.logger, "release");
            try {
                // The looper handles messages in order, so stopRunnable wakes this thread only
                // after onRelease has run; both are posted under the lock, so the wake-up cannot
                // come before the wait. After 3000 ms, or on interrupt, release goes on anyway.
                ReleaseWaiter waiter = new ReleaseWaiter();
                synchronized (waiter.lock) {
                    this.handler.obtainMessage(2).sendToTarget();
                    this.handler.post(waiter.stopRunnable);
                    waiter.lock.wait(3000L);
                }
                Log2.debug(this.logger, "release done");
            } catch (RuntimeException | InterruptedException e) {
                Log2.error(this.logger, "Exception when release: " + e);
            } finally {
                // This runs whether the wait ended by notification, by timeout or by exception.
                // Messages still queued at that point are skipped once the released flag is set.
                this.handler.getLooper().quitSafely();
                this.frameBuffer.close();
            }
        }
    }

    public final void onFrame(byte[] data, PreviewFrameInfo previewDataInfo) {
        if (!this.state.isReleased()) {
            if (previewDataInfo == null) {
                Log2.error(this.logger, "no previewDataInfo for image, please check.");
                return;
            }
            this.frameBuffer.put(previewDataInfo.timestamp, data);
            // Any pending input messages are dropped before the new one is posted, so a slow
            // detector sees only the newest frame. For example, three frames that arrive during
            // one processFrame call lead to one more call, for the third frame.
            this.handler.removeMessages(5);
            this.handler.obtainMessage(5, previewDataInfo).sendToTarget();
        }
    }

    private static class ReleaseWaiter {
        public final Object lock;
        public final Runnable stopRunnable;

        ReleaseWaiter() {
            this.lock = new Object();
            this.stopRunnable = new Runnable() {
                @Override
                public void run() {
                    synchronized (ReleaseWaiter.this.lock) {
                        ReleaseWaiter.this.lock.notifyAll();
                    }
                }
            };
        }
    }

    private class ActionHandler extends Handler {
        /**
         * Counts input frames only to throttle the debug log. It is reset on stop.
         */
        private int frameCount = 0;

        public ActionHandler(Looper looper) {
            super(looper);
        }

        @Override // android.os.Handler
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Once the detector is released, every action is dropped here, including a second
            // release.
            if (ImageDetector.this.state.isReleased()) {
                Log2.warn(ImageDetector.this.logger, "Skip handleMessage - action = '" + ActionNames.name(msg.what) + "'");
                return;
            }
            // Actions: 1 init, 2 release, 3 start, 4 stop, 5 input image
            int command = msg.what;
            // Read once before dispatch, so the error log below reports the state the action
            // started from.
            int curState = ImageDetector.this.state.getState();
            try {
                if (command == 1) {
                    Log2.debug(ImageDetector.this.logger, "handleMessage - action = 'INIT_DETECTOR'");
                    if (ImageDetector.this.onInit((HashMap) msg.obj)) {
                        // A successful init returns here. Reaching the lines below means onInit
                        // returned false.
                        ImageDetector.this.state.setState(2);
                        return;
                    }
                    Log2.error(ImageDetector.this.logger, "INIT_DETECTOR error");
                    ImageDetector.this.state.setState(4);
                    ImageDetector.this.callback.onError(-1);
                } else if (command == 2) {
                    Log2.debug(ImageDetector.this.logger, "handleMessage - action = 'RELEASE_DETECTOR'");
                    // Release is accepted from every other state, including error, so a failed
                    // detector can still free its engine.
                    if (curState == 16) {
                        Log2.warn(ImageDetector.this.logger, "Detector state = " + curState + ", igonre RELEASE_PROCESSOR action");
                        return;
                    }
                    ImageDetector.this.onRelease();
                    ImageDetector.this.state.setState(16);
                    ImageDetector.this.state.release();
                } else if (command == 3) {
                    Log2.debug(ImageDetector.this.logger, "handleMessage - action = 'START_DETECTOR'");
                    // Start is accepted only from ready. After an error the state stays 4 until
                    // release.
                    if (curState != 2) {
                        Log2.warn(ImageDetector.this.logger, "Detector state = " + curState + ", igonre START_DETECTOR action");
                        return;
                    }
                    ImageDetector.this.onStart();
                    ImageDetector.this.state.setState(8);
                    ImageDetector.this.callback.onStarted();
                } else if (command == 4) {
                    Log2.debug(ImageDetector.this.logger, "handleMessage - action = 'STOP_DETECTOR'");
                    if (curState != 8) {
                        Log2.warn(ImageDetector.this.logger, "Detector state = " + curState + ", igonre STOP_DETECTOR action");
                        return;
                    }
                    ImageDetector.this.onStop();
                    ImageDetector.this.state.setState(2);
                    // Resetting the count means the next run logs its first frame again.
                    this.frameCount = 0;
                    ImageDetector.this.callback.onStopped();
                } else if (command == 5) {
                    if (curState != 8) {
                        Log2.warn(ImageDetector.this.logger, "Detector state = " + curState + ", igonre INPUT_IMAGE action");
                        return;
                    }
                    // Logs the first frame and then every 300th. At a count of 300 the modulo
                    // resets it to 0, so frames 1, 301 and 601 are logged.
                    if (this.frameCount % 300 == 0) {
                        this.frameCount = 0;
                        Log2.debug(ImageDetector.this.logger, "handleMessage - action = 'INPUT_IMAGE', print every 300 frames");
                    }
                    this.frameCount++;
                    PreviewFrameInfo previewDataInfo = (PreviewFrameInfo) msg.obj;
                    // Uses the same timestamp the bytes were stored under in onFrame. Null means
                    // the cache no longer holds them.
                    byte[] data = ImageDetector.this.frameBuffer.take(previewDataInfo.timestamp);
                    if (data != null) {
                        HashMap<Short, Object> outputMap = ImageDetector.this.processFrame(data, previewDataInfo);
                        // A null map means the subclass has no result for this frame, or delivers
                        // the result itself, so no callback is made.
                        if (outputMap != null) {
                            ImageDetector.this.callback.onResult(outputMap);
                        }
                        return;
                    }
                    Log2.warn(ImageDetector.this.logger, "data == null, igonre INPUT_IMAGE action, timestamp = " + previewDataInfo.timestamp);
                }
            } catch (RuntimeException e) {
                // A RuntimeException from a hook or a callback moves the detector to state 4 and
                // reports -3. After that, start, stop and input are ignored until release.
                String action = "DetectorActions[" + ActionNames.name(command) + "] at DetectorState[" + curState + "]";
                Log2.errorWithCause(ImageDetector.this.logger, "RuntimeException during " + action, e);
                ImageDetector.this.state.setState(4);
                ImageDetector.this.callback.onError(-3);
            }
        }
    }
}
