/*
 * Exercises the capture request path against a Robolectric shadow camera. The first test builds a
 * request from a template whose exposure compensation comes from a supplier, checks the value the
 * supplier holds at build time, and then pushes a frame through a fake reader to the pipeline's
 * output. The other two tests stress permit pools with four threads that mix blocking and
 * non-blocking acquisition, and fail on timeout if a permit is ever lost.
 */
package app.session;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import app.frame.CameraDeviceImpl;
import app.frame.CaptureSessionFactory;
import app.frame.ImageFrame;
import app.frame.ImageReader;
import app.reader.ImageReaderWrapper;
import app.surface.PipelineFactory;
import async.CompositeDisposable;
import pool.BufferedPermitPool;
import pool.FairPermitPool;
import pool.Permit;
import pool.PermitPool;
import router.FrameRouter;
import supplier.ValueSupplier;

/**
 * A request built from the preview template carries the values its suppliers hold when it is
 * built, and the frame the camera writes for it comes back through the pipeline's reader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CaptureRequestFlowTest {

    @Test
    public void requestCarriesSettingsAndItsFrameComesBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CameraManager manager = context.getSystemService(CameraManager.class);
        // Registers camera "0" with the shadow camera manager so that openCamera can find it.
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        final AtomicReference<CameraDevice> opened = new AtomicReference<>();
        manager.openCamera("0", new CameraDevice.StateCallback() {
            @Override public void onOpened(CameraDevice camera) { opened.set(camera); }
            @Override public void onDisconnected(CameraDevice camera) { }
            @Override public void onError(CameraDevice camera, int error) { }
        }, new Handler(Looper.getMainLooper()));
        // The open callback goes through a Handler on the main looper, so the looper must be idled
        // for onOpened to run before opened.get() is read.
        shadowOf(Looper.getMainLooper()).idle();

        // A one-element array lets the anonymous supplier read a value the test changes later,
        // which a captured local variable could not do.
        final int[] compensation = {2};
        ImageData template = new ImageData(new CaptureSessionFactory(new CameraDeviceImpl(opened.get())));
        template.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, new ValueSupplier<Integer>() {
            @Override public Integer get() { return compensation[0]; }
        });

        FakeReader reader = new FakeReader();
        PipelineFactory pipelines = new PipelineFactory(new FairPermitPool(2, new CompositeDisposable()),
                new Surface(new SurfaceTexture(0)), new FrameRouter(reader, null));
        ImageReaderWrapper output = pipelines.prepare(1);

        // The value changes from 2 to -1 after the supplier was set but before the builder is
        // created. The assertion on -1 shows the supplier is read at that later point, not when
        // set is called.
        compensation[0] = -1;
        CaptureRequestBuilder builder = template.createBuilder(CameraDevice.TEMPLATE_STILL_CAPTURE);
        builder.addStream(output);
        CaptureRequestHolder request = builder.build();
        assertEquals(Integer.valueOf(-1), request.allocate().get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));

        // Reports the capture as started at timestamp 1234, the same timestamp the frame below
        // carries.
        request.getListener(false).onCaptureStarted(1234L);
        Thread.sleep(200);
        // While all the reader's frames are in use none can be taken; the router takes the next.
        reader.listener.onImageAvailable();
        // Only after next is set can acquireLatestImage hand out a frame. The first notification
        // above had nothing to give.
        reader.next = new Frame(1234L);
        reader.listener.onImageAvailable();
        // Runs acquire on its own thread with a 5 second limit, so a frame that never arrives
        // fails the test instead of hanging it.
        ImageFrame frame = Executors.newSingleThreadExecutor().submit(output::acquire).get(5, TimeUnit.SECONDS);
        assertEquals(1234L, frame.getTimestamp());
    }

    @Test
    public void framePermitsPassedBetweenCapturesNeverStall() throws Exception {
        // A pool of a single permit makes every acquisition contend with the other three threads.
        takeAndReturnPermits(new FairPermitPool(1, new CompositeDisposable()));
    }

    @Test
    public void pipelinePermitsPassedBetweenCapturesNeverStall() throws Exception {
        BufferedPermitPool pipeline = new BufferedPermitPool(new FairPermitPool(1, new CompositeDisposable()));
        // The buffered pool wraps a one-permit pool and is given one permit before the threads
        // start.
        pipeline.addPermits(1);
        takeAndReturnPermits(pipeline);
    }

    /** Captures that wait for the permit and captures that only try for it take turns with it. */
    private static void takeAndReturnPermits(final PermitPool pool) throws Exception {
        // Four threads: odd indices block in acquire(1) and even indices only try with tryAcquire.
        // Each thread runs 20000 rounds and closes every permit it gets, which hands the permit
        // back for the next taker.
        ExecutorService captures = Executors.newFixedThreadPool(4);
        List<Future<?>> done = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            final boolean waits = i % 2 == 1;
            done.add(captures.submit(() -> {
                for (int n = 0; n < 20000; n++) {
                    if (waits) {
                        for (Permit permit : pool.acquire(1)) {
                            permit.close();
                        }
                    } else {
                        Permit permit = pool.tryAcquire();
                        // tryAcquire answers null when no permit is free, and that round is simply
                        // skipped.
                        if (permit != null) {
                            permit.close();
                        }
                    }
                }
                return null;
            }));
        }
        try {
            for (Future<?> capture : done) {
                // A permit that is never returned, or a waiter that is never woken, shows up here
                // as a TimeoutException after 60 seconds.
                capture.get(60, TimeUnit.SECONDS);
            }
        } finally {
            // shutdownNow interrupts any thread still blocked in acquire, so failing runs do not
            // leave threads behind.
            captures.shutdownNow();
        }
    }

    /**
     * Stands in for the pipeline's reader. The test drives it directly through the listener it
     * captures.
     */
    private static final class FakeReader implements ImageReader {
        ImageAvailableListener listener;
        ImageFrame next;

        /**
         * Hands out next only once and then clears it. With no frame pending it throws with the
         * message used when all of its four images are held.
         */
        @Override public ImageFrame acquireLatestImage() {
            if (next == null) {
                throw new IllegalStateException("maxImages (4) has already been acquired");
            }
            ImageFrame f = next;
            next = null;
            return f;
        }
        @Override public void setListener(ImageAvailableListener listener, Handler handler) { this.listener = listener; }
        @Override public void close() { }
        @Override public Surface getSurface() { return null; }
        @Override public int getHeight() { return 0; }
        @Override public int getWidth() { return 0; }
        @Override public int getMaxImages() { return 4; }
    }

    /**
     * A frame whose only meaningful value is its timestamp, which the test compares after it
     * passes through the pipeline.
     */
    private static final class Frame implements ImageFrame {
        private final long timestamp;

        Frame(long timestamp) { this.timestamp = timestamp; }

        @Override public int getFormat() { return 0; }
        @Override public int getWidth() { return 0; }
        @Override public int getHeight() { return 0; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public List<ImagePlane> getPlanes() { return Collections.emptyList(); }
        @Override public Rect getCropRect() { return null; }
        @Override public void close() { }
    }
}
