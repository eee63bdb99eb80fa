package app.camera.util;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

public class RectUtils {

  /**
   * Sets a square or 3:4 rect centered at (width / 2, (top + bottom) / 2).
   *
   * @param rounded The rectangle to be modified to fit the bounds.
   */
  public static void setRoundedRect(RectF rounded, float width, float height, float top, float bottom,
                                    float scale) {
    // Despite its name, this is the half-extent. Width 1000, height 1000, scale 0.25, top 0,
    // bottom 1000 give centre (500, 500) and bounds 250..750 on both axes.
    float imageShortSide = scale * width;
    float imageLeft = width / 2f;
    float imageTop = (top + bottom) / 2.0f;
    // Exact float comparison; any other ratio gives the 3:4 shape, e.g. half-height 333.3 for
    // half-width 250.
    if (width == height) {
      rounded.set(imageLeft - imageShortSide, imageTop - imageShortSide,
          imageLeft + imageShortSide, imageTop + imageShortSide);
    } else {
        float imageLongSide = imageShortSide * 4 / 3.0f;  // 3:4
      rounded.set(imageLeft - imageShortSide, imageTop - imageLongSide,
          imageLeft + imageShortSide, imageTop + imageLongSide);
    }
  }

  public static Rect getViewScreenRect(View view) {
      Rect rect = new Rect();
      if (view != null) {
          int[] location = new int[2];
          view.getLocationOnScreen(location);
          view.getDrawingRect(rect);
          // Keeps the drawing rect's size but moves it to screen coordinates; a null view yields
          // an empty rect.
          rect.offsetTo(location[0], location[1]);
      }
      return rect;
  }
  /**
   * Convenience method to take a RectF, round out the bounds, then write into a Rect.
   */
  public static void toRoundedRect(Rect rounded, float width, float height, float top, float bottom,
                                   float scale) {
    RectF roundedF = new RectF();
    setRoundedRect(roundedF, width, height, top, bottom, scale);
    // roundOut floors left and top and ceils right and bottom, so the Rect fully contains the
    // float rect.
    roundedF.roundOut(rounded);
  }

}
