/*
 * Composites two camera streams into one frame. Layout 0 splits them with a draggable divider;
 * layout 1 places one stream in a movable rectangle. onFrameAvailable matches each new frame to
 * the primary or secondary texture and draws it into its slot of the pipeline. Once both slots are
 * filled, the divider draws the pipeline to the EGL surface and swaps. Touch handlers, layout
 * changes and swap toggles reset the ready flags or mark the pipeline dirty so that the next pair
 * redraws. A display surface, once set, also gets each eye and the final texture, gated by the
 * stage counter.
 */
package app.render5;

import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Surface;

import app.camera3.CameraContext;

import app.render4.ThreadedPreviewRenderer;

import app.render6.OesSightCamRender;

import render.GlHelper;
import render.WindowSurface;

import render.divider.DividerRenderer;
import render.divider.TouchRectController;

import logging.Log2;

public class DualSightRenderHandler extends PreviewRenderHandler {

    private static final Log2.LogTag LOG = new Log2.LogTag("DualSightHandler");
    protected int surfaceWidth;
    protected int surfaceHeight;
    float touchX, touchY;
    private SplitCallback splitCallback;
    private OesSightCamRender pipeline;
    private DividerRenderer divider;
    private DisplayMetrics displayMetrics;
    private int statusBarHeight;
    private boolean swapped = false;
    /**
     * 0 uses the divider for touch and layout, 1 uses the touch rectangle; other values disable
     * both touch paths.
     */
    private int layoutMode = 0;
    /**
     * 0 means no display surface, 1 means one is set but no full pair has been drawn since, and 2
     * means every pair is also drawn to it.
     */
    int stage = 0;
    int frameCount = 0;
    /**
     * Set when that eye's frame has been drawn for the current pair; both are cleared once the
     * pair is composited.
     */
    boolean leftReady = false;
    boolean rightReady = false;
    private boolean touchActive = false;
    /**
     * Slot sizes recorded by setPoint, kept so they can be applied again after initFilter rebuilds
     * the pipeline.
     */
    private Point[] positions = new Point[2];
    private TouchRectController touchRegion;

    public DualSightRenderHandler(CameraContext provider, Looper looper, ThreadedPreviewRenderer.RenderOptions opts) {
        super(provider, looper, opts);
        // For a rotation of 90 or 270, width and height are swapped here once, so every GL object
        // below uses the rotated sizes.
        if (config.getRotation() % 180 == 0) {
            Log2.info(LOG, "Original height and width for openGL renderer");
        } else {
            Log2.info(LOG, "Swap height and width only for openGL");
            int tmp = this.height;
            this.height = this.width;
            this.width = tmp;
        }
        this.touchRegion = new TouchRectController(provider.getContext());
        readDimensions(provider.getResources());
    }

    private void readDimensions(Resources resources) {
        // Looks up the platform's status bar height dimension, which the divider is given together
        // with the display metrics.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        statusBarHeight = resources.getDimensionPixelSize(resourceId);
        displayMetrics = resources.getDisplayMetrics();
    }

    @Override
    protected void initFilter() {
        super.initFilter();
        Log2.error(LOG, "onConstruction " + width + "x" + height);
        pipeline = new OesSightCamRender(this.width, this.height);
        // surfaceWidth and surfaceHeight hold the values from the last setSize, or 0 if it has not
        // been called yet.
        pipeline.setPreviewSize(surfaceWidth, surfaceHeight);
        if (touchRegion != null) {
            pipeline.setMatrixSource(touchRegion);
        }
        // releaseFilter does not clear the divider, so it is built once per handler and onReady
        // fires only on the first initFilter.
        if (divider == null) {
            divider = new DividerRenderer(displayMetrics, width, height, statusBarHeight);
            divider.setTouchable(true, true);
            if (splitCallback != null) {
                splitCallback.onReady();
            }
        }
        pipeline.attachPreview(divider);
        // Positions set before the pipeline existed, or before it was rebuilt, are applied again
        // here.
        for (int i = 0; i < 2; i++) {
            if (positions[i] != null) {
                pipeline.resizeSlots(i, positions[i].x, positions[i].y);
            }
        }
    }

    /**
     * In layout 1 a touch is active only inside the rectangle; in layout 0 the divider decides.
     * While a gesture is active the pipeline is switched to mirrored mode until onTouchEnd.
     */
    public boolean onTouchStart(float x, float y) {
        synchronized (released) {
            touchX = x;
            touchY = y;
            if (layoutMode == 1) {
                if (touchRegion != null) {
                    touchActive = touchRegion.contains(x, y);
                }
            } else if (layoutMode == 0) {
                if (divider != null) {
                    touchActive = divider.onDown(x, y);
                }
            }
            if (touchActive) {
                if (pipeline != null) {
                    pipeline.setMirrored(true);
                }
            }
        }
        return touchActive;
    }

    protected void renderEye(int textureId, float[] matrix, boolean isLeft, boolean isDisplay) {
        // The fourth argument is swapped XOR isLeft: unswapped, the left eye passes true and the
        // right eye false, and toggleSwap inverts both.
        pipeline.drawFrame(textureId, matrix, isLeft, swapped ^ isLeft, layoutMode == 1, isDisplay);
    }

