/*
 * Logs every key and value of a CaptureRequest at debug level, formatted through ObjectFormatter
 * and framed by E and X marker lines tagged with the repeat mode. A null request logs nothing.
 */
package app.camera.util;

import android.hardware.camera2.CaptureRequest;

import app.session.CaptureSession;
import logging.Log2;

public class RequestDumper {
    private static final Log2.LogTag logger = new Log2.LogTag("DumpUtil");

    public static void dumpRequest(CaptureSession.RepeatMode requestType, CaptureRequest request) {
        if (request == null) {
            return;
        }

        Log2.debug(logger, "dump CaptureRequest E: requestType = " + requestType + ", request = " + request.toString());
        for (CaptureRequest.Key<?> key : request.getKeys()) {
            Log2.debug(logger, "requestType: " + requestType + " - " + key + ": " + ObjectFormatter.format(request.get(key)));
        }
        Log2.debug(logger, "dump CaptureRequest X: requestType = " + requestType + ", request = " + request.toString());
    }
}
