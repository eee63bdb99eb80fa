/*
 * Shows a full-view cover over the camera preview during a mode switch: a screenshot drawn sharp,
 * then blurred off the main thread and faded in, moved either by a resize or by a Y-axis flip with
 * scaling, optionally under a tinted overlay that has a rounded hole. showModeCover stores the
 * screenshot, picks the blur state and starts the blur. onPreviewRectChanged then builds one
 * AnimatorSet that moves sourceRect, coverRect and modeRect, which onDraw reads each frame.
 * setCoverVisible prepares the overlay fade that onPreviewRectChanged starts. hideModeCover fades
 * the view out and resetCover recycles the bitmaps, while release destroys RenderScript under the
 * shared released lock.
 */
package com.android.camera.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.PathInterpolator;

import com.android.camera.CaptureLayoutHelper;
import com.hmdglobal.app.camera.R;

import app.camera3.FeatureFlags;
import common.UiEvents;

import events.CameraEvents;

import logging.Log2;
import logging.Log2.LogTag;

import app.tuning.UITuningController;

import app.camera.util.RectUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as a layout listener so that preview rect changes drive the transition; it swallows touches
 * while shown.
 */
public class ModeTransitionView extends View implements OrientationSource.LayoutListener {

    private static final LogTag logTag = new LogTag("ModeTransitionView");

    /**
     * Animation duration.
     */
    private static final int hideDuration =
            FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.DISABLE_AP_ANIMATION") ? 0 : 50;
    /**
     * Like hideDuration above, each duration here drops to 0 when the same flag is enabled, so the
     * animators jump straight to their end values. modeDuration paces the resize in the
     * non-turning state.
     */
    private static final int modeDuration =
            FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.DISABLE_AP_ANIMATION") ? 0 : 400;
    /**
     * Time for the blurred bitmap to fade from alpha 0 to 255 when there is no flip.
     */
    private static final int fadeInDuration =
            FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.DISABLE_AP_ANIMATION") ? 0 : 200;
    /**
     * Time for the flip from 0 to 180 degrees about the Y axis.
     */
    private static final int rotateDuration =
            FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.DISABLE_AP_ANIMATION") ? 0 : 400;
    /**
     * Time for the blurred bitmap to fade in during the flip.
     */
    private static final int alphaDuration =
            FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.DISABLE_AP_ANIMATION") ? 0 : 250;
    /**
     * Length of each rect animator and of both scale steps during the flip.
     */
    private static final int coverDuration =
            FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.DISABLE_AP_ANIMATION") ? 0 : 150;
    /**
     * Delay before the resize, the overlay fade and the scale-up in the flip. With the default
     * values the scale-down runs 0–150 ms, and the scale-up and resize run 250–400 ms, ending with
     * the 400 ms rotation.
     */
    private static final int startDelay =
            FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.DISABLE_AP_ANIMATION") ? 0 : 250;

    /**
     * Length of the overlay fade in either direction.
     */
    private static final int fadeDuration =
            FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.DISABLE_AP_ANIMATION") ? 0 : 150;

    /**
     * Transition view states
     */
    private static final int STATE_HIDDEN = 0;
    /**
     * Set by hideModeCover while the view fades out. onDraw still draws in this state, but
     * onPreviewRectChanged ignores it.
     */
    private static final int STATE_CAPTURING = 4;

    /**
     * Blurred cover without turning.
     */
    private static final int STATE_BLUR = 5;

    /**
     * Blurred cover with a turning animation.
     */
    private static final int STATE_BLUR_TURN = 6;
    /**
     * The source bitmap for transition.
     */
    private Bitmap screenshot;
    /**
     * The bitmap after blur.
     */
    private Bitmap blurredBitmap;
    /**
     * Animation for transition view.
     */
    private AnimatorSet modeAnimator;

    /**
     * Animates overlayAlpha. setCoverVisible creates it, onPreviewRectChanged starts a fade-in,
     * and endListener sets the field back to null when it finishes.
     */
    private ValueAnimator fadeAnimator;

    /**
     * Current transition view state.
     */
    private int state = STATE_HIDDEN;
    /**
     * Whether the mode cover is currently shown.
     */
    private boolean coverShown = false;

    /**
     * Last value passed to setCoverVisible, so a repeated request with the same value does not
     * rebuild the fade.
     */
    private boolean coverRequested = false;
    /**
     * Max alpha for fade animation.
     */
    private int maxAlpha = 0;
    /**
     * The color overlay alpha.
     */
    private int overlayAlpha = 0;
    /**
     * The preview rect.
     */
    private final Rect previewRect = new Rect();
    /**
     * Preview rect at the time the cover was shown.
     */
    private final Rect centerRect = new Rect();
    /**
     * Use for animation. Source rect of the drawn bitmap.
     */
    private final Rect sourceRect = new Rect();
    /**
     * Use for animation. Save current screenshot rect.
     */
    private final Rect coverRect = new Rect();
    /**
     * Rounded rect cut out of the color overlay.
     */
    private final Rect modeRect = new Rect();
    /**
     * Even-odd path made of coverRect plus the rounded modeRect, so filling it paints the cover
     * everywhere except the hole.
     */
    private final Path clipPath = new Path();
    /**
     * Corner ratio from the tuning config, passed to RectUtils.toRoundedRect. It is refreshed only
     * when the overlay is requested.
     */
    private float previewRatio;

