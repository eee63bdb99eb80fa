/*
 * Static helpers build Robolectric camera characteristics, short-keyed parameter maps, frames and
 * capture results. Two callback holders let a test block on a latch until a processor or a session
 * answers. The session helper wraps CameraActivity2 in a dynamic proxy that asks the test's Answer
 * first, then falls back to fixed parameters, frame stats, or zero, false and null. SavingSession
 * builds on that proxy to record saves. Processed.run keeps the call order start,
 * readyForInputFrame, addFrame, and release last.
 */
package app.portrait;

import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.net.Uri;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.Futures;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera.CameraActivity2;
import app.camera.PhotoCaptureParameters;
import app.camera.capture.PhotoCaptureState;
import app.camera.factory.OneCamCharImpl;
import app.camera.process.YuvToProcess;
import app.camera2.CameraControl.PhotoRequest.CaptureMode;
import app.frame.ImageFrame;
import app.frame.TotalCaptureResultImpl;
import app.frame.TotalCaptureResultInfo;

/**
 * What the tests that run frames through the processors, the image savers and the image pipeline
 * share: camera characteristics, start parameters, frames, capture results, a capture session
 * stand-in and a callback that keeps what a processor hands on.
 */
public final class CaptureFixtures {

    /**
     * Only static helpers and nested classes live here, so no instance is ever made.
     */
    private CaptureFixtures() {
    }

