/*
 * Stand-in for the phone's hardware video encoder (H.264) and MP4 writer, used by the
 * MediaRecorder, MediaCodec and MediaMuxer shadows here: the frames a camera sends to a video
 * surface (the input image seen by the back camera, as StandInCamera makes its frames) are
 * encoded with jcodec's H.264 encoder, each as a key frame, and written with jcodec's MP4 muxer,
 * with the orientation hint as the track's display matrix (as the phone's MP4 writer does).
 */
package standin.camera;

import android.graphics.ImageFormat;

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

final class StandInVideo {
    private StandInVideo() {}

    /** One frame of the back camera at width x height, as I420 (Y, then U, then V planes). */
    static byte[] frame(int width, int height) {
        byte[] nv21 = StandInCamera.frame(ImageFormat.YUV_420_888, width, height, 90, 0, 0, null, 4000, 3000);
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
     * (microseconds, ascending); the last sample lasts as long as the one before it. rotation
     * (0, 90, 180 or 270, clockwise) is how players turn the frames to show them.
     */
    static void writeMp4(FileChannel out, int width, int height, int rotation, List<ByteBuffer> samples,
                         List<Long> timesUs) throws IOException {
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
            long duration = i + 1 < samples.size() ? timesUs.get(i + 1) - timesUs.get(i) : last;
            last = duration;
            track.addFrame(Packet.createPacket(samples.get(i).duplicate(), timesUs.get(i), 1_000_000, duration, i,
                    Packet.FrameType.KEY, null));
        }
        muxer.finish();
    }
}