    /**
     * Created lazily by blurBitmap on the background thread and destroyed by release. Both happen
     * while holding the released lock.
     */
    private RenderScript renderScript;
    /**
     * Must be set before showModeCover or onPreviewRectChanged computes a hole, because both read
     * the top and bottom bar rects from it.
     */
    private CaptureLayoutHelper captureLayoutHelper;
    /**
     * The same two listeners are attached to every fade animator that setCoverVisible creates.
     */
    private ValueAnimator.AnimatorUpdateListener updateListener;
    private AnimatorListenerAdapter endListener;
    /**
     * Shared by the blurred bitmap and the overlay, so onDraw sets its alpha before each of those
     * draws. Its color comes from the tuning config.
     */
    private final Paint paint = new Paint();

    /**
     * Turning animation.
     */
    private final Camera camera = new Camera();
    /**
     * Filled from camera on every flipped frame, so nothing carries over between frames.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Flip angle in degrees, from 0 to 180.
     */
    private float rotation = 0f;
    /**
     * Uniform scale applied around the view center during the flip, between 0.85 and 1.
     */
    private float scale = 1;
    /**
     * Alpha of the blurred bitmap, from 0 to 255. While it is below 255 the sharp screenshot is
     * drawn underneath, so the blur appears to fade in over it.
     */
    private int alpha = 255;
    /**
     * Set once by release. It also serves as the lock object that orders release against the
     * RenderScript work in blurBitmap.
     */
    private final AtomicBoolean released = new AtomicBoolean(false);

    /**
     * Color filled behind the cover on every draw; setBackgroundColor replaces it.
     */
    private int backgroundColor;

