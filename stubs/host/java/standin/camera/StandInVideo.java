/*
 * Stand-in for the phone's hardware video encoder (H.264) and MP4 writer, used by the
 * MediaRecorder, MediaCodec and MediaMuxer shadows here: the frames that reach a video input
 * surface (StandInCamera sends a camera's frames there, and a GL swap the frame it drew) are
 * taken at most one per capture interval of the phone's clock (SystemClock), each timed at its
 * interval, encoded on the input's own thread with jcodec's H.264 encoder, each as a key frame,
 * at the encoder's size in the frame's own orientation, and written with jcodec's MP4 muxer, with
 * the orientation hint as the track's display matrix (as the phone's MP4 writer does).
 */
package standin.camera;

import android.graphics.ImageFormat;
import android.os.SystemClock;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.Brand;
import org.jcodec.containers.mp4.boxes.MovieBox;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.function.Consumer;

final class StandInVideo {
    private StandInVideo() {}

    /**
     * A video input surface's consumer, as the encoder behind it: from start on, takes a frame
     * that reaches the surface if it is the first of its capture interval (by SystemClock, less
     * the pauses), and encodes it on its own thread for the sink, timed at the start of its
     * interval. A frame that comes while the encoder is busy replaces the one waiting (dropped
     * frames make the one before last longer). end() encodes the one waiting and ends the thread.
     */
    static final class Input implements Consumer<StandInCamera.Frame> {
        interface Sink {
            void sample(ByteBuffer h264, long timeNs) throws InterruptedException;

            default void end() throws InterruptedException {}
        }

        private final int width;
        private final int height;
        private final long intervalNs;
        private final Sink sink;
        private final Thread thread;
        private final long startNs = SystemClock.elapsedRealtimeNanos();
        private long pausedNs;
        private long pauseStartNs = -1;
        private long lastSlot = -1;
        private StandInCamera.Frame waiting;
        private long waitingNs;
        private boolean ended;
        private String encodedView;
        private ByteBuffer encoded;

