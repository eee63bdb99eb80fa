/*
 * Wraps the ML Kit barcode scanner for the detector lifecycle. onInit creates the scanner, and
 * processFrame needs it, so onInit must run first. processFrame blocks on each scan and turns the
 * found codes into BarCode entries. onRelease closes the scanner and clears it.
 */
package app.detect;

import android.graphics.ImageFormat;
import android.graphics.RectF;
import android.util.Patterns;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import app.barcode.result.ParsedResult;
import app.camera2.CameraControl.PreviewFrameInfo;
import barcode.BarCode;
import logging.Log2;

/**
 * Reads QR codes in running NV21 frames with the ML Kit barcode scanner. Each result holds the
 * codes found (-255, a list of BarCode in frame coordinates) and the frame info (-254).
 */
public class QrDetector extends ImageDetector {
    private final Log2.LogTag logger = new Log2.LogTag("QrDetector");
    private BarcodeScanner scanner;

    public QrDetector(ImageDetector.DetectorCallback callback, HashMap<Short, Object> config) {
        super(callback, config);
    }

    @Override // app.detect.ImageDetector
    protected boolean onInit(HashMap<Short, Object> config) {
        scanner = BarcodeScanning.getClient();
        return true;
    }

    @Override // app.detect.ImageDetector
    protected HashMap<Short, Object> processFrame(byte[] data, PreviewFrameInfo frameData) {
        // NV21 is the only format passed to InputImage below.
        if (frameData.format != ImageFormat.NV21) {
            Log2.error(logger, "unsupported image format: " + frameData.format);
            return null;
        }
        // The row stride is passed as the width, so any padding at the end of each row is read as
        // extra image columns and the buffer needs no repacking.
        InputImage image = InputImage.fromByteArray(data, frameData.rowStride, frameData.height,
                frameData.orientation, ImageFormat.NV21);
        List<Barcode> found;
        try {
            // Tasks.await blocks this thread until the scan completes, so processFrame must not be
            // called on the main thread.
            found = Tasks.await(scanner.process(image));
        } catch (ExecutionException | InterruptedException e) {
            Log2.error(logger, "scan failed: " + e);
            // A failed or interrupted scan returns null for this frame, as an unsupported format
            // does.
            return null;
        }
        ArrayList<BarCode> barCodes = new ArrayList<>();
        for (Barcode code : found) {
            // Parsing needs the raw value and bounds needs the box, so a code missing either is
            // dropped.
            if (code.getRawValue() == null || code.getBoundingBox() == null) {
                continue;
            }
            BarCode barCode = new BarCode();
            barCode.parsed = ParsedResult.parse(code.getRawValue());
            barCode.text = barCode.parsed.getDisplayText();
            // A text code that holds a web address is shown and opened as a url.
            if (barCode.parsed.getType() == 7
                    && Patterns.WEB_URL.matcher(code.getRawValue()).matches()) {
                barCode.typeOverride = 8;
            }
            barCode.bounds = new RectF(code.getBoundingBox());
            barCode.rotation = frameData.orientation;
            barCodes.add(barCode);
        }
        HashMap<Short, Object> ret = new HashMap<>();
        // The list is stored even when empty, so a null result only ever means an unsupported
        // format or a failed scan.
        ret.put((short) -255, barCodes);
        ret.put((short) -254, frameData);
        return ret;
    }

    @Override // app.detect.ImageDetector
    protected void onRelease() {
        // The null check lets release run before onInit or run twice without error.
        if (scanner != null) {
            scanner.close();
            scanner = null;
        }
    }

    /**
     * Starting and stopping need no work, because the scanner lives from onInit until onRelease.
     */
    @Override // app.detect.ImageDetector
    protected void onStart() {
    }

    @Override // app.detect.ImageDetector
    protected void onStop() {
    }
}
