/*
 * Keeps a movable rectangle in renderer pixels, a quarter of the renderer's width and height, and
 * turns its corners into normalized device coordinates. setRendererSize must run first: it stores
 * the renderer size used by the bounds check and the coordinate conversion, places the rectangle
 * near the top-left and lays out four corner cells of the same size. translate moves the rectangle
 * only when the whole move stays in bounds, and getRect and getCorners clamp it against the real
 * screen height before returning.
 */
package render.divider;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.display.DisplayManager;
import android.view.Display;

import logging.Log2;

public class TouchRectController {
    /**
     * setRendererSize fills these in the order top-left, top-right, bottom-left, bottom-right.
     */
    private RectF[] cellRects = new RectF[4];
    /**
     * setRendererSize replaces this with 8.43% of the renderer height; the top margin stays 50.
     */
    private float edgeMarginBottom = 50.0f;
    private float edgeMarginTop = 50.0f;
    private final float heightRatio = 0.25f;
    private final float horizontalRatio = 0.0843f;
    private Point screenSize;
    private int rendererHeight = 0;
    private int rendererWidth = 0;
    private float rectHeight;
    private RectF rect;
    private Context context;
    private Matrix transform;
    private final float topRatio = 0.0737f;
    private final float verticalRatio = 0.0843f;

    public TouchRectController(Context context) {
        context.getResources();
        this.context = context;
        this.rect = new RectF();
        for (int i = 0; i < this.cellRects.length; i++) {
            this.cellRects[i] = new RectF();
        }
        this.transform = new Matrix();
    }

    /**
     * Reads the default display's real size once and caches it, so later size changes are not
     * seen.
     */
    private Point getScreenSize() {
        if (this.screenSize == null) {
            this.screenSize = new Point();
            ((DisplayManager) this.context.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY).getRealSize(this.screenSize);
        }
        return this.screenSize;
    }

    /**
     * Snaps the rectangle, keeping its height, to the top margin or to screenHeight -
     * edgeMarginTop - edgeMarginBottom. With a 2400-pixel screen, rectHeight 600 and
     * edgeMarginBottom 202.32, a bottom past 2147.68 becomes 2147.68 with top 1547.68.
     */
    private void clampToScreen() {
        if (this.rect != null) {
            int screenHeight = getScreenSize().y;
            if (this.rect.top <= this.edgeMarginTop) {
                this.rect.top = this.edgeMarginTop;
                this.rect.bottom = this.edgeMarginTop + this.rectHeight;
            } else if (this.rect.bottom >= (((float) screenHeight) - this.edgeMarginTop) - this.edgeMarginBottom) {
                this.rect.top = (((float) screenHeight) - this.edgeMarginTop) - this.rectHeight;
                this.rect.bottom = ((float) screenHeight) - this.edgeMarginTop;
                this.rect.bottom -= this.edgeMarginBottom;
                this.rect.top -= this.edgeMarginBottom;
            }
        }
    }

    /**
     * Tests a moved copy, so the live rectangle is untouched; the limits are the renderer width
     * and the renderer height with 50-pixel top and bottom margins.
     */
    private boolean isInBounds(float dx, float dy) {
        RectF targetRect = new RectF(this.rect);
        targetRect.left = targetRect.left + dx;
        targetRect.top = targetRect.top + dy;
        targetRect.right = targetRect.right + dx;
        targetRect.bottom = targetRect.bottom + dy;
        if (targetRect.left < 0.0f || targetRect.top < 50.0f || targetRect.right > ((float) this.rendererWidth) || targetRect.bottom > ((float) this.rendererHeight) - 50.0f) {
            return false;
        }
        return true;
    }

    /**
     * Maps 0..rendererWidth to -1..1; with width 1080, x 540 gives 0.
     */
    public float toNormalizedX(float x) {
        Log2.debug(new Log2.LogTag("TranslationRect"), "changeToCoord x = " + x + "  this.mRendererWidth = " + this.rendererWidth);
        return ((2.0f * x) / ((float) this.rendererWidth)) - 1.0f;
    }

    /**
     * Flips Y: 0 gives 1 and rendererHeight gives -1.
     */
    public float toNormalizedY(float y) {
        Log2.debug(new Log2.LogTag("TranslationRect"), "changeToCoord y = " + y + "  this.mRendererHeight = " + this.rendererHeight);
        return 1.0f - ((2.0f * y) / ((float) this.rendererHeight));
    }

    public boolean contains(float touchX, float touchY) {
        return this.rect.contains(touchX, touchY);
    }

    /**
     * Clamps in place and returns the live rectangle, not a copy.
     */
    public RectF getRect() {
        clampToScreen();
        return this.rect;
    }

    /**
     * The corners come as x,y pairs in the order top-left, top-right, bottom-left, bottom-right.
     */
    public float[] getCorners() {
        clampToScreen();
        float left = toNormalizedX(this.rect.left);
        float top = toNormalizedY(this.rect.top);
        float right = toNormalizedX(this.rect.right);
        return new float[]{left, top, right, top, left, toNormalizedY(this.rect.bottom), right, toNormalizedY(this.rect.bottom)};
    }

    /**
     * With 1080x1920 the rectangle is (91.04, 141.50, 361.04, 621.50), rectHeight is 480 and
     * edgeMarginBottom is 161.86; any earlier translation is discarded.
     */
    public void setRendererSize(int width, int height) {
        this.rendererWidth = width;
        this.rendererHeight = height;
        float left = ((float) width) * 0.0843f;
        float top = ((float) height) * 0.0737f;
        float right = left + (((float) width) * 0.25f);
        float bottom = top + (((float) height) * 0.25f);
        this.edgeMarginBottom = ((float) height) * 0.0843f;
        this.rect.set(left, top, right, bottom);
        this.rectHeight = this.rect.bottom - this.rect.top;
        this.cellRects[0].set(left, top, right, bottom);
        this.cellRects[1].set(((float) width) - right, top, ((float) width) - left, bottom);
        this.cellRects[2].set(left, ((float) height) - ((((float) height) * 0.25f) + (((float) height) * 0.0843f)), right, ((float) height) - (((float) height) * 0.0843f));
        this.cellRects[3].set(((float) width) - right, ((float) height) - ((((float) height) * 0.25f) + (((float) height) * 0.0843f)), ((float) width) - left, ((float) height) - (((float) height) * 0.0843f));
    }

    public void translate(float x, float y) {
        if (isInBounds(x, y)) {
            // A move that would cross a limit is dropped whole rather than shortened to fit.
            this.transform.reset();
            this.transform.setTranslate(x, y);
            this.transform.mapRect(this.rect);
        }
    }
}
