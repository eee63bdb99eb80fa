/*
 * Records a camera stream through the director engine, changes its speed partway through and reads
 * the MP4 back to check the frame gaps. The engine is built on the input surface's Surface, and
 * the camera session streams into that same surface. The run helper then moves time forward both
 * in real time and on the main looper. After finish, the descriptor and surface are closed. Each
 * video frame's duration is turned into a gap in microseconds, and the medians of the first and
 * last thirds of those gaps are compared.
 */
package app.cyvitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.CamcorderProfile;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamcorderProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.capture.StandInCameraSession;
import standin.camera.ShadowStandInCameraDevice;
import standin.camera.ShadowStandInCaptureSession;
import standin.camera.ShadowStandInMediaCodec;
import standin.camera.ShadowStandInMediaMuxer;
import standin.camera.ShadowStandInMediaRecorder;

/**
 * The director recorder encodes its input surface into an MP4 whose frame times follow the speed
 * animator: 1x frames keep their capture gaps, and after an animated change to half speed the
 * gaps are twice as long.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {ShadowStandInMediaCodec.class, ShadowStandInMediaMuxer.class,
        ShadowStandInMediaRecorder.class, ShadowStandInCameraDevice.class, ShadowStandInCaptureSession.class})
public class DirectorRecorderTest {

    @Test
    public void halfSpeedStretchesTheFrameTimes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A QVGA profile at 30 fps and 320x240, so a 1x frame gap is 1,000,000 / 30 ≈ 33,333 µs,
        // the value asserted below.
        CamcorderProfile profile = ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_QVGA,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 1000000, 30,
                320, 240, MediaRecorder.AudioEncoder.AAC, 96000, 48000, 2);
        InputSurface surface = InputSurfaceFactory.createInputSurface(app, profile, true);
        File output = new File(app.getCacheDir(), "director.mp4");
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(output,
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
        DirectorEngine engine = DirectorEngineFactory.createEngine(app, profile, 30, surface.getSurface(),
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4, false, false, descriptor.getFileDescriptor());
        // The speed change is animated over 200 ms, so frames just after setSpeed carry gaps
        // between the 1x and 2x values.
        engine.setTransitionDuration(200);
        StandInCameraSession.stream(app, surface.getSurface());

        engine.start();
        // Whole 10 ms steps: 700 ms gives 70 steps at 1x, and the 1000 ms after the switch leaves
        // time well past the 200 ms ramp.
        run(700);
        engine.setSpeed(0.5f);
        run(1000);
        engine.finish();
        descriptor.close();
        surface.close();

        // The output is read back with JCodec's MP4 demuxer, so the frame times checked are the
        // ones written into the file.
        DemuxerTrack video = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(output)).getVideoTrack();
        List<Long> gaps = new ArrayList<>();
        Packet frame;
        while ((frame = video.nextFrame()) != null) {
            // Converts the duration from timescale units to microseconds, multiplying first so the
            // integer division keeps precision; for example 3000 at timescale 90000 gives 33,333.
            gaps.add(frame.getDuration() * 1_000_000 / frame.getTimescale());
        }
        int n = gaps.size();
        // Needs more than 20 frames so each third holds enough gaps for a median, and the gap list
        // becomes the failure message.
        assertTrue(gaps.toString(), n > 20);
        // A third of the frames at 1x, then at half speed the last third.
        long normal = median(gaps.subList(0, n / 3));
        // This slice mirrors the first one, so with n = 50 the slices are [0,16) and [34,50), and
        // the middle, where the ramp falls, is left out.
        long slow = median(gaps.subList(n - n / 3, n));
        assertEquals(gaps.toString(), 33_333, normal, 5_000);
        // Half speed doubles the gap, so the slow median should be about 66,667 µs when the normal
        // one is 33,333, within 10 ms.
        assertEquals(gaps.toString(), 2 * normal, slow, 10_000);
    }

    private static long median(List<Long> values) {
        List<Long> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        // Index size/2 picks the upper middle for an even count (four sorted values return the
        // third), so a few outlying gaps do not move the result.
        return sorted.get(sorted.size() / 2);
    }

    /** Lets ms pass in real time and on the main looper, where the speed animator runs. */
    private static void run(int ms) throws InterruptedException {
        // Each step advances the main looper's clock by 10 ms and also sleeps 10 ms so the
        // encoding threads run in real time; any remainder under 10 ms is dropped.
        for (int i = 0; i < ms / 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }
}