        Input(int width, int height, double captureRate, Sink sink) {
            this.width = width;
            this.height = height;
            this.intervalNs = (long) (1e9 / captureRate);
            this.sink = sink;
            thread = new Thread(this::run, "StandInVideoEncoder");
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public synchronized void accept(StandInCamera.Frame frame) {
            long slot = elapsedNs() / intervalNs;
            if (ended || pauseStartNs >= 0 || slot <= lastSlot) {
                return;
            }
            lastSlot = slot;
            waiting = frame;
            waitingNs = slot * intervalNs;
            notifyAll();
        }

        synchronized void pause() {
            if (pauseStartNs < 0) {
                pauseStartNs = SystemClock.elapsedRealtimeNanos();
            }
        }

        synchronized void resume() {
            if (pauseStartNs >= 0) {
                pausedNs += SystemClock.elapsedRealtimeNanos() - pauseStartNs;
                pauseStartNs = -1;
            }
        }

        /** The time recorded since the start: SystemClock's, less the pauses. */
        synchronized long elapsedNs() {
            long now = pauseStartNs >= 0 ? pauseStartNs : SystemClock.elapsedRealtimeNanos();
            return now - startNs - pausedNs;
        }

        /** Takes no more frames, encodes the one waiting and waits for the thread to end. */
        void end() {
            synchronized (this) {
                ended = true;
                notifyAll();
            }
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        /** Ends the thread at once (the codec stopped or was released). */
        void stop() {
            thread.interrupt();
            end();
        }

        private void run() {
            try {
                while (true) {
                    StandInCamera.Frame frame;
                    long at;
                    synchronized (this) {
                        while (waiting == null && !ended) {
                            wait();
                        }
                        if (waiting == null) {
                            break;
                        }
                        frame = waiting;
                        at = waitingNs;
                        waiting = null;
                    }
                    // Frames that show the same are the same key frame.
                    if (!frame.view().equals(encodedView)) {
                        ByteBuffer out = ByteBuffer.allocate(width * height * 3 + 4096);
                        encode(ByteBuffer.wrap(i420(frame, width, height)), width, height, out);
                        out.flip();
                        encoded = out;
                        encodedView = frame.view();
                    }
                    sink.sample(encoded.duplicate(), at);
                }
                sink.end();
            } catch (InterruptedException e) {
                // stopped
            }
        }
    }

    /** What the frame's camera saw at width x height (in the frame's orientation), as I420 (Y, then U, then V planes). */
    static byte[] i420(StandInCamera.Frame frame, int width, int height) {
        byte[] nv21 = StandInCamera.frame(ImageFormat.YUV_420_888, width, height, 0, 0, frame);
        int chroma = ((width + 1) / 2) * ((height + 1) / 2);
        byte[] i420 = new byte[width * height + chroma * 2];
        System.arraycopy(nv21, 0, i420, 0, width * height);
        for (int i = 0; i < chroma; i++) {
            i420[width * height + i] = nv21[width * height + 2 * i + 1];
            i420[width * height + chroma + i] = nv21[width * height + 2 * i];
        }
        return i420;
    }

    /** Encodes an I420 frame into out as an H.264 key frame (Annex B, with SPS and PPS). */
    static void encode(ByteBuffer i420, int width, int height, ByteBuffer out) {
        int chroma = ((width + 1) / 2) * ((height + 1) / 2);
        byte[][] planes = {new byte[width * height], new byte[chroma], new byte[chroma]};
        for (byte[] plane : planes) {
            i420.get(plane);
            for (int i = 0; i < plane.length; i++) {
                plane[i] = (byte) ((plane[i] & 0xff) - 128);
            }
        }
        Picture picture = Picture.createPicture(width, height, planes, ColorSpace.YUV420J);
        out.put(H264Encoder.createH264Encoder().encodeIDRFrame(picture, ByteBuffer.allocate(width * height * 3 + 4096)));
    }

    /**
     * Writes an MP4 file of one H.264 track from Annex B samples with their presentation times
     * (microseconds, ascending); the last sample lasts until endUs, or, if that is not after it,
     * as long as the one before it. rotation (0, 90, 180 or 270, clockwise) is how players turn
     * the frames to show them.
     */
    static void writeMp4(FileChannel out, int width, int height, int rotation, List<ByteBuffer> samples,
                         List<Long> timesUs, long endUs) throws IOException {
        MP4Muxer muxer = new MP4Muxer(new FileChannelWrapper(out), Brand.MP4.getFileTypeBox()) {
            @Override
            public void storeHeader(MovieBox movie) throws IOException {
                // The tkhd matrix {a, b, u, c, d, v, x, y, w} in 16.16 (w 2.30) of a clockwise turn.
                int one = 0x10000;
                int[] turn = rotation == 90 ? new int[] {0, one, -one, 0}
                        : rotation == 180 ? new int[] {-one, 0, 0, -one}
                        : rotation == 270 ? new int[] {0, -one, one, 0} : new int[] {one, 0, 0, one};
                int[] matrix = movie.getVideoTrack().getTrackHeader().getMatrix();
                matrix[0] = turn[0];
                matrix[1] = turn[1];
                matrix[3] = turn[2];
                matrix[4] = turn[3];
                super.storeHeader(movie);
            }
        };
        MuxerTrack track = muxer.addVideoTrack(Codec.H264,
                VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), ColorSpace.YUV420J));
        long last = 33_333;
        for (int i = 0; i < samples.size(); i++) {
            long duration = i + 1 < samples.size() ? timesUs.get(i + 1) - timesUs.get(i)
                    : endUs > timesUs.get(i) ? endUs - timesUs.get(i) : last;
            last = duration;
            track.addFrame(Packet.createPacket(samples.get(i).duplicate(), timesUs.get(i), 1_000_000, duration, i,
                    Packet.FrameType.KEY, null));
        }
        muxer.finish();
    }
}
