/*
 * Stand-in for the phone's hardware H.264 encoder fed from an input surface, on Robolectric's
 * MediaCodec shadow (which runs queued input buffers through a codec function and hands them
 * out as output buffers, and has no input surfaces): createPersistentInputSurface gives a
 * surface; a video/avc encoder given one with setInputSurface encodes, from start on, the frames
 * that reach that surface (StandInCamera sends a camera's frames there, a GL swap the frame it
 * drew) at the configured size, at most one per capture interval (KEY_CAPTURE_RATE, else
 * KEY_FRAME_RATE, default 30) of the phone's clock, each as an H.264 key frame (StandInVideo)
 * timed in microseconds of SystemClock's elapsed realtime, stretched by capture rate / frame rate
 * as the phone's encoder does for slow motion and time-lapse; signalEndOfInputStream ends the
 * stream with an empty BUFFER_FLAG_END_OF_STREAM buffer. A frame that finds no free input buffer
 * is dropped. An audio encoder's buffers hold a second of its 16-bit PCM (Robolectric's hold
 * 512 bytes, less than the host's microphone gives a read). Other codecs are Robolectric's. List
 * this shadow in @Config(shadows=...).
 */
package standin.camera;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;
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
    private volatile StandInVideo.Input input;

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
        int width = fromSurface ? format.getInteger(MediaFormat.KEY_WIDTH) : 0;
        int height = fromSurface ? format.getInteger(MediaFormat.KEY_HEIGHT) : 0;
        // Buffers big enough for a frame (the input's thread encodes, so the codec function passes
        // it on), or for a second of an audio encoder's 16-bit PCM, as a phone's encoders take.
        int size = fromSurface ? width * height * 3 / 2 + 4096
                : format.getString(MediaFormat.KEY_MIME, "").startsWith("audio/") && format.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 1) * 2 : 0;
        for (ByteBuffer[] buffers : size > 0 ? new ByteBuffer[][] {getBuffers(true), getBuffers(false)} : new ByteBuffer[0][]) {
            for (int i = 0; i < buffers.length; i++) {
                buffers[i] = ByteBuffer.allocateDirect(size).order(ByteOrder.LITTLE_ENDIAN);
            }
        }
        if (fromSurface) {
            ReflectionHelpers.setField(ShadowMediaCodec.class, this, "fakeCodec", (CodecConfig.Codec) (in, out) -> out.put(in));
        }
        super.native_start();
        if (fromSurface) {
            double rate = format.containsKey(MediaFormat.KEY_FRAME_RATE)
                    ? format.getNumber(MediaFormat.KEY_FRAME_RATE).doubleValue() : 30;
            double capture = format.containsKey(MediaFormat.KEY_CAPTURE_RATE)
                    ? format.getNumber(MediaFormat.KEY_CAPTURE_RATE).doubleValue() : rate;
            long startNs = SystemClock.elapsedRealtimeNanos();
            input = new StandInVideo.Input(width, height, capture, new StandInVideo.Input.Sink() {
                @Override
                public void sample(ByteBuffer h264, long timeNs) {
                    int index = native_dequeueInputBuffer(0);
                    if (index >= 0) {
                        int size = h264.remaining();
                        getBuffer(true, index).clear().put(h264);
                        native_queueInputBuffer(index, 0, size, (startNs + (long) (timeNs * capture / rate)) / 1000, 0);
                    }
                }

                @Override
                public void end() throws InterruptedException {
                    int index;
                    while ((index = native_dequeueInputBuffer(10_000)) < 0) {
                        if (Thread.interrupted()) {
                            throw new InterruptedException();
                        }
                    }
                    native_queueInputBuffer(index, 0, 0, SystemClock.elapsedRealtimeNanos() / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
            });
            StandInCamera.connect(inputSurface, input);
        }
    }

    @Implementation
    protected void signalEndOfInputStream() {
        StandInVideo.Input running = input;
        if (running != null) {
            new Thread(running::end, "StandInEncoderEnd").start();
        }
    }

    @Implementation
    protected void native_stop() {
        endInput();
    }

    @Implementation
    protected void native_release() {
        endInput();
    }

    private void endInput() {
        StandInVideo.Input running = input;
        input = null;
        if (running != null) {
            running.stop();
        }
    }
}
