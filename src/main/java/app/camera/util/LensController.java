/*
 * Keeps one lazily created instance that owns a lazily built LensApi and a ready flag. getLensApi
 * must run before launchLens, because launchLens does nothing while the API is null.
 */
package app.camera.util;

import android.app.Activity;

import com.google.lens.sdk.LensApi;

import java.util.concurrent.atomic.AtomicBoolean;

import logging.Log2;

public class LensController {
  private static final Log2.LogTag logger = new Log2.LogTag("GoogleLensController");

  private static LensController instance = null;

  private LensApi lensApi = null;
  /**
   * Written and read here only through setReady and isReady.
   */
  private AtomicBoolean ready = new AtomicBoolean(false);

  private LensController() { }

  public static LensController getInstance() {
    if (instance == null) {
      instance = new LensController();
    }

    return instance;
  }

  public LensApi getLensApi() {
    if (lensApi == null) {
      lensApi = new LensApi(AppContext.getInstance().getContext());
    }

    return lensApi;
  }

  public Boolean isReady() {
    synchronized (ready) {
      return ready.get();
    }
  }

  public void launchLens(Activity activity) {
    // Reads the field once, so the null check and the launch use the same reference.
    LensApi api = lensApi;

    if (api == null) {
      return;
    }

    LensApi.LensLaunchStatusCallback callback = new LensApi.LensLaunchStatusCallback() {
      @Override
      public void onLaunchStatusFetched(int status) {
        // The launch status is only logged and not acted on.
        Log2.info(getLogger(), "onLaunchStatusFetched = " + status);
      }
    };

    api.launchLensActivity(activity, callback);
  }

  static Log2.LogTag getLogger() {
    return logger;
  }

  public void setReady(Boolean ready) {
    synchronized (this.ready) {
      this.ready.set(ready);
    }
  }
}
