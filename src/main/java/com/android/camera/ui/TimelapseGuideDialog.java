/*
 * Paged tutorial dialog for timelapse, where each page shows either a still image or a looping
 * guide video. The constructor loads the captions, image ids and video ids. setupPages builds one
 * page per caption index, and a page whose image id is 0 plays the video with the same index.
 * updatePage sets the shared caption and starts every collected video when page 1 is shown.
 * dismiss unregisters from the activity's dialog manager when registered and stops all playback
 * before closing.
 */
package com.android.camera.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.camera.CameraActivity;
import com.android.camera.CaptureLayoutHelper;
import com.hmdglobal.app.camera.R;
import com.warnyul.android.widget.FastVideoView;

import logging.Log2;

import java.util.ArrayList;

public class TimelapseGuideDialog extends TutorialDialog{
    private final Log2.LogTag logger = new Log2.LogTag("DivTimelapseGuideDialog");
    private TextView titleView;
    private TextView descView;

    private final int[] imageIds;
    private final int[] videoIds;
    private final String[] titles;
    /**
     * Static, so its value is shared by every instance; it decides whether a finished video
     * restarts.
     */
    private static boolean autoStart = true;
    private RotateLayout rotateLayout;
    private ArrayList<FastVideoView> videoViews;
    private final int dialogType = 1;
    private Context dialogContext;

    public TimelapseGuideDialog(Context c, CaptureLayoutHelper cameraUi) {
        super(c);
        setHost(cameraUi);
        dialogContext = c;
        titles = dialogContext.getResources().getStringArray(R.array.div_timelapse_guide_titles);
        // Both id arrays are sized by the caption count, and entries that their typed arrays do
        // not supply stay 0.
        imageIds = new int[titles.length];
        TypedArray ar = null;
        try {
            ar = dialogContext.getResources().obtainTypedArray(R.array.div_timelapse_guide_images);
            for(int i=0; i<ar.length(); i++) {
                imageIds[i] = ar.getResourceId(i, 0);
            }
        } finally {
            if(ar != null) {
                ar.recycle();
            }
        }

        videoIds = new int[titles.length];
        // Reset before the second lookup so the finally below never recycles the first array again
        // if obtaining the second one throws.
        ar = null;
        try {
            ar = dialogContext.getResources().obtainTypedArray(R.array.div_timelapse_guide_videos);
            for (int i = 0; i < ar.length(); i++) {
                videoIds[i] = ar.getResourceId(i, 0);
            }
        } finally {
            if (ar != null) {
                ar.recycle();
            }
        }
    }

    private void autoPlayVideo() {
        // Starts every collected video, not just the ones on the page shown, but only when the
        // second page (index 1) is reached.
        if(pageIndex == 1 ){
            startVideos();
        }
    }

    /**
     * Called when a video is prepared; it leaves the player paused at its start until startVideos
     * runs.
     */
    private static void startAndPause(MediaPlayer mp) {
        mp.start();
        mp.pause();
    }

    /**
     * Called when a video completes; it restarts playback so the guide loops while autoStart is
     * true.
     */
    private static void startIfEnabled(MediaPlayer mp) {
        if (autoStart) {
            mp.start();
        }
    }
    private void startVideos() {
        for (FastVideoView videoView : videoViews) {
            videoView.start();
        }
    }

    private void pauseVideos() {
        for (FastVideoView videoView : videoViews) {
            videoView.stopPlayback();
        }
    }

    @Override
    public void dismiss() {
        if (dialogContext instanceof CameraActivity) {
            CameraActivity activity = (CameraActivity) dialogContext;
            // Removes the listener only when one was registered and the context is the camera
            // activity.
            if(this.isRegisteredWithCamera()) {
                activity.getDialogManager().removeListener(this);
            }
        }
        // Stops playback before the base class dismisses the dialog.
        pauseVideos();
        super.dismiss();
    }

    @Override
    protected int getContentHeight() {
        if (dialogContext != null) {
            int height = 0;
            if (orientation%180 == 0) {
                height = dialogContext.getResources().getDimensionPixelSize(R.dimen.dialog_tutorial_div_timelapse_height);
            } else {
                height = dialogContext.getResources().getDimensionPixelSize(R.dimen.dialog_tutorial_div_timelapse_land_height);
            }
            return height;
        }
        return 0;
    }

    @Override
    protected int getContentWidth() {
        if (cameraUi != null) {
            // Full camera width minus the dialog padding on both sides, for example 1080 − 2 × 24
            // = 1032.
            int width = (int)cameraUi.getFullRect().right - dialogContext.getResources().getDimensionPixelSize(R.dimen.dialog_tutorial_padding)*2;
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
        // Per-page text stays hidden, and the shared caption below the pager shows the title for
        // pageIndex.
        descView.setVisibility(View.VISIBLE);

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

        pageViews.clear();

        LayoutInflater layoutInflater = LayoutInflater.from(dialogContext);
        // A new list is built on each call, so only the videos of the pages built here are started
        // or stopped later.
        videoViews = new ArrayList<>();
        for (int i=0; i<imageIds.length; i++) {
            View itemView = layoutInflater.inflate(layouts[i], null);
            ImageView iv_guide = (ImageView) itemView.findViewById(R.id.iv_guide);
            FastVideoView fv_guide_1 = (FastVideoView) itemView.findViewById(R.id.fv_guide_1);
            FastVideoView fv_guide_2 = (FastVideoView) itemView.findViewById(R.id.fv_guide_2);
            fv_guide_2.setVisibility(View.GONE);
            TextView tv_title = (TextView) itemView.findViewById(R.id.tv_title);
            tv_title.setVisibility(View.GONE);
            TextView tv_desc = (TextView) itemView.findViewById(R.id.tv_desc);
            tv_desc.setVisibility(View.GONE);
            // An image id of 0 marks a video page; the video at the same index is loaded from the
            // app's raw resources by its id.
            if (imageIds[i] == 0) {
                iv_guide.setVisibility(View.GONE);
                fv_guide_1.setVisibility(View.VISIBLE);
                int id = videoIds[i];
                fv_guide_1.setVideoURI(Uri.parse("android.resource://" + dialogContext.getPackageName() + "/" + id));
                fv_guide_1.setOnPreparedListener(mp -> startAndPause(mp));
                fv_guide_1.setOnCompletionListener(mp -> startIfEnabled(mp));
                videoViews.add(fv_guide_1);
            } else {
                iv_guide.setVisibility(View.VISIBLE);
                // FIT_XY stretches the image to fill its view in both directions.
                iv_guide.setScaleType(ImageView.ScaleType.FIT_XY);
                fv_guide_1.setVisibility(View.GONE);
                iv_guide.setImageResource(imageIds[i]);
            }
            pageViews.add(itemView);
        }
    }

    @Override
    protected void updatePage() {
        descView.setText(titles[pageIndex]);
        updateNextButtonText(titles.length);
        // Runs after the text update on every page change, so moving onto page 1 starts the
        // videos.
        autoPlayVideo();
    }

}
