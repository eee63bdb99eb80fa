/*
 * Stand-in for the phone's media recorder (camera video to an MP4 file), on Robolectric's
 * MediaRecorder shadow, which keeps the settings but writes nothing: from start to stop the
 * recorder encodes the frames that reach its input surface (getSurface, or the persistent surface
 * given to setInputSurface), at most one per capture interval, each at its time on the phone's
 * clock (SystemClock) less pauses (StandInVideo), and stop writes them to the output file or
 * descriptor the app set, as an H.264 MP4 at the set video size, played at the frame rate: a
 * capture rate (setCaptureRate) above it gives slow motion, below it time-lapse. The recording
 * lasts from start to stop; the orientation hint goes into the MP4's display matrix; a duration
 * limit (setMaxDuration) ends the recorded time and is reported to the info listener as on a
 * phone. As on a phone, stop fails (RuntimeException) if no frame came. No audio track. List
 * this shadow in @Config(shadows=...).
 */
package standin.camera;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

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
import java.util.List;

@Implements(MediaRecorder.class)
public class ShadowStandInMediaRecorder extends ShadowMediaRecorder {
    @RealObject private MediaRecorder recorder;
    private int rotation;
    private double captureRate;
    private volatile StandInVideo.Input input;
    private final List<ByteBuffer> samples = new ArrayList<>();
    private final List<Long> timesNs = new ArrayList<>();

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

    @Implementation
    protected void native_setInputSurface(Surface surface) {
        StandInCamera.connect(surface, this::take);
    }

    @Override
    @Implementation
    protected Surface getSurface() {
        Surface surface = super.getSurface();
        StandInCamera.connect(surface, this::take);
        return surface;
    }

    private void take(StandInCamera.Frame frame) {
        StandInVideo.Input recording = input;
        if (recording != null) {
            recording.accept(frame);
        }
    }

    @Override
    @Implementation
    protected void reset() {
        super.reset();
        end();
        rotation = 0;
        captureRate = 0;
    }

    @Override
    @Implementation
    protected void release() {
        end();
        super.release();
    }

    @Override
    @Implementation
    protected void start() {
        super.start();
        int rate = getVideoFrameRate() > 0 ? getVideoFrameRate() : 30;
        samples.clear();
        timesNs.clear();
        StandInVideo.Input started = new StandInVideo.Input(getVideoWidth(), getVideoHeight(),
                captureRate > 0 ? captureRate : rate, (sample, timeNs) -> {
                    synchronized (samples) {
                        samples.add(sample);
                        timesNs.add(timeNs);
                    }
                });
        input = started;
        // At the duration limit the phone's recorder stops writing and tells the app (info 800).
        if (getMaxDuration() > 0 && getInfoListener() != null) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (input == started && getState() == STATE_RECORDING) {
                    getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
                }
            }, getMaxDuration());
        }
    }

    @Implementation
    protected void pause() {
        StandInVideo.Input recording = input;
        if (recording != null) {
            recording.pause();
        }
    }

    @Implementation
    protected void resume() {
        StandInVideo.Input recording = input;
        if (recording != null) {
            recording.resume();
        }
    }

    /** Ends the recording's input; the recorded time (ns), or -1 if none was running. */
    private long end() {
        StandInVideo.Input recording = input;
        input = null;
        if (recording == null) {
            return -1;
        }
        recording.resume();
        long recordedNs = recording.elapsedNs();
        recording.end();
        return recordedNs;
    }

    @Override
    @Implementation
    protected void stop() {
        if (getState() != STATE_RECORDING) {
            throw new IllegalStateException("stop called in state " + getState());
        }
        long limitNs = getMaxDuration() > 0 ? getMaxDuration() * 1_000_000L : Long.MAX_VALUE;
        long recordedNs = Math.min(end(), limitNs);
        super.stop();
        int rate = getVideoFrameRate() > 0 ? getVideoFrameRate() : 30;
        // Recorded at the capture rate, played at the frame rate.
        double stretch = captureRate > 0 ? captureRate / rate : 1;
        List<ByteBuffer> written = new ArrayList<>();
        List<Long> timesUs = new ArrayList<>();
        synchronized (samples) {
            for (int i = 0; i < samples.size() && timesNs.get(i) < limitNs; i++) {
                written.add(samples.get(i));
                // The first frame shows from the start.
                timesUs.add(i == 0 ? 0 : (long) (timesNs.get(i) * stretch / 1000));
            }
        }
        if (written.isEmpty()) {
            throw new RuntimeException("stop failed: no frame reached the recorder's surface");
        }
        try {
            // A path, a File (kept by MediaRecorder itself) or a descriptor the app owns.
            File file = getOutputPath() != null ? new File(getOutputPath()) : ReflectionHelpers.getField(recorder, "mFile");
            FileOutputStream out = file != null ? new FileOutputStream(file) : new FileOutputStream(getOutputFileDescriptor());
            StandInVideo.writeMp4(out.getChannel(), getVideoWidth(), getVideoHeight(), rotation, written, timesUs,
                    (long) (recordedNs * stretch / 1000));
            if (file != null) {
                out.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("stop failed: " + e);
        }
    }
}
