/*
 * Builds a paged night-mode tutorial dialog from string and resource arrays. The constructor
 * appends one group of pages for each enabled guide type into parallel lists, so every list is
 * indexed by the same page number. setupContent picks the portrait or landscape layout for the
 * inherited orientation, and setupPages inflates one page per title. updatePage then refreshes the
 * shared landscape text, the next button, video playback and the window background for the
 * inherited pageIndex. dismiss stops playback of every guide video.
 */
package com.android.camera.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.camera.CameraActivity;
import com.android.camera.CaptureLayoutHelper;
import com.hmdglobal.app.camera.R;
import com.warnyul.android.widget.FastVideoView;

import logging.Log2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class NightGuideDialog extends TutorialDialog {
    private static final Log2.LogTag LOG = new Log2.LogTag("NightGuideDialog");
    /**
     * Decides the tip text and the rotation direction used by updateBackground; AI_PORTRAIT pages
     * get no tip.
     */
    enum GuideType {AI_PORTRAIT, DARK_VISION, TRIPOD}

    /**
     * These lists stay parallel: entry i of each belongs to page i, because addGuideGroup appends
     * a whole group to all of them. Each resource array of a group therefore needs as many entries
     * as its titles array, or later pages read another page's resources or run past the end of a
     * list.
     */
    private final List<String> titles = new LinkedList<>();
    private final List<String> descriptions = new LinkedList<>();
    private final List<Integer> imageResIds = new LinkedList<>();
    private final List<Integer> bgResIds = new LinkedList<>();
    private final List<Integer> bgReverseResIds = new LinkedList<>();
    private final List<Integer> bgLandResIds = new LinkedList<>();
    private final List<Integer> bgLandReverseResIds = new LinkedList<>();
    private final List<Integer> videoResIds = new LinkedList<>();
    private final List<GuideType> guideTypes = new LinkedList<>();
    /**
     * Holds only the video views of pages that have no still image; it is recreated on each
     * setupPages call and used by startVideos and stopVideos.
     */
    private ArrayList<FastVideoView> videoViews;
    /**
     * Looked up again on every setupContent call.
     */
    private TextView tipTextView;
    /**
     * Set only when a landscape layout is built; in portrait, each page shows its own title and
     * description instead.
     */
    private TextView titleView;
    private TextView descView;

    public NightGuideDialog(Context context, CaptureLayoutHelper host,
                            boolean nightModeAi, boolean nightModeVision,
                            boolean nightModeTripod) {
        // Groups are appended as AI portrait, then tripod, then dark vision, whatever the
        // parameter order, so with all flags set the tripod pages come before the dark vision
        // ones. A false flag adds nothing for that group.
        super(context, R.style.Theme_NightGuideDialog);
        setHost(host);
        if (nightModeAi) {
            addGuideGroup(GuideType.AI_PORTRAIT, context.getResources(),
                    R.array.ai_portrait_guide_titles, R.array.ai_portrait_guide_descriptions,
                    R.array.ai_portrait_guide_images, R.array.ai_portrait_guide_bgs,
                    R.array.ai_portrait_guide_bgs_reverse, R.array.ai_portrait_guide_bgs_land,
                    R.array.ai_portrait_guide_bgs_land_reverse,
                    R.array.ai_portrait_guide_videos);
        }
        if (nightModeTripod) {
            addGuideGroup(GuideType.TRIPOD, context.getResources(),
                    R.array.tripod_guide_titles, R.array.tripod_guide_descriptions,
                    R.array.tripod_guide_images, R.array.tripod_guide_bgs,
                    R.array.tripod_guide_bgs_reverse, R.array.tripod_guide_bgs_land,
                    R.array.tripod_guide_bgs_land_reverse, R.array.tripod_guide_videos);
        }
        if (nightModeVision) {
            addGuideGroup(GuideType.DARK_VISION, context.getResources(),
                    R.array.dark_vision_guide_titles, R.array.dark_vision_guide_descriptions,
                    R.array.dark_vision_guide_images, R.array.dark_vision_guide_bgs,
                    R.array.dark_vision_guide_bgs_reverse, R.array.dark_vision_guide_bgs_land,
                    R.array.dark_vision_guide_bgs_land_reverse,
                    R.array.dark_vision_guide_videos);
        }
    }

    /**
     * Picks the background array by orientation: 0 uses bgResIds, 180 the reverse set, 270 the
     * landscape set and 90 the landscape reverse set. Any other orientation leaves bgId at -1, so
     * neither the tip nor the background changes.
     */
    private void updateBackground() {
        if (context == null) return;
        int bgId = -1;
        GuideType type = null;
        if (orientation == 0) {
            bgId = bgResIds.get(pageIndex);
        } else if (orientation == 180) {
            bgId = bgReverseResIds.get(pageIndex);
        } else if (orientation == 270) {
            bgId = bgLandResIds.get(pageIndex);
        } else if (orientation == 90) {
            bgId = bgLandReverseResIds.get(pageIndex);
        }
        if (bgId != -1 && guideTypes.size() != 0) {
            // The type of the current page chooses the tip: tripod and dark vision pages show
            // their own string, and AI portrait pages hide the tip.
            type = guideTypes.get(pageIndex);
            if (tipTextView != null) {
                if (type == GuideType.TRIPOD) {
                    tipTextView.setText(R.string.night_mode_tripod);
                    tipTextView.setVisibility(View.VISIBLE);
                } else if (type == GuideType.DARK_VISION) {
                    tipTextView.setText(R.string.night_mode_dark_vision);
                    tipTextView.setVisibility(View.VISIBLE);
                } else {
                    tipTextView.setVisibility(View.GONE);
                }
            }
            Drawable background = androidx.core.content.ContextCompat.getDrawable(context, bgId);
            if (background != null) {
                // Portrait orientations use the drawable as it is; landscape decodes the same
                // resource as a bitmap so it can be turned a quarter turn.
                if (orientation % 180 == 0) {
                    getWindow().setBackgroundDrawable(background);

                } else {
                    Bitmap originBitmap = BitmapFactory.decodeResource(context.getResources(), bgId);
                    //rotate bitmap
                    Matrix rotateMatrix = new Matrix();
                    // The default is a clockwise quarter turn, and dark vision and tripod pages at
                    // orientation 90 turn the other way. For example, an AI portrait page at 90
                    // rotates by 90, a tripod page at 90 by -90, and any page at 270 by 90.
                    float rotate = 90;
                    if ((type == GuideType.DARK_VISION || type == GuideType.TRIPOD) && orientation == 90) {
                        rotate = -90;
                    }
                    rotateMatrix.postRotate(rotate);
                    // With a ±90 degree matrix, the new bitmap swaps width and height; the last
                    // argument filters the pixels while rotating.
                    Bitmap rotateBitmap = Bitmap.createBitmap(originBitmap, 0, 0,
                            originBitmap.getWidth(), originBitmap.getHeight(),
                            rotateMatrix, true);
                    BitmapDrawable rotateDrawable = new BitmapDrawable(context.getResources(), rotateBitmap);
                    getWindow().setBackgroundDrawable(rotateDrawable);
                }
            }
        }
    }

    private void updateTipLayout() {
        if(tipTextView == null) {
            return;
        }

        // Each branch removes the opposite rule, so a rule already on the params, such as one from
        // the layout file, cannot leave the tip both above and below the content. Margins are
        // pixels: 54 on top when below the content at 180, 44 underneath when above it at 0, and
        // 18 on top in landscape, where neither rule applies.
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams)tipTextView.getLayoutParams();
        if (orientation == 180) {
            layoutParams.removeRule(RelativeLayout.ABOVE);
            layoutParams.addRule(RelativeLayout.BELOW,R.id.layout_content);
            layoutParams.setMargins(0, 54, 0, 0);
        } else if (orientation == 0) {
            layoutParams.removeRule(RelativeLayout.BELOW);
            layoutParams.addRule(RelativeLayout.ABOVE,R.id.layout_content);
            layoutParams.setMargins(0, 0, 0, 44);
        } else {
            layoutParams.removeRule(RelativeLayout.ABOVE);
            layoutParams.removeRule(RelativeLayout.BELOW);
            layoutParams.setMargins(0, 18, 0, 0);
        }
    }

    @Override
    protected void updatePage() {
        if (orientation % 180 != 0 && titleView != null && descView != null) {
            titleView.setText(titles.get(pageIndex));
            descView.setText(descriptions.get(pageIndex));
        }
        updateNextButtonText(titles.size());
        startVideoIfNeeded();
        updateBackground();
    }

    private void startVideoIfNeeded() {
        // A nonzero video id on the current page starts every collected video, not only this
        // page's; a zero id, which loadResourceIds stores for entries that are not resources,
        // starts nothing.
        if (videoResIds.get(pageIndex) != 0) {
            startVideos();
        }
    }

    @Override
    protected int getLayoutRes() {
        // Orientations 0 and 180 use the portrait layout, and 90 and 270 the landscape one.
        return orientation % 180 == 0 ? R.layout.dialog_night : R.layout.dialog_night_land;
    }

    @Override
    protected int getContentWidth() {
        return 0;
    }

    @Override
    protected int getContentHeight() {
        return 0;
    }

    @Override
    protected void updateContentView() {
        View view = LayoutInflater.from(context).inflate(getLayoutRes(), null);
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        setupContent(view);
    }

    @Override
    protected void setupContent(View root) {
        // Lays the window out edge to edge and hides the status bar; the insets controller is
        // checked because Window can return null for it.
        getWindow().setDecorFitsSystemWindows(false);
        if (getWindow().getInsetsController() != null) {
            getWindow().getInsetsController().hide(WindowInsets.Type.statusBars());
        }
        getWindow().setGravity(Gravity.CENTER);
        RotateLayout mRotateLayout = (RotateLayout) root.findViewById(R.id.portrait_rotatelayout);
        mRotateLayout.setOrientation(orientation, false);
        // Landscape layouts carry one title and description pair outside the pages, which
        // updatePage fills for the current page.
        if (orientation % 180 != 0) {
            titleView = (TextView)root.findViewById(R.id.tv_title);
            titleView.setVisibility(View.VISIBLE);
            descView = (TextView)root.findViewById(R.id.tv_desc);
            descView.setVisibility(View.VISIBLE);
        }

        tipTextView = (TextView) mRotateLayout.findViewById(R.id.tutorial_toast);
        // Positions the tip for the current orientation before updatePage sets its text and
        // visibility.
        updateTipLayout();
        setupNextButton(root, titles.size());
        setupSkipButton(root);
        // With one page or none there is nothing to skip, so the skip view is hidden.
        if (titles.size() <= 1) {
            ((TextView) root.findViewById(R.id.tv_skip)).setVisibility(View.GONE);
        }
        setupPoints(root, titles.size());
        // Every page shares the mix_item_page layout, and the array length equals the page count.
        int[] layoutIds = new int[titles.size()];
        for (int i = 0; i < titles.size(); i++) {
            layoutIds[i] = R.layout.mix_item_page;
        }
        setupPages(root, layoutIds);
        // Runs after setupPages so that the video list exists before startVideoIfNeeded reads it.
        updatePage();
        // The cast fails if the context is not a CameraActivity; that exception, like any other
        // here, is only logged, and the window keeps its brightness.
        try {
            float brightness = ((CameraActivity)context).getBrightnessLevel();
            Window window = this.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.screenBrightness = brightness;
            window.setAttributes(layoutParams);
        } catch (Exception e) {
            Log2.error(LOG, "Set brightness fail :", e);
        }
    }

    @Override
    protected void setupPages(View root, int[] pageLayouts) {
        viewPager = root.findViewById(R.id.view_page);
        viewPager.setAdapter(new GuidePagerAdapter(pageLayouts, pageViews));
        viewPager.addOnPageChangeListener(new PageChangeListener());
        viewPager.setCurrentItem(pageIndex);
        pageViews.clear();
        LayoutInflater inflater = LayoutInflater.from(context);
        videoViews = new ArrayList<>();
        for (int i = 0; i < titles.size(); i++) {
            View page = inflater.inflate(pageLayouts[i], null);
            ImageView ivGuide = page.findViewById(R.id.iv_guide);
            FastVideoView mvGuide1 = page.findViewById(R.id.fv_guide_1);
            FastVideoView mvGuide2 = page.findViewById(R.id.fv_guide_2);
            mvGuide2.setVisibility(View.GONE);
            TextView title = page.findViewById(R.id.tv_title);
            TextView desc = page.findViewById(R.id.tv_desc);
            // Portrait pages carry their own text; landscape pages hide it because the dialog's
            // shared views show it.
            if (orientation % 180 == 0) {
                title.setVisibility(View.VISIBLE);
                desc.setVisibility(View.VISIBLE);
                title.setText(titles.get(i));
                desc.setText(descriptions.get(i));
            } else {
                title.setVisibility(View.GONE);
                desc.setVisibility(View.GONE);
            }
            if (imageResIds.get(i) != 0) {
                ivGuide.setVisibility(View.VISIBLE);
                ivGuide.setScaleType(ImageView.ScaleType.FIT_START);
                mvGuide1.setVisibility(View.GONE);
                ivGuide.setImageResource(imageResIds.get(i));
            } else {
                ivGuide.setVisibility(View.GONE);
                mvGuide1.setVisibility(View.VISIBLE);
                int videoResId = videoResIds.get(i);
                // Builds an android.resource URI from the package name and the raw resource id;
                // for id 42, the path ends in /42.
                mvGuide1.setVideoURI(Uri.parse(
                        "android.resource://" + context.getPackageName() + "/" + videoResId));
                // Once prepared, the player is started and at once paused, so it waits at the
                // start until startVideos runs.
                mvGuide1.setOnPreparedListener((player) -> {
                    primeMediaPlayer(player);
                });
                // Restarting on completion makes each guide video loop.
                mvGuide1.setOnCompletionListener((player) -> {
                    player.start();
                });
                // Only video pages are collected, so startVideos and stopVideos never touch image
                // pages.
                videoViews.add(mvGuide1);
            }
            pageViews.add(page);
        }
    }

    private static void primeMediaPlayer(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        mediaPlayer.pause();
    }

    /**
     * Appends one group of pages. One GuideType entry is added per title, so guideTypes stays the
     * same size as titles. For a group of 3 titles, 3 entries of the given type are added, and
     * each of the six resource arrays is expected to hold 3 ids.
     */
    private void addGuideGroup(GuideType type, Resources res, int titleId,
                               int descriptionId, int imageId,
                               int bgId, int bgReverseId, int bgLandId,
                               int bgLandReverseId, int videoId) {
        String[] titleList = res.getStringArray(titleId);
        String[] descriptionList= res.getStringArray(descriptionId);
        List<String> titles = Arrays.asList(titleList);
        List<String> descs = Arrays.asList(descriptionList);
        this.titles.addAll(titles);
        this.descriptions.addAll(descs);
        for (String ignored : titles) {
            guideTypes.add(type);
        }
        loadResourceIds(res, imageId, imageResIds);
        loadResourceIds(res, bgId, bgResIds);
        loadResourceIds(res, bgReverseId, bgReverseResIds);
        loadResourceIds(res, bgLandId, bgLandResIds);
        loadResourceIds(res, bgLandReverseId, bgLandReverseResIds);
        loadResourceIds(res, videoId, videoResIds);
    }

    /**
     * Reads each entry's resource id, storing 0 for an entry that is not a resource reference. Ids
     * collect in a local list and are added at the end, so an exception while reading leaves dest
     * unchanged; the finally block recycles the TypedArray either way.
     */
    private void loadResourceIds(Resources res, int arrayId, List<Integer> dest) {
        TypedArray typedArray = null;
        try {
            typedArray = res.obtainTypedArray(arrayId);
            List<Integer> ids = new LinkedList<>();
            for (int i = 0; i < typedArray.length(); i++) {
                ids.add(typedArray.getResourceId(i, 0));
            }
            dest.addAll(ids);
        } finally {
            if (typedArray != null) {
                typedArray.recycle();
            }
        }
    }

    private void startVideos() {
        // Starts every collected video, whichever page is showing.
        for (FastVideoView view : videoViews) {
            view.start();
        }
    }

    private void stopVideos() {
        for (FastVideoView view : videoViews) {
            view.stopPlayback();
        }
    }

    @Override
    public void dismiss() {
        if (context instanceof CameraActivity && isRegisteredWithCamera()) {
            ((CameraActivity) context).getDialogManager().removeListener(this);
        }
        stopVideos();
        super.dismiss();
    }
}
