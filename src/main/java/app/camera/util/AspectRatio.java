/*
 * Represents an image or view aspect ratio as a width:height pair reduced by the greatest common
 * divisor, so equal ratios built from different sizes compare and hash the same. The reduced pair
 * is used to compare widths by cross-multiplication and to compute the centred crop that
 * getCropRect cuts from an ImageSize.
 */
package app.camera.util;

import android.graphics.Rect;

import java.math.BigInteger;

import app.common.HashUtil;

/**
 * A class represents the aspect ratio for an image or view.
 */
public final class AspectRatio {
    private static final AspectRatio ASPECT_RATIO_4x3 = of(4, 3);
    private static final AspectRatio ASPECT_RATIO_16x9 = of(16, 9);
    private final int width;
    private final int height;

    private AspectRatio(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Reduces both values by their GCD. For example, of(1920, 1080) has gcd 120 and gives 16:9. If
     * both values are 0 the GCD is 0 and the division throws ArithmeticException.
     */
    public static AspectRatio of(int width, int height) {
        // Divide by GCD
        BigInteger bigWidth = BigInteger.valueOf(width);
        BigInteger bigHeight = BigInteger.valueOf(height);
        int gcd = bigWidth.gcd(bigHeight).intValue();
        width /= gcd;
        height /= gcd;

        return new AspectRatio(width, height);
    }

    public static AspectRatio fromSize(ImageSize size) {
        return of(size.getRawWidth(), size.getRawHeight());
    }

    public int getHeight() {
        return height;
    }

    /**
     * Converts an ImageSize to a crop Rect that's the largest possible that fits
     * within the supplied ImageSize.
     */
    public Rect getCropRect(ImageSize size) {
        // Example: 16:9 on a 4000x3000 size is wider than 4:3 (16*3=48 > 4*9=36), so w=4000,
        // h=4000*9/16=2250, and the rect is (0, 375, 4000, 2625), centred vertically.
        boolean cropTopAndBottom = isWiderThan(fromSize(size));
        int w, h;
        if (cropTopAndBottom) {
            // Keep the same width; scale down the height.
            w = size.getRawWidth();
            h = (w * height) / width;
        } else {
            // Keep the same height; scale down the width.
            h = size.getRawHeight();
            w = (h * width) / height;
        }
        return cropTopAndBottom
                ? new Rect(0, (size.getRawHeight() - h) / 2, size.getRawWidth(), (size.getRawHeight() - h) / 2 + h)
                : new Rect((size.getRawWidth() - w) / 2, 0, (size.getRawWidth() - w) / 2 + w, size.getRawHeight());
    }

    public int getWidth() {
        return width;
    }

    public boolean isWiderThan(AspectRatio other) {
        // Compares width/height against other.width/other.height by cross-multiplying, which
        // avoids floating-point division; equal ratios return false.
        return (width * other.height > other.width * height);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AspectRatio)) {
            return false;
        }
        AspectRatio other = (AspectRatio) o;
        return height == other.height && width == other.width;
    }

    @Override
    public int hashCode() {
        return HashUtil.hash(width, height);
    }

    @Override
    public String toString() {
        return String.format("AspectRatio[%d:%d]", getWidth(), getHeight());
    }
}
