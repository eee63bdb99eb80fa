package com.google.mlkit.vision.barcode.common;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Stands in for ML Kit's Barcode (com.google.mlkit:barcode-scanning), which no registry serves:
 * one code read from an image, with its text, format and place in the image.
 */
public class Barcode {
    public static final int FORMAT_QR_CODE = 256;

    private final String rawValue;
    private final int format;
    private final Point[] cornerPoints;

    public Barcode(String rawValue, int format, Point[] cornerPoints) {
        this.rawValue = rawValue;
        this.format = format;
        this.cornerPoints = cornerPoints;
    }

    public String getRawValue() {
        return rawValue;
    }

    public int getFormat() {
        return format;
    }

    /** The smallest rectangle holding the corner points, or null without them. */
    public Rect getBoundingBox() {
        if (cornerPoints == null || cornerPoints.length == 0) {
            return null;
        }
        Rect box = new Rect(cornerPoints[0].x, cornerPoints[0].y, cornerPoints[0].x, cornerPoints[0].y);
        for (Point p : cornerPoints) {
            box.union(p.x, p.y);
        }
        return box;
    }
}
