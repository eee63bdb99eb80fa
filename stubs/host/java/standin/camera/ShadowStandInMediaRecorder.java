/*
 * Stand-in for the phone's media recorder (camera video to an MP4 file), on Robolectric's
 * MediaRecorder shadow, which keeps the settings but writes nothing: stop writes the recording
 * to the output file or descriptor the app set, as an H.264 MP4 at the set video size and frame
 * rate, one frame of the camera's view (StandInVideo) per capture interval of the recorded time
 * (real time from start to stop, less pauses), played at the frame rate: a capture rate
 * (setCaptureRate) above it gives slow motion, below it time-lapse. The orientation hint goes into
 * the MP4's display matrix; a duration limit (setMaxDuration) ends the recorded time and is
 * reported to the info listener as on a phone. No audio track. List this shadow in @Config(shadows=...).
 */
package standin.camera;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(MediaRecorder.class)
public class ShadowStandInMediaRecorder extends ShadowMediaRecorder {
    @RealObject private MediaRecorder recorder;
    private long startNs;
    private long pausedNs;
    private long pauseStartNs;
    private int rotation;
    private double captureRate;

    /** The settings that MediaRecorder passes on as parameters: orientation hint and capture rate. */
    @Implementation
    protected void setParameter(String pair) {
        String value = pair.substring(pair.indexOf('=') + 1);
        if (pair.startsWith("video-param-rotation-angle-degrees=")) {
            rotation = Integer.parseInt(value);
        } else if (pair.startsWith("time-lapse-fps=")) {
            captureRate = Double.parseDouble(value);
        }
    }

    @Override
    @Implementation
    protected void reset() {
        super.reset();
        rotation = 0;
        captureRate = 0;
    }

    @Override
    @Implementation
    protected void start() {
        super.start();
        startNs = System.nanoTime();
        // At the duration limit the phone's recorder stops writing and tells the app (info 800).
        long started = startNs;
        if (getMaxDuration() > 0 && getInfoListener() != null) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (startNs == started && getState() == STATE_RECORDING) {
                    getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
                }
            }, getMaxDuration());
        }
        pausedNs = 0;
        pauseStartNs = 0;
    }

    @Implementation
    protected void pause() {
        if (pauseStartNs == 0) {
            pauseStartNs = System.nanoTime();
        }
    }

    @Implementation
    protected void resume() {
        if (pauseStartNs != 0) {
            pausedNs += System.nanoTime() - pauseStartNs;
            pauseStartNs = 0;
        }
    }

    @Override
    @Implementation
    protected void stop() {
        if (getState() != STATE_RECORDING) {
            throw new IllegalStateException("stop called in state " + getState());
        }
        resume();
        super.stop();
        int width = getVideoWidth();
        int height = getVideoHeight();
        int rate = getVideoFrameRate() > 0 ? getVideoFrameRate() : 30;
        long recordedUs = (System.nanoTime() - startNs - pausedNs) / 1000;
        recordedUs = getMaxDuration() > 0 ? Math.min(recordedUs, getMaxDuration() * 1000L) : recordedUs;
        int frames = (int) Math.max(1, recordedUs * (captureRate > 0 ? captureRate : rate) / 1_000_000);
        ByteBuffer in = ByteBuffer.wrap(StandInVideo.frame(width, height));
        ByteBuffer frame = ByteBuffer.allocate(width * height * 3 + 4096);
        StandInVideo.encode(in, width, height, frame);
        frame.flip();
        List<Long> times = new ArrayList<>();
        for (int i = 0; i < frames; i++) {
            times.add(i * 1_000_000L / rate);
        }
        try {
            // A path, a File (kept by MediaRecorder itself) or a descriptor the app owns.
            File file = getOutputPath() != null ? new File(getOutputPath()) : ReflectionHelpers.getField(recorder, "mFile");
            FileOutputStream out = file != null ? new FileOutputStream(file) : new FileOutputStream(getOutputFileDescriptor());
            StandInVideo.writeMp4(out.getChannel(), width, height, rotation, Collections.nCopies(frames, frame),
                    times);
            if (file != null) {
                out.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("stop failed: " + e);
        }
    }
}