    public ModeTransitionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        backgroundColor = context.getColor(R.color.camera_background_color);
        // Even-odd filling is what turns the inner rounded rect in clipPath into a hole instead of
        // drawing over it.
        clipPath.setFillType(Path.FillType.EVEN_ODD);
        // Both listeners are built once, so every fade animator writes the same field and clears
        // the same reference.
        updateListener = animator -> updateOverlayAlpha(animator);
        endListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing the field lets onFadeFinished and the start checks in
                // onPreviewRectChanged see that no fade is pending.
                fadeAnimator = null;
            }
        };
    }

    /**
     * Alpha goes to 0, not to the field's initial 255, so a new cover starts with only the sharp
     * screenshot until an alpha animator raises it.
     */
    private void resetTransform() {
        rotation = 0f;
        alpha = 0;
        scale = 1;
    }

    /**
     * Rebuilt from the current coverRect and modeRect. The hole's width is used as both corner
     * radii.
     */
    private void updateClipPath() {
        clipPath.reset();
        clipPath.addRect(coverRect.left, coverRect.top, coverRect.right, coverRect.bottom,
                Path.Direction.CCW);
        clipPath.addRoundRect(modeRect.left, modeRect.top, modeRect.right, modeRect.bottom,
                modeRect.width() /* rx */, modeRect.width() /* ry */, Path.Direction.CCW);
    }

    /**
     * These static helpers give the anonymous AsyncTask in showModeCover an explicit route to the
     * view's fields and to blurBitmap.
     */
    private static Rect getCenterRect(ModeTransitionView view) {
        return view.centerRect;
    }

    private static boolean isCoverShown(ModeTransitionView view) {
        return view.coverShown;
    }

    private static Bitmap blurForView(ModeTransitionView view,
            Bitmap image, int radius, Rect rect) {
        return view.blurBitmap(image, radius, rect);
    }

    private static LogTag getLogTag() {
        return logTag;
    }

    /**
     * Runs on the AsyncTask worker thread. It returns the source unchanged when radius is 0, the
     * area is empty or the view is released. It falls back to fastBlur when RenderScript fails and
     * returns null when the source is recycled or another runtime error occurs. Otherwise it blurs
     * a one-sixth copy of bitmapArea and draws it back, enlarged, into the same area of a new
     * bitmap the size of the source.
     */
    private Bitmap blurBitmap(Bitmap source, int radius, Rect bitmapArea) {
        if (radius == 0) {
            Log2.error(logTag, "ignore blur, radius == 0");
            return source;
        }
        if (bitmapArea.width() == 0 || bitmapArea.height() == 0) {
            Log2.error(logTag, "ignore blur, bitmapArea = " + bitmapArea.toShortString());
            return source;
        }
        boolean createFailed = false;
        // Holding the lock keeps renderScript from being created after release has already
        // destroyed it.
        synchronized (released) {
            if (released.get()) {
                Log2.error(logTag, "ignore blur, already released.");
                return source;
            }
            if (renderScript == null) {
                try {
                    renderScript = RenderScript.create(getContext());
                } catch (RSRuntimeException e) {
                    Log2.error(logTag, "RenderScript runtime exception." +
                            " Probably GPU is not supported" + e);
                    renderScript = null;
                    createFailed = true;
                }
            }
        }
        if (createFailed) {
            // The fallback blurs the whole source at full size and does not use bitmapArea.
            return fastBlur(source, radius);
        }

        Bitmap scaledBitmap = null;

        Bitmap outBitmap = null;
        Bitmap ret = null;
        try {
            Bitmap bitmap;
            if (source.isRecycled()) {
                Log2.error(logTag, "ignore blur, original bitmap is recycled.");
                return null;
            }
            // Compute the preview bitmap scaling
            Matrix matrix = new Matrix();
            // Blurring a one-sixth copy is cheaper and widens the blur once the result is
            // enlarged. For example, radius 24 on the small copy spreads over about 144 source
            // pixels, and a 1080x1920 area becomes 180x320.
            final float scale = 1f / 6f;
            matrix.postScale(scale, scale);

            // Create a downscaled copy of the area
            bitmap = Bitmap.createBitmap(source,
                    bitmapArea.left,
                    Math.max(bitmapArea.top, 0),
                    bitmapArea.width(),
                    bitmapArea.height(),
                    matrix, false);
            // Held in its own variable so the finally block can recycle it on every path.
            scaledBitmap = bitmap;
            outBitmap = Bitmap.createBitmap(scaledBitmap.getWidth(), scaledBitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);

            RenderScript rs = renderScript;
            boolean shouldIgnoreBlur = false;
            // Checking released again and doing all RenderScript work inside the lock means
            // release waits for a running blur before it destroys renderScript.
            synchronized (released) {
                if (released.get()) {
                    shouldIgnoreBlur = true;
                } else {
                    Allocation input = Allocation.createFromBitmap(rs, scaledBitmap);
                    Allocation output = Allocation.createFromBitmap(rs, outBitmap);
                    ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(rs,
                            Element.U8_4(rs));
                    scriptIntrinsicBlur.setInput(input);
                    scriptIntrinsicBlur.setRadius(radius);
                    scriptIntrinsicBlur.forEach(output);
                    output.copyTo(outBitmap);
                    // The allocations and the script are destroyed after every blur; only
                    // renderScript is kept between calls.
                    input.destroy();
                    output.destroy();
                    scriptIntrinsicBlur.destroy();
                }
            }
            if (shouldIgnoreBlur) {
                return source;
            }
            // Pixels outside bitmapArea stay transparent, and the blurred copy is stretched back
            // over exactly bitmapArea.
            ret = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(ret);
            canvas.drawBitmap(outBitmap, new Rect(0,0,outBitmap.getWidth(),outBitmap.getHeight()),
                    bitmapArea, new Paint());
            return ret;
        } catch (RSRuntimeException e) {
            Log2.error(logTag, "RenderScript runtime exception." +
                    " Probably GPU is not supported" + e);
            if (ret != null) {
                ret.recycle();
            }
            return fastBlur(source, radius);
        } catch (RuntimeException e) {
            Log2.error(logTag, "Probably use recycled source. " + e);
            if (ret != null) {
                ret.recycle();
            }
            return null;
        } finally {
            if (scaledBitmap != null) {
                scaledBitmap.recycle();
            }
            if (outBitmap != null) {
                outBitmap.recycle();
            }
        }
    }

    /**
     * Stores the value without invalidating, so the overlay changes on the next redraw that
     * another animator requests.
     */
    private void updateOverlayAlpha(ValueAnimator animator) {
        overlayAlpha = (int) animator.getAnimatedValue();
    }

    /**
     * A CPU stack blur used when RenderScript is unavailable. It works on a copy: a horizontal
     * pass writes each channel into r, g and b, then a vertical pass writes back into pixels and
     * keeps the original alpha. Each pass slides a window of div samples with linear weights,
     * where the center weight is radius+1 and the edges weigh 1, and it clamps at the image
     * borders.
     */
    private Bitmap fastBlur(Bitmap sent, int radius) {
        if (radius < 1) {
            // Radius < 1 means no blur wanted.
            return sent;
        }

        Bitmap bitmap = sent.copy(sent.getConfig(), true);

        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();

        final int wm = w - 1;
        final int hm = h - 1;
        final int wh = w * h;
        // Window width. For example, radius 2 gives div 5 and weights 1,2,3,2,1.
        final int div = radius + radius + 1;

        final int[] r = new int[wh];
        final int[] g = new int[wh];
        final int[] b = new int[wh];
        int redSum;
        int greenSum;
        int blueSum;
        int inputIndex;
        int yIndex;

        // Index of the sample entering the window at each x, or row offset at each y. It is filled
        // on the first row or column and reused for the rest.
        final int[] vMin = new int[Math.max(w, h)];

        // Shift binds after the addition, so divSum is radius+1 and dv is the total weight. With
        // radius 2, dv is 9, matching 1+2+3+2+1.
        final int divSum = div + 1 >> 1;
        final int dv = divSum * divSum;
        // Lookup table that divides by dv. The largest weighted sum is 255*dv, so 256*dv entries
        // cover every index.
        final int[] dVal = new int[256 * dv];
        for (int i = 0; i < dVal.length; i++) {
            dVal[i] = i / dv;
        }

        final int[][] stack = new int[div][3];
        int stackPointer;
        int stackStart;
        int[] sir;
        int rbSum;
        int gbSum;
        int bbSum;
        int rInputSum;
        int gInputSum;
        int bInputSum;

        final int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0 /* offset */, w, 0 /* x */, 0 /* y */, w, h);

        final int div1 = radius + 1;

        int stackIndex;
        int pixelIndex = 0;
        int yi = 0;
        for (int y = 0; y < h; y++) {
            // Sums restart on each row. rbSum holds the left half of the window including the
            // center, and rInputSum holds the right half.
            redSum = greenSum = blueSum = rbSum = gbSum = bbSum = 0;
            rInputSum = gInputSum = bInputSum = 0;
            for (int i = -radius; i <= radius; i++) {
                // Indices left of 0 repeat the first pixel and those past wm repeat the last,
                // which primes the window for x = 0.
                final int pix = pixels[yi + Math.min(wm, Math.max(i, 0))];
                sir = stack[i + radius];
                sir[0] = (pix & 0xff0000) >> 16;
                sir[1] = (pix & 0x00ff00) >> 8;
                sir[2] = pix & 0x0000ff;
                final int rBSum = div1 - Math.abs(i);
                redSum += sir[0] * rBSum;
                greenSum += sir[1] * rBSum;
                blueSum += sir[2] * rBSum;
                if (i > 0) {
                    rInputSum += sir[0];
                    gInputSum += sir[1];
                    bInputSum += sir[2];
                } else {
                    rbSum += sir[0];
                    gbSum += sir[1];
                    bbSum += sir[2];
                }
            }
            stackPointer = radius;

            for (int x = 0; x < w; x++) {
                // Writes the current weighted average before sliding the window one pixel right.
                r[pixelIndex] = dVal[redSum];
                g[pixelIndex] = dVal[greenSum];
                b[pixelIndex] = dVal[blueSum];
                // Subtracting the outgoing half lowers each left weight by one. Adding the
                // incoming half a few steps below raises each right weight by one.
                redSum -= rbSum;
                greenSum -= gbSum;
                blueSum -= bbSum;

                // Adding div keeps the index non-negative. It points at the oldest slot, which is
                // replaced by the entering pixel. For example, radius 2 and pointer 2 give slot 0.
                stackStart = stackPointer - radius + div;
                sir = stack[stackStart % div];
                rbSum -= sir[0];
                gbSum -= sir[1];
                bbSum -= sir[2];

                if (y == 0) {
                    // The entering pixel sits radius+1 to the right, clamped to the last column.
                    vMin[x] = Math.min(x + radius + 1, wm);
                }

                inputIndex = yi + vMin[x];
                sir[0] = (pixels[inputIndex] & 0xff0000) >> 16;
                sir[1] = (pixels[inputIndex] & 0x00ff00) >> 8;
                sir[2] = pixels[inputIndex] & 0x0000ff;

                rInputSum += sir[0];
                gInputSum += sir[1];
                bInputSum += sir[2];
                redSum += rInputSum;
                greenSum += gInputSum;
                blueSum += bInputSum;

                // The new center moves from the incoming half to the outgoing half.
                stackPointer = (stackPointer + 1) % div;
                sir = stack[stackPointer % div];

                rbSum += sir[0];
                gbSum += sir[1];
                bbSum += sir[2];
                rInputSum -= sir[0];
                gInputSum -= sir[1];
                bInputSum -= sir[2];

                pixelIndex++;
            }
            yi += w;
        }

        for (int x = 0; x < w; x++) {
            redSum = greenSum = blueSum = rbSum = gbSum = bbSum = 0;
            rInputSum = gInputSum = bInputSum = 0;
            // Starts radius rows above the column; the max below clamps those rows to row 0.
            yIndex = -radius * w;
            for (int i = -radius; i <= radius; i++) {
                yi = Math.max(0, yIndex) + x;

                sir = stack[i + radius];

                sir[0] = r[yi];
                sir[1] = g[yi];
                sir[2] = b[yi];

                final int rBSum = div1 - Math.abs(i);

                redSum += r[yi] * rBSum;
                greenSum += g[yi] * rBSum;
                blueSum += b[yi] * rBSum;

                if (i > 0) {
                    rInputSum += sir[0];
                    gInputSum += sir[1];
                    bInputSum += sir[2];
                } else {
                    rbSum += sir[0];
                    gbSum += sir[1];
                    bbSum += sir[2];
                }

                // Stops advancing once the last row is reached, so a window reaching past the
                // bottom repeats the last row.
                if (i < hm) {
                    yIndex += w;
                }
            }
            yi = x;
            stackPointer = radius;
            for (int y = 0; y < h; y++) {
                // Preserve alpha channel
                pixels[yi] = (0xff000000 & pixels[yi]) | (dVal[redSum] << 16)
                        | (dVal[greenSum] << 8) | dVal[blueSum];

                // Same sliding update as the horizontal pass, but applied down each column of r, g
                // and b.
                redSum -= rbSum;
                greenSum -= gbSum;
                blueSum -= bbSum;

                stackStart = stackPointer - radius + div;
                sir = stack[stackStart % div];

                rbSum -= sir[0];
                gbSum -= sir[1];
                bbSum -= sir[2];

                if (x == 0) {
                    // Row offset of the entering sample, radius+1 rows down, clamped to the last
                    // row.
                    vMin[y] = Math.min(y + div1, hm) * w;
                }
                inputIndex = x + vMin[y];

                sir[0] = r[inputIndex];
                sir[1] = g[inputIndex];
                sir[2] = b[inputIndex];

                rInputSum += sir[0];
                gInputSum += sir[1];
                bInputSum += sir[2];

                redSum += rInputSum;
                greenSum += gInputSum;
                blueSum += bInputSum;

                stackPointer = (stackPointer + 1) % div;
                sir = stack[stackPointer];

                rbSum += sir[0];
                gbSum += sir[1];
                bbSum += sir[2];

                rInputSum -= sir[0];
                gInputSum -= sir[1];
                bInputSum -= sir[2];

                yi += w;
            }
        }

        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);

        return bitmap;
    }

    /**
     * Posted 200 ms after the overlay is requested. If the fade still has not started, for example
     * because no preview change arrived in a blur state, it is dropped and the overlay jumps to
     * full alpha. A started or already-cleared fade is left alone.
     */
    private void onFadeFinished() {
        if (fadeAnimator != null && !fadeAnimator.isStarted()) {
            fadeAnimator = null;
            overlayAlpha = maxAlpha;
        }
    }


    /**
     * Moves the source region of the bitmaps without invalidating; the other animators in the set
     * request the redraws.
     */
    private void updatePreviewRect(Area area, ValueAnimator animator) {
        sourceRect.set(area.toRect());
    }

    /**
     * The overlay path follows the cover, so it is rebuilt before the redraw.
     */
    private void updateCoverRect(Area area, ValueAnimator animator) {
        coverRect.set(area.toRect());
        updateClipPath();
        postInvalidate();
    }

    private void updateModeRect(Area area, ValueAnimator animator) {
        modeRect.set(area.toRect());
        postInvalidate();
    }

    /**
     * Used for the non-flip fade-in. It invalidates because no rotation animator is running to do
     * it.
     */
    private void updateAlpha(ValueAnimator animator) {
        alpha = (int) animator.getAnimatedValue();
        postInvalidate();
    }

    /**
     * Requests the color overlay with its rounded hole. Showing only prepares the fade-in;
     * onPreviewRectChanged starts it. If it has not started within 200 ms, the overlay jumps to
     * full alpha. A call with the unchanged value only cancels a pending fade.
     */
    public void setCoverVisible(boolean show) {
        // Any pending or running fade is stopped first, even when the request does not change.
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
            fadeAnimator = null;
        }
        if (coverRequested != show) {
            if (show) {
                // The tuning config is read on every show. Its alpha fraction becomes 0–255; for
                // example, 0.5 gives 127.
                UITuningParams.FrontScreenFlashParam params =
                        UITuningController.getInstance().getUiConfig();
                previewRatio = params.radiusRatio;
                maxAlpha = (int) (params.alpha * 255);
                paint.setColor(params.color);
                // Only prepared here. onPreviewRectChanged starts it with a delay that matches the
                // cover animation.
                fadeAnimator = ValueAnimator.ofInt(0, maxAlpha)
                        .setDuration(fadeDuration);
                fadeAnimator.addUpdateListener(updateListener);
                fadeAnimator.addListener(endListener);
                postDelayed(() -> onFadeFinished(), 200);
            } else {
                // If the cover is drawing, the overlay fades out from maxAlpha. Otherwise it is
                // cleared at once.
                if (state != STATE_HIDDEN) {
                    fadeAnimator = ValueAnimator.ofInt(maxAlpha, 0)
                            .setDuration(fadeDuration);
                    fadeAnimator.addUpdateListener(updateListener);
                    fadeAnimator.addListener(endListener);
                    fadeAnimator.start();
                } else {
                    overlayAlpha = 0;
                }
            }
            coverRequested = show;
        }
    }

    /**
     * Takes over the screenshot: the view recycles it when it is replaced, reset or released. All
     * three rects start at the current preview rect, so the cover first lines up exactly with the
     * preview.
     */
    public void showModeCover(Bitmap screenshot, boolean isTurn) {
        // Hiding first and showing after the setup keeps a half-updated cover from being drawn.
        setVisibility(GONE);
        if (modeAnimator != null) {
            if (modeAnimator.isRunning()) {
                modeAnimator.cancel();
            }
            modeAnimator = null;
        }
        // Snapshot of the preview at show time. It is the area that gets blurred and the base for
        // the aspect-ratio crop in onPreviewRectChanged.
        centerRect.set(previewRect);
        sourceRect.set(previewRect);
        coverRect.set(previewRect);
        // The rounded cut-out is computed only while modeRect is still empty; after that,
        // onPreviewRectChanged animates it.
        if (modeRect.width() == 0) {
            RectUtils.toRoundedRect(modeRect, previewRect.width(), previewRect.height(),
                    captureLayoutHelper.getTopBarRect().bottom,
                    captureLayoutHelper.getBottomBarRect().top, previewRatio);
        }
        updateClipPath();
        resetTransform();
        // Earlier bitmaps are recycled before the new screenshot is stored.
        if (blurredBitmap != null) {
            blurredBitmap.recycle();
            blurredBitmap = null;
        }
        if (this.screenshot != null) {
            this.screenshot.recycle();
            this.screenshot = null;
        }
        this.screenshot = screenshot;
        coverShown = true;
        setVisibility(VISIBLE);
        state = isTurn ? STATE_BLUR_TURN : STATE_BLUR;
        // With no bitmap, onDraw fills only the background color until the cover is hidden.
        if (screenshot == null) {
            Log2.debug(logTag, "setupModeCover: screenShot is null.");
            invalidate();
        } else {
            // The blur runs on a worker thread; onPostExecute runs back on the main thread.
            new AsyncTask<Bitmap, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Bitmap... bitmapWrapperArray) {
                    Bitmap input = bitmapWrapperArray[0];
                    return blurForView(ModeTransitionView.this, input, 24,
                            getCenterRect(ModeTransitionView.this));
                }

                @Override
                protected void onPostExecute(Bitmap blurred) {
                    if (blurred != null) {
                        // Drops the result if the cover was hidden or another screenshot replaced
                        // this one while the blur ran.
                        if (!isCoverShown(ModeTransitionView.this)
                                || ModeTransitionView.this.screenshot != screenshot) {
                            Log2.warn(getLogTag(), "blur image completed after hideModeCover called.");
                            blurred.recycle();
                        } else {
                            // The blurred bitmap is drawn with the current alpha, so it stays
                            // invisible until an alpha animator has raised that value.
                            blurredBitmap = blurred;
                            setVisibility(VISIBLE);
                            invalidate();
                        }
                    }
                }
            }.execute(screenshot);
        }
    }

    /**
     * Setting the flag under the lock waits for any RenderScript work in progress. Later blurs
     * then return their source unchanged.
     */
    public void release() {
        synchronized (released) {
            released.set(true);
        }
        if (modeAnimator != null) {
            if (modeAnimator.isRunning()) {
                modeAnimator.cancel();
            }
            modeAnimator = null;
        }
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
            fadeAnimator = null;
        }
        if (renderScript != null) {
            renderScript.destroy();
            renderScript = null;
        }
        if (blurredBitmap != null) {
            blurredBitmap.recycle();
            blurredBitmap = null;
        }
        if (screenshot != null) {
            screenshot.recycle();
            screenshot = null;
        }
    }


    @Override
    public void onPreviewRectChanged(RectF previewArea) {
        Log2.warn(logTag, "onPreviewAreaChanged: " + previewArea.toShortString());
        // Rounds outward to the smallest integer rect that contains the float area.
        previewArea.roundOut(previewRect);
        if (state == STATE_BLUR || state == STATE_BLUR_TURN) {
            List<Animator> animatorList = new ArrayList<>();
            float ratio = (float) previewRect.height() / previewRect.width();
            float originRatio = (float) sourceRect.height() / sourceRect.width();
            // When the aspect ratio changes by more than 0.02, sourceRect animates to a centered
            // crop of centerRect with the new ratio, so the screenshot is cropped, not stretched.
            // For example, centerRect (0,0,1080,1920) with a new 1080x1440 preview gives height
            // 1440 and sourceRect (0,240,1080,1680).
            if (Math.abs(ratio - originRatio) > 0.02) {
                int width = centerRect.width();
                int height = centerRect.height();
                if (ratio > (float) height / width) {
                    width = (int) (centerRect.height() / ratio);
                } else {
                    height = (int) (centerRect.width() * ratio);
                }
                PropertyValuesHolder leftFrom = PropertyValuesHolder.ofInt("left", sourceRect.left,
                        centerRect.centerX() - width / 2);
                PropertyValuesHolder topFrom = PropertyValuesHolder.ofInt("top", sourceRect.top,
                        centerRect.centerY() - height / 2);
                PropertyValuesHolder rightFrom = PropertyValuesHolder.ofInt("right",
                        sourceRect.right, centerRect.centerX() + width / 2);
                PropertyValuesHolder bottomFrom = PropertyValuesHolder.ofInt("bottom",
                        sourceRect.bottom, centerRect.centerY() + height / 2);
                // ObjectAnimator drives the Area's left, top, right and bottom properties by name,
                // and the update listener copies the Area back into sourceRect.
                Area area = new Area(sourceRect);
                ValueAnimator animator = ObjectAnimator.ofPropertyValuesHolder(area, leftFrom,
                        topFrom, rightFrom, bottomFrom);
                animator.addUpdateListener(anim -> updatePreviewRect(area, anim));
                animatorList.add(animator);
            }

            // When the cover no longer matches the preview, both the hole and the cover
            // destination animate to the new preview.
            if (!coverRect.equals(previewRect)) {
                Rect modeRect = new Rect();
                // New hole computed from the new preview size and the same bar edges.
                RectUtils.toRoundedRect(modeRect, previewArea.width(),
                        previewArea.height(), captureLayoutHelper.getTopBarRect().bottom,
                        captureLayoutHelper.getBottomBarRect().top, previewRatio);
                if (modeRect != this.modeRect) {
                    PropertyValuesHolder leftFrom = PropertyValuesHolder.ofInt("left",
                            this.modeRect.left, modeRect.left);
                    PropertyValuesHolder topFrom = PropertyValuesHolder.ofInt("top",
                            this.modeRect.top, modeRect.top);
                    PropertyValuesHolder rightFrom = PropertyValuesHolder.ofInt("right",
                            this.modeRect.right, modeRect.right);
                    PropertyValuesHolder bottomFrom = PropertyValuesHolder.ofInt("bottom",
                            this.modeRect.bottom, modeRect.bottom);
                    Area area = new Area(this.modeRect);
                    ValueAnimator animator = ObjectAnimator.ofPropertyValuesHolder(area, leftFrom,
                            topFrom, rightFrom, bottomFrom);
                    animator.addUpdateListener(anim -> updateModeRect(area, anim));
                    animatorList.add(animator);
                }

                // The cover destination moves from where it is now to the new preview rect.
                PropertyValuesHolder leftFrom = PropertyValuesHolder.ofInt("left",
                        coverRect.left, previewRect.left);
                PropertyValuesHolder topFrom = PropertyValuesHolder.ofInt("top",
                        coverRect.top, previewRect.top);
                PropertyValuesHolder rightFrom = PropertyValuesHolder.ofInt("right",
                        coverRect.right, previewRect.right);
                PropertyValuesHolder bottomFrom = PropertyValuesHolder.ofInt("bottom",
                        coverRect.bottom, previewRect.bottom);
                Area area = new Area(coverRect);
                ValueAnimator animator = ObjectAnimator.ofPropertyValuesHolder(area, leftFrom,
                        topFrom, rightFrom, bottomFrom);
                animator.addUpdateListener(anim -> updateCoverRect(area, anim));
                animatorList.add(animator);
            }

            ValueAnimator animator;
            // Flip: rotation, alpha and scale are reset. Each rect animator waits startDelay and
            // lasts coverDuration, so the resize happens in the second half of the rotation.
            if (state == STATE_BLUR_TURN) {
                resetTransform();
                for (Animator valueAnimator : animatorList) {
                    valueAnimator.setStartDelay(startDelay);
                    valueAnimator.setDuration(coverDuration);
                }

                // A pending overlay fade starts with the same delay as the resize.
                if (fadeAnimator != null && !fadeAnimator.isStarted()) {
                    fadeAnimator.setStartDelay(startDelay);
                    fadeAnimator.start();
                }

                animator = ValueAnimator.ofFloat(0, 180f);
                animator.setDuration(rotateDuration);
                animator.setInterpolator(new PathInterpolator(0.2f, 0f, 0f, 0.2f));
                animator.addUpdateListener(anim -> updateRotation(anim));
                animatorList.add(animator);

                animator = ValueAnimator.ofInt(0, 255);
                animator.setDuration(alphaDuration);
                animator.setInterpolator(new PathInterpolator(0.33f, 1f, 0.68f, 1f));
                animator.addUpdateListener(anim -> setAlphaValue(anim));
                animatorList.add(animator);

                animator = ValueAnimator.ofFloat(1f, 0.85f);
                animator.setDuration(coverDuration);
                animator.setInterpolator(new PathInterpolator(0.33f, 1f, 0.68f, 1f));
                animator.addUpdateListener(anim -> updateScaleDown(anim));
                animatorList.add(animator);

                animator = ValueAnimator.ofFloat(0.85f, 1f);
                animator.setDuration(coverDuration);
                animator.setStartDelay(startDelay);
                animator.setInterpolator(new PathInterpolator(0.65f, 0f, 0.35f, 1f));
                animator.addUpdateListener(anim -> updateScaleUp(anim));
                animatorList.add(animator);
            } else {
                for (Animator valueAnimator : animatorList) {
                    valueAnimator.setDuration(modeDuration);
                    valueAnimator.setInterpolator(new PathInterpolator(0.0f, 0.0f, 0.3f, 1f));
                }

                if (fadeAnimator != null && !fadeAnimator.isStarted()) {
                    fadeAnimator.setStartDelay(modeDuration - fadeAnimator.getDuration());
                    fadeAnimator.start();
                }

                // Fades the blurred bitmap in over the sharp screenshot.
                animator = ValueAnimator.ofInt(0, 255);
                animator.setDuration(fadeInDuration);
                animator.setInterpolator(new PathInterpolator(0.3f, 0f, 0.4f, 1f));
                animator.addUpdateListener(anim -> updateAlpha(anim));
                animatorList.add(animator);
            }

            // Replaces any running set; cancel leaves the rects wherever they stopped.
            if (modeAnimator != null) {
                if (modeAnimator.isRunning()) {
                    modeAnimator.cancel();
                }
                modeAnimator = null;
            }
            modeAnimator = new AnimatorSet();
            // All children start together, and their own start delays stagger them.
            modeAnimator.playTogether(animatorList);
            modeAnimator.start();
        }
    }

    /**
     * Invalidates on each frame, which also redraws the alpha and scale values that the flip's
     * other listeners store without invalidating.
     */
    private void updateRotation(ValueAnimator anim) {
        rotation = (float) anim.getAnimatedValue();
        postInvalidate();
    }

    private void setAlphaValue(ValueAnimator anim) {
        alpha = (int) anim.getAnimatedValue();
    }

    /**
     * The scale-down and scale-up write the same field. With the default timings they run at
     * different times, 0–150 ms and 250–400 ms.
     */
    private void updateScaleDown(ValueAnimator anim) {
        scale = (float) anim.getAnimatedValue();
    }

    private void updateScaleUp(ValueAnimator anim) {
        scale = (float) anim.getAnimatedValue();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Draws the background, then the optional flip transform, the sharp screenshot, the
        // blurred bitmap with its alpha, and finally the overlay with its hole.
        if (state != STATE_HIDDEN) {
            canvas.drawColor(backgroundColor);
            if (blurredBitmap != null || screenshot != null) {
                if (state == STATE_BLUR_TURN) {
                    float x = getWidth() / 2f;
                    float y = getHeight() / 2f;
                    camera.save();
                    // Sets the virtual camera position used for the flip's perspective.
                    camera.setLocation(0, 0, -100);
                    camera.rotate(0f, rotation, 0f);
                    camera.getMatrix(matrix);
                    camera.restore();
                    // Rotation and scale are built around the origin. Shifting by the view center
                    // before and after makes both happen around the center.
                    matrix.preTranslate(-x, -y);
                    matrix.preScale(scale, scale, x, y);
                    matrix.postTranslate(x, y);
                    canvas.concat(matrix);
                }

                // The sharp screenshot is drawn only while the blur is missing or not yet fully
                // opaque.
                if (screenshot != null && !screenshot.isRecycled()
                        && (alpha < 255 || blurredBitmap == null)) {
                    canvas.drawBitmap(screenshot, sourceRect, coverRect, null);
                }
                if (blurredBitmap != null && !blurredBitmap.isRecycled()) {
                    paint.setAlpha(alpha);
                    canvas.drawBitmap(blurredBitmap, sourceRect, coverRect, paint);
                }

                // Drawn last so the tint lies over both bitmaps, leaving the rounded hole clear.
                if (overlayAlpha != 0) {
                    paint.setAlpha(overlayAlpha);
                    canvas.drawPath(clipPath, paint);
                }
            }
        }
        super.onDraw(canvas);
    }


    /**
     * Returning true keeps touches from reaching views beneath the cover while it is visible.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consume all touch events.
        return true;
    }

    /**
     * Only stores the color that onDraw fills; no background drawable is set.
     */
    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        invalidate();
    }

    public void setCaptureLayoutHelper(CaptureLayoutHelper captureLayoutHelper) {
        this.captureLayoutHelper = captureLayoutHelper;
    }


    /**
     * Hide the cover with a fade-out animation.
     *
     * @param listener not used.
     */
    public void hideModeCover(final UiEvents.UiEventListener listener) {
        // Cleared before the state check so that a blur still in progress is discarded, even when
        // the view is already hidden.
        coverShown = false;
        if (state == STATE_HIDDEN) {
            return; // already hidden
        }
        // Leaving the blur states makes onPreviewRectChanged ignore preview changes during the
        // fade-out.
        state = STATE_CAPTURING;

        // end(), unlike cancel, jumps the running transition to its final values before the
        // fade-out.
        if (modeAnimator != null) {
            if (modeAnimator.isRunning()) {
                modeAnimator.end();
            }
            modeAnimator = null;
        }

        modeAnimator = new AnimatorSet();
        // Fades the whole view's alpha over hideDuration with deceleration.
        modeAnimator.setDuration(hideDuration);
        modeAnimator.setInterpolator(new DecelerateInterpolator());
        modeAnimator.addListener(new Animator.AnimatorListener() {

            private boolean cancelled = false;

            @Override
            public void onAnimationStart(Animator animation) {
                // do nothing
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The bitmaps are recycled only after a normal finish. The view alpha is restored
                // to 1 in both cases so the next cover is visible.
                if (!cancelled) {
                    resetCover();
                }
                setAlpha(1);
                modeAnimator = null;
                // The event is sent after every end, including one that follows a cancel.
                CameraEvents.send(6);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Cancellation puts the state back to STATE_BLUR, so the cover keeps drawing and
                // reacts to preview changes again.
                cancelled = true;
                // restore back the state
                state = STATE_BLUR;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // do nothing
            }
        });

        // Animates the View's own alpha property, not the alpha field used for the blurred bitmap.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);
        modeAnimator.play(alpha);
        modeAnimator.start();
    }

    /**
     * Reset the blur cover.
     */
    public void resetCover() {
        // Hides the view and recycles both bitmaps. modeRect and overlayAlpha are left as they
        // are, so the next showModeCover reuses the existing hole.
        coverShown = false;
        setVisibility(GONE);
        state = STATE_HIDDEN;
        if (blurredBitmap != null) {
            blurredBitmap.recycle();
            blurredBitmap = null;
        }
        if (screenshot != null) {
            screenshot.recycle();
            screenshot = null;
        }
    }
}
