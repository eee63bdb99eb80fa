/*
 * Overlay that draws rings around detected faces and cut-out frames, with labels, around detected
 * barcodes on top of the camera preview. Callers push detection lists through setFaces and
 * setBarCodeConvertData. onPreviewRectChanged supplies the preview rectangle and a matrix, and
 * onDraw uses both to map each detection's bounds into view space, offset to the rectangle's
 * origin. A switch between an empty and a non-empty list is held back 70 ms through a main-looper
 * Handler, while other updates apply at once. onDraw writes each barcode's screen and label bounds
 * back into the BarCode objects, and findBarCodeAt hit-tests those bounds.
 */
package com.android.camera.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.hmdglobal.app.camera.R;

import app.camera.face.FaceData;
import app.camera.util.BarCodeLabelUtils;
import app.camera.util.CameraUtil;
import app.camera.util.CanvasDrawing;

import logging.Log2;

import java.util.List;

import barcode.BarCode;

public class DectectionView extends View implements OrientationSource.LayoutListener {
    private static final Log2.LogTag log = new Log2.LogTag("DectectionView");
    /**
     * Always false, so the matrix is always built unmirrored.
     */
    private final boolean mirrored = false;
    /**
     * Maps detection coordinates into preview coordinates; it is rebuilt on each preview rectangle
     * change and read by onDraw.
     */
    private final Matrix matrix = new Matrix();
    private List<FaceData> faces;
    /**
     * Latest list waiting for message 1; each deferred setFaces call replaces it, so only the
     * newest list is shown when the delay ends.
     */
    private List<FaceData> pendingFaces;
    private List<BarCode> barCodes;
    private List<BarCode> pendingBarCodes;
    private Paint facePaint;
    private Paint barCodePaint;
    private Paint labelBackgroundPaint;
    private Paint labelTextPaint;
    private float faceRingSpace;
    private float focusRingCornerRadius;
    private float focusRingSpace;
    private float labelWidthExtend;
    private float labelHeight;
    private float labelOffsetY;
    private float labelCornerRadius;
    private float labelIconDimension;
    private float labelPaddingHorizontal;
    private float labelPaddingVertical;
    private float labelTitlePaddingHorizontal;
    private float boundsScale;
    private final Path path;
    /**
     * Set by pause: while it is true, both setters return early and the Handler drops queued
     * messages.
     */
    private boolean paused;
    /**
     * True while a message 1 is queued, so a run of deferred updates schedules only one message.
     */
    private boolean facesDelayed;
    private boolean barCodesDelayed;
    private final Handler handler;
    private final RectF drawBounds;

