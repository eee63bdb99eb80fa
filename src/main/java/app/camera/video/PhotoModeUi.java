package app.camera.video;

import android.graphics.Bitmap;

/**
 * The UI of the image capture intent: it also shows the taken picture for review.
 */
public interface PhotoModeUi extends ModeUi {
    void showBitmap(Bitmap bitmap);
}
