/*
 * Hyperlapse tutorial dialog built from three resource arrays: titles, images and videos. The
 * constructor copies the image and video resource ids into arrays sized by the title count.
 * setupContent sets up the window, the rotate layout, the next and skip buttons and the page dots,
 * builds the pages, then shows the current one. Page index 1 plays two looping videos taken from
 * the first two video ids; every other page shows a rounded image. Page text sits on the page
 * itself in portrait, and in the dialog's shared text view in landscape. updatePage starts the
 * videos on page 1, and dismiss stops them.
 */
package com.android.camera.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.camera.CameraActivity;
import com.android.camera.CaptureLayoutHelper;
import com.hmdglobal.app.camera.R;
import com.warnyul.android.widget.FastVideoView;

import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import java.util.ArrayList;

public class HyperlapseGuideDialog2 extends TutorialDialog {
    /**
     * Static, so it is shared by all instances; the completion handlers restart playback, giving a
     * loop, only while it is true.
     */
    private static boolean playOnCompletion = true;

    private Context dialogContext;
    private ArrayList<FastVideoView> videoViews;
    private final int modeConstant;
    private logging.Log2.LogTag logger = new logging.Log2.LogTag("HyperlapseGuideDialog");
    private RotateLayout rotateLayout;
    private TextView titleView;
    private TextView descView;

    private final String[] titles;
    private final int[] imageIds;
    private final int[] videoIds;

    public HyperlapseGuideDialog2(Context context, CaptureLayoutHelper cameraUi) {
        super(context);
        modeConstant = 1;
        this.setHost(cameraUi);
        this.dialogContext = context;
        this.titles = context.getResources().getStringArray(R.array.hyperlapse_guide_titles);
        // image
        this.imageIds = new int[titles.length];
        TypedArray images = null;
        try {
            images = context.getResources().obtainTypedArray(R.array.hyperlapse_guide_images);

            // The loop runs over the image array's length, but the target array is sized by
            // titles. The image array must therefore have no more entries than titles; any
            // unfilled slot keeps resource id 0.
            for (int i = 0; i < images.length(); i++) {
                imageIds[i] = images.getResourceId(i, 0);
            }
        } finally {
            if (images != null) {
                // Recycling in finally hands the TypedArray back even when reading an entry
                // throws.
                images.recycle();
            }
        }
        // video
        this.videoIds = new int[titles.length];
        TypedArray videos = null;
        try {
            videos = context.getResources().obtainTypedArray(R.array.hyperlapse_guide_videos);

            for (int i = 0; i < videos.length(); i++) {
                videoIds[i] = videos.getResourceId(i, 0);
            }
        } finally {
            if (videos != null) {
                videos.recycle();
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
        // An orientation of 0 or 180 counts as portrait. There the shared description view is
        // hidden because each page shows its own text.
        if (orientation % 180 == 0) {
            descView.setVisibility(View.GONE);
        } else {
            descView.setVisibility(View.VISIBLE);
        }
        // The page count comes from imageIds.length, which always equals titles.length.
        setupNextButton(dialog, imageIds.length);
        setupSkipButton(dialog);
        setupPoints(dialog, imageIds.length);
        int[] layoutIds = new int[imageIds.length];
        for (int i = 0; i < imageIds.length; i++) {
            layoutIds[i] = R.layout.mix_item_page;
        }
        setupPages(dialog, layoutIds);
        // Shows the text for the starting page, and starts the videos if that page is index 1.
        updatePage();
    }

    @Override
    protected void setupPages(View dialog, int[] layoutIds) {
        GuidePagerAdapter adapter = new GuidePagerAdapter(layoutIds, pageViews);
        viewPager = (ViewPager) dialog
                .findViewById(R.id.view_page);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new TutorialDialog.PageChangeListener());
        viewPager.setCurrentItem(pageIndex);

        // Clearing the list before refilling it keeps a repeated setup from adding a second set of
        // pages.
        pageViews.clear();

        LayoutInflater inflater = LayoutInflater.from(dialogContext);

        // A new list is made on each call, so stopVideos and startVideos act only on the views
        // from the latest build.
        videoViews = new ArrayList<>();
        for (int i = 0; i < imageIds.length; i++) {
            int layoutId = layoutIds[i];
            View page = inflater.inflate(layoutId, null);
            // image
            ImageView imageView = (ImageView) page.findViewById(R.id.iv_guide);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // video
            FastVideoView videoView1 = (FastVideoView) page.findViewById(R.id.fv_guide_1);
            FastVideoView videoView2 = (FastVideoView) page.findViewById(R.id.fv_guide_2);
            // text
            TextView titleView = (TextView) page.findViewById(R.id.tv_title);
            titleView.setVisibility(View.GONE);
            TextView descView = (TextView) page.findViewById(R.id.tv_desc);
            descView.setVisibility(View.GONE);
            // Index 1 is the video page; every other index is an image page.
            if (i != 1) {
                if (orientation % 180 == 0) {
                    descView.setVisibility(View.VISIBLE);
                    descView.setText(titles[i]);
                } else {
                    descView.setVisibility(View.GONE);
                }
                imageView.setVisibility(View.VISIBLE);
                videoView1.setVisibility(View.GONE);
                videoView2.setVisibility(View.GONE);
                int imageId = imageIds[i];
                Bitmap bitmap = BitmapFactory.decodeResource(dialogContext.getResources(), imageId);
                RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(dialogContext.getResources(), bitmap);
                // The 12 dp corner radius is converted to pixels by display density; for example,
                // at density 3.0 it becomes 36 px.
                roundedDrawable.setCornerRadius((float) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0f, dialogContext.getResources().getDisplayMetrics()));
                imageView.setImageDrawable(roundedDrawable);
            } else {
                // the second page shows two looping videos instead of an image
                imageView.setVisibility(View.GONE);
                videoView1.setVisibility(View.VISIBLE);
                videoView2.setVisibility(View.VISIBLE);
                // These are always video ids 0 and 1, whatever the page index, so the video array
                // needs at least two entries.
                int videoId1 = videoIds[0];
                int videoId2 = videoIds[1];
                String packageName = dialogContext.getPackageName();
                videoView1.setVideoURI(Uri.parse("android.resource://" + packageName + "/" + videoId1));
                // start followed at once by pause leaves each player prepared and paused at the
                // start until startVideos runs.
                videoView1.setOnPreparedListener(mp -> primeFirstVideo(mp));
                videoView1.setOnCompletionListener(mp -> playFirstOnComplete(mp));
                videoViews.add(videoView1);
                videoView2.setVideoURI(Uri.parse("android.resource://" + packageName + "/" + videoId2));
                videoView2.setOnPreparedListener(mp -> primeSecondVideo(mp));
                videoView2.setOnCompletionListener(mp -> playSecondOnComplete(mp));
                videoViews.add(videoView2);
            }
            pageViews.add(page);
        }
    }