    /**
     * Deltas are taken from the previous event, not from the start of the gesture. For example, y
     * going from 100 to 130 gives dY 30, which the divider receives as -30.
     */
    public void onTouchMove(MotionEvent event) {
        synchronized (released) {
            float dX = event.getX() - touchX;
            float dY = event.getY() - touchY;
            touchX = event.getX();
            touchY = event.getY();
            if (layoutMode == 1 && touchActive) {
                if (touchRegion != null) {
                    touchRegion.translate(dX, dY);
                }
            } else if (layoutMode == 0) {
                if (divider != null) {
                    divider.onScroll(dX, -1.0f * dY);
                }
            }
        }
    }

    /**
     * Returns whether a gesture was active and clears it. The pipeline leaves mirrored mode and is
     * marked dirty so that the next frames redraw.
     */
    public boolean onTouchEnd() {
        synchronized (released) {
            boolean valid = touchActive;
            touchActive = false;
            if (layoutMode == 0) {
                if (divider != null) {
                    divider.onUp();
                }
            }
            if (valid) {
                if (pipeline != null) {
                    pipeline.setMirrored(false);
                    pipeline.markAllDirty();
                }
            }
            return valid;
        }
    }

    public void resetState() {
        swapped = false;
        clearFlags();
        if (pipeline != null) {
            pipeline.markAllDirty();
        }
    }

    /**
     * Only panel ids 0 and 1 fit the positions array; any other id throws before the pipeline is
     * touched.
     */
    public void setPoint(int panelId, int x, int y) {
        positions[panelId] = new Point(x, y);
        if (pipeline != null) {
            pipeline.resizeSlots(panelId, x, y);
        }
    }

    @Override
    protected void releaseFilter() {
        if (pipeline != null) {
            pipeline.close();
            pipeline = null;
        }
        super.releaseFilter();
    }

    public void setCallback(SplitCallback callback) {
        this.splitCallback = callback;
    }

    public void setOrientation(int orientation) {
        if (pipeline != null) {
            pipeline.setRotation(orientation);
        }
    }

    /**
     * Stored so that a later initFilter also passes these sizes to a new pipeline.
     */
    public void setSize(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        if (pipeline != null) {
            pipeline.setPreviewSize(surfaceWidth, surfaceHeight);
        }
    }

    public void setViewport(int width, int height) {
        touchRegion.setRendererSize(width, height);
    }

    public void toggleSwap() {
        swapped = !swapped;
        clearFlags();
        if (pipeline != null) {
            pipeline.markAllDirty();
        }
    }

    /**
     * The result is !swapped XOR accept. Unswapped, a touch inside the rectangle (accept true)
     * returns false and a touch outside returns true. Once swapped, the result equals accept. In
     * layout 0, accept is true when y is at or below the divider's touch top.
     */
    public boolean isTouchAccepted(float x, float y) {
        boolean accept = false;
        if (layoutMode == 1) {
            if (touchRegion != null) {
                accept = touchRegion.contains(x, y);
            }
        } else if (layoutMode == 0) {
            if (divider != null) {
                accept = !(y < divider.getTouchTop());
            }
        }
        return !swapped ^ accept;
    }

    public void setLayoutMode(int mode) {
        this.layoutMode = mode;
        if (pipeline != null) {
            pipeline.markAllDirty();
        }
        clearFlags();
    }

    /**
     * Empty because each eye is drawn as its frame arrives in onFrameAvailable; onDrawFrame calls
     * this too, so the inherited draw path renders nothing.
     */
    @Override
    protected void drawFrame() {
    }

    public void clearFlags() {
        leftReady = false;
        rightReady = false;
    }

    @Override
    protected void onDrawFrame(float[] mvpMatrix, int orientation) {
        drawFrame();
    }

    /**
     * In layout 1 returns the rectangle's right and bottom. Otherwise only y is set, converted
     * from divider pixels to GL height. For example, base 100, center 1060, 1920 pixels and height
     * 1080 give (1060 - 100) * 1080 / 1920 = 540. Returns null when the needed helper is missing.
     */
    public PointF getSplitPosition() {
        PointF info = new PointF();
        if (isSideBySide()) {
            if (touchRegion == null) {
                return null;
            }
            info.x = touchRegion.getRect().right;
            info.y = touchRegion.getRect().bottom;
        } else {
            if (divider == null) {
                return null;
            }
            float sY = divider.getBaseY();
            info.y = (divider.getCenterY() - sY) * this.height / divider.getHeightPixels();
        }
        return info;
    }

    public boolean isSideBySide() {
        return layoutMode == 1;
    }

    @Override
    protected float[] createTransformMatrix(int orientation) {
        // Returns the shared identity array itself rather than a clone, so it must not be written
        // to.
        return GlHelper.IDENTITY;
    }

