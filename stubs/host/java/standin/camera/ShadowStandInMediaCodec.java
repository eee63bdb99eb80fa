/*
 * Stand-in for the phone's hardware H.264 encoder fed from an input surface, on Robolectric's
 * MediaCodec shadow (which runs queued input buffers through a codec function and hands them
 * out as output buffers, and has no input surfaces): createPersistentInputSurface gives a
 * surface; a video/avc encoder given one with setInputSurface receives, from start on, a frame
 * of the camera's view (StandInVideo) at the configured size every capture interval of real
 * time (KEY_CAPTURE_RATE, else KEY_FRAME_RATE, default 30), timed in microseconds of
 * System.nanoTime, stretched by capture rate / frame rate as the phone's encoder does for slow
 * motion and time-lapse, and encodes each into an H.264 key frame; signalEndOfInputStream ends
 * the stream with an empty BUFFER_FLAG_END_OF_STREAM buffer. A frame that finds no free input buffer is dropped.
 * Other codecs are Robolectric's. List this shadow in @Config(shadows=...).
 */
package standin.camera;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Implements(MediaCodec.class)
public class ShadowStandInMediaCodec extends ShadowMediaCodec {
    private Surface inputSurface;
    private Thread source;
    private volatile boolean endOfStream;

    @Implementation
    protected static Surface native_createPersistentInputSurface() {
        Class<? extends Surface> type = ReflectionHelpers.loadClass(MediaCodec.class.getClassLoader(),
                "android.media.MediaCodec$PersistentSurface").asSubclass(Surface.class);
        return ReflectionHelpers.callConstructor(type);
    }

    @Implementation
    protected void native_setInputSurface(Surface surface) {
        inputSurface = surface;
    }

    @Override
    @Implementation
    protected void native_start() {
        MediaFormat format = getInputFormat();
        boolean fromSurface = inputSurface != null && MediaFormat.MIMETYPE_VIDEO_AVC.equals(format.getString(MediaFormat.KEY_MIME));
        if (fromSurface) {
            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);
            // Buffers big enough for a frame; the codec function encodes each queued frame.
            int size = width * height * 3 / 2 + 4096;
            for (ByteBuffer[] buffers : new ByteBuffer[][] {getBuffers(true), getBuffers(false)}) {
                for (int i = 0; i < buffers.length; i++) {
                    buffers[i] = ByteBuffer.allocateDirect(size).order(ByteOrder.LITTLE_ENDIAN);
                }
            }
            ReflectionHelpers.setField(ShadowMediaCodec.class, this, "fakeCodec", (CodecConfig.Codec) (in, out) -> {
                if (in.hasRemaining()) {
                    StandInVideo.encode(in, width, height, out);
                }
            });
        }
        super.native_start();
        if (fromSurface) {
            double rate = format.containsKey(MediaFormat.KEY_FRAME_RATE)
                    ? format.getNumber(MediaFormat.KEY_FRAME_RATE).doubleValue() : 30;
            double capture = format.containsKey(MediaFormat.KEY_CAPTURE_RATE)
                    ? format.getNumber(MediaFormat.KEY_CAPTURE_RATE).doubleValue() : rate;
            endOfStream = false;
            source = new Thread(() -> feed(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT),
                    capture, capture / rate),
                    "StandInEncoderInput");
            source.setDaemon(true);
            source.start();
        }
    }

    @Implementation
    protected void signalEndOfInputStream() {
        endOfStream = true;
    }

    @Implementation
    protected void native_stop() {
        endSource();
    }

    @Implementation
    protected void native_release() {
        endSource();
    }

    private void endSource() {
        Thread thread = source;
        source = null;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The surface's producer: queues a frame every capture interval, then the end of stream. */
    private void feed(int width, int height, double rate, double stretch) {
        byte[] frame = StandInVideo.frame(width, height);
        long start = System.nanoTime();
        long next = start;
        try {
            while (!endOfStream) {
                Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000));
                // A late frame (slow encoding) moves the next one back, as a camera's do.
                next = Math.max(next, System.nanoTime()) + (long) (1e9 / rate);
                int index = native_dequeueInputBuffer(0);
                if (index >= 0) {
                    getBuffer(true, index).clear().put(frame);
                    long time = start + (long) ((System.nanoTime() - start) * stretch);
                    native_queueInputBuffer(index, 0, frame.length, time / 1000, 0);
                }
            }
            int index;
            while ((index = native_dequeueInputBuffer(10_000)) < 0) {
                if (Thread.interrupted()) {
                    return;
                }
            }
            native_queueInputBuffer(index, 0, 0, System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        } catch (InterruptedException e) {
            // stopped or released
        }
    }
}
