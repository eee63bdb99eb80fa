package app.cyvitor;

import android.content.Context;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.view.Surface;

import java.io.File;
import java.io.IOException;

/**
 * Makes persistent encoder input surfaces. A MediaCodec persistent surface gets its buffers only
 * once a recorder or codec has been configured with it, so a prepared surface is first bound to a
 * MediaRecorder set up for the profile, which is then released.
 */
public final class InputSurfaceFactory {
    private InputSurfaceFactory() {
    }

    public static InputSurface createInputSurface(Context context, CamcorderProfile profile, boolean prepare)
            throws IOException {
        Surface surface = MediaCodec.createPersistentInputSurface();
        if (prepare) {
            File scratch = File.createTempFile("input_surface", ".mp4", context.getCacheDir());
            MediaRecorder recorder = new MediaRecorder();
            try {
                recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                recorder.setOutputFormat(profile.fileFormat);
                recorder.setVideoFrameRate(profile.videoFrameRate);
                recorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
                recorder.setVideoEncodingBitRate(profile.videoBitRate);
                recorder.setVideoEncoder(profile.videoCodec);
                recorder.setOutputFile(scratch);
                recorder.setInputSurface(surface);
                recorder.prepare();
            } catch (IOException | RuntimeException e) {
                surface.release();
                throw e;
            } finally {
                recorder.release();
                scratch.delete();
            }
        }
        return new InputSurface(surface);
    }
}