    /** Characteristics with the given keys and values set, in pairs. */
    @SuppressWarnings("unchecked")
    public static CameraCharacteristics characteristics(Object... keysAndValues) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // The Robolectric shadow is what lets values be set on characteristics that start out
        // empty.
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        // Arguments go in key and value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // when the last key has no value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            shadow.set((CameraCharacteristics.Key<Object>) keysAndValues[i], keysAndValues[i + 1]);
        }
        return characteristics;
    }

    /** The camera config of {@link #characteristics}. */
    public static OneCamCharImpl config(Object... keysAndValues) {
        return new OneCamCharImpl(characteristics(keysAndValues));
    }

    /** Start parameters from keys and values, in pairs. */
    public static HashMap<Short, Object> params(Object... keysAndValues) {
        HashMap<Short, Object> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Keys must be boxed Integers, since a Short or Long key fails the cast. They are
            // narrowed to short, so -4095 stays -4095, and a repeated key keeps its last value.
            params.put((short) (int) (Integer) keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    /** A frame to process, without a capture result. */
    public static YuvToProcess frame(int width, int height, long timestamp) {
        // The capture-result future is already complete with null, so a processor waiting on it
        // gets null at once.
        return new YuvToProcess(width, height, timestamp,
                Futures.<TotalCaptureResultInfo>immediateFuture(null));
    }

    public static TotalCaptureResultInfo result(int iso) {
        // The result carries the given ISO with the post-raw boost fixed at 100; for example,
        // result(800) reports sensitivity 800.
        return new TotalCaptureResultImpl(TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.SENSOR_SENSITIVITY, iso)
                .set(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST, 100).build());
    }

    /** Keeps the image and info a processor hands on; done counts down on either answer. */
    public static final class Processed implements ImageProcessor.ProcessorCallback {
        public final CountDownLatch done = new CountDownLatch(1);
        /**
         * Written on the processor's thread, and read by the test only after done has counted
         * down.
         */
        public volatile byte[] image;
        public volatile HashMap<Short, Object> info;

        @Override
        public void onImageProcessed(byte[] processed, HashMap<Short, Object> info) {
            image = processed;
            // Both fields are set before the countdown, so a thread released by await sees them.
            this.info = info;
            done.countDown();
        }

        @Override
        public void onError(int errorCode) {
            // An error only releases the latch, so image and info stay null and the test's later
            // checks fail on them.
            done.countDown();
        }

        /** Starts the processor, adds the frames with their bytes (in pairs), waits and releases it. */
        public void run(ImageProcessor processor, HashMap<Short, Object> params,
                Object... framesAndBytes) throws InterruptedException {
            // Frames are added only after start and readyForInputFrame. If no answer comes within
            // 5 seconds, the assertion throws and release is skipped.
            processor.start(params);
            processor.readyForInputFrame();
            for (int i = 0; i < framesAndBytes.length; i += 2) {
                processor.addFrame((YuvToProcess) framesAndBytes[i], (byte[]) framesAndBytes[i + 1]);
            }
            assertTrue(done.await(5, TimeUnit.SECONDS));
            processor.release();
        }
    }

    /** Answers a session call by name, or null to leave it to the stand-in. */
    public interface Answer {
        Object answer(String method, Object[] args) throws Exception;
    }

    /**
     * A capture session stand-in: one set of parameters and frame stats, the answers given, and
     * zero, false or null for the rest.
     */
    public static CameraActivity2 session(final Answer answers) {
        // Made once per session, so every getParameters or getFrameStats call returns the same
        // objects.
        final PhotoCaptureParameters parameters =
                new PhotoCaptureParameters.PhotoCaptureParametersBuilder().build();
        final PhotoCaptureState stats = new PhotoCaptureState();
        return (CameraActivity2) Proxy.newProxyInstance(CameraActivity2.class.getClassLoader(),
                new Class<?>[] {CameraActivity2.class}, (proxy, method, args) -> {
                    // The test's answer wins; because null means falling through, an Answer cannot
                    // force a null result for a method with a default.
                    Object answer = answers.answer(method.getName(), args);
                    if (answer != null) {
                        return answer;
                    }
                    switch (method.getName()) {
                        case "getParameters":
                            return parameters;
                        case "getFrameStats":
                            return stats;
                        // hashCode and equals are given identity meaning, so the proxy behaves in
                        // hash maps and sets.
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            // Only int and boolean get zero or false. Any other primitive return
                            // type gets null, which the proxy turns into a NullPointerException,
                            // and toString returns null.
                            return method.getReturnType() == int.class ? 0
                                    : method.getReturnType() == boolean.class ? false : null;
                    }
                });
    }

    /** A capture session stand-in that keeps what it is asked to save. */
    public static final class SavingSession {
        /**
         * saved and savedBy are filled together under one lock, so index i in each describes the
         * same save.
         */
        public final List<byte[]> saved = new ArrayList<>();
        public final List<String> savedBy = new ArrayList<>();
        public final CountDownLatch finished = new CountDownLatch(1);
        public final CountDownLatch sessionFinished = new CountDownLatch(1);

        /** The session; finished counts down at the expected number of saves or a failure. */
        public CameraActivity2 session(final int expected) {
            // Frames may be saved from several threads, which is why the list update below is
            // synchronized.
            return CaptureFixtures.session((method, args) -> {
                switch (method) {
                    case "saveAndFinish":
                    case "saveRawData":
                        synchronized (saved) {
                            saved.add((byte[]) args[0]);
                            savedBy.add(method);
                            // The check is for equality, so finished counts down once at exactly
                            // the expected number; later saves do not touch it.
                            if (saved.size() == expected) {
                                finished.countDown();
                            }
                        }
                        // Each save answers with an already completed future holding the same Uri.
                        return Futures.immediateFuture(Optional.of(Uri.parse("content://saved")));
                    case "finishWithFailure":
                        // A failure also releases finished, so a waiting test wakes up with fewer
                        // saves than expected.
                        finished.countDown();
                        return null;
                    case "finish":
                        // sessionFinished is separate, so a test can wait for the session's finish
                        // call apart from the saves.
                        sessionFinished.countDown();
                        return null;
                    case "getCaptureMode":
                        return CaptureMode.NORMAL;
                    case "getTitle":
                        return "IMG_1";
                    default:
                        // Returning null hands every other call to the base session's defaults.
                        return null;
                }
            });
        }
    }

    /** A YUV_420_888 frame with a gradient luma and grey chroma in three planes. */
    public static final class YuvFrame implements ImageFrame {
        final int width;
        final int height;
        final long timestamp;
        final int format;
        public final AtomicBoolean closed = new AtomicBoolean();
        final List<ImagePlane> planes;

        public YuvFrame(int width, int height, long timestamp) {
            this(ImageFormat.YUV_420_888, width, height, timestamp);
        }

        public YuvFrame(int format, int width, int height, long timestamp) {
            this.format = format;
            this.width = width;
            this.height = height;
            this.timestamp = timestamp;
            byte[] y = new byte[width * height];
            for (int i = 0; i < y.length; i++) {
                // Luma is (i % width) * 4, so each row ramps 0, 4, 8 and so on. The byte cast
                // wraps at x = 64, where 256 becomes 0.
                y[i] = (byte) (i % width * 4);
            }
            // Each chroma plane holds a quarter of the luma bytes (8x4 gives 8) with row stride
            // width/2, which assumes even dimensions.
            byte[] chroma = new byte[width * height / 4];
            Arrays.fill(chroma, (byte) 128);
            // The second chroma plane gets a clone, so the two planes never share one array.
            planes = Arrays.asList(plane(y, width), plane(chroma, width / 2), plane(chroma.clone(), width / 2));
        }

        private static ImagePlane plane(final byte[] bytes, final int rowStride) {
            return new ImagePlane() {
                @Override public int getPixelStride() { return 1; }
                @Override public int getRowStride() { return rowStride; }
                // Each call wraps the array anew, so every reader starts at position 0 while
                // sharing the same bytes.
                @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(bytes); }
            };
        }

        @Override public int getFormat() { return format; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public List<ImagePlane> getPlanes() { return planes; }
        @Override public Rect getCropRect() { return new Rect(0, 0, width, height); }
        /**
         * Closing only records the call, so a test can check whether a frame was released.
         */
        @Override public void close() { closed.set(true); }
    }
}
