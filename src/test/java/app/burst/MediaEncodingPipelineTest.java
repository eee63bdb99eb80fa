package app.burst;

import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaRecorder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamcorderProfile;

import java.io.FileOutputStream;

import standin.camera.ShadowStandInMediaCodec;
import standin.camera.ShadowStandInMediaMuxer;
import standin.host.HostPhone;

/** The encoders and microphone behind the codec path's recording (the front camera's mirrored video). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {ShadowStandInMediaCodec.class, ShadowStandInMediaMuxer.class})
public class MediaEncodingPipelineTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The microphone can't record the profile's audio (a sample rate it hasn't): the start fails,
     * instead of starting audio threads that a stop would wait on for ever.
     */
    @Test(timeout = 10000)
    public void microphoneThatCannotRecordFailsTheStart() throws Exception {
        HostPhone.install(RuntimeEnvironment.getApplication());
        CamcorderProfile profile = ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_720P,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 20000000, 30, 1280, 720,
                MediaRecorder.AudioEncoder.AAC, 96000, 2000, 2);
        MediaEncodingPipeline pipeline = new MediaEncodingPipeline();
        pipeline.configure(new RecordingConfig.Builder().build(), profile, MediaCodec.createPersistentInputSurface());
        try (FileOutputStream out = new FileOutputStream(folder.newFile("video.mp4"))) {
            pipeline.createMuxer(out.getFD());
            pipeline.prepare();
            assertThrows(IllegalStateException.class, pipeline::startEncoding);
        }
    }
}
