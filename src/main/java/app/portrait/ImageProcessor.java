/*
 * Runs a frame processor's lifecycle on a dedicated handler thread. Public calls post numbered
 * messages, and ProcessorHandler acts on each one only from the matching state, calling the
 * subclass hooks in the order start, input per frame, process result, then abort or release. Frame
 * bytes pass through frameQueue, keyed by timestamp, while the message carries the frame object. A
 * fixed-count processor starts processing after the required number of inputs; an infinite one
 * replaces pending input messages with newer ones and processes when finish() is called. Timeouts,
 * failures and exceptions reach the callback as negative error codes.
 */
package app.portrait;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.camera.process.YuvToProcess;
import app.camera.util.LowEndDevicePolicy;
import logging.Log2;
import camera.control.ImageByteCache;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public abstract class ImageProcessor {
    private final Log2.LogTag logTag = new Log2.LogTag("ImageProcessor");
    /**
     * Object this instance adds to ProcessorRegistry.processors in the constructor and removes in
     * release.
     */
    private final Object registrationToken = new Object();

    protected final ProcessorCallback callback;
    private final ProcessStateHolder state;
    private final ProcessorHandler handler;
    /**
     * Holds frame bytes between enqueueFrame on the caller's thread and INPUT_IMAGE on the handler
     * thread.
     */
    private final ImageByteCache frameQueue;
    /**
     * Number of inputs after which a fixed-count processor moves on to processing.
     */
    private final int requiredImageCount;
    /**
     * When true, frames are not counted, newer frames replace pending input messages, and
     * processing starts only from finish().
     */
    private final boolean infinite;
    /**
     * Read once; when true, processing first tries to take a permit from a shared semaphore.
     */
    private final boolean lowEndDevice;

    // Processor states: 1 initializing, 2 pending start, 4 error, 8 started,
    // 16 waiting for input, 64 input finished, 128 processed, 256 aborted, 512 released.
    private class ProcessorHandler extends Handler {
        /**
         * Counts handled INPUT_IMAGE messages in fixed-count mode and is never reset.
         */
        private int inputCount = 0;
        public ProcessorHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the caller's thread: it stores the bytes under the frame's timestamp and posts
         * INPUT_IMAGE. In infinite mode it first removes earlier unhandled INPUT_IMAGE messages
         * and uses key -1, so the handler takes the first cached entry instead of a specific one;
         * otherwise the key is passed to lockKey.
         */
        public void enqueueFrame(YuvToProcess frame, byte[] frameData) {
            long frameNum = frame.timestamp;
            frameQueue.put(frameNum, frameData);
            if (infinite) {
                removeMessages(6);
                frameNum = -1L;
            } else {
                frameQueue.lockKey(frameNum);
            }

            // The key the handler must take travels on the frame object itself.
            frame.cacheKey = frameNum;
            obtainMessage(6, frame).sendToTarget();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Once the state reports finished, every message is logged and ignored.
            if (state.isFinished()) {
                Log2.warn(logTag, "Skip handleMessage - action = \'" + ProcessStateNames.nameOf(msg.what) + "\'");
                return;
            }
            Log2.debug(logTag, "handleMessage - action = \'" + ProcessStateNames.nameOf(msg.what) + "\'");
            boolean result = false;
            int msgWhat = msg.what;
            // The state is read once, so each branch checks the state as it was when handling
            // began.
            int localState = state.getState();

            try {
                switch (msgWhat) {
                    case 1: // engine thread started
                        state.setState(2);
                        break;

                    case 3: // START_PROCESSOR
                        // Accepted only after the thread-started message, which the constructor
                        // queues before any public call, has moved the state to 2.
                        if(localState != 2) {
                            Log2.warn(logTag, "Processor state = " + localState + ", igonre START_PROCESSOR action");
                            break;
                        }
                        HashMap<Short, Object> startParams = (HashMap)msg.obj;
                        // A false start sets the error state and reports -1; a later
                        // READY_FOR_IMAGE is then ignored because the state is not 8.
                        if (startInternal(startParams)) {
                            state.setState(8);
                        } else {
                            Log2.error(logTag, "START_PROCESSOR error");
                            state.setState(4);
                            callback.onError(-1);
                        }
                        break;

                    case 4: // READY_FOR_IMAGE
                        if(localState != 8 ) {
                            Log2.warn(logTag, "Processor state = " + localState + ", igonre READY_FOR_IMAGE action");
                            break;
                        }
                        state.setState(16);
                        // If no frame arrives within 10 seconds, the timeout task sets the error
                        // state and reports -4.
                        postDelayed(waitTimeoutTask, 10000L);
                        break;

                    case 6: // INPUT_IMAGE
                        if(localState != 16) {
                            Log2.warn(logTag, "Processor state = " + localState + ", igonre INPUT_IMAGE action");
                            break;
                        }
                        // Each handled frame cancels the pending timeout; a new one is armed below
                        // unless all frames are in.
                        removeCallbacks(waitTimeoutTask);
                        if (!infinite) {
                            ++this.inputCount;
                        }

                        YuvToProcess frame = (YuvToProcess)msg.obj;
                        byte[] frameData = null;
                        long key = frame.cacheKey;
                        if (key != -1L) {
                            frameData = frameQueue.take(key);
                        } else {
                            frameData = frameQueue.takeFirst();
                        }

                        // Bytes missing from the cache count as an input failure and report -5,
                        // the same as a false return.
                        if(frameData != null) {
                            result = inputImageInternal(frame, frameData);
                        } else {
                            result = false;
                        }
                        if (!result) {
                            Log2.error(logTag, "inputImageInternal return false.");
                            state.setState(4);
                            callback.onError(-5);
                        } else {
                            // Example: with requiredImageCount 3, the first two frames re-arm the
                            // timeout, and the third sets state 64 and queues
                            // PROCESS_RESULT_IMAGE. In infinite mode nothing is counted, so each
                            // frame re-arms the timeout until finish().
                            if (!infinite && this.inputCount == requiredImageCount) {
                                Log2.debug(logTag, "all required images received = " + this.inputCount);
                                state.setState(64);
                                obtainMessage(7).sendToTarget();
                            } else {
                                postDelayed(waitTimeoutTask, 10000L);
                            }
                        }
                        // receive all of the input frame only start process

                        break;

                    case 7: // PROCESS_RESULT_IMAGE
                        // Rejects the message only in infinite mode when the state is neither 64
                        // nor 16. In fixed-count mode the message is posted only from INPUT_IMAGE
                        // after the state became 64, because finish() posts nothing unless
                        // infinite.
                        if(localState != 64 && infinite && localState != 16) {
                            Log2.warn(logTag, "Processor state = " + localState + ", mInfinite = " + infinite + ", igonre PROCESS_RESULT_IMAGE action");
                            break;
                        } else {
                            // finish() may arrive while frames are still awaited, so the wait
                            // timeout is cancelled and the state moved to 64 here.
                            if (infinite) {
                                removeCallbacks(waitTimeoutTask);
                                state.setState(64);
                            }

                            if(lowEndDevice) {
                                int tryCount = 0;
                                boolean acquired = false;
                                try {
                                    // Up to 11 attempts of one second each, about 11 seconds at
                                    // most; processing then runs whether or not a permit was
                                    // obtained.
                                    while(!acquired && tryCount <= 10) {
                                        ++tryCount;
                                        Log2.info(logTag, "tryAcquire ProcessLock E: try_count = " + tryCount);
                                        acquired = LowEndDevicePolicy.semaphore.tryAcquire(1000L, TimeUnit.MILLISECONDS);
                                        Log2.info(logTag, "tryAcquire ProcessLock X: try_count = " + tryCount + ", acquired = " + acquired);
                                    }

                                    result = processResultImageInternal();

                                } catch (InterruptedException e) {
                                    Log2.error(logTag, "tryAcquire ProcessLock error : " + e);
                                } finally {
                                    // Only a permit that was actually taken is given back.
                                    if (acquired) {
                                        LowEndDevicePolicy.semaphore.release();
                                        Log2.info(logTag, "release ProcessLock done");
                                    }
                                }
                            } else {
                                result = processResultImageInternal();
                            }

                            // Success moves the state to 128; any output was delivered inside
                            // processResultImageInternal.
                            if (result) {
                                state.setState(128);
                            } else {
                                Log2.error(logTag, "PROCESS_RESULT_IMAGE ERROR");
                                state.setState(4);
                                callback.onError(-3);
                            }
                        }

                        break;
                    case 5: // ABORT_PROCESSOR
                        // Abort is accepted from any state but 256 and 512, including the error
                        // state; the timeout is cancelled before the subclass hook runs.
                        if(localState != 256 &&  localState != 512)
                        {
                            removeCallbacks(waitTimeoutTask);
                            abortInternal();
                            state.setState(256);
                        } else {
                            Log2.warn(logTag, "Processor state = " + localState + ", igonre ABORT_PROCESSOR action");
                        }
                        break;
                    case 2: // RELEASE_PROCESSOR
                        // Release from any state but 512 runs the subclass hook and then finishes
                        // the state, after which every message and public call is ignored.
                        if (localState != 512) {
                            removeCallbacks(waitTimeoutTask);
                            releaseInternal();
                            state.setState(512);
                            state.finish();
                        } else {
                            Log2.warn(logTag, "Processor state = " + localState + ", igonre RELEASE_PROCESSOR action");
                        }
                        break;
                    default:
                        break;
                }
            } catch (RuntimeException e) {
                String actionInfo = "ProcessorAction[" + ProcessStateNames.nameOf(msgWhat) + "] at ProcessorState[" + localState + "]";
                Log2.errorWithThrowable(logTag, "RuntimeException during " + actionInfo, e);

                removeCallbacks(waitTimeoutTask);
                state.setState(4);
                callback.onError(-3);
                return;
            }
        }
    }

    /**
     * Blocks the caller for up to 8 seconds. It posts the abort message, then queues a wake task
     * behind it; because the handler runs messages in order, the wake task's notify means the
     * abort has been handled. The wake task is posted while the lock is held, so its notify cannot
     * run before wait starts. A timeout or interruption is only logged.
     */
    public final void abort() {
        if (state.isFinished()) {
            return;
        }
        Log2.debug(logTag, "abort");

        try {
            SyncSignal signal = new SyncSignal();
            handler.obtainMessage(5).sendToTarget();

            synchronized (signal.lock) {
                handler.post(signal.wakeTask);
                signal.lock.wait(8000L);
            }

            Log2.debug(logTag, "abort done");
        } catch (RuntimeException | InterruptedException e) {
            Log2.error(logTag, "Exception when abort: " + e);
        }
    }

    /**
     * Only infinite processors react; the queued PROCESS_RESULT_IMAGE is accepted while the state
     * is 16 or 64.
     */
    public final void finish() {
        if (infinite) {
            if (state.isFinished()) {
                return;
            }
            Log2.debug(logTag, "finish");
            handler.obtainMessage(7).sendToTarget();
        }
    }

    protected abstract boolean processResultImageInternal();

    /**
     * Ignored once finished. Otherwise the bytes are cached at once, but the handler ignores the
     * message unless the state is 16.
     */
    public final void addFrame(YuvToProcess frame, byte[] frameData) {
        if (state.isFinished()) {
            return;
        }
        Log2.debug(logTag, "addFrame: frameNum = " + frame.timestamp);
        handler.enqueueFrame(frame, frameData);
    }


    protected abstract boolean inputImageInternal(YuvToProcess frame, byte[] frameData);

    /**
     * The handler acts on this only in state 8, after a successful start.
     */
    public void readyForInputFrame() {
        if (state.isFinished()) {
            return;
        }
        Log2.debug(logTag, "readyForInputFrame");
        handler.obtainMessage(4).sendToTarget();
    }
    
    /**
     * Waits as abort does, then always stops the looper, closes the frame cache and unregisters,
     * even if the wait timed out or threw.
     */
    public final void release() {
        if (state.isFinished()) {
            return;
        }
        Log2.debug(logTag, "release");
        try {
            SyncSignal mSignal = new SyncSignal();
            handler.obtainMessage(2).sendToTarget();

            synchronized (mSignal.lock) {
                handler.post(mSignal.wakeTask);
                mSignal.lock.wait(8000L);
            }

            Log2.debug(logTag, "release done");
        } catch (RuntimeException | InterruptedException e) {
            Log2.error(logTag, "Exception when release: "+e);
        } finally {
            handler.getLooper().quitSafely();
            frameQueue.close();
            synchronized (ProcessorRegistry.processors) {
                ProcessorRegistry.processors.remove(this.registrationToken);
            }
        }
    }

    protected abstract void releaseInternal();

    protected abstract void abortInternal();

    /**
     * The map reaches startInternal on the handler thread.
     */
    public final void start(HashMap<Short, Object> params) {
        if (state.isFinished()) {
            return;
        }
        Log2.debug(logTag, "start");
        handler.obtainMessage(3, params).sendToTarget();
    }

    protected abstract boolean startInternal(HashMap<Short, Object> startParams);

    /**
     * Starts the handler thread, queues the thread-started message and then registers the
     * instance; a failure to start the thread is logged and rethrown before registration.
     */
    public ImageProcessor(ProcessorCallback callback, int inputImageCnt, boolean infinite) {
        Log2.debug(logTag, "init " + this);

        this.callback = callback;
        this.requiredImageCount = inputImageCnt;
        this.infinite = infinite;
        state = new DefaultStateMachine();

        frameQueue = new ImageByteCache(inputImageCnt);

        lowEndDevice = LowEndDevicePolicy.getInstance().isLowEndDevice();
        Log2.info(logTag, "ENABLE_LOW_END_DEVICE_WA = " + lowEndDevice);

        HandlerThread thread = new HandlerThread("ImageProcessor");
        try {
            thread.start();
        } catch (Throwable t) {
            Log2.error(logTag, "Exception when start engineHandlerThread: "+ Log.getStackTraceString(t));
            throw t;
        }

        handler = new ProcessorHandler(thread.getLooper());
        handler.obtainMessage(1).sendToTarget();
        synchronized (ProcessorRegistry.processors) {
            ProcessorRegistry.processors.add(this.registrationToken);
        }
    }


    /**
     * Runs on the handler thread 10 seconds after it is armed; it sets the error state directly,
     * so later frames are ignored because the state is no longer 16.
     */
    private final Runnable waitTimeoutTask = new Runnable() {
        public void run() {
            Log2.error(logTag, "Wait Frame Timeout!");
            state.setState(4);
            callback.onError(-4);
        }
    };
    // used by release/abort to wait until the handler thread has handled the request.
    private static class SyncSignal {
        public final Object lock = new Object();
        public final Runnable wakeTask = new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        };
    }

    /**
     * Error codes sent here: -1 start failed, -3 processing failed or threw, -4 frame wait timed
     * out, -5 input failed.
     */
    public interface ProcessorCallback {
        void onImageProcessed(byte[] processedImage, HashMap<Short,Object> resultInfo);
        void onError(int errorCode);
    }

    /**
     * Begins in state 1 until the thread-started message moves it to 2.
     */
    protected static class DefaultStateMachine extends ProcessStateHolder {
        public DefaultStateMachine() {
            super(1);
        }
    }
}
