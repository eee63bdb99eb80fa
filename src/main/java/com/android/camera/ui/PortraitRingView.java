/*
 * Arc ruler variant that can draw a cached icon bitmap instead of a text label for chosen levels.
 * Callers register icons per level with cacheIcon. drawPoint and drawLabelText then look up the
 * level and fall back to formatted text when no icon is cached. Labels are limited to the range
 * ends, and each label or icon is counter-rotated by the current rotation degrees.
 */
package com.android.camera.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.hmdglobal.app.camera.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PortraitRingView extends ArcRulerView {

  /**
   * Keyed by level; a later cacheIcon call for the same level replaces the earlier bitmap.
   */
  private HashMap<Integer, IconBitmap> iconCache;
  private Context context;
  private int iconSize;
  private final Paint iconPaint;

  private class IconBitmap {
    public Bitmap bitmap;
    public int width, height;
    public IconBitmap(Bitmap bitmap) {
      this.bitmap = bitmap;
      width = bitmap.getWidth();
      height = bitmap.getHeight();
    }
  }

  public PortraitRingView(Context context, AttributeSet attrs) {
    super(context, attrs);
    iconPaint = new Paint();
    iconPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    iconPaint.setFilterBitmap(true);
    this.context = context;
    this.iconSize = context.getResources()
        .getDimensionPixelSize(R.dimen.ai_portrait_module_icon_size);
    iconCache = new HashMap<>();
  }

  /**
   * Renders the drawable into a bitmap scaled so its width equals iconSize, keeping the aspect
   * ratio; e.g. a 48x32 intrinsic size with iconSize 96 gives ratio 2 and a 96x64 bitmap. The
   * blank source bitmap only supplies dimensions and is recycled after scaling.
   */
  private IconBitmap loadIcon(int iconResId) {
    Drawable d = context.getDrawable(iconResId);
    Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(),
        Bitmap.Config.ARGB_8888);
    float ratio = (float) iconSize / (float) b.getWidth();
    Matrix m = new Matrix();
    m.postScale(ratio, ratio);
    Bitmap transA = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
    Canvas c = new Canvas(transA);
    d.setBounds(0, 0, c.getWidth(), c.getHeight());
    d.draw(c);
    b.recycle();
    return new IconBitmap(transA);
  }

  /**
   * At 0 or 180 degrees the point's arc angle is added to the counter-rotation; at 90 or 270 only
   * the device rotation is undone. E.g. rotation 0 with angle 15 gives -15, while rotation 90
   * gives -90 whatever the angle.
   */
  private float computeRotation(int rotationDegrees, float angle) {
    boolean isRotated = rotationDegrees % 180 != 0;
    float extraAngle = isRotated ? 0 : angle;
    return -rotationDegrees - extraAngle;
  }

  /**
   * Y on the upper arc of the circle centred at viewWidth/2 and centerY; e.g. radius 100, centerY
   * 300, viewWidth 400, x 260: offset 60, root 80, result 220.
   */
  private float arcY(float x) {
    double radius2 = Math.pow(radius, 2);
    return (float) (centerY - Math.sqrt(radius2 - Math.pow(Math.abs(x - (float) viewWidth / 2), 2)));
  }

  @Override
  protected String getTitle(int level) {
    return null;
  }

  @Override
  public void setRange(int min, int max, int value) {
    List<Integer> labelList = new ArrayList<>();
    labelList.add(min);
    labelList.add(max);
    setLabelList(labelList);
    super.setRange(min, max, value);
  }

  public void cacheIcon(int levelId, int iconId) {
    IconBitmap iconBitmap = loadIcon(iconId);
    iconCache.put(levelId, iconBitmap);
  }

  @Override
  protected void drawPoint(Canvas canvas, ScalePoint scalePoint, boolean isCurrent) {
    if (!isCurrent) {
      super.drawPoint(canvas, scalePoint, false);
      return;
    }
    IconBitmap iconBitmap = iconCache.get(scalePoint.level);
    float x = scrollPosition;
    float y = arcY(x);
    canvas.drawCircle(x, y, dotSize / 2.0F, isCurrent ? activeDotPaint : dotPaint);
    canvas.drawCircle(x, y, dotSize / 2.0F, dotStrokePaint);

    Paint.FontMetrics fontMetrics = labelPaint.getFontMetrics();
    // Midpoint of the top and bottom metrics; subtracting it from y centres the text vertically on
    // the point.
    float baseline = (fontMetrics.top + fontMetrics.bottom) / 2;

    float degree = computeRotation(rotationDegrees, scalePoint.angle);

    canvas.save();
    canvas.rotate(degree, x, y);
    if (iconBitmap == null) {
      canvas.drawText(formatLabel(scalePoint.level), x, y - baseline, labelPaint);
    } else {
      Matrix matrix = new Matrix();
      // Translates so the bitmap's centre lands on the point.
      matrix.postTranslate(x - iconBitmap.width / 2.0F, y - iconBitmap.height / 2.0F);
      canvas.drawBitmap(iconBitmap.bitmap, matrix, iconPaint);
    }
    canvas.restore();
  }

  @Override
  protected void drawLabelText(Canvas canvas, ScalePoint scalePoint, boolean isDot, boolean isCurrent) {
    IconBitmap iconBitmap = iconCache.get(scalePoint.level);
    Paint.FontMetrics fontMetrics = labelPaint.getFontMetrics();
    float baseline = (fontMetrics.top + fontMetrics.bottom) / 2;
    float degree = computeRotation(rotationDegrees, scalePoint.angle);
    canvas.save();
    canvas.rotate(degree, scalePoint.posX, scalePoint.posY);


    if (iconBitmap == null) {
      canvas.drawText(formatLabel(scalePoint.level), scalePoint.posX, scalePoint.posY - baseline,
          labelPaint);
    } else {
      Matrix matrix = new Matrix();
      matrix.postTranslate(scalePoint.posX - iconBitmap.width / 2.0F,
          scalePoint.posY - iconBitmap.height / 2.0F);
      canvas.drawBitmap(iconBitmap.bitmap, matrix, iconPaint);
    }
    canvas.restore();
  }
}
