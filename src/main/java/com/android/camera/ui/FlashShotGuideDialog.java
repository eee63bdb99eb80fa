/*
 * Paged tutorial dialog for flash shot, where each page shows a title, a description and an image.
 * The constructor loads the three resource arrays. setupContent passes the image ids straight to
 * the base class setupPages. updatePage writes the title and description for the current page
 * index into the two shared header views.
 */
package com.android.camera.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.android.camera.CaptureLayoutHelper;
import com.hmdglobal.app.camera.R;

public class FlashShotGuideDialog extends TutorialDialog{

    private TextView titleView;
    private TextView descView;

    private final int[] imageIds;
    private final String[] titles;
    private final String[] descs;

    private RotateLayout rotateLayout;

    public FlashShotGuideDialog(Context context, CaptureLayoutHelper cameraUi) {
        super(context);
        setHost(cameraUi);

        // The titles set the page count, so the descriptions need at least as many entries, and
        // the images no more, or indexing fails.
        titles = context.getResources().getStringArray(R.array.flash_shot_guide_titles);
        descs = context.getResources().getStringArray(R.array.flash_shot_guide_descs);
        imageIds = new int[titles.length];
        TypedArray ar = null;
        try {
            ar = context.getResources().obtainTypedArray(R.array.flash_shot_guide_images);
            for(int i=0; i<ar.length(); i++) {
                imageIds[i] = ar.getResourceId(i, 0);
            }
        } finally {
            if(ar != null) {
                // Recycled in finally so the typed array is freed even if reading it throws.
                ar.recycle();
            }
        }
    }

    @Override
    protected int getContentHeight() {
        if (context != null) {
            int height = 0;
            // An orientation of 0 or 180 uses the portrait height and layout; any other value uses
            // the landscape one.
            if (orientation%180 == 0) {
                height = context.getResources().getDimensionPixelSize(R.dimen.dialog_tutorial_flash_shot_height);
            } else {
                height = context.getResources().getDimensionPixelSize(R.dimen.dialog_tutorial_flash_shot_land_height);
            }
            return height;
        }
        return 0;
    }

    @Override
    protected int getContentWidth() {
        if (cameraUi != null) {
            int width = (int)cameraUi.getFullRect().right - context.getResources().getDimensionPixelSize(R.dimen.dialog_tutorial_padding)*2;
            return width;
        }
        return 0;
    }

    @Override
    protected int getLayoutRes() {
        return (orientation%180 == 0) ? R.layout.dialog_flash_shot : R.layout.dialog_flash_shot_land;
    }

    @Override
    protected void setupContent(View v) {
        this.getWindow().setGravity(Gravity.CENTER);

        rotateLayout = (RotateLayout) v.findViewById(R.id.portrait_rotatelayout);
        rotateLayout.setOrientation(orientation, false);

        titleView = (TextView) v.findViewById(R.id.tv_title);
        titleView.setVisibility(View.VISIBLE);
        descView = (TextView) v.findViewById(R.id.tv_desc);
        descView.setVisibility(View.VISIBLE);

        setupNextButton(v, imageIds.length);
        setupSkipButton(v);
        setupPoints(v, imageIds.length);

        // Unlike the other guides, this dialog hands the image ids to the base class rather than a
        // list of page layouts.
        setupPages(v, imageIds);
        updatePage();
    }

    @Override
    protected void updatePage() {
        // Called after each page change, so the header always matches pageIndex.
        titleView.setText(titles[pageIndex]);
        descView.setText(descs[pageIndex]);
        updateNextButtonText(titles.length);
    }

}
