/*
 * Decodes at most one QR code per frame from its luminance plane with ZXing, ignores the frame's
 * rotation and completes the task at once, unlike ML Kit, which reads many formats and several
 * codes per image asynchronously.
 */
package com.google.mlkit.vision.barcode;

import android.graphics.Point;
import android.graphics.ImageFormat;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stands in for ML Kit's BarcodeScanning (com.google.mlkit:barcode-scanning), which no registry
 * serves. The scanner reads QR codes from NV21 and YV12 frames with the ZXing decoder, using the
 * frame's luminance plane: a task succeeds with the codes found, or with an empty list.
 */
public final class BarcodeScanning {
    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient() {
        return new BarcodeScanner() {
            private volatile boolean closed;

            @Override
            public Task<List<Barcode>> process(InputImage image) {
                if (closed) {
                    return Tasks.forException(new IllegalStateException("This scanner is already closed"));
                }
                if (image.getFormat() != ImageFormat.NV21 && image.getFormat() != ImageFormat.YV12) {
                    return Tasks.forException(new IllegalArgumentException("Unsupported format " + image.getFormat()));
                }
                return Tasks.forResult(decode(image));
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }

    private static List<Barcode> decode(InputImage image) {
        ByteBuffer buffer = image.getByteBuffer();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, image.getWidth(),
                image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
        Map<DecodeHintType, Object> hints = Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        List<Barcode> found = new ArrayList<>();
        try {
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            ResultPoint[] points = result.getResultPoints();
            Point[] corners = new Point[points == null ? 0 : points.length];
            for (int i = 0; i < corners.length; i++) {
                corners[i] = new Point(Math.round(points[i].getX()), Math.round(points[i].getY()));
            }
            found.add(new Barcode(result.getText(), Barcode.FORMAT_QR_CODE, corners));
        } catch (NotFoundException e) {
            // No code in this frame.
        } catch (ReaderException e) {
            // A code was seen but could not be read.
        }
        return found;
    }
}
