/*
 * Draws a thin full-width horizontal bar with OpenGL ES 2.0 and lets the user drag it vertically.
 * A 200-pixel-tall touch area in display pixels stands for the bar: onDown hit-tests it, onScroll
 * moves it with its top held between 0.32 and 0.68 of the display height, rebuilds the Y
 * translation that draw uses and notifies the listener, and onUp ends the drag. The constructor
 * and draw call GLES20, so they need a current GL context on the calling thread.
 */
package render.divider;

import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.DisplayMetrics;

import app.render6.OesSightCamRender;

import logging.Log2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import render.GlHelper;

public class DividerRenderer {
    private static final Log2.LogTag logTag = new Log2.LogTag("DividerRender");
    /**
     * These are top limits for the touch area as fractions of heightPixels; with a 2000-pixel
     * display the top moves between 640 and 1360.
     */
    private static float ANCHOR_BOTTOM = 0.68f;
    private static float ANCHOR_TOP = 0.32f;
    /**
     * Two triangles of 2D vertices span the full clip-space width from y -0.01 to 0.01, one
     * hundredth of the viewport height; draw's count of 6 and stride of 8 bytes match this layout.
     */
    private static final float[] VERTICES = new float[]{-1.0f, 0.01f, 1.0f, 0.01f, -1.0f, -0.01f, 1.0f, 0.01f, 1.0f, -0.01f, -1.0f, -0.01f};
    private final float[] idleColor = new float[]{0.0f, 0.0f, 0.0f, 0.0f};
    private float[] currentColor = this.idleColor;
    /**
     * Subtracted from the touch area's centre before normalising, so the bar sits at the viewport
     * centre when the area is centred at mBaseY + heightPixels/2.
     */
    private int mBaseY;
    private int mColorLoc;
    private float[] mMatrix = new float[16];
    private int mMvpLoc;
    private final float[] mNormalColor = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
    private PositionListener mPositionListener;
    private int mPositionLoc;
    private boolean mTouchable = false;
    private RectF mTouchArea = new RectF();
    private final float[] mTouchedColor = new float[]{0.5f, 0.5f, 0.5f, 1.0f};
    private boolean mTouched;
    private FloatBuffer mVertexBuffer;
    /**
     * These stay 0 when the two-argument constructor is used, which gives draw an empty viewport
     * and makes the listener's pixel offset 0.
     */
    private int mViewHeight = 0;
    private int mViewWidth = 0;
    private int program;
    private int widthPixels;
    private int heightPixels;

    public interface PositionListener {
        void onPositionChanged(float offsetY, float normalizedOffset);
    }

    /**
     * True unless the touch area's top sits within 0.01 pixels of an anchor, which in practice
     * happens when onScroll has clamped it onto one.
     */
    private boolean isNotNearAnchor() {
        return !isNear(this.mTouchArea.top, ((float) this.heightPixels) * ANCHOR_TOP) && !isNear(this.mTouchArea.top, ((float) this.heightPixels) * ANCHOR_BOTTOM);
    }

    private boolean isNear(float v1, float v2) {
        if (Math.abs(v1 - v2) < 0.01d) {
            return true;
        }
        return false;
    }

