package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamcorderProfile;

import java.util.ArrayList;
import java.util.List;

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
        RecordingConfig config = new RecordingConfig.Builder().setProfile(profile).build();
        CaptureEvents events = new CaptureEvents();
        List<String> heard = new ArrayList<>();
        events.addListener(new EventLog(heard));
        VideoRecordSession session = new VideoRecordSession(context, "VID_1", 1000L, null, config,
                events, new ResultRecorder(), new BitrateCalculator(context.getContentResolver()),
                new MediaSaver(context.getContentResolver()));

        session.startSession(new StateLog(heard), new ImageSize(1920, 1080));
        Uri uri = session.getUri();
        assertNotNull(uri);
        session.setProgress(0);
        session.setProgress(0);
        session.cancel();

        assertEquals(List.of("start", "started " + uri, "firstProgress", "removed " + uri, "cancel"),
                heard);
        try {
            session.finish();
            fail("finish after cancel was taken");
        } catch (IllegalStateException expected) {
        }
        // Waits for the entry the session set up in the background, and closes it.
        session.release();
    }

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
}