    /**
     * Both cameras' frames arrive here. The SurfaceTexture is compared with each input to decide
     * which eye was updated. A frame is latched with updateFrame even when its eye is not drawn,
     * so a skipped frame is replaced by the next one.
     */
    @Override
    protected void onFrameAvailable(SurfaceTexture texture) {
        synchronized (released) {
            if (eglSurface == null) {
                return;
            }
            if (!released.get()) {
                // In layout 0 each eye is drawn as soon as its frame arrives, and at stage 2 a
                // second copy with the display flag is drawn to the display surface.
                if (layoutMode == 0) {
                    eglSurface.makeCurrent();
                    synchronized (lock) {
                        if (inputTexture != null) {
                            if (inputTexture.getTexture() == texture) {
                                inputTexture.updateFrame();
                                if (!leftReady) {
                                    leftReady = true;
                                }
                                renderEye(inputTexture.getTextureId(), inputTexture.getTransformMatrix(), true, false);
                                if (stage == 2) {
                                    displaySurface.makeCurrent();
                                    renderEye(inputTexture.getTextureId(), inputTexture.getTransformMatrix(), true, true);
                                }
                            }
                        }
                        if (secondaryTexture != null) {
                            if (secondaryTexture.getTexture() == texture) {
                                secondaryTexture.updateFrame();
                                if (!rightReady) {
                                    rightReady = true;
                                }
                                renderEye(secondaryTexture.getTextureId(), secondaryTexture.getTransformMatrix(), false, false);
                                if (stage == 2) {
                                    displaySurface.makeCurrent();
                                    renderEye(secondaryTexture.getTextureId(), secondaryTexture.getTransformMatrix(), false, true);
                                }
                            }
                        }
                    }
                } else if (layoutMode == 1) {
                    // In layout 1 the draw order within a pair is fixed. Unswapped, the left eye
                    // must go first and the right eye waits for it; swapped, the right eye goes
                    // first and the left eye waits for the right.
                    synchronized (lock) {
                        if (inputTexture != null) {
                            if (inputTexture.getTexture() == texture) {
                                eglSurface.makeCurrent();
                                inputTexture.updateFrame();
                                if (!leftReady) {
                                    // A left frame that comes before the right one while swapped
                                    // is latched but not drawn, and its flag stays false, so a
                                    // later left frame can still fill the slot.
                                    if (rightReady || !swapped) {
                                        renderEye(inputTexture.getTextureId(), inputTexture.getTransformMatrix(), true, false);
                                        leftReady = true;
                                        if (stage == 2) {
                                            displaySurface.makeCurrent();
                                            renderEye(inputTexture.getTextureId(), inputTexture.getTransformMatrix(), true, true);
                                        }
                                    }
                                }
                            }
                        }
                        if (secondaryTexture != null) {
                            if (secondaryTexture.getTexture() == texture) {
                                eglSurface.makeCurrent();
                                secondaryTexture.updateFrame();
                                if (!rightReady) {
                                    if (leftReady || swapped) {
                                        renderEye(secondaryTexture.getTextureId(), secondaryTexture.getTransformMatrix(), false, false);
                                        rightReady = true;
                                        if (stage == 2) {
                                            displaySurface.makeCurrent();
                                            renderEye(secondaryTexture.getTextureId(), secondaryTexture.getTransformMatrix(), false, true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Both eyes drawn: the flags are cleared first, so the next pair starts empty,
                // then the divider composites the pipeline into the EGL surface.
                if (leftReady) {
                    if (rightReady) {
                        eglSurface.makeCurrent();
                        leftReady = false;
                        rightReady = false;
                        divider.draw(pipeline);
                        eglSurface.swapBuffers();
                        // At stage 2 the final texture is also presented on the display surface.
                        // Stage 1 only advances to 2 here, so display output starts with the next
                        // full pair.
                        if (stage == 2) {
                            displaySurface.makeCurrent();
                            if (frameRenderer != null) {
                                frameRenderer.drawTexture();
                            }
                            displaySurface.swapBuffers();
                        } else if (stage == 1) {
                            stage = 2;
                        }
                    }
                }
                // Counts every callback that passes the surface and release checks, whether or not
                // a pair completed.
                frameCount++;
            }
        }
    }

    /**
     * Dropping to stage 0 stops every display-surface draw in onFrameAvailable before the surface
     * is released.
     */
    @Override
    public void releaseOutputSurface() {
        synchronized (released) {
            stage = 0;
            if (displaySurface != null) {
                displaySurface.releaseAll();
                displaySurface = null;
            }
        }
    }

    @Override
    public void setDisplaySurface(Surface surface, int orientation) {
        // Ignored once released. The new surface shares the EGL core, the frame renderer is
        // resized to it with rotation 0, and stage 1 waits for the next complete pair before
        // drawing to it.
        synchronized (released) {
            if (released.get()) {
                return;
            }
            displaySurface = new WindowSurface(eglCore, surface, false);
            if (frameRenderer != null) {
                frameRenderer.updateSize(displaySurface.getWidth(), displaySurface.getHeight(), 0);
            }
            stage = 1;
        }
    }

    public boolean isSwapped() {
        return swapped;
    }

    /**
     * Notified once, when the divider is first created in initFilter.
     */
    public interface SplitCallback {
        void onReady();
    }

}