    /**
     * Allocates a direct native-order buffer of 4 bytes per float and rewinds it to 0 so GL reads
     * from the first vertex.
     */
    public static FloatBuffer createFloatBuffer(float[] coords) {
        ByteBuffer bb = ByteBuffer.allocateDirect(coords.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(coords);
        ((Buffer) fb).position(0);
        return fb;
    }

    /**
     * Centres a 200-pixel-tall, display-wide touch area at mBaseY + heightPixels/2 and clears the
     * translation; with heightPixels 2000 and mBaseY 0 the area spans 900 to 1100 and the
     * normalized offset is 0.
     */
    private void resetTouchArea() {
        Matrix.setIdentityM(this.mMatrix, 0);
        this.mTouchArea.set(0.0f, ((float) this.mBaseY) + (((float) this.heightPixels) / 2.0f)
                - 100.0f, (float) this.widthPixels, (((float) this.mBaseY) + (((float) this.heightPixels) / 2.0f)) + 100.0f);
    }

    public DividerRenderer(DisplayMetrics dm, int baseY) {
        this.mBaseY = baseY;
        Matrix.setIdentityM(this.mMatrix, 0);
        this.mVertexBuffer = createFloatBuffer(VERTICES);
        String vsh = "uniform mat4 uMvpMatrix;attribute vec4 aPosition;void main() {   gl_Position = uMvpMatrix * aPosition;}";
        String fsh = "precision mediump float;uniform vec4 uColor;void main () {   gl_FragColor = uColor;}";
        this.program = GlHelper.createProgram(vsh, fsh);
        GLES20.glUseProgram(this.program);
        this.mColorLoc = GLES20.glGetUniformLocation(this.program, "uColor");
        this.mPositionLoc = GLES20.glGetAttribLocation(this.program, "aPosition");
        this.mMvpLoc = GLES20.glGetUniformLocation(this.program, "uMvpMatrix");
        this.widthPixels = dm.widthPixels;
        this.heightPixels = dm.heightPixels;
        Log2.debug(logTag, "DividerRender : " + this.widthPixels + "x" + this.heightPixels);
        resetTouchArea();
    }

    public DividerRenderer(DisplayMetrics dm, int viewWidth, int viewHeight, int baseY) {
        this(dm, baseY);
        this.mViewHeight = viewHeight;
        this.mViewWidth = viewWidth;
    }

    public void draw(OesSightCamRender render) {
        if (!this.mTouchable) {
            return;
        }
        if (this.mTouched) {
            GLES20.glViewport(0, 0, this.mViewWidth, this.mViewHeight);
            GLES20.glUseProgram(this.program);
            GLES20.glEnableVertexAttribArray(this.mPositionLoc);
            GLES20.glVertexAttribPointer(this.mPositionLoc, 2, GLES20.GL_FLOAT, false, 8, this.mVertexBuffer);
            GLES20.glUniform4fv(this.mColorLoc, 1, this.currentColor, 0);
            GLES20.glUniformMatrix4fv(this.mMvpLoc, 1, false, this.mMatrix, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        }
    }

    /**
     * Maps the area's centre to GL Y: a centre at mBaseY + heightPixels/2 gives 0, at mBaseY gives
     * 1, and at mBaseY + heightPixels gives -1. With heightPixels 2000, mBaseY 0 and centre 740,
     * the result is (0.37 - 0.5) * -2 = 0.26.
     */
    public float getNormalizedOffset() {
        return -(((this.mTouchArea.centerY() - ((float) this.mBaseY)) / ((float) this.heightPixels)) - 0.5f) * 2.0f;
    }

    public int getHeightPixels() {
        return this.heightPixels;
    }

    public float getTouchTop() {
        return this.mTouchArea.top;
    }

    public float getCenterY() {
        return this.mTouchArea.centerY();
    }

    public float getBaseY() {
        return (float) this.mBaseY;
    }

    public boolean onDown(float x, float y) {
        if (!this.mTouchable) {
            return false;
        }
        Log2.debug(logTag, "onDown (" + x + "," + y + ")");
        // Only a press inside the touch area starts a drag; the bar turns white away from the
        // anchors and grey at them.
        this.mTouched = this.mTouchArea.contains(x, y);
        if (this.mTouched) {
            Log2.debug(logTag, "onDown and mTouched");
            if (isNotNearAnchor()) {
                this.currentColor = this.mNormalColor;
            } else {
                this.currentColor = this.mTouchedColor;
            }
            Log2.info(logTag, "onDown: contains true");
        }
        return this.mTouched;
    }

    public boolean onScroll(float distanceX, float distanceY) {
        if (!this.mTouchable) {
            return false;
        }
        if (this.mTouched) {
            Log2.debug(logTag, "onScroll mTouched : " + distanceY);
            this.mTouchArea.offset(0.0f, -distanceY);
            float top = this.mTouchArea.top;
            // offsetTo keeps the area's height while placing its top exactly on the limit, so
            // isNotNearAnchor then reports it as near.
            if (top < ((float) this.heightPixels) * ANCHOR_TOP) {
                Log2.debug(logTag, "onScroll mTouchArea.top < mHeightPixels * 0.355f");
                this.mTouchArea.offsetTo(this.mTouchArea.left, ((float) this.heightPixels) * ANCHOR_TOP);
            } else if (top > ((float) this.heightPixels) * ANCHOR_BOTTOM) {
                Log2.debug(logTag, "onScroll mTouchArea.top > mHeightPixels * 0.55f");
                this.mTouchArea.offsetTo(this.mTouchArea.left, ((float) this.heightPixels) * ANCHOR_BOTTOM);
            }
            if (isNotNearAnchor()) {
                this.currentColor = this.mNormalColor;
            } else {
                this.currentColor = this.mTouchedColor;
            }
            float normalizedPos = getNormalizedOffset();
            // The matrix is rebuilt from identity on each scroll, so it only ever holds the
            // current Y translation.
            Matrix.setIdentityM(this.mMatrix, 0);
            Matrix.translateM(this.mMatrix, 0, 0.0f, normalizedPos, 0.0f);
            if (this.mPositionListener != null) {
                // The pixel offset scales the centre's distance from mBaseY from display height to
                // view height: centre 740, mBaseY 0, heightPixels 2000 and view height 1000 give
                // 370.
                this.mPositionListener.onPositionChanged(((this.mTouchArea.centerY() - ((float) this.mBaseY)) * ((float) this.mViewHeight)) / ((float) this.heightPixels), normalizedPos);
            }
        }
        return this.mTouched;
    }

    public void onUp() {
        if (this.mTouchable) {
            this.currentColor = this.idleColor;
            this.mTouched = false;
        }
    }

    public void setListener(PositionListener positionListener) {
        this.mPositionListener = positionListener;
        // Reports the current position at once so a new listener starts in step with the bar.
        if (this.mPositionListener != null) {
            this.mPositionListener.onPositionChanged(((this.mTouchArea.centerY() - ((float) this.mBaseY)) * ((float) this.mViewHeight)) / ((float) this.heightPixels), getNormalizedOffset());
        }
    }

    public void setTouchable(boolean touchable, boolean needResetTouchArea) {
        this.mTouchable = touchable;
        // Disabling keeps the area where it was; the area is recentred only when enabling with
        // needResetTouchArea.
        if (this.mTouchable && needResetTouchArea) {
            resetTouchArea();
        }
        Log2.info(logTag, "setTouchable: " + this.mTouchable);
    }
}
