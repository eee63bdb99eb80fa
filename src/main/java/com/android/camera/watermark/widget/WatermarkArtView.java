/*
 * Base view that renders a main text line and a secondary line into a bitmap built by subclasses,
 * and either draws that bitmap centred in itself or hands it out for export. The constructor reads
 * styled attributes into final fields and builds two paints; setMessage and updateContent then set
 * displayText and secondaryText and request layout. onMeasure asks the subclass for its default
 * content size, fits it into the measure spec and derives textSize from the fit ratio through
 * toPixels. draw and getSmallViewBitmap render at that textSize, while getViewBitmap renders at
 * the subclass's fixed large metrics. displayText must be set before measuring or drawing, because
 * subclass measurement reads its length.
 */
package com.android.camera.watermark.widget;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.VectorDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Size;
import android.view.View;

import com.hmdglobal.app.camera.R;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;


import app.watermark.WatermarkUtil;

/*
 * This is a base class for all watermark art views
 * 1. Resolve the input parameters like font res id and layout mode
 * 2. Compute the bitmap based on the scale
 * */
public abstract class WatermarkArtView extends View {
    /**
     * Label read from the attributes and given to formatDateText as the prefix of the date line.
     */
    private final String name;

    /**
     * Last message set by setMessage or by a user-driven updateContent; empty or null falls back
     * to defaultMessage.
     */
    private String customMessage;
    private final String defaultName;
    private final String defaultMessage;

    protected final int dateMode;

    protected final float letterSpacing;
    protected final float textLetterSpacing;
    protected final boolean uppercase;
    protected final int fontResId;
    protected final int textFontResId;
    protected final int defaultTextSize;

    // drawable icon resource, 0 if none
    protected final int iconResId;
    protected final int layoutMode;

    /**
     * Pixel text size for the small bitmap, recomputed on every onMeasure from the fit ratio.
     */
    protected int textSize;
    protected int scaleType;
    /**
     * Starts true; draw passes it as the first flag to createSmallBitmap, while both public bitmap
     * getters pass false.
     */
    protected boolean isPreview;
    protected String displayText;
    protected String secondaryText;

    protected Rect textBounds;
    protected Rect subTextBounds;
    protected Paint paint;
    protected TextPaint textPaint;

    protected final int shadowColor;
    /**
     * Blur radius for the text shadow layer; offsetX and offsetY are the 2 px displacement used
     * for drawable and text shadows.
     */
    protected final float shadowRatio = 0.5F;
    protected final int offsetX = 2;
    protected final int offsetY = 2;

    public WatermarkArtView(Context context, AttributeSet attrs) {
        super(context, attrs);
        isPreview = true;
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.WatermarkArtView);
        name = array.getString(6);
        dateMode = array.getInt(9, 0);
        iconResId = array.getResourceId(10, 0);
        layoutMode = array.getInt(7, 1);
        defaultTextSize = array.getDimensionPixelSize(2,
                getResources().getDimensionPixelSize(R.dimen.watermark_text_view_default_text_size));
        fontResId = array.getResourceId(0, 0);
        textFontResId = array.getResourceId(5, 0);
        uppercase = array.getBoolean(1, false);
        letterSpacing = array.getFloat(3, 0f);
        textLetterSpacing = array.getFloat(8, 0f);
        scaleType = array.getInt(4, 0);
        array.recycle();

        defaultName = WatermarkUtil.getDeviceModelName();
        defaultMessage = getResources().getString(R.string.watermark_default_personal_message);
        // The date line is ready before any message is set; updateContent replaces it later.
        secondaryText = formatDateText(dateMode, name);

        shadowColor = getResources().getColor(R.color.watermark_shadow);

