package com.android.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.camera.util.CameraUtil;
import app.camera3.CameraContext;
import modeedit.ModeModel;

/**
 * The list of the modes that are not in the main mode list. Picking one switches to it through
 * the same listener as the main list, and closes the list.
 */
public class ModeMoreListView extends ScrollView {
    private final LinearLayout items;
    private CameraContext cameraContext;
    private PanelListener modeSwitchListener;
    private int orientation;

    public ModeMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        items = new LinearLayout(context);
        items.setOrientation(LinearLayout.VERTICAL);
        addView(items);
    }

    /** Fills the list from the mode registry; the list starts closed. */
    public void init(CameraContext cameraContext, CameraRootView rootView) {
        this.cameraContext = cameraContext;
        buildItems();
        setVisibility(View.GONE);
    }

    private void buildItems() {
        items.removeAllViews();
        if (cameraContext == null) {
            return;
        }
        for (int mode : cameraContext.getModeRegistry().getModeList(ModeModel.ListType.MORE)) {
            TextView item = new TextView(getContext());
            item.setText(CameraUtil.getModeName(mode, cameraContext.getAndroidContext()));
            item.setRotation(-orientation);
            item.setOnClickListener(v -> onModeClicked(mode));
            items.addView(item);
        }
    }

    private void onModeClicked(int mode) {
        hide();
        if (modeSwitchListener != null) {
            modeSwitchListener.onItemChanged(mode);
        }
    }

    public void setModeSwitchListener(PanelListener listener) {
        modeSwitchListener = listener;
    }

    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    /** Reads the modes again, as after the mode lists were edited, and closes the list. */
    public void reset() {
        buildItems();
        hide();
    }

    /** Keeps each mode name upright for the given device orientation. */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
        for (int i = 0; i < items.getChildCount(); i++) {
            items.getChildAt(i).setRotation(-orientation);
        }
    }

    public void recycle() {
        items.removeAllViews();
        modeSwitchListener = null;
    }
}
