/*
 * Encodes an SMS QR payload into a 240x240 NV21 frame, feeds it through FrameFeeder to the QR
 * detector, and checks the decoded code and its display label.
 */
package app.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;

import app.camera.util.BarCodeLabelUtils;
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
        // NV21 is a full-size luma plane followed by half as many chroma bytes, here 57,600 +
        // 28,800 = 86,400.
        byte[] nv21 = new byte[size * size * 3 / 2];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Dark modules become luma 0 and light ones 255; the matrix is indexed as (x, y).
                nv21[y * size + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        for (int i = size * size; i < nv21.length; i++) {
            // Chroma 128 is neutral, which leaves a plain grey-scale image.
            nv21[i] = (byte) 128;
        }
        FrameFeeder feeder = new FrameFeeder();
        HashMap<Short, Object> result = feeder.feed(new QrDetector(feeder, new HashMap<Short, Object>()), nv21,
                FrameFeeder.nv21Info(size));

        List<?> codes = (List<?>) result.get((short) -255);
        assertEquals(1, codes.size());
        BarCode code = (BarCode) codes.get(0);
        assertEquals(6, code.parsed.getType());
        assertTrue(code.bounds.width() > 0);
        // The label is built from the parsed payload: the number line, a newline, then the
        // message.
        assertEquals("To: 12345\nhello", BarCodeLabelUtils.getDisplayText(
                RuntimeEnvironment.getApplication(), code.parsed));
    }
}