    @Override
    protected int getLayoutRes() {
        // 0 or 180 degrees picks the portrait layout; 90 or 270 picks the landscape one.
        return orientation % 180 == 0 ? R.layout.dialog_portrait : R.layout.dialog_portrait_land;
    }

    private void startVideos() {
        for (FastVideoView videoView : videoViews) {
            videoView.start();
        }
    }

    private void stopVideos() {
        for (FastVideoView videoView : videoViews) {
            videoView.stopPlayback();
        }
    }

    @Override
    protected void updatePage() {
        // On page 1 the shared text is hidden. On other pages it shows the title only in
        // landscape; in portrait it stays hidden, as setupContent left it.
        if (pageIndex == 1) {
            descView.setVisibility(View.GONE);
        } else if (orientation % 180 != 0) {
            descView.setVisibility(View.VISIBLE);
            descView.setText(titles[pageIndex]);
        }
        updateNextButtonText(titles.length);
        startVideosIfOnVideoPage();
    }

    private void startVideosIfOnVideoPage() {
        if (pageIndex == 1) {
            startVideos();
        }
    }

    @Override
    protected int getContentWidth() {
        // Width is the right edge of the host's full rect less the padding on both sides; for
        // example, 1080 - 2 × 48 = 984. Without a host it returns 0.
        if (cameraUi != null) {
            return ((int) cameraUi.getFullRect().right) - dialogContext.getResources().getDimensionPixelSize(R.dimen.dialog_tutorial_padding) * 2;
        }
        return 0;
    }

    @Override
    protected int getContentHeight() {
        if (dialogContext != null) {
            return dialogContext.getResources().getDimensionPixelSize(R.dimen.dialog_tutorial_night_land_height);
        }
        return 0;
    }

    @Override
    public void dismiss() {
        // The listener is removed only when the context is a CameraActivity and the dialog is
        // registered with the camera.
        if (dialogContext instanceof CameraActivity) {
            if (this.isRegisteredWithCamera()) {
                ((CameraActivity) dialogContext).getDialogManager().removeListener(this);
            }
        }
        // Playback is stopped before the base dismiss runs, so no player keeps running after the
        // dialog closes.
        stopVideos();
        super.dismiss();
    }

    private static void playSecondOnComplete(MediaPlayer mp) {
        if (playOnCompletion) {
            mp.start();
        }
    }

    /**
     * Both prime handlers leave the player paused on its first frame. The completion handlers then
     * loop it while playOnCompletion is set.
     */
    private static void primeSecondVideo(MediaPlayer mp) {
        mp.start();
        mp.pause();
    }

    private static void playFirstOnComplete(MediaPlayer mp) {
        if (playOnCompletion) {
            mp.start();
        }
    }

    private static void primeFirstVideo(MediaPlayer mp) {
        mp.start();
        mp.pause();
    }
}
