/*
 * Converts camera YUV data into a tightly packed planar layout with all row and pixel padding
 * removed. copyYuvWithStride works on one byte array holding a luma plane followed by interleaved
 * chroma. readHeifYuv reads the three planes of an ImageFrame and writes luma, then plane 1
 * samples, then plane 2 samples into a caller's ByteBuffer.
 */
package app.camera.util;

import android.graphics.ImageFormat;

import app.frame.ImageFrame;
import logging.Log2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

public class HeifUtil {
    public static final Log2.LogTag LOG = new Log2.LogTag("HeifUtil");

    /**
     * Output is width*height luma bytes followed by two width*height/4 chroma blocks: first the
     * bytes at odd offsets of each interleaved chroma row, then those at even offsets. Example:
     * width 4, height 2, stride 6 copies luma from offsets 0 and 6, then reads 13 and 15, then 12
     * and 14, giving 12 bytes.
     */
    public static byte[] copyYuvWithStride(byte[] dataBuffer, int width, int height, int stride) {
        byte[] yuvBuffer = new byte[width * height * 3 / 2];

        int writeIndex = 0;
        int yReadStart = 0;
        for (int h = 0; h < height; h++) {
            System.arraycopy(dataBuffer, yReadStart, yuvBuffer, writeIndex, width);
            yReadStart += stride;
            writeIndex += width;
        }

        // Skip(width) U0V0U1V1...U(n)V(n)U(n+1)V(n+1)...
        int uvReadStart = yReadStart + 1;

        for (int h = 0; h < height / 2; h++) {
            for (int w = 0; w < width / 2; w++) {
                yuvBuffer[writeIndex++] = dataBuffer[uvReadStart];
                uvReadStart += 2;
            }
            // Each interleaved chroma row holds width bytes, so the remaining stride - width bytes
            // of padding are skipped.
            uvReadStart += stride - width;
        }

        // yReadStart still points at the start of the chroma area, so it is reused as the
        // even-offset cursor.
        for (int h = 0; h < height / 2; h++) {
            for (int w = 0; w < width / 2; w++) {
                yuvBuffer[writeIndex++] = dataBuffer[yReadStart];
                yReadStart += 2;
            }
            yReadStart += stride - width;
        }
        return yuvBuffer;
    }

    /**
     * Returns the number of bytes written, or 0 if anything throws; the frame is closed in both
     * cases. dstYuvBuffer needs at least that many bytes remaining, otherwise put throws and 0 is
     * returned.
     */
    public static int readHeifYuv(ImageFrame frame, ByteBuffer dstYuvBuffer, int numPixels) {
        try {
            List<ImageFrame.ImagePlane> planes = frame.getPlanes();
            int yOffset = 0;

            // YUV_420_888 has 12 bits per pixel, so a 4000x3000 frame needs 4000*3000*12/8 =
            // 18,000,000 bytes.
            int totalUncompressedSize = frame.getWidth() * frame.getHeight()
                    * ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8;
            byte[] yuvBuffer = new byte[totalUncompressedSize];

            int bytesPerComponent = frame.getWidth() * frame.getHeight() / 4;
            byte[] uBuffer = new byte[bytesPerComponent];
            byte[] vBuffer = new byte[bytesPerComponent];

            int uIndex = 0;
            int vIndex = 0;

            for (int i = 0; i < planes.size(); ++i) {
                int pixelStride = planes.get(i).getPixelStride();
                int rowStride = planes.get(i).getRowStride();

                ByteBuffer buffer = planes.get(i).getBuffer();
                byte[] dataBuffer = new byte[buffer.capacity()];
                // Reads capacity bytes from the buffer's current position, so the plane buffer
                // must be positioned at 0 with its limit at capacity.
                buffer.get(dataBuffer);

                int internalIndex = 0;
                if (i == 0) {
                    for (int h = 0; h < frame.getHeight(); h++) {
                        System.arraycopy(dataBuffer, internalIndex, yuvBuffer, yOffset, frame.getWidth());
                        internalIndex += rowStride;
                        yOffset += frame.getWidth();
                    }
                } else if (i == 1) {
                    for (int h = 0; h < frame.getHeight() / 2; h++) {
                        for (int w = 0; w < frame.getWidth() / 2; w++) {
                            uBuffer[uIndex++] = dataBuffer[internalIndex];
                            internalIndex += pixelStride;
                        }

                        // After width/2 samples, the index has moved width bytes at pixel stride 2
                        // or width/2 bytes at stride 1, so the rest of rowStride is skipped. Other
                        // pixel strides get no row adjustment.
                        if (pixelStride == 2) {
                            internalIndex += rowStride - frame.getWidth();
                        } else if (pixelStride == 1) {
                            internalIndex += rowStride - frame.getWidth() / 2;
                        }
                    }
                } else if (i == 2) {
                    for (int h = 0; h < frame.getHeight() / 2; h++) {
                        for (int w = 0; w < frame.getWidth() / 2; w++) {
                            vBuffer[vIndex++] = dataBuffer[internalIndex];
                            internalIndex += pixelStride;
                        }

                        if (pixelStride == 2) {
                            internalIndex += rowStride - frame.getWidth();
                        } else if (pixelStride == 1) {
                            internalIndex += rowStride - frame.getWidth() / 2;
                        }
                    }
                }

            }

            // Closed before packing, since the plane data is already copied into local arrays.
            frame.close();

            System.arraycopy(uBuffer, 0, yuvBuffer, yOffset, bytesPerComponent);
            System.arraycopy(vBuffer, 0, yuvBuffer, yOffset + bytesPerComponent, bytesPerComponent);
            // Rewinding after the put leaves position 0 for the reader; the (Buffer) cast makes
            // the call resolve to Buffer.rewind().
            dstYuvBuffer.put(yuvBuffer);
            ((Buffer) dstYuvBuffer).rewind();
            return totalUncompressedSize;
        } catch (Exception ex) {
            if (frame != null) {
                frame.close();
            }
            Log2.error(LOG, "getHeifYuvBytes " + ex.toString());
            return 0;
        }
    }
}
