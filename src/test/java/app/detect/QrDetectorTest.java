package app.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.camera.util.BarCodeLabelUtils;
import app.camera2.CameraControl.PreviewFrameInfo;
import barcode.BarCode;

/**
 * A preview frame showing an SMS QR code is read by the detector, and the label of the code gives
 * the number line and the message.
 */
@RunWith(RobolectricTestRunner.class)
public class QrDetectorTest {

    @Test
    public void smsCodeInFrameIsReadAndLabelled() throws Exception {
        int size = 240;
        BitMatrix matrix = new QRCodeWriter().encode("SMSTO:12345:hello", BarcodeFormat.QR_CODE,
                size, size);
        byte[] nv21 = new byte[size * size * 3 / 2];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                nv21[y * size + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        for (int i = size * size; i < nv21.length; i++) {
            nv21[i] = (byte) 128;
        }
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<HashMap<Short, Object>> result = new AtomicReference<>();
        QrDetector detector = new QrDetector(new ImageDetector.DetectorCallback() {
            @Override
            public void onStopped() {
            }

            @Override
            public void onError(int i) {
                done.countDown();
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onResult(HashMap<Short, Object> info) {
                result.set(info);
                done.countDown();
            }
        }, new HashMap<Short, Object>());
        detector.start();
        PreviewFrameInfo info = new PreviewFrameInfo(1000L, 0, size, size, size, ImageFormat.NV21,
                new Rect(0, 0, size, size));
        detector.onFrame(nv21, info);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        detector.release();

        List<?> codes = (List<?>) result.get().get((short) -255);
        assertEquals(1, codes.size());
        BarCode code = (BarCode) codes.get(0);
        assertEquals(6, code.parsed.getType());
        assertTrue(code.bounds.width() > 0);
        assertEquals("To: 12345\nhello", BarCodeLabelUtils.getDisplayText(
                RuntimeEnvironment.getApplication(), code.parsed));
    }
}