    public DectectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        facesDelayed = false;
        barCodesDelayed = false;
        path = new Path();
        // Runs on the main looper, so the deferred swaps happen on the UI thread; message 1
        // promotes pendingFaces, message 2 promotes pendingBarCodes, and then a redraw is
        // requested.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (DectectionView.this.paused) {
                    return;
                }
                switch (msg.what) {
                    case 1:
                        DectectionView.this.facesDelayed = false;
                        DectectionView.this.faces = DectectionView.this.pendingFaces;
                        break;
                    case 2:
                        DectectionView.this.barCodesDelayed = false;
                        DectectionView.this.barCodes = DectectionView.this.pendingBarCodes;
                        break;
                    default:
                        // Unknown message codes neither change state nor redraw.
                        return;
                }
                DectectionView.this.invalidate();
            }
        };
        drawBounds = new RectF();
        Resources res = getResources();
        this.facePaint = new Paint();
        this.facePaint.setAntiAlias(true);
        this.facePaint.setStyle(Paint.Style.STROKE);
        this.facePaint.setStrokeWidth(res.getDimension(R.dimen.face_circle_stroke));
        this.facePaint.setColor(res.getColor(R.color.face_detect_start));
        this.barCodePaint = new Paint();
        this.barCodePaint.setAntiAlias(true);
        this.barCodePaint.setStyle(Paint.Style.STROKE);
        this.barCodePaint.setStrokeCap(Paint.Cap.ROUND);
        this.barCodePaint.setStrokeWidth(res.getDimension(R.dimen.barcode_circle_stroke));
        this.barCodePaint.setColor(res.getColor(R.color.barcode_bounds_color));
        this.labelBackgroundPaint = new Paint();
        this.labelBackgroundPaint.setAntiAlias(true);
        this.labelBackgroundPaint.setStyle(Paint.Style.FILL);
        this.labelBackgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        this.labelBackgroundPaint.setColor(res.getColor(R.color.barcode_label_bg_color));
        this.labelBackgroundPaint.setShadowLayer(res.getDimension(R.dimen.barcode_label_shadow_radius), res.getDimension(R.dimen.barcode_label_shadow_dx), res.getDimension(R.dimen.barcode_label_shadow_dy), res.getColor(R.color.barcode_label_shadow_color));
        this.labelTextPaint = new Paint();
        this.labelTextPaint.setTextAlign(Paint.Align.LEFT);
        this.labelTextPaint.setAntiAlias(true);
        this.labelTextPaint.setTextSize((float) res.getDimensionPixelSize(R.dimen.barcode_label_text_size));
        this.labelTextPaint.setColor(res.getColor(R.color.barcode_label_text_color));
        // These resource integers are percentages, so a value of 25 becomes 0.25.
        this.faceRingSpace = ((float) res.getInteger(R.integer.face_ring_space_percentage)) / 100.0f;
        this.focusRingCornerRadius = ((float) context.getResources().getInteger(R.integer.focus_ring_corner_radius_percentage)) / 100.0f;
        this.focusRingSpace = ((float) context.getResources().getInteger(R.integer.focus_ring_space_percentage)) / 100.0f;
        this.labelWidthExtend = res.getDimension(R.dimen.barcode_label_width_extend);
        this.labelHeight = res.getDimension(R.dimen.barcode_label_height);
        this.labelOffsetY = res.getDimension(R.dimen.barcode_label_offset_y);
        this.labelCornerRadius = res.getDimension(R.dimen.barcode_label_corner_radius);
        this.labelIconDimension = res.getDimension(R.dimen.barcode_label_icon_dimention);
        this.labelPaddingHorizontal = res.getDimension(R.dimen.barcode_label_padding_horizontal);
        this.labelPaddingVertical = res.getDimension(R.dimen.barcode_label_padding_vertical);
        this.labelTitlePaddingHorizontal = res.getDimension(R.dimen.barcode_label_title_padding_horizontal);
        // The scale ratio is read as a raw float through TypedValue rather than getDimension, so
        // no density conversion applies to it.
        TypedValue outValue = new TypedValue();
        res.getValue(R.dimen.barcode_bounds_scale_ratio, outValue, true);
        this.boundsScale = outValue.getFloat();
    }

    @Override
    public void onPreviewRectChanged(RectF bounds) {
        this.drawBounds.set(bounds);
        // The matrix uses rotation 0 and the preview width and height truncated to int; the
        // preview's left and top offset stays in drawBounds and is added to each rectangle in
        // onDraw.
        CameraUtil.computeMatrix(this.matrix, this.mirrored, 0, (int) bounds.width(), (int) bounds.height());
    }

    public boolean hasBarCodes() {
        return this.barCodes != null && this.barCodes.size() > 0;
    }

    /**
     * Drops both shown and pending lists and redraws empty; a message already queued and firing
     * later while not paused promotes the now null pending list.
     */
    public void clearResults() {
        this.faces = null;
        this.pendingFaces = null;
        this.barCodes = null;
        this.pendingBarCodes = null;
        invalidate();
    }

    public boolean hasFaces() {
        return this.faces != null && this.faces.size() > 0;
    }

    /**
     * Searches from the end of the list, so where frames overlap, the barcode drawn last wins. It
     * tests the screenBounds and labelBounds that onDraw stored, so results reflect the last drawn
     * frame; labelBounds is only written when more than one barcode was drawn.
     */
    public BarCode findBarCodeAt(Point hitPos) {
        if (!hasBarCodes()) {
            return null;
        }
        for (int i = this.barCodes.size() - 1; i >= 0; i--) {
            BarCode barcode = this.barCodes.get(i);
            if (BarCodeLabelUtils.containsPoint(barcode.screenBounds, barcode.labelBounds, barcode.rotation, hitPos)) {
                return this.barCodes.get(i);
            }
        }
        return null;
    }

    /**
     * The flag is set before clearing, so the redraw shows nothing and any message already queued
     * is dropped when it arrives.
     */
    public void pause() {
        this.paused = true;
        clearResults();
    }

    /**
     * Only lifts the flag; nothing reappears until the next setter call.
     */
    public void resume() {
        this.paused = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (this.faces != null && this.faces.size() > 0) {
            // Each face rect is copied, mapped through the matrix and shifted by the preview
            // origin; the ring radius is half the mapped width, so a face 200 pixels wide gets a
            // ring of radius 100 centred on the rect.
            for (int i = 0; i < this.faces.size(); i++) {
                RectF rect = new RectF();
                rect.set(this.faces.get(i).bounds);
                this.matrix.mapRect(rect);
                rect.offset(this.drawBounds.left, this.drawBounds.top);
                CanvasDrawing.buildRingPath(this.path, rect.width() / 2.0f, this.faceRingSpace, 0.0f);
                CanvasDrawing.drawPath(canvas, this.path, this.facePaint, rect.centerX(), rect.centerY(), 0.0f);
            }
        }
        if (this.barCodes != null && this.barCodes.size() > 0) {
            for (int i = 0; i < this.barCodes.size(); i++) {
                RectF rect = new RectF();
                rect.set(this.barCodes.get(i).bounds);
                this.matrix.mapRect(rect);
                rect.offset(this.drawBounds.left, this.drawBounds.top);
                // Scales the frame about its centre: a 100 by 40 rect centred at (200, 100) with
                // scale 1.2 becomes 120 by 48, spanning 140 to 260 horizontally and 76 to 124
                // vertically.
                if (this.boundsScale != 1.0f) {
                    rect.set((rect.centerX() - ((rect.width() / 2.0f) * this.boundsScale)), (rect.centerY() - ((rect.height() / 2.0f) * this.boundsScale)), (rect.centerX() + ((rect.width() / 2.0f) * this.boundsScale)), (rect.centerY() + ((rect.height() / 2.0f) * this.boundsScale)));
                }
                BarCodeLabelUtils.drawCutoutFrame(canvas, this.drawBounds, this.barCodePaint, rect, this.focusRingCornerRadius, this.focusRingSpace, this.barCodes.get(i).rotation);
                // Stored on every draw so findBarCodeAt hit-tests what is actually on screen.
                this.barCodes.get(i).screenBounds = rect;
                // A single barcode gets only its frame; labels and their bounds appear only with
                // two or more barcodes.
                if (this.barCodes.size() > 1) {
                    RectF labelRect = BarCodeLabelUtils.drawLabel(canvas, this.drawBounds, this.labelTextPaint, this.labelBackgroundPaint, rect, this.barCodes.get(i), this.labelWidthExtend, this.labelHeight, this.labelOffsetY, this.labelCornerRadius, this.labelIconDimension, this.labelPaddingHorizontal, this.labelPaddingVertical, this.labelTitlePaddingHorizontal);
                    this.barCodes.get(i).labelBounds = labelRect;
                }
            }
        }
        super.onDraw(canvas);
    }

    public void setBarCodeConvertData(List<BarCode> barCode) {
        if (this.paused) {
            return;
        }
        // Applies at once when no list is held yet, or when the old and new lists are both empty
        // or both non-empty, and cancels any deferred swap. An empty-to-non-empty or
        // non-empty-to-empty change is deferred: an old list of 2 and a new list of 0 stores the
        // new list as pending and schedules message 2 in 70 ms. The argument's size is read, so it
        // must be non-null once a list is held.
        if (this.barCodes == null || ((barCode.size() <= 0 || this.barCodes.size() != 0) && (barCode.size() != 0 || this.barCodes.size() <= 0))) {
            if (this.barCodesDelayed) {
                this.barCodesDelayed = false;
                this.handler.removeMessages(2);
            }
            this.barCodes = barCode;
            invalidate();
            return;
        }
        // Later deferred calls only replace the pending list; the timer started by the first one
        // still decides when it appears.
        this.pendingBarCodes = barCode;
        if (!this.barCodesDelayed) {
            this.barCodesDelayed = true;
            this.handler.sendEmptyMessageDelayed(2, 70);
        }
    }

    public void setFaces(List<FaceData> faces) {
        if (this.paused) {
            return;
        }
        // Same rule as for barcodes, using message 1: an update with the same emptiness applies at
        // once, and a change of emptiness waits 70 ms and then shows the latest pending list.
        if (this.faces == null || ((faces.size() <= 0 || this.faces.size() != 0) && (faces.size() != 0 || this.faces.size() <= 0))) {
            if (this.facesDelayed) {
                this.facesDelayed = false;
                this.handler.removeMessages(1);
            }
            this.faces = faces;
            invalidate();
            return;
        }
        this.pendingFaces = faces;
        if (!this.facesDelayed) {
            this.facesDelayed = true;
            this.handler.sendEmptyMessageDelayed(1, 70);
        }
    }
}
