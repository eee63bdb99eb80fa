package app.cyvitor;

import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * One temporary recording of VideoEncoder: a muxer writing to its own file in the given
 * directory, with the timing and size state that the encoding thread keeps for it.
 */
public class MediaMuxerWrapper {
    /** The playback speed this recording is retimed for. */
    public final float speed;
    public final String fileName;
    public final String filePath;
    public MediaMuxer muxer;
    public int trackIndex = -1;
    public boolean started = false;
    /** Source time of the last written frame; -1 until the first one. */
    public long lastSourceTimeUs = -1L;
    /** Output time of the last written frame. */
    public long lastOutputTimeUs = 0L;
    /** Bytes written so far. */
    public long bytesWritten = 0L;
    /** Frames written so far. */
    public long framesWritten = 0L;
    /** Largest sample written plus headroom, used to size the copy buffer. */
    public int bufferSize = 0;

    public MediaMuxerWrapper(float speed, String dirPath, int format) throws IOException {
        this.speed = speed;
        this.fileName = "speed_" + speed + "_" + System.nanoTime() + ".mp4";
        this.filePath = dirPath + File.separator + fileName;
        this.muxer = new MediaMuxer(filePath, format);
    }

    /** Stops the muxer if it was started. */
    public void stop() {
        if (muxer != null && started) {
            muxer.stop();
            started = false;
        }
    }

    public void release() {
        if (muxer != null) {
            muxer.release();
            muxer = null;
        }
        Log.v("MediaMuxerWrapper", "released: " + fileName);
    }
}
