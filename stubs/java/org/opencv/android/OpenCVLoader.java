package org.opencv.android;

/**
 * Stands in for the loader of the OpenCV Android SDK, which no registry serves. The OpenCV classes
 * come from org.openpnp:opencv, whose jar carries the native library for each host; this loads
 * the one for the running host.
 */
public class OpenCVLoader {

    /** True when the native library is loaded. */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
