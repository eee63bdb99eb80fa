/*
 * Stand-in for the phone's MP4 muxer, on Robolectric's MediaMuxer shadow (which writes the raw
 * samples one after another): the samples of the video/avc track, H.264 in Annex B form as the
 * encoder stand-in (ShadowStandInMediaCodec) gives them, are kept with their presentation times
 * and written at stop as an MP4 file (StandInVideo), turned by the orientation hint, to the path
 * or descriptor the muxer was made with. Other tracks (audio) are left out; a muxer without a
 * video track writes nothing. List this shadow in @Config(shadows=...).
 */
package standin.camera;

import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MediaMuxer.class)
public class ShadowStandInMediaMuxer extends ShadowMediaMuxer {
    /** The video track of one muxer: its index, size and samples. */
    private static final class Video {
        int track = -1;
        int width;
        int height;
        int rotation;
        final List<ByteBuffer> samples = new ArrayList<>();
        final List<Long> timesUs = new ArrayList<>();
    }

    private static final Map<Long, Video> videos = new ConcurrentHashMap<>();

    @Implementation
    protected static long nativeSetup(FileDescriptor fd, int format) throws IOException {
        long muxer = ShadowMediaMuxer.nativeSetup(fd, format);
        videos.put(muxer, new Video());
        return muxer;
    }

    @Implementation
    protected static int nativeAddTrack(long muxer, String[] keys, Object[] values) {
        int track = ShadowMediaMuxer.nativeAddTrack(muxer, keys, values);
        List<String> names = Arrays.asList(keys);
        Video video = videos.get(muxer);
        if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(values[names.indexOf(MediaFormat.KEY_MIME)])) {
            video.track = track;
            video.width = (Integer) values[names.indexOf(MediaFormat.KEY_WIDTH)];
            video.height = (Integer) values[names.indexOf(MediaFormat.KEY_HEIGHT)];
        }
        return track;
    }

    @Implementation
    protected static void nativeSetOrientationHint(long muxer, int degrees) {
        videos.get(muxer).rotation = degrees;
    }

    @Implementation
    protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer data, int offset, int size,
                                                long timeUs, int flags) {
        Video video = videos.get(muxer);
        if (track == video.track) {
            ByteBuffer sample = ByteBuffer.allocate(size);
            ByteBuffer from = data.duplicate();
            from.limit(offset + size).position(offset);
            sample.put(from).flip();
            video.samples.add(sample);
            video.timesUs.add(timeUs);
        }
    }

    @Implementation
    protected static void nativeStop(long muxer) {
        Video video = videos.remove(muxer);
        FileOutputStream out = ReflectionHelpers.callStaticMethod(ShadowMediaMuxer.class, "getStream",
                ClassParameter.from(long.class, muxer));
        try {
            if (video.track != -1) {
                StandInVideo.writeMp4(out.getChannel(), video.width, video.height, video.rotation, video.samples,
                        video.timesUs, 0);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot write the MP4 file", e);
        }
        ShadowMediaMuxer.nativeStop(muxer);
    }
}
