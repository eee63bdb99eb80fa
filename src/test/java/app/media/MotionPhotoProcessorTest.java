package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A motion photo job: the frames around a shot go in, the video with its recommended-frame
 * metadata track comes out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MotionPhotoProcessorTest {

    @Test
    public void framesAroundShotBecomeVideo() throws Exception {
        // The device's AVC encoder: big enough buffers for the 960x720 video frames.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(2 << 20, 2 << 20, (in, out) -> out.put(in)));
        File video = new File(render());
        // All eight frames went in (the stand-in encoder passes the 960x720 NV21 frames through).
        assertTrue(video.length() > 8 * 960 * 720 * 3 / 2);
        // The metadata track's sample (recommended frames) closes the file.
        byte[] bytes = Files.readAllBytes(video.toPath());
        assertEquals((byte) 196, bytes[bytes.length - 8]);
    }

    @Test
    public void videoThatCannotBeWrittenReportsFailure() throws Exception {
        // The cache's .tmp folder is a file, so the video cannot be opened there.
        File tmp = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), ".tmp");
        assertTrue(tmp.createNewFile());
        assertEquals("failed", render());
    }

    /** Feeds eight frames around a shot; gives the video path, or "failed". */
    private static String render() throws Exception {
        int width = 64;
        int height = 48;
        MotionPhotoProcessor processor = new MotionPhotoProcessor(RuntimeEnvironment.getApplication(),
                4, 4, width, height, 25, 40_000L, 2, true, false, false, 0,
                Executors.newSingleThreadExecutor(), Executors.newSingleThreadExecutor(),
                Executors.newSingleThreadExecutor());
        final AtomicReference<String> result = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        processor.setCallback(new MotionPhotoProcessor.Callback() {
            @Override
            public void onSuccessWithJpeg(byte[] data, String path, long time) {
                result.set(path);
                done.countDown();
            }

            @Override
            public void onSuccess(String path, long videoDuration) {
                done.countDown();
            }

            @Override
            public void onFailed() {
                result.set("failed");
                done.countDown();
            }
        });

        List<FaceFrame> before = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            byte[] nv12 = new byte[width * height * 3 / 2];
            Arrays.fill(nv12, (byte) (i * 20));
            FaceFrame frame = new FaceFrame(nv12, width, height);
            frame.setFrameId(100 + i);
            if (i < 4) {
                before.add(frame);
                if (i == 3) {
                    processor.addFramesBefore(before);
                }
            } else {
                processor.addFrameAfter(frame);
            }
        }

        assertTrue(done.await(30, TimeUnit.SECONDS));
        return result.get();
    }

    @Test
    public void videoPathThatCannotBeOpenedFailsAtEncoderCreation() {
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing/LP_1.mp4");
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> new Encoder(video.getPath(),
                64, 48, 25, 0, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, false, 2));
        assertTrue(e.getCause() instanceof IOException);
    }
}
