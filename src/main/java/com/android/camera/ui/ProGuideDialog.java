/*
 * Pro-mode tutorial dialog with one page per description string and image resource ids read from a
 * matching array. setupContent sets up the window, the rotate layout, the buttons and the page
 * dots, builds the pages, then calls updatePage. updatePage puts the current page's description
 * into the shared text view and refreshes the next-button text. Content width and height depend on
 * the host rect, the display and the orientation.
 */
package com.android.camera.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.camera.CaptureLayoutHelper;
import com.hmdglobal.app.camera.R;

public class ProGuideDialog extends TutorialDialog {
    private RotateLayout rotateLayout;
    private TextView titleView;
    private TextView descView;

    private final String[] descriptions;
    private final int[] imageIds;

    public ProGuideDialog(Context context, CaptureLayoutHelper cameraUi) {
        super(context);
        this.setHost(cameraUi);
        descriptions = context.getResources().getStringArray(R.array.pro_guide_titles);
        imageIds = new int[descriptions.length];
        TypedArray images = null;
        try {
            images = context.getResources().obtainTypedArray(R.array.pro_guide_images);
            // The image array must have no more entries than descriptions; any unfilled slot keeps
            // resource id 0.
            for (int i = 0; i < images.length(); i++) {
                imageIds[i] = images.getResourceId(i, 0);
            }
        } finally {
            if (images != null) {
                images.recycle();
            }
        }
    }

    @Override
    protected void setupContent(View dialog) {
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        rotateLayout = (RotateLayout) dialog.findViewById(R.id.portrait_rotatelayout);
        rotateLayout.setOrientation(
                orientation, false);
        titleView = (TextView) dialog.findViewById(R.id.tv_title);
        titleView.setVisibility(View.GONE);
        descView = (TextView) dialog.findViewById(R.id.tv_desc);
        descView.setVisibility(View.VISIBLE);
        setupNextButton(dialog, imageIds.length);
        setupSkipButton(dialog);
        setupPoints(dialog, imageIds.length);
        setupPages(dialog, imageIds);
        updatePage();
    }

    @Override
    protected int getLayoutRes() {
        return orientation % 180 == 0 ? R.layout.dialog_pro : R.layout.dialog_pro_land;
    }

    @Override
    protected void updatePage() {
        // pageIndex must lie within descriptions, which is also the size of imageIds.
        descView.setText(descriptions[pageIndex]);
        updateNextButtonText(descriptions.length);
    }

    @Override
    protected int getContentWidth() {
        // If there is no host, or its right edge is 0, the width falls back to the display's
        // shorter side; for example, 1080×2400 gives 1080, and padding on both sides is then
        // subtracted.
        int width = cameraUi != null ? (int) cameraUi.getFullRect().right : 0;
        if (width == 0) {
            // fall back to the shorter side of the display
            Display display = getContext().getDisplay();
            Point point = new Point();
            display.getSize(point);
            width = Math.min(point.x, point.y);
        }
        return width != 0 ? width - context.getResources().getDimensionPixelSize(R.dimen.dialog_tutorial_padding) * 2 : 0;
    }

    @Override
    protected int getContentHeight() {
        // Returns the portrait or landscape height dimension by orientation, or 0 when there is no
        // context.
        return context != null ? context.getResources().getDimensionPixelSize(orientation % 180 == 0 ? R.dimen.dialog_tutorial_pro_height : R.dimen.dialog_tutorial_pro_land_height) : 0;
    }
}
