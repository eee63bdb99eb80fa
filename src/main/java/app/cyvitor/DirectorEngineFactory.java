package app.cyvitor;

import android.content.Context;
import android.media.CamcorderProfile;
import android.view.Surface;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Creates the engine that records an input surface. Automatic speed needs the speed-script engine
 * (VideoEncoder); a fixed or changing manual speed uses DirectorRecorder, which also records audio
 * when asked.
 */
public final class DirectorEngineFactory {
    private DirectorEngineFactory() {
    }

    public static DirectorEngine createEngine(Context context, CamcorderProfile profile, int captureRate,
            Surface inputSurface, int outputFormat, boolean recordAudio, boolean autoSpeed,
            FileDescriptor fileDescriptor) throws IOException {
        if (autoSpeed) {
            return new VideoEncoder(context, profile, captureRate, inputSurface, outputFormat, fileDescriptor);
        }
        return new DirectorRecorder(profile, captureRate, inputSurface, outputFormat, recordAudio, fileDescriptor);
    }

    public static DirectorEngine createEngineForPath(Context context, CamcorderProfile profile, int captureRate,
            Surface inputSurface, int outputFormat, boolean recordAudio, boolean autoSpeed,
            String path) throws IOException {
        if (autoSpeed) {
            return new VideoEncoder(context, profile, captureRate, inputSurface, outputFormat, path);
        }
        return new DirectorRecorder(profile, captureRate, inputSurface, outputFormat, recordAudio, path);
    }
}
