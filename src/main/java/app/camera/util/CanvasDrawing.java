package app.camera.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Draws the square focus and face rings: four corner brackets of a square, with a gap in the
 * middle of each side, around the origin.
 */
public class CanvasDrawing {

    /**
     * Builds a ring of half-size radius. spaceRatio is the gap in the middle of each side as a part
     * of the side, and cornerRadiusRatio the corner rounding as a part of the radius; for example
     * radius 100, space 0.1 and corner 0.2 give a 200 px square with 20 px gaps and 20 px corners.
     */
    public static void buildRingPath(Path path, float radius, float spaceRatio,
            float cornerRadiusRatio) {
        path.reset();
        float halfGap = radius * spaceRatio;
        float corner = Math.min(radius * cornerRadiusRatio, radius - halfGap);
        // One bracket per corner, each from the gap on one side round to the gap on the next.
        float[][] signs = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        for (float[] s : signs) {
            float sx = s[0];
            float sy = s[1];
            path.moveTo(sx * halfGap, sy * radius);
            path.lineTo(sx * (radius - corner), sy * radius);
            if (corner > 0) {
                RectF oval = new RectF(-corner, -corner, corner, corner);
                oval.offset(sx * (radius - corner), sy * (radius - corner));
                // Sweeps from the horizontal side round to the vertical side of this corner.
                float start = sy > 0 ? 90 : 270;
                float sweep = sx * sy > 0 ? -90 : 90;
                path.arcTo(oval, start, sweep, false);
            }
            path.lineTo(sx * radius, sy * halfGap);
        }
    }

    /** Draws a path built around the origin at (centerX, centerY), turned by degrees. */
    public static void drawPath(Canvas canvas, Path path, Paint paint, float centerX,
            float centerY, float degrees) {
        canvas.save();
        canvas.translate(centerX, centerY);
        canvas.rotate(degrees);
        canvas.drawPath(path, paint);
        canvas.restore();
    }
}
