package com.android.camera.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import com.android.camera.CameraActivity;
import com.android.camera.CaptureLayoutHelper;
import com.hmdglobal.app.camera.R;
import com.warnyul.android.widget.FastVideoView;

import java.util.ArrayList;

import logging.Log2;

/**
 * Hyperlapse tutorial with one page per title. Each page shows an image, or a video where the
 * image id is 0.
 */
public class HyperlapseGuideDialog extends TutorialDialog {

    private TextView descView;
    private TextView titleView;
    private RotateLayout portraitLayout;
    private final String[] titles;
    private final int[] imageIds;
    private final int[] videoIds;
    private final int startPosition = 0;
    private ArrayList<FastVideoView> videoViews;
    private static boolean autoPlay = true;

    private Log2.LogTag logTag = new Log2.LogTag("DivHyperlapseGuideDialog");

    public HyperlapseGuideDialog(Context context, CaptureLayoutHelper cameraUi) {
        super(context);
        setHost(cameraUi);
        titles = context.getResources().getStringArray(
                R.array.div_hyperlapse_guide_titles);
        // Image and video arrays must not have more entries than titles; missing entries stay 0.
        imageIds = new int[titles.length];
        TypedArray ta = null;
        try {
            ta = context.getResources().obtainTypedArray(
                    R.array.div_hyperlapse_guide_images);
            for (int i = 0; i < ta.length(); i++) {
                // A 0 image id selects the video for that page.
                imageIds[i] = ta.getResourceId(i, 0);
            }
        } finally {
            // Recycled in finally so the typed array is released even if reading throws.
            if (ta != null) {
                ta.recycle();
            }
        }

        videoIds = new int[titles.length];
        ta = null;
        try {
            ta = context.getResources().obtainTypedArray(
                    R.array.div_hyperlapse_guide_videos);
            for (int i = 0; i < ta.length(); i++) {
                videoIds[i] = ta.getResourceId(i, 0);
            }
        } finally {
            if (ta != null) {
                ta.recycle();
            }
        }
    }

    @Override
    protected void updatePage() {
        descView.setText(titles[pageIndex]);
        updateNextButtonText(titles.length);
        startVideoOnFirstPage();
    }

    private void startVideoOnFirstPage() {
        // Videos start only when the first page is selected, and then all of them start, not just
        // the visible one.
        if (pageIndex == startPosition) {
            startVideos();
        }
    }

    private static void showFirstFrame(MediaPlayer mp) {
        // Start then pause so the first frame shows instead of an empty view once prepared.
        mp.start();
        mp.pause();
    }

    private static void playOnCompletion(MediaPlayer mp) {
        // Restarts on completion while autoPlay is set, so guide videos loop.
        if (autoPlay) {
            mp.start();
        }
    }

    private void startVideos() {
        for (FastVideoView videoView : this.videoViews) {
            videoView.start();
        }
    }

    private void stopVideos() {
        for (FastVideoView videoView : this.videoViews) {
            videoView.stopPlayback();
        }
    }

    @Override
    public void dismiss() {
        if (context instanceof CameraActivity && isRegisteredWithCamera()) {
            ((CameraActivity) context).getDialogManager().removeListener(this);
        }
        // Videos are stopped before the dialog window is dismissed.
        stopVideos();
        super.dismiss();
    }

    @Override
    protected int getContentHeight() {
        if (context != null) {
            // Orientation 0 or 180 uses the portrait height, 90 or 270 the landscape one; without
            // a context it is 0.
            return (orientation % 180 == 0) ? context.getResources()
                    .getDimensionPixelSize(R.dimen.dialog_tutorial_div_timelapse_height) :
                    context.getResources().getDimensionPixelSize(R.dimen.dialog_tutorial_div_timelapse_land_height);
        }
        return 0;
    }

    @Override
    protected int getContentWidth() {
        if (cameraUi != null) {
            // Full capture width minus padding on both sides; without a host it is 0.
            return ((int) cameraUi.getFullRect().right) -
                    context.getResources().getDimensionPixelSize(R.dimen.dialog_tutorial_padding) * 2;
        }
        return 0;
    }

    @Override
    protected int getLayoutRes() {
        return orientation % 180 == 0 ? R.layout.dialog_portrait : R.layout.dialog_portrait_land;
    }

    @Override
    protected void setupContent(View root) {
        getWindow().setGravity(Gravity.CENTER);

        // adjust title, desc, next button, skip button layout
        portraitLayout = (RotateLayout) root.findViewById(R.id.portrait_rotatelayout);
        portraitLayout.setOrientation(orientation, false);
        titleView = (TextView) root.findViewById(R.id.tv_title);
        titleView.setVisibility(View.GONE);
        descView = (TextView) root.findViewById(R.id.tv_desc);
        descView.setVisibility(View.VISIBLE);
        setupNextButton(root, imageIds.length);
        setupSkipButton(root);

        // Skip is hidden for a single page, where Next finishes directly.
        if (imageIds.length <= 1) {
            View skipButton = root.findViewById(R.id.tv_skip);
            skipButton.setVisibility(View.INVISIBLE);
        }

        // setup points group
        setupPoints(root, imageIds.length);

        // setup pages
        int[] pageLayoutIds = new int[imageIds.length];
        for (int i = 0; i < imageIds.length; i++) {
            // Every page uses the same layout; pages differ only by imageIds and videoIds.
            pageLayoutIds[i] = R.layout.mix_item_page;
        }
        setupPages(root, pageLayoutIds);

        // set common info (desc)
        updatePage();
    }

    @Override
    protected void setupPages(View root, int[] layoutIds) {
        // setup pages
        viewPager = (ViewPager) root.findViewById(R.id.view_page);
        GuidePagerAdapter adapter = new GuidePagerAdapter(layoutIds, pageViews);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new PageChangeListener());
        viewPager.setCurrentItem(pageIndex);

        pageViews.clear();
        LayoutInflater inflater = LayoutInflater.from(context);
        videoViews = new ArrayList();
        for (int i = 0; i < imageIds.length; i++) {
            FastVideoView video;
            ImageView imageView;
            View layout = inflater.inflate(layoutIds[i], null);
            CardView cardView = layout.findViewById(R.id.card_view);
            imageView = layout.findViewById(R.id.iv_guide);
            video = layout.findViewById(R.id.fv_guide_1);
            FastVideoView video2 = layout.findViewById(R.id.fv_guide_2);
            video2.setVisibility(View.GONE);
            TextView layoutTitleView = (TextView) layout.findViewById(R.id.tv_title);
            layoutTitleView.setVisibility(View.GONE);
            TextView layoutDescView = (TextView) layout.findViewById(R.id.tv_desc);
            layoutDescView.setVisibility(View.GONE);
            if (imageIds[i] != 0) {
                imageView.setVisibility(View.VISIBLE);
                video.setVisibility(View.GONE);
                imageView.setImageResource(imageIds[i]);
            } else {
                imageView.setVisibility(View.GONE);
                video.setVisibility(View.VISIBLE);
                final int videoId = videoIds[i];
                video.setVideoURI(Uri.parse("android.resource://" +
                        context.getPackageName() + "/" + videoId));
                video.setOnPreparedListener(mp -> showFirstFrame(mp));
                video.setOnCompletionListener(mp -> playOnCompletion(mp));
                // Only video pages are collected, so startVideos and stopVideos skip image pages.
                videoViews.add(video);
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cardView.getLayoutParams();
            // The card is centered horizontally only at 0 and 180 degrees.
            if (orientation == 0 || orientation == 180) {
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            } else {
                params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
            }
            pageViews.add(layout);
        }
    }
}
