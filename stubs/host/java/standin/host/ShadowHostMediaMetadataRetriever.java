/*
 * Stand-in for the phone's media retriever (MediaMetadataRetriever) on the videos that its encoder
 * stand-in wrote (standin.camera.StandInVideo): a source given by a file or content URI (the media
 * store's file) gives the first frame of its MP4's video track, decoded with jcodec and turned by
 * the track's rotation as the phone's retriever turns it; a file it can't read (an MP4 still being
 * written, its boxes not yet whole) gives no frame (null). Frames registered with Robolectric's
 * ShadowMediaMetadataRetriever still come first. robolectric.properties lists this shadow.
 */
package standin.host;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.MP4Util;
import org.jcodec.containers.mp4.boxes.Header;
import org.jcodec.scale.ColorUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

@Implements(MediaMetadataRetriever.class)
public class ShadowHostMediaMetadataRetriever extends ShadowMediaMetadataRetriever {
    private File file;

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) {
        super.setDataSource(context, uri);
        file = null;
        if ("file".equals(uri.getScheme())) {
            file = new File(uri.getPath());
        } else {
            try (Cursor row = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA},
                    null, null, null)) {
                if (row != null && row.moveToFirst() && row.getString(0) != null) {
                    file = new File(row.getString(0));
                }
            } catch (RuntimeException e) {
                file = null;
            }
        }
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime() {
        Bitmap given = super.getFrameAtTime();
        if (given != null || file == null || !file.isFile()) {
            return given;
        }
        try {
            if (!whole(file)) {
                return null;
            }
            Picture frame = FrameGrab.getFrameFromFile(file, 0);
            Picture rgb = Picture.create(frame.getWidth(), frame.getHeight(), ColorSpace.RGB);
            ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(frame, rgb);
            int width = frame.getCroppedWidth();
            int height = frame.getCroppedHeight();
            byte[] data = rgb.getPlaneData(0);
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int at = (y * frame.getWidth() + x) * 3;
                    pixels[y * width + x] = 0xff000000 | (data[at] + 128) << 16 | (data[at + 1] + 128) << 8
                            | (data[at + 2] + 128);
                }
            }
            // The tkhd matrix {a, b, u, c, d, ...}: a clockwise turn by atan2(b, a).
            int[] matrix = MP4Util.parseMovie(file).getVideoTrack().getTrackHeader().getMatrix();
            Matrix turn = new Matrix();
            turn.postRotate((float) Math.toDegrees(Math.atan2(matrix[1], matrix[0])));
            Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            return Bitmap.createBitmap(bitmap, 0, 0, width, height, turn, true);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Whether the file's top-level boxes follow each other whole to its end, as a finished MP4's
     * do (jcodec's reader would loop for ever on the size 0 of an mdat still being written).
     */
    private static boolean whole(File file) throws IOException {
        try (SeekableByteChannel in = NIOUtils.readableChannel(file)) {
            long at = 0;
            while (at < in.size()) {
                Header box = Header.read(NIOUtils.fetchFromChannel(in.setPosition(at), 16));
                if (box == null || box.getSize() < 8) {
                    return false;
                }
                at += box.getSize();
            }
            return at == in.size();
        }
    }
}
