/*
 * Display and window helpers. One looks up the default display's initial density through hidden
 * framework methods and caches it, and another returns a fixed scale. Two adjust a dialog window's
 * layout, and a reflective call sets an Activity's setDisablePreviewScreenshots flag. The helpers
 * that can fail catch their exceptions and log them instead of throwing.
 */
package app.camera.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.hmdglobal.app.camera.R;

import logging.Log2;

import java.lang.reflect.Method;

public class DisplayUtil {
  private static Log2.LogTag logger = new Log2.LogTag("DisplayUtil");

  /**
   * -1 means not yet fetched. It also stays -1 after a failed lookup, so the next call retries and
   * meanwhile returns -1.
   */
  private static int cachedDensity = -1;
  private static int defaultScale = 1;

  public static int getDefaultDisplayDensity() {
    if (cachedDensity != -1) {
      return cachedDensity;
    }
    try {
      // Hidden API, reached through reflection
      Class wmClz = Class.forName("android.view.WindowManagerGlobal");
      Method method = wmClz.getMethod("getWindowManagerService");
      method.setAccessible(true);
      // getWindowManagerService is static, so the receiver passed to invoke is ignored.
      Object wm = method.invoke(wmClz);

      Method densityMethod = wm.getClass().getMethod("getInitialDisplayDensity", new Class[]{int.class});
      densityMethod.setAccessible(true);
      // The value is cached only when this call succeeds.
      cachedDensity = (int) densityMethod.invoke(wm, Display.DEFAULT_DISPLAY);
    } catch (Exception e) {
      Log2.error(DisplayUtil.logger, "Exception when getDefaultDisplayDensity: " + e);
      e.printStackTrace();
    }

    return cachedDensity;
  }

  /**
   * Always returns 1, since defaultScale is never reassigned in this class.
   */
  public static int getScale() {
    return defaultScale;
  }

  public static void setBottomDialogStyle(Dialog dialog) {
    if (dialog == null) {
      return;
    }

    try {
      // A dialog without a window throws inside the try, so it is only logged and left as is.
      Window window = dialog.getWindow();

      window.setGravity(Gravity.BOTTOM);
      window.setBackgroundDrawableResource(R.drawable.bg_bottom_up_dialog);
      window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

    } catch (Exception e) {
      Log2.error(logger, "Unable to adjust dialog size & position " + e);
    }
  }

  public static void resizeDialogWidth(Dialog dialog, Resources resources) {
    if (dialog == null) {
      return;
    }

    try {
      // 90% of the shorter screen side, so a 1080 x 2400 screen gives a 972-pixel width in either
      // orientation.
      final int minValueOfWidthAndHeight = (int) (Math.min(
          resources.getDisplayMetrics().widthPixels,
          resources.getDisplayMetrics().heightPixels) * 0.9);
      dialog.getWindow().setLayout(minValueOfWidthAndHeight,
          WindowManager.LayoutParams.WRAP_CONTENT);
    } catch (Exception e) {
      Log2.error(logger, "Unable to resize dialog width " + e);
    }
  }

  public static void setPreviewScreenshotsDisabled(
      final Activity activity,
      final boolean disabled) {
    try {
      // If the platform lacks this method, getMethod throws and the call only logs.
      final Method method = Activity.class
          .getMethod("setDisablePreviewScreenshots", boolean.class);
      method.invoke(activity, disabled);
    } catch (Exception e) {
      Log2.error(logger, "Exception when setDisablePreviewScreenshots: " + e);
      e.printStackTrace();
    }
  }
}
