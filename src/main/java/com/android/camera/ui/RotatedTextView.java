/*
 * Draws one centred text string, rotating the canvas so the text follows the display rotation read
 * on configuration changes. onMeasure sizes an unspecified dimension from the text bounds.
 * setActivated switches between a bold, opaque look and a medium-weight look at 60% alpha.
 */
package com.android.camera.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

import app.camera.util.CameraUtil;

public class RotatedTextView extends View {
  private String text;
  private final Paint paint;
  private final Rect textBounds = new Rect();
  private boolean shadowEnabled;
  /**
   * Degrees; onDraw handles only 0, 90, 180 and 270 and draws nothing for any other value.
   */
  private int orientation = 0;

  public RotatedTextView(Context context) {
    super(context);
    paint = new Paint();
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setAntiAlias(true);
  }

  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    orientation = CameraUtil.getDisplayRotation();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int viewWidth = getWidth();
    int viewHeight = getHeight();

    canvas.save();
    switch (orientation) {
      case 270: {
        canvas.rotate(orientation * -1);
        // After the +90 degree rotation the visible area spans x from 0 to viewHeight and y from
        // -viewWidth to 0, so these values centre the text in it.
        float y = (-viewWidth - paint.descent() - paint.ascent()) / 2;
        canvas.drawText(text, viewHeight / 2f, y, paint);
        break;
      }

      // 180 is drawn unrotated, the same as 0.
      case 180:
      case 0: {
        // Baseline centring: ascent is negative, so e.g. height 100, ascent -30 and descent 8 give
        // 61.
        float y = (viewHeight - paint.descent() - paint.ascent()) / 2;
        canvas.drawText(text, viewWidth / 2f, y, paint);
        break;
      }

      case 90:
        canvas.rotate(orientation * -1);
        // After the -90 degree rotation, x spans -viewHeight to 0 and y spans 0 to viewWidth.
        float y = (viewWidth - paint.descent() - paint.ascent()) / 2f;
        canvas.drawText(text, -viewHeight / 2f, y, paint);
        break;
    }
    canvas.restore();
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    // text must already be set; its bounds feed the unspecified cases below.
    paint.getTextBounds(text, 0, text.length(), textBounds);

    int width, height;
    // Exact and at-most modes both take the given size as is.
    if (widthMode == MeasureSpec.UNSPECIFIED) {
      width = 0 + Math.max(textBounds.width(), getMinimumWidth()) + (
          getPaddingLeft() + getPaddingRight());
    } else {
      width = widthSize;
    }
    // The text may be drawn rotated, so the height is sized from the text width.
    if (heightMode == MeasureSpec.UNSPECIFIED) {
      height = 0 + textBounds.width() + (getPaddingTop() + getPaddingBottom());
    } else {
      height = heightSize;
    }

    setMeasuredDimension(width, height);
  }

  @Override
  public void setActivated(boolean activated) {
    super.setActivated(activated);
    Typeface typeface;
    // Activated gives full opacity and weight-700 sans-serif; otherwise 60% alpha and
    // sans-serif-medium.
    float alpha = activated ? 1.0f : 0.6f;
    if (activated) {
      typeface = Typeface.create(Typeface.SANS_SERIF, 700, false);
    } else {
      typeface = Typeface.create("sans-serif-medium", 0);
    }
    setAlpha(alpha);
    if (typeface != null) {
      paint.setTypeface(typeface);
    }
  }

  public void setShadowEnabled(boolean shadowEnabled) {
    // Returns early when unchanged, so the paint is touched only on a real switch.
    if (this.shadowEnabled == shadowEnabled) {
      return;
    }
    this.shadowEnabled = shadowEnabled;
    if (shadowEnabled) {
      paint.setShadowLayer(1f, 0f, 0f, getResources().getColor(android.R.color.black));
    } else {
      paint.clearShadowLayer();
    }
  }

  /**
   * Only stores the string; the next measure and draw pass reads it.
   */
  public final void setText(String text) {
    this.text = text;
  }

  public void setTextColor(int col) {
    paint.setColor(col);
  }

  public void setTextSize(float size) {
    paint.setTextSize(size);
  }
}
