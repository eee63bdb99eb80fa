/*
 * Stand-in for the camera's image buffers: gives each Image that an ImageReader hands out the
 * frame that the stand-in camera (StandInCamera) queued for that reader, with its planes and its
 * sensor timestamp. Robolectric's legacy ImageReader shadow counts the buffers and calls the
 * listener, but its images have no planes. List this shadow in @Config(shadows=...).
 */
package standin.camera;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class ShadowStandInImage extends ShadowImageReader.ShadowSurfaceImage {
    private static final Map<ImageReader, Deque<Object[]>> queued = new WeakHashMap<>();

    @RealObject private Image image;
    private Image.Plane[] planes = new Image.Plane[0];

    /**
     * Queues a frame for the reader. False when the reader already holds as many unread frames as
     * it has buffers: the frame is then dropped, as a camera drops frames for a stalled consumer.
     */
    static boolean queue(ImageReader reader, byte[] data, long timestamp) {
        synchronized (queued) {
            Deque<Object[]> frames = queued.computeIfAbsent(reader, r -> new ArrayDeque<>());
            if (frames.size() >= reader.getMaxImages()) {
                return false;
            }
            frames.add(new Object[] {data, timestamp});
            return true;
        }
    }

    /** Called by Robolectric's ImageReader shadow when this image is acquired: takes the next frame. */
    @Override
    public void setTimeStamp(long count) {
        ImageReader reader = ReflectionHelpers.getField(image, "this$0");
        Object[] frame;
        synchronized (queued) {
            Deque<Object[]> frames = queued.get(reader);
            frame = frames == null ? null : frames.poll();
        }
        ReflectionHelpers.setField(image, "mTimestamp", frame == null ? count : (Long) frame[1]);
        if (frame != null && frame[0] != null) {
            planes = planes(reader.getImageFormat(), reader.getWidth(), reader.getHeight(), (byte[]) frame[0]);
        }
    }

    @Implementation
    protected Image.Plane[] getPlanes() {
        return planes.clone();
    }

    private static Image.Plane[] planes(int format, int width, int height, byte[] data) {
        ByteBuffer all = ByteBuffer.allocateDirect(data.length).order(ByteOrder.nativeOrder());
        all.put(data);
        switch (format) {
            case ImageFormat.JPEG:
                return new Image.Plane[] {plane(all, 0, data.length, 0, 0)};
            case ImageFormat.RAW_SENSOR:
                return new Image.Plane[] {plane(all, 0, data.length, 2 * width, 2)};
            case ImageFormat.YUV_420_888:
                // NV21 memory: Y, then V U V U ...; the U and V planes share it, one byte apart.
                int ySize = width * height;
                int chroma = data.length - ySize;
                int chromaStride = (width + 1) / 2 * 2;
                return new Image.Plane[] {plane(all, 0, ySize, width, 1),
                        plane(all, ySize + 1, chroma - 1, chromaStride, 2),
                        plane(all, ySize, chroma - 1, chromaStride, 2)};
            default:
                return new Image.Plane[0];
        }
    }

    private static Image.Plane plane(ByteBuffer all, int offset, int length, int rowStride, int pixelStride) {
        ByteBuffer dup = all.duplicate();
        dup.position(offset).limit(offset + length);
        ByteBuffer buffer = dup.slice().order(ByteOrder.nativeOrder());
        return new Image.Plane() {
            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return pixelStride;
            }

            @Override
            public ByteBuffer getBuffer() {
                return buffer;
            }
        };
    }
}
