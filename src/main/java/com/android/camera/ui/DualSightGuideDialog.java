/*
 * Paged tutorial dialog for dual sight, with one guide image and one caption per page. The
 * constructor loads the captions and image ids from resources. When the base dialog builds the
 * view, setupContent lays out the header, the buttons and the page dots, and setupPages inflates
 * one page per image. In portrait (orientation 0 or 180) each page shows its own caption and has
 * its image height fitted to the dialog width. In landscape a single shared text view shows the
 * caption of the current page, and updatePage refreshes it on every page change.
 */
package com.android.camera.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.camera.CaptureLayoutHelper;
import com.hmdglobal.app.camera.R;
import com.warnyul.android.widget.FastVideoView;

import androidx.core.content.ContextCompat;

import logging.Log2;

public class DualSightGuideDialog extends TutorialDialog{
    private static final Log2.LogTag logger = new Log2.LogTag("DSGuideDialog");

    private TextView titleView;
    private TextView descView;

    private final int[] imageIds;
    private final String[] titles;
    private final int padding;
    private RotateLayout rotateLayout;

    public DualSightGuideDialog(Context context, CaptureLayoutHelper cameraUi) {
        super(context);
        setHost(cameraUi);

        // The captions set the page count; the image array needs no more entries than this, or the
        // loop below overruns imageIds, and images that are missing keep id 0.
        titles = context.getResources().getStringArray(R.array.dualsight_guide_titles);
        imageIds = new int[titles.length];
        TypedArray ar = null;
        try {
            ar = context.getResources().obtainTypedArray(R.array.dualsight_guide_images);
            for(int i=0; i<ar.length(); i++) {
                imageIds[i] = ar.getResourceId(i, 0);
            }
        } finally {
            if(ar != null) {
                // Recycling in finally frees the typed array even when reading a resource id
                // throws.
                ar.recycle();
            }
        }
        // Twice the tutorial padding, taken off the content width when sizing portrait images in
        // setupPages.
        padding = context.getResources().getDimensionPixelSize(R.dimen.tutorial_padding) * 2;
    }

    @Override
    protected int getContentHeight() {
        if (context != null) {
            int height = 0;
            // An orientation of 0 or 180 is portrait; 90 and 270 use the landscape height.
            if (orientation%180 == 0) {
                height = context.getResources().getDimensionPixelSize(R.dimen.dialog_tutorial_dual_sight_height);
            } else {
                height = context.getResources().getDimensionPixelSize(R.dimen.dialog_tutorial_dual_sight_land_height);
            }
            return height;
        }
        return 0;
    }

    @Override
    protected int getContentWidth() {
        if (cameraUi != null) {
            // Full camera width minus the dialog padding on both sides; for example, 1080 − 2 × 24
            // = 1032.
            int width = (int)cameraUi.getFullRect().right - context.getResources().getDimensionPixelSize(R.dimen.dialog_tutorial_padding)*2;
            return width;
        }
        return 0;
    }

    @Override
    protected int getLayoutRes() {
        return (orientation%180 == 0) ? R.layout.dialog_portrait : R.layout.dialog_portrait_land;
    }

    @Override
    protected void setupContent(View v) {
        this.getWindow().setGravity(Gravity.CENTER);

        rotateLayout = (RotateLayout) v.findViewById(R.id.portrait_rotatelayout);
        rotateLayout.setOrientation(orientation, false);

        titleView = (TextView) v.findViewById(R.id.tv_title);
        titleView.setVisibility(View.GONE);
        descView = (TextView) v.findViewById(R.id.tv_desc);
        // In portrait every page shows its own caption, so the shared caption is used only in
        // landscape.
        descView.setVisibility(orientation%180 == 0? View.GONE:View.VISIBLE);

        setupNextButton(v, imageIds.length);
        setupSkipButton(v);
        setupPoints(v, imageIds.length);

        int[] layouts = new int[imageIds.length]; // every page uses the same layout
        for(int i=0; i<imageIds.length; i++) {
            layouts[i] = R.layout.mix_item_page;
        }
        setupPages(v, layouts);
        updatePage();
    }

    @Override
    protected void setupPages(View v, int[] layouts) {
        viewPager = (ViewPager) v.findViewById(R.id.view_page);
        viewPager.setAdapter(new GuidePagerAdapter(layouts, pageViews));
        viewPager.addOnPageChangeListener(new PageChangeListener());
        viewPager.setCurrentItem(pageIndex);

        // The list is cleared and refilled after the adapter is created with it, so the pages
        // built below are the ones it shows.
        pageViews.clear();

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        for (int i=0; i<imageIds.length; i++) {
            View itemView = layoutInflater.inflate(layouts[i], null);
            ImageView iv_guide = (ImageView) itemView.findViewById(R.id.iv_guide);
            FastVideoView fv_guide_1 = (FastVideoView) itemView.findViewById(R.id.fv_guide_1);
            FastVideoView fv_guide_2 = (FastVideoView) itemView.findViewById(R.id.fv_guide_2);
            // This dialog shows only still images, so both video views on each page stay hidden.
            fv_guide_1.setVisibility(View.GONE);
            fv_guide_2.setVisibility(View.GONE);
            TextView tv_title = (TextView) itemView.findViewById(R.id.tv_title);
            tv_title.setVisibility(View.GONE);
            TextView tv_desc = (TextView) itemView.findViewById(R.id.tv_desc);
            if (orientation%180 == 0) {
                tv_desc.setVisibility(View.VISIBLE);
                tv_desc.setText(titles[i]);
            } else {
                tv_desc.setVisibility(View.GONE);
            }
            iv_guide.setVisibility(View.VISIBLE);
            iv_guide.setScaleType(ImageView.ScaleType.FIT_START);
            iv_guide.setImageResource(imageIds[i]);
            try {
                // Resizing applies only in portrait; a failure here is logged and the page is
                // still added with its default size.
                if (context != null && orientation%180 == 0) {
                    Drawable d = ContextCompat.getDrawable(context, imageIds[i]);
                    if (d != null) {
                        int diffH = 0;
                        int w = d.getIntrinsicWidth();
                        int h = d.getIntrinsicHeight();

                        // shrink the image height when it is wider than the dialog content
                        int realDtW = getContentWidth() - padding;
                        if (realDtW < w) {
                            // Scales the height down by the same ratio as the width overflow: with
                            // w=1200, h=800 and realDtW=900, diffH = 300 × (800/1200) = 200, so
                            // the image gets height 600.
                            diffH = (int)((w - realDtW)*((float)h/(float) w));
                        }
                        Log2.d(logger, "w,h=" + w + "," + h + ", dialog w=" + getContentWidth() + ", mPadding=" + padding + ", diffH=" + diffH);
                        RelativeLayout.LayoutParams iParm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, h - diffH);
                        iv_guide.setLayoutParams(iParm);
                    }
                }
            } catch (Exception e) {
                Log2.e(logger, "cal width error=", e);
            }
            pageViews.add(itemView);
        }
    }

    @Override
    protected void updatePage() {
        // Only landscape uses the shared caption; portrait pages already carry their own text from
        // setupPages.
        if (orientation%180 != 0 && descView != null) {
            descView.setText(titles[pageIndex]);
        }
        updateNextButtonText(titles.length);
    }

}