        initPaints();
    }

    /**
     * Flag 0 selects the device model name; any other value uses the supplied name, which may be
     * null.
     */
    private String resolveText(int watermarkFlag, String name) {
       return watermarkFlag == 0 ? defaultName : name;
    }

    /**
     * AT_MOST caps the desired size (desired 800 with a limit of 500 gives 500), EXACTLY takes the
     * spec size, and UNSPECIFIED or any other mode keeps the desired size.
     */
    private int measureDimension(int desiredSize, int measureSpec) {
        int result;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        switch (mode) {
            case MeasureSpec.AT_MOST: {
                result = Math.min(desiredSize, size);
                break;
            }
            case MeasureSpec.EXACTLY: {
                result = size;
                break;
            }
            default:
            case MeasureSpec.UNSPECIFIED: {
                result = desiredSize;
                break;
            }
        }
        return result;
    }

    /**
     * Reads displayText, so it can only run after displayText is assigned, as updateContent does.
     */
    private void updateLetterSpacing() {
        // short text (less than 5 characters) gets a fixed letter spacing
        float letterSpacing = displayText.length() < 5 ? 0.3f : this.letterSpacing;
        paint.setLetterSpacing(letterSpacing);
    }

    /**
     * Adds offsetX by offsetY pixels so a shadow drawn down and right is not clipped; 300 by 200
     * content becomes a 302 by 202 bitmap.
     */
    protected Bitmap newBitmap(Size contentSize, boolean addShadow) {
        int sw = addShadow ? offsetX : 0;
        int sh = addShadow ? offsetY : 0;
        return Bitmap.createBitmap(contentSize.getWidth() + sw,
                contentSize.getHeight() + sh,
                Bitmap.Config.ARGB_8888);
    }

    protected abstract Bitmap createLargeBitmap(boolean drawShadow, boolean uppercase);

    protected abstract Bitmap createSmallBitmap(boolean drawShadow, boolean uppercase);

    /**
     * Draws the drawable once in the shadow colour, shifted down and right, then restores the
     * bounds so the caller can draw the main pass in place. The shadow tint stays on the drawable,
     * so callers must set their own colour filter afterwards.
     */
    protected void drawShadow(Canvas canvas, VectorDrawable drawable, Rect bounds) {
        // for shadow, bounds offset by right bottom
        bounds.offset(offsetX, offsetY);
        drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.watermark_shadow),
                PorterDuff.Mode.SRC_IN);
        drawable.setBounds(bounds);
        drawable.draw(canvas);
        bounds.offset(-offsetX, -offsetY);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // The second flag is true only when an icon resource was configured.
        Bitmap viewBitmap = createSmallBitmap(isPreview, iconResId != 0);

        if(viewBitmap != null) {
            Matrix matrix = new Matrix();
            // Moves the bitmap centre to the origin and then to the view centre; a 200 by 100
            // bitmap in a 400 by 300 view lands with its corner at (100, 100).
            matrix.postTranslate(-viewBitmap.getWidth() / 2f, -viewBitmap.getHeight() / 2f);
            matrix.postTranslate(getMeasuredWidth() / 2f, getMeasuredHeight() / 2f);
            canvas.drawBitmap(viewBitmap, matrix, paint);

            // recycle viewBitmap immediately after drawing
            viewBitmap.recycle();
        }
    }

    protected abstract int toPixels(float scale);

    protected void initPaints(){
        textBounds = new Rect();
        subTextBounds = new Rect();

        // paint draws the main text and filled shapes; its size and spacing are overwritten later
        // by subclasses and updateLetterSpacing.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(getResources().getDimension(R.dimen.watermark_paint_stroke_width));
        textSize = defaultTextSize;
        paint.setTextSize(textSize);
        paint.setLetterSpacing(letterSpacing);
        if(fontResId != 0){
            paint.setTypeface(getContext().getResources().getFont(fontResId));
        }
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setLetterSpacing(textLetterSpacing);
        if(textFontResId != 0) {
            textPaint.setTypeface(getContext().getResources().getFont(textFontResId));
        }else {
            // Without a text font attribute the secondary line falls back to the system medium
            // sans-serif.
            textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }
    }

    /*
     * return default view size using default scale ratio
     * */
    protected abstract Size getSizeByDefault();

    public Bitmap getSmallViewBitmap() {
        return createSmallBitmap(false, iconResId != 0);
    }

    public Bitmap getViewBitmap() {
        return createLargeBitmap(false, iconResId != 0);
    }

    /**
     * Unlike updateContent, this applies no uppercase and no letter spacing, and requests layout
     * only when the change came from the user.
     */
    public void setMessage(String msg, boolean byUser) {
        customMessage = msg;
        displayText = TextUtils.isEmpty(msg) ? defaultMessage : msg;
        if(byUser) {
            requestLayout();
        }
    }

    /**
     * With the art prefix and no user input, the main text becomes the resolved device or given
     * name and keeps its case; otherwise the new or stored user message, or the default message,
     * becomes the main text and is uppercased if configured. The secondary line shows the resolved
     * name only when both the prefix and user input apply, and the date text otherwise.
     */
    public void updateContent(boolean addArtPrefix, boolean fromUser,
                              String userMessage, int watermarkFlag, String name) {
        if (addArtPrefix && !fromUser) {
            displayText = resolveText(watermarkFlag, name);
        } else {
            if(fromUser) {
                customMessage = userMessage;
            }
            displayText = !TextUtils.isEmpty(customMessage) ? customMessage : this.defaultMessage;
            applyUppercase();
        }
        secondaryText = addArtPrefix && fromUser
                    ? resolveText(watermarkFlag, name) : formatDateText(dateMode, this.name);
        updateLetterSpacing();
        // New text can change the content size, so measurement and textSize are recomputed.
        requestLayout();
    }

    /**
     * Mode 1 appends the locale's short date and mode 2 the current year, each after the label and
     * a space, or alone when the label is empty; any other mode returns the label unchanged, null
     * included.
     */
    protected String formatDateText(int dateMode, String dateText) {
        switch (dateMode) {
            case 1:
                DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT);
                String date = LocalDate.now().format(formatter);
                return (TextUtils.isEmpty(dateText) ? "" : dateText + " ") + date;
            case 2:
                return (TextUtils.isEmpty(dateText) ? "" : dateText + " ") + LocalDate.now().getYear();
            default:
                return dateText;
        }
    }

    protected void applyUppercase() {
        if (uppercase) {
            displayText = displayText.toUpperCase();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Size size = getSizeByDefault();
        if (size != null) {
            int width = measureDimension(size.getWidth(), widthMeasureSpec);
            int height = measureDimension(size.getHeight(), heightMeasureSpec);

            int contentWidth = width - getPaddingLeft() - getPaddingRight();
            int contentHeight = height - getPaddingTop() - getPaddingBottom();
            // The smaller ratio keeps the content inside both dimensions: 400 by 400 of content
            // space against a default size of 800 by 726 gives min(0.5, 0.55) = 0.5.
            float ratio = Math.min(contentWidth / (float) size.getWidth(),
                    contentHeight / (float) size.getHeight());
            // Scale type 1 lets textSize exceed the default and shrinks the measured width to the
            // scaled content plus padding; other types cap textSize at defaultTextSize and leave
            // sizing to View's default measurement.
            if (scaleType == 1) {
                textSize = toPixels(ratio);
                setMeasuredDimension((int) (size.getWidth() * ratio) + getPaddingLeft() + getPaddingRight(), height);
            } else {
                textSize = Math.min(toPixels(ratio), defaultTextSize);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setIsPreview(boolean isPreview) {
        // Only a real change triggers a redraw; postInvalidate can be called from any thread.
        if(this.isPreview != isPreview) {
            this.isPreview = isPreview;
            postInvalidate();
        }
    }

    public void setScaleType(int scaleType) {
        if(this.scaleType != scaleType) {
            this.scaleType = scaleType;
            requestLayout();
        }
    }
}
