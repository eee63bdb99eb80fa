/*
 * Three tests build VideoRecordSession directly and watch it through recorders that append fixed
 * words to a list. StateLog records the state callback and EventLog records the CaptureEvents
 * listener. When both share one list, a single equality check pins the order of events across the
 * two channels. The cancel test runs without a media provider. The other two register
 * HostMediaStore as the MediaStore provider. One of those streams camera frames through
 * BurstPreviewFacade into the session, so the saved file can be opened and parsed as MP4.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import app.burst.BurstPreviewFacade;
import app.burst.RecordListener;
import app.capture.StandInCameraSession;
import app.camera2.CameraControl;
import app.camera3.CameraContext;
import app.camera3.DialogManager;
import camera.burst.BurstLifecycle;
import com.android.camera.SecondaryPreview;
import com.android.camera.SessionMediaManager;
import observable.BooleanValueProvider;
import standin.camera.ShadowStandInCameraDevice;
import standin.camera.ShadowStandInCaptureSession;
import standin.camera.ShadowStandInMediaRecorder;
import standin.host.HostMediaStore;

import app.camera.util.AppContext;
import app.camera.util.ImageSize;
import app.camera3.MediaSaver;

/**
 * A started recording session reports its first progress once; a cancel tells the event
 * listeners and the state callback, and a finish after it is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoRecordSessionTest {

    @Test
    public void cancelEndsTheSession() {
        Context context = RuntimeEnvironment.getApplication();
        AppContext.init(context);
        CamcorderProfile profile = ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_1080P,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 20000000, 30,
                1920, 1080, MediaRecorder.AudioEncoder.AAC, 96000, 48000, 2);
        // Only the profile is set; every other part of the config keeps the builder's defaults.
        RecordingConfig config = new RecordingConfig.Builder().setProfile(profile).build();
        CaptureEvents events = new CaptureEvents();
        List<String> heard = new ArrayList<>();
        // EventLog writes into the same list as the StateLog given to startSession, so the list
        // mixes URI events with state callbacks.
        events.addListener(new EventLog(heard));
        VideoRecordSession session = new VideoRecordSession(context, "VID_1", 1000L, null, config,
                events, new ResultRecorder(), new BitrateCalculator(context.getContentResolver()),
                new MediaSaver(context.getContentResolver()));

        session.startSession(new StateLog(heard), new ImageSize(1920, 1080));
        Uri uri = session.getUri();
        assertNotNull(uri);
        // Progress is reported twice, yet the expected list holds one 'firstProgress', so a
        // repeated report must not call the callback again.
        session.setProgress(0);
        session.setProgress(0);
        // The cancel is expected to send 'removed <uri>' to the event listeners before 'cancel'
        // reaches the state callback, with no 'failed' event between them.
        session.cancel();

        assertEquals(List.of("start", "started " + uri, "firstProgress", "removed " + uri, "cancel"),
                heard);
        // Only IllegalStateException is caught; if finish returns normally, fail reports it, and
        // any other exception ends the test with that error.
        try {
            session.finish();
            fail("finish after cancel was taken");
        } catch (IllegalStateException expected) {
        }
        // Waits for the entry the session set up in the background, and closes it.
        session.release();
    }

    @Test
    @Config(shadows = {ShadowStandInMediaRecorder.class, ShadowStandInCameraDevice.class, ShadowStandInCaptureSession.class})
    public void recordingWritesAnMp4IntoTheMediaEntry() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppContext.init(context);
        // Registers HostMediaStore under MediaStore.AUTHORITY, so the session's resolver calls
        // reach a provider and the saved row can be queried afterwards.
        Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
        CamcorderProfile profile = qvga();
        // A thread-safe list, because the polling loop below reads it while callbacks can be added
        // from other threads.
        List<String> heard = new CopyOnWriteArrayList<>();
        VideoRecordSession session = new VideoRecordSession(context, "VID_2", 1000L, null,
                new RecordingConfig.Builder().setProfile(profile).build(), new CaptureEvents(), new ResultRecorder(),
                new BitrateCalculator(context.getContentResolver()), new MediaSaver(context.getContentResolver()));
        // The 320x240 size matches the QVGA profile whose width the demuxer check expects.
        session.startSession(new StateLog(heard), new ImageSize(320, 240));
        // As VideoModule records: the camera streams into the burst facade's recorder, which
        // writes into the session's entry.
        CameraContext camera = (CameraContext) Proxy.newProxyInstance(CameraContext.class.getClassLoader(),
                new Class<?>[] {CameraContext.class}, (proxy, method, args) -> method.getName().endsWith("Context") ? context : null);
        // The CameraContext proxy answers each method whose name ends in 'Context' with the
        // application context and returns null from every other. The lifecycle callbacks do
        // nothing, and the RecordListener proxy returns null from each call.
        BurstPreviewFacade facade = new BurstPreviewFacade(camera, new BurstLifecycle() {
            @Override public void onStart() { }
            @Override public void onFinish() { }
        }, (RecordListener) Proxy.newProxyInstance(RecordListener.class.getClassLoader(),
                new Class<?>[] {RecordListener.class}, (proxy, method, args) -> null));
        // This is app.burst's RecordingConfig, not the session's. It carries the same profile, a
        // provider holding no SecondaryPreview, and an enabled flag of false.
        facade.setCallback(new app.burst.RecordingConfig.Builder().setProfile(profile)
                .setSessionProvider(new BooleanValueProvider<SecondaryPreview>(null))
                .setEnabledFlag(new BooleanValueProvider<>(false)).build());
        CountDownLatch filming = new CountDownLatch(1);
        // The latch passed to StandInCameraSession.filming is the one the wait below needs opened
        // within ten seconds before the clock is advanced.
        facade.setBurstController(StandInCameraSession.filming(context, new BooleanValueProvider<>(false), filming));

        // The supplier hands the facade the session built above, so the recorder's output goes
        // into that session's media entry.
        facade.startBurst(() -> session, DialogManager.DialogState.of(0), CameraControl.CameraFacing.BACK, 90);
        assertTrue(filming.await(10, TimeUnit.SECONDS));
        // A second on the phone's clock, however long the machine takes for it.
        for (int i = 0; i < 100; i++) {
            // Each of the 100 steps moves Robolectric's SystemClock on by 10 ms, 1000 ms in all,
            // which is the 1.0 s duration later asserted on the video track. The real sleep lets
            // the recording threads run between steps.
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        facade.stopBurst();
        // Up to 500 rounds of idling the main looper and sleeping 10 ms (about five seconds) for
        // 'saved' to appear; work posted to the main thread only runs when the looper is idled.
        for (int i = 0; i < 500 && !heard.contains("saved"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // The list is the failure message, so a missing 'saved' shows which callbacks did arrive,
        // such as 'saveFailed'.
        assertTrue(heard.toString(), heard.contains("saved"));
        // The session URI is turned into its content URI and queried for the DATA column, the path
        // of the file the recorder wrote.
        Cursor row = context.getContentResolver().query(SessionMediaManager.getContentUri(session.getUri()),
                new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
        assertTrue(row.moveToFirst());
        File file = new File(row.getString(0));
        row.close();
        byte[] mp4 = Files.readAllBytes(file.toPath());
        // An MP4 file starts with a four-byte box size followed by the box type, so bytes 4 to 7
        // read 'ftyp'.
        assertEquals("ftyp", new String(mp4, 4, 4, StandardCharsets.US_ASCII));
        // jcodec parses the file's video track: 320 wide as in the profile, and one second long
        // within 0.05, as advanced on the clock.
        DemuxerTrackMeta video = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(file)).getVideoTrack().getMeta();
        assertEquals(320, video.getVideoCodecMeta().getSize().getWidth());
        assertEquals(1.0, video.getTotalDuration(), 0.05);
    }

    @Test
    public void aFailedRecordingLeavesNoMediaEntry() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppContext.init(context);
        Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
        CamcorderProfile profile = qvga();
        VideoRecordSession session = new VideoRecordSession(context, "VID_3", 1000L, null,
                new RecordingConfig.Builder().setProfile(profile).build(), new CaptureEvents(), new ResultRecorder(),
                new BitrateCalculator(context.getContentResolver()), new MediaSaver(context.getContentResolver()));
        // A null state callback: this test only looks at the MediaStore entry.
        session.startSession(null, new ImageSize(320, 240));
        // The session's entry is in MediaStore once the background setup has opened its descriptor.
        ((RecordingConfig) session.getParameters()).getDescriptorFuture().get(10, TimeUnit.SECONDS).close();
        Uri entry = SessionMediaManager.getContentUri(session.getUri());
        assertNotNull(entry);

        // As the recorder reports an error: the session fails, and its entry goes.
        session.finishWithFailure(-1);

        Cursor row = context.getContentResolver().query(entry,
                new String[] {MediaStore.MediaColumns._ID}, null, null, null);
        // A null cursor and an empty cursor both count as the entry being gone.
        assertFalse(row != null && row.moveToFirst());
    }

    /**
     * Each of the eight state callbacks appends one fixed word, so the list records the order in
     * which they came.
     */
    private static final class StateLog implements CameraActivity2.SessionStateCallback {
        private final List<String> heard;

        StateLog(List<String> heard) {
            this.heard = heard;
        }

        @Override public void onStart() { heard.add("start"); }
        @Override public void onFirstProgress() { heard.add("firstProgress"); }
        @Override public void onThumbnailUpdated() { heard.add("thumbnailUpdated"); }
        @Override public void onThumbnailSet() { heard.add("thumbnailSet"); }
        @Override public void onSaveStart() { heard.add("saveStart"); }
        @Override public void onSaved() { heard.add("saved"); }
        @Override public void onSaveFailed() { heard.add("saveFailed"); }
        @Override public void onCancel() { heard.add("cancel"); }
    }

    /**
     * Only the started, session-failed and removed events are logged, each with its URI; the other
     * callbacks do nothing and never show in the lists.
     */
    private static final class EventLog implements CaptureEvents.Listener {
        private final List<String> heard;

        EventLog(List<String> heard) {
            this.heard = heard;
        }

        @Override public void onUriPending(Uri uri) { }
        @Override public void onUriQueued(Uri uri) { }
        @Override public void onUriStarted(Uri uri) { heard.add("started " + uri); }
        @Override public void onUriDone(Uri uri) { }
        @Override public void onUriRetry(Uri uri, int retry) { }
        @Override public void onUriFailed(Uri uri, int message) { }
        @Override public void onUriSaved(Uri uri) { }
        @Override public void onSessionFailed(Uri uri, int message) { heard.add("failed " + uri); }
        @Override public void onUriRemoved(Uri uri) { heard.add("removed " + uri); }
        @Override public void onThumbnail(Uri uri, Bitmap bitmap, int rotation, long number) { }
        @Override public void onBitmap(Bitmap bitmap) { }
        @Override public void onJpeg(byte[] data, int rotation) { }
    }

    /** A QVGA H.264 profile for the phone's recorder. */
    private static CamcorderProfile qvga() {
        // Same audio settings and frame rate as the 1080p profile in the cancel test; only
        // quality, video bit rate and size differ.
        return ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_QVGA,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 1000000, 30,
                320, 240, MediaRecorder.AudioEncoder.AAC, 96000, 48000, 2);
    }
}
