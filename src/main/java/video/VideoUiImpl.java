package video;

import android.view.View;
import android.widget.TextView;

import com.android.camera.ButtonManager;

import app.camera.video.DefaultModeUi;
import app.camera.video.ModeUi;
import app.camera.video.VideoModeUi;
import app.camera3.CameraAppUI;

/**
 * The video capture intent's UI: the intent UI plus a status line and the recording state.
 */
public class VideoUiImpl extends DefaultModeUi implements VideoModeUi {
    private final TextView statusText;

    public VideoUiImpl(CameraAppUI appUi, View rootView, ButtonManager buttonManager, ModeUi.Listener listener) {
        super(appUi, rootView, buttonManager, listener);
        statusText = new TextView(rootView.getContext());
        statusText.setVisibility(View.GONE);
        ((android.view.ViewGroup) rootView).addView(statusText);
    }

    /** The ready UI, with the bar that the last recording's stop hid. */
    @Override
    public void start() {
        appUi.showBar();
        appUi.enterIntentMode();
        appUi.setShutterButtonEnabled(true);
    }

    /** Shows the recording device's description; an empty text hides the line. */
    public void setStatusText(String text) {
        statusText.setText(text);
        statusText.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** The orientation the recording runs in; the status line turns with it. */
    public void setRecordingOrientation(int orientation, boolean animate) {
        if (animate) {
            statusText.animate().rotation(-orientation);
        } else {
            statusText.setRotation(-orientation);
        }
    }

    /** While recording, the mode list cannot be swiped. */
    public void setRecordingActive(boolean active) {
        appUi.setSwipeEnabled(!active);
    }
}
