package com.android.camera.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.android.camera.CaptureLayoutHelper;
import com.hmdglobal.app.camera.R;

import app.bokeh2.BokehTypes;

import java.util.List;

/**
 * Paged portrait tutorial with one page per bokeh effect offered: the effect's tutorial image
 * with its name as the title.
 */
public class BokehTipsDialog extends TutorialDialog {

    private TextView titleView;
    private TextView descView;

    private final int[] imageIds;
    private final int[] titleIds;

    private RotateLayout rotateLayout;

    public BokehTipsDialog(Context context, CaptureLayoutHelper cameraUi) {
        super(context);
        setHost(cameraUi);

        // The effects are read once, so the pages follow the effects offered when the dialog is
        // made.
        List<BokehTypes.BokehType> types = BokehTypes.getTypes();
        imageIds = new int[types.size()];
        titleIds = new int[types.size()];
        for (int i = 0; i < types.size(); i++) {
            imageIds[i] = types.get(i).tutorialRes;
            titleIds[i] = types.get(i).nameRes;
        }
    }

    @Override
    protected int getContentHeight() {
        if (context != null) {
            // Orientations 0 and 180 use the portrait height, 90 and 270 the landscape height.
            return context.getResources().getDimensionPixelSize(orientation % 180 == 0
                    ? R.dimen.dialog_tutorial_portrait_height : R.dimen.dialog_tutorial_portrait_land_height);
        }
        return 0;
    }

    @Override
    protected int getContentWidth() {
        if (cameraUi != null) {
            return (int) cameraUi.getFullRect().right
                    - context.getResources().getDimensionPixelSize(R.dimen.dialog_tutorial_padding) * 2;
        }
        return 0;
    }

    @Override
    protected int getLayoutRes() {
        return (orientation % 180 == 0) ? R.layout.dialog_portrait : R.layout.dialog_portrait_land;
    }

    @Override
    protected void setupContent(View v) {
        this.getWindow().setGravity(Gravity.CENTER);

        rotateLayout = (RotateLayout) v.findViewById(R.id.portrait_rotatelayout);
        rotateLayout.setOrientation(orientation, false);

        titleView = (TextView) v.findViewById(R.id.tv_title);
        titleView.setVisibility(View.VISIBLE);
        // The pages carry no description.
        descView = (TextView) v.findViewById(R.id.tv_desc);
        descView.setVisibility(View.GONE);

        setupNextButton(v, imageIds.length);
        setupSkipButton(v);
        setupPoints(v, imageIds.length);

        setupPages(v, imageIds);
        updatePage();
    }

    @Override
    protected void updatePage() {
        titleView.setText(titleIds[pageIndex]);
        updateNextButtonText(titleIds.length);
    }
}
