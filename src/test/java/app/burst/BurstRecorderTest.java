/*
 * Tests the burst preview facade. The first test runs a real video burst: a recorder writes H.264
 * into the session's output descriptor, and stopping the burst stops the recorder and ends the
 * session. The second test has a burst controller that refuses to start, and checks that the
 * facade still closes the recording UI it opened. Both tests gather the lifecycle calls, record
 * listener calls and video callbacks, in the order they arrive, into one list, and assert that
 * exact order.
 */
package app.burst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.google.common.util.concurrent.Futures;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamcorderProfile;

import app.camera.CameraActivity2;
import com.android.camera.SecondaryPreview;
import app.camera.VideoRecordListener;
import app.camera.util.AppContext;
import app.camera2.CameraControl;
import app.camera3.CameraContext;
import app.camera3.DialogManager;
import app.capture.StandInCameraSession;
import camera.burst.BurstController;
import camera.burst.BurstLifecycle;
import camera.burst.CameraPipeline;
import observable.BooleanValueProvider;
import standin.camera.ShadowStandInCameraDevice;
import standin.camera.ShadowStandInCaptureSession;
import standin.camera.ShadowStandInMediaRecorder;

/**
 * A video burst through the preview facade: the burst recorder starts a media recorder on the
 * session's output descriptor, and stopping the burst stops it and ends the session well.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {ShadowStandInMediaRecorder.class, ShadowStandInCameraDevice.class,
        ShadowStandInCaptureSession.class})
public class BurstRecorderTest {

    @Test
    public void recordsTheBurstIntoTheSessionsOutputAndEndsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        // A thread-safe list, because callbacks arrive from the recorder and from the main looper.
        final List<String> heard = new CopyOnWriteArrayList<>();
        // Released by the first progress callback, which means recording has begun.
        final CountDownLatch started = new CountDownLatch(1);
        // Released by onStop, or by onError if the recording fails.
        final CountDownLatch stopped = new CountDownLatch(1);
        VideoRecordListener video = new VideoRecordListener() {
            @Override public void onError(int error) { heard.add("error " + error); stopped.countDown(); }
            @Override public void onProgress(long duration, float speed) { heard.add("progress"); started.countDown(); }
            @Override public void onDurationChanged(long duration) { }
            @Override public void onStop() { heard.add("stop"); stopped.countDown(); }
        };
        File output = new File(app.getCacheDir(), "VID_1.mp4");
        // A 1080p MPEG-4 profile: H.264 video at 20000000 bps and 30 fps in 1920x1080, and AAC
        // audio at 96000 bps, 48000 Hz and 2 channels.
        CamcorderProfile profile = ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_1080P,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 20000000, 30,
                1920, 1080, MediaRecorder.AudioEncoder.AAC, 96000, 48000, 2);
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(output,
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
        // Belongs to the app.camera package, unlike the RecordingConfig passed to setCallback. The
        // session proxy hands it out from getParameters.
        final app.camera.RecordingConfig parameters = new app.camera.RecordingConfig.Builder().setProfile(profile)
                .setDescriptorFuture(Futures.immediateFuture(descriptor)).setSource(video).build();
        // A proxy of the CameraActivity2 interface. For a primitive return type other than
        // boolean, its null would throw NullPointerException on unboxing.
        final CameraActivity2 session = (CameraActivity2) Proxy.newProxyInstance(CameraActivity2.class.getClassLoader(),
                new Class<?>[] {CameraActivity2.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getParameters")) {
                        return parameters;
                    }
                    if (method.getName().equals("setThumbnail")) {
                        heard.add("thumbnail");
                    }
                    // Methods returning boolean get false, and all other methods get null.
                    return method.getReturnType() == boolean.class ? false : null;
                });
        BurstPreviewFacade facade = facade(app, heard);
        // As VideoModule sets it up: no secondary preview, so the frames go to the recorder's surface.
        facade.setCallback(new RecordingConfig.Builder().setProfile(profile)
                .setSessionProvider(new BooleanValueProvider<SecondaryPreview>(null))
                .setEnabledFlag(new BooleanValueProvider<>(false)).build());
        // Starts as false and is handed to the burst controller with the filming latch.
        BooleanValueProvider<Boolean> running = new BooleanValueProvider<>(false);
        CountDownLatch filming = new CountDownLatch(1);
        // The test waits on filming below to know that frames are being recorded.
        facade.setBurstController(StandInCameraSession.filming(app, running, filming));

        // Orientation state 0, back camera, and 90 as the last argument.
        facade.startBurst(() -> session, DialogManager.DialogState.of(0), CameraControl.CameraFacing.BACK, 90);
        assertTrue(started.await(5, TimeUnit.SECONDS));
        assertTrue(filming.await(10, TimeUnit.SECONDS));
        // It is checked only after both latches, so the burst is running before it is stopped.
        assertTrue(facade.isRunning());
        // stopBurst returns true when a running burst is stopped.
        assertTrue(facade.stopBurst());
        assertTrue(stopped.await(5, TimeUnit.SECONDS));
        // The recorder posts its completion to the main thread once it has released itself.
        for (int i = 0; i < 100 && !heard.contains("onBurstStopped"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertFalse(facade.isRunning());
        // The exact order: the start calls, the first progress, the stopping call, the recorder's
        // stop, the thumbnail, and finally the lifecycle finish and onBurstStopped.
        assertEquals(List.of("lifecycle start", "onBurstStarting", "progress", "onBurstStopping", "stop",
                "thumbnail", "lifecycle finish", "onBurstStopped"), heard);
        // Closed before reading, once the recorder is done with it.
        descriptor.close();
        // The recorder wrote an H.264 MP4 of the profile's size into the session's output.
        byte[] mp4 = Files.readAllBytes(output.toPath());
        // Bytes 4 to 7 of an MP4 file are the type of its first box, which is "ftyp".
        assertEquals("ftyp", new String(mp4, 4, 4, StandardCharsets.US_ASCII));
        // jcodec's MP4 demuxer reads the video track's metadata from the file.
        DemuxerTrackMeta track = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(output)).getVideoTrack().getMeta();
        assertEquals(Codec.H264, track.getCodec());
        assertEquals(1920, track.getVideoCodecMeta().getSize().getWidth());
        // A positive duration shows that frames were written, and not just a header.
        assertTrue(track.getTotalDuration() > 0);
    }

    /** A burst the taker refuses to start closes the recording UI it opened, so the user can record again. */
    @Test
    public void aBurstThatFailsToStartEndsTheRecordingUi() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        final List<String> heard = new CopyOnWriteArrayList<>();
        VideoRecordListener video = new VideoRecordListener() {
            @Override public void onError(int error) { heard.add("error " + error); }
            @Override public void onProgress(long duration, float speed) { heard.add("progress"); }
            @Override public void onDurationChanged(long duration) { }
            @Override public void onStop() { heard.add("stop"); }
        };
        // There is no profile, and the descriptor future holds null. Start fails before either
        // would be used.
        final app.camera.RecordingConfig parameters = new app.camera.RecordingConfig.Builder()
                .setDescriptorFuture(Futures.<ParcelFileDescriptor>immediateFuture(null)).setSource(video).build();
        final CameraActivity2 session = (CameraActivity2) Proxy.newProxyInstance(CameraActivity2.class.getClassLoader(),
                new Class<?>[] {CameraActivity2.class}, (proxy, method, args) ->
                        method.getName().equals("getParameters") ? parameters
                                : method.getReturnType() == boolean.class ? false : null);
        BurstPreviewFacade facade = facade(app, heard);
        facade.setCallback(new RecordingConfig.Builder()
                .setSessionProvider(new BooleanValueProvider<SecondaryPreview>(null))
                .setEnabledFlag(new BooleanValueProvider<>(false)).build());
        // The burst taker refuses the start, as it does while another burst is still running.
        facade.setBurstController(new BurstController() {
            @Override
            public void startBurst(CameraControl.CaptureInfoBase info, CameraPipeline request, CameraActivity2 s) {
                // Thrown from startBurst, so the facade must undo the setup it began.
                throw new IllegalStateException("Record cannot be started, while another is running.");
            }

            @Override
            public void stop() {
            }
        });

        facade.startBurst(() -> session, DialogManager.DialogState.of(0), CameraControl.CameraFacing.BACK, 90);

        // The facade reports itself not running after the failed start.
        assertFalse(facade.isRunning());
        // Neither progress nor stop nor thumbnail comes. The UI is closed with onBurstStopping and
        // onBurstStopped, and the error -1 comes last.
        assertEquals(List.of("lifecycle start", "onBurstStarting", "onBurstStopping", "lifecycle finish",
                "onBurstStopped", "error -1"), heard);
    }

    /** The preview facade on the app's context; its lifecycle and record listener calls go to heard. */
    private static BurstPreviewFacade facade(Application app, List<String> heard) {
        // Any method whose name ends in "Context" returns the application, and every other method
        // returns null.
        CameraContext context = (CameraContext) Proxy.newProxyInstance(CameraContext.class.getClassLoader(),
                new Class<?>[] {CameraContext.class},
                (proxy, method, args) -> method.getName().endsWith("Context") ? app : null);
        // Records the lifecycle's start and finish under the names that the tests' expected lists
        // use.
        return new BurstPreviewFacade(context, new BurstLifecycle() {
            @Override public void onStart() { heard.add("lifecycle start"); }
            @Override public void onFinish() { heard.add("lifecycle finish"); }
        }, (RecordListener) Proxy.newProxyInstance(RecordListener.class.getClassLoader(),
                new Class<?>[] {RecordListener.class}, (proxy, method, args) -> {
                    // Each record listener call is logged by its method name, for example
                    // onBurstStarting.
                    heard.add(method.getName());
                    return null;
                }));
    }
}
