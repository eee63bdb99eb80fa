package modeedit;

import android.content.Context;
import android.content.res.Resources;

/**
 * The mode editor's controller, which the edit views call: it holds the mode model, the presenter
 * and the root view, and saves, resets or leaves the edit.
 */
public interface RawCaptureCommand {
    ModeEditView getModeEditView();

    SingleAlgoCaptureCommand getModePresenter();

    ModeModel getModeModel();

    Context getAppContext();

    Resources getResources();

    void showToast(int textResId, int duration);

    void performHapticFeedback();

    void onSaveEdit();

    void onResetToDefault();

    void onLeaveEdit();
}
