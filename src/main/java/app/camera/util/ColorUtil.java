/*
 * Maps a value to a color along a multi-stop gradient. getColorFromGradient clamps the value to
 * the end stops and finds the segment that holds it. It then passes the segment's two colors and
 * the fractional position to interpolateColor, which blends each ARGB channel linearly. Invalid
 * input is logged and yields Color.TRANSPARENT.
 */
package app.camera.util;

import android.graphics.Color;

import logging.Log2;

import java.util.Arrays;

public class ColorUtil {
    private static final Log2.LogTag logger = new Log2.LogTag("ColorUtil");

    /**
     * colors[k] sits at positions[k], and positions must be ascending for the segment search to
     * pick the right pair.
     */
    public static int getColorFromGradient(int[] colors, float[] positions, float v) {
        if (colors.length == 0) {
            Log2.error(logger, "getColorFromGradient fail: colors.length == 0.");
            return Color.TRANSPARENT;
        }

        if (colors.length != positions.length) {
            Log2.error(logger, "getColorFromGradient fail: colors.length != positions.length.");
            return Color.TRANSPARENT;
        }

        if (colors.length == 1) {
            return colors[0];
        }

        if (v <= positions[0]) {
            return colors[0];
        }

        if (v >= positions[positions.length - 1]) {
            return colors[positions.length - 1];
        }

        // The first i with v <= positions[i] bounds the segment, and v > positions[i - 1] holds
        // here, so with ascending stops the divisor is never zero. Example: positions {0, 0.5, 1}
        // and v = 0.75 give i = 2 and ratio 0.5.
        for (int i = 1; i < positions.length; i++) {
            if (v <= positions[i]) {
                float left = positions[i - 1];
                float right = positions[i];
                float ratio = (v - left) / (right - left);
                return interpolateColor(colors[i - 1], colors[i], ratio);
            }
        }

        // Reached when v is NaN, since every comparison with NaN is false.
        Log2.error(logger, "getColorFromGradient fail: can't find color, v = " + v + ", positions = " + Arrays.toString(positions));
        return Color.TRANSPARENT;
    }

    /**
     * An amount of 0 returns colorOne and 1 returns colorTwo. Each channel is floored, so blending
     * alpha 255 and 0 at 0.5 gives 127.5, stored as 127.
     */
    public static int interpolateColor(int colorOne, int colorTwo, float amount) {
        float a = Color.alpha(colorOne) * (1 - amount) + Color.alpha(colorTwo) * amount;
        float r = Color.red(colorOne) * (1 - amount) + Color.red(colorTwo) * amount;
        float g = Color.green(colorOne) * (1 - amount) + Color.green(colorTwo) * amount;
        float b = Color.blue(colorOne) * (1 - amount) + Color.blue(colorTwo) * amount;

        return Color.argb((int) Math.floor(a),
                (int) Math.floor(r),
                (int) Math.floor(g),
                (int) Math.floor(b));
    }
}
