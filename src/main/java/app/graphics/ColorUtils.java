/*
 * Static helpers for packed ARGB color ints: per-channel interpolation, source-over compositing,
 * and alpha replacement. compositeOver takes its output alpha from screen and hands it to
 * blendChannel, which uses it to weight each channel.
 */
package app.graphics;

import android.graphics.Color;

import androidx.annotation.ColorInt;

public final class ColorUtils {

    private static final ThreadLocal<double[]> threadLocalBuffer = new ThreadLocal<>();

    /**
     * Each channel is start*(1-t) + end*t truncated to int, e.g. alpha going from 0 to 255 at t =
     * 0.5 gives 127.
     */
    @ColorInt
    public static int interpolate(@ColorInt int startValue, @ColorInt int endValue, float t) {
        float inverseT = 1.0F - t;
        int a = (int)(Color.alpha(startValue) * inverseT + Color.alpha(endValue) * t);
        int r = (int)(Color.red(startValue) * inverseT + Color.red(endValue) * t);
        int g = (int)(Color.green(startValue) * inverseT + Color.green(endValue) * t);
        int b = (int)(Color.blue(startValue) * inverseT + Color.blue(endValue) * t);
        return Color.argb(a, r, g, b);
    }

    private static int screen(int a, int b) {
        return 255 - ((255 - a) * (255 - b)) / 255;
    }

    public static int compositeOver(@ColorInt int foreground, @ColorInt int background) {
        int bgAlpha = Color.alpha(background);
        int fgAlpha = Color.alpha(foreground);
        int a = screen(fgAlpha, bgAlpha);
        int r = blendChannel(Color.red(foreground), fgAlpha,
                Color.red(background), bgAlpha, a);
        int g = blendChannel(Color.green(foreground), fgAlpha,
                Color.green(background), bgAlpha, a);
        int b = blendChannel(Color.blue(foreground), fgAlpha,
                Color.blue(background), bgAlpha, a);
        return Color.argb(a, r, g, b);
    }

    /**
     * Weights each channel by its own alpha and divides by the combined alpha a, returning 0 when
     * a is 0; e.g. red 255 at alpha 128 over opaque black gives a = 255 and channel
     * (255*255*128)/(255*255) = 128.
     */
    private static int blendChannel(int f, int fA, int b, int bA, int a) {
        if (a == 0) return 0;
        return ((f * 255 * fA) + (b * bA * (255 - fA))) / (a * 255);
    }

    public static @ColorInt int withAlpha(@ColorInt int color, int alpha) {
        if (alpha < 0 || alpha > 255) {
            throw new IllegalArgumentException("alpha must be between 0 and 255.");
        }
        return (alpha << 24) | (color & 0x00ffffff);
    }
}
