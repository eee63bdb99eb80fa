package com.android.camera.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.hmdglobal.app.camera.R;

import androidx.viewpager.widget.ViewPager;

import com.android.camera.CameraActivity;
import com.android.camera.ScreenBrightnessController;
import com.warnyul.android.widget.FastVideoView;

import logging.Log2;

import java.util.ArrayList;
import java.util.HashMap;

import app.camera.defaults.SettingsStore;
import app.camera.util.BaseActivity;
import app.camera3.AppHolder;
import app.camera3.FeatureFlags;

/**
 * Full-screen onboarding pager of new camera features. Which pages show depends on feature flags,
 * on launch extras and, at app start, on per-page keys in the settings store. It ends by finishing
 * or by relaunching CameraActivity.
 */
public class WhatsNewPage extends BaseActivity {
    private static Log2.LogTag log;

    /**
     * Page ids are static and loaded once per process by loadPageIds; until then they hold the
     * defaults 0..7 set below.
     */
    private static boolean resourcesLoaded;
    private static int nightModePageId;
    private static int tripodPageId;
    private static int darkVisionPageId;
    private static int aiPortraitPageId;
    private static int hdrPlusPageId;
    private static int moreSettingsPageId;
    private static int manualControlsPageId;
    private static int flashShotPageId;
    /**
     * Fixed count used by hasUnseenPages and markPagesSeen; the whats_new_page_keys array must
     * have at least this many entries, since index i is read directly.
     */
    private static int pageCount;

    static {
        log = new Log2.LogTag("WhatsNewPage");
        resourcesLoaded = false;
        nightModePageId = 0;
        tripodPageId = 1;
        darkVisionPageId = 2;
        aiPortraitPageId = 3;
        hdrPlusPageId = 4;
        moreSettingsPageId = 5;
        manualControlsPageId = 6;
        flashShotPageId = 7;
        pageCount = 8;
    }

    private LinearLayout agendaPointGroup;
    private LinearLayout pointGroup;
    private Button nextButton;
    private SettingsStore prefs;
    private ViewPager viewPager;
    private View whitePoint;
    private int pointStep;
    private boolean launchFromSecure;
    private boolean launchWhileAppStart;
    private int sourceCameraId;
    private int sourceModuleId;
    private String[] pageTitles;
    private String[] pageHints;
    private int[] pageImages;
    private int[] pageIcons;
    private int[] pageVideos;
    private int[] videoSizeRatios;
    private int videoSizeRatioDefault;
    private HashMap<Integer, FastVideoView> videoViews;
    private final ArrayList<View> pageViews;
    private ImageButton agendaButton;
    private RelativeLayout agendaLayout;
    private RelativeLayout viewPageLayout;
    private boolean agendaVisible;
    private int currentPage;
    private ScreenBrightnessController screenBrightnessController;

    public WhatsNewPage() {
        this.launchFromSecure = false;
        this.launchWhileAppStart = false;
        this.sourceCameraId = -1;
        this.sourceModuleId = -1;
        this.videoViews = new HashMap<Integer, FastVideoView>();
        this.pageViews = new ArrayList<View>();
        this.agendaVisible = false;
        this.currentPage = 0;
    }

    static RelativeLayout getAgendaLayout(final WhatsNewPage page) {
        return page.agendaLayout;
    }

    static int getCurrentPage(final WhatsNewPage page) {
        return page.currentPage;
    }

    static int getPointStep(final WhatsNewPage page) {
        return page.pointStep;
    }

    static HashMap getVideoViews(final WhatsNewPage page) {
        return page.videoViews;
    }

    static RelativeLayout getViewPageLayout(final WhatsNewPage page) {
        return page.viewPageLayout;
    }

    static View getWhitePoint(final WhatsNewPage page) {
        return page.whitePoint;
    }

    static void setAgendaVisible(final WhatsNewPage page, final boolean agendaVisible) {
        page.agendaVisible = agendaVisible;
    }

    static void setCurrentPage(final WhatsNewPage page, final int currentPage) {
        page.currentPage = currentPage;
    }

    /**
     * Returns true if page n counts as already seen. The page's own key marks it seen. Once the
     * global "pref_camera_whats_new_pag_key" exists, every page with id <= manualControlsPageId is
     * also skipped, so only later pages can still be unseen.
     */
    protected static boolean shouldSkipPage(final SettingsStore settingsStore, final int n, final String s) {
        final boolean x = settingsStore.isSet("default_scope", s);
        if (settingsStore.isSet("default_scope", "pref_camera_whats_new_pag_key") && !x && n <= WhatsNewPage.manualControlsPageId) {
            Log2.write(WhatsNewPage.log, "Special case, hide some pages");
            return true;
        }
        return x;
    }

    /**
     * Maps a page id to its feature flag. Night mode always shows. Tripod and AI portrait each
     * need two flags. Any id not listed returns false. Ids must already be loaded, or the defaults
     * are compared.
     */
    protected static boolean isPageSupported(final int n) {
        boolean b = true;
        if (n == WhatsNewPage.nightModePageId) {
            b = true;
        } else if (n == WhatsNewPage.tripodPageId) {
            if (!FeatureFlags.getInstance().isSupported("com.hmdglobal.feature.camera.NIGHT_TRIPOD_SUPPORTED") || !FeatureFlags.getInstance().isSupported("com.hmdglobal.feature.camera.PROCESS_NIGHT_IN_HAL")) {
                b = false;
            }
        } else if (n == WhatsNewPage.darkVisionPageId) {
            b = FeatureFlags.getInstance().isSupported("com.hmdglobal.feature.camera.NIGHT_DARK_VISION_SUPPORTED");
        } else if (n == WhatsNewPage.aiPortraitPageId) {
            if (!FeatureFlags.getInstance().isSupported("com.hmdglobal.feature.camera.NIGHT_IN_HAL_YUV_OUTPUT_SUPPORTED") || !FeatureFlags.getInstance().isSupported("com.hmdglobal.feature.camera.AI_SUPER_PORTRAIT_SUPPORTED")) {
                b = false;
            }
        } else if (n == WhatsNewPage.hdrPlusPageId) {
            b = FeatureFlags.getInstance().isSupported("com.hmdglobal.feature.camera.RAW_HDR_SUPPORTED");
        } else if (n == WhatsNewPage.moreSettingsPageId) {
            b = FeatureFlags.getInstance().isSupported("com.hmdglobal.feature.camera.ENABLE_MORE_SETTING");
        } else if (n == WhatsNewPage.manualControlsPageId) {
            b = FeatureFlags.getInstance().isSupported("com.hmdglobal.feature.camera.MANUAL_IMAGE_ADJUSTMENT_SUPPORTED");
        } else {
            if (n != WhatsNewPage.flashShotPageId) {
                return false;
            }
            // Flash shot needs this flag to hold a specific value, not merely be supported.
            b = FeatureFlags.getInstance().hasValue("com.hmdglobal.feature.camera.FLASH_SHOT_MODE_SUPPORTED", 1001);
        }
        return b;
    }

    /**
     * Videos are released before leaving. The secure path hands control to launchCameraActivity,
     * which finishes this activity itself.
     */
    private void finishAndExit() {
        Log2.write(WhatsNewPage.log, "finish");
        this.releaseVideoViews();
        this.setResult(-1);
        if (this.launchFromSecure) {
            Log2.write(WhatsNewPage.log, "finish WhatsNewPage, start camera activity");
            this.launchCameraActivity();
        } else {
            Log2.write(WhatsNewPage.log, "finish WhatsNewPage, return to camera activity");
            this.finish();
        }
        Log2.write(WhatsNewPage.log, "finish X");
    }

    private TypedArray getPageIcons() {
        return this.getResources().obtainTypedArray(com.hmdglobal.app.camera.R.array.whats_new_page_icons);
    }

    private TypedArray getPageImages() {
        return this.getResources().obtainTypedArray(com.hmdglobal.app.camera.R.array.whats_new_page_images);
    }

    private TypedArray getPageVideos() {
        return this.getResources().obtainTypedArray(com.hmdglobal.app.camera.R.array.whats_new_page_videos);
    }

    private int[] getVideoSizeRatios() {
        return this.getResources().getIntArray(com.hmdglobal.app.camera.R.array.whats_new_page_videos_size_ratio);
    }

    /**
     * Runs only once per process. Resource values replace the static defaults, so later calls with
     * other Resources are ignored.
     */
    protected static void loadPageIds(final Resources resources) {
        if (WhatsNewPage.resourcesLoaded) {
            return;
        }
        WhatsNewPage.nightModePageId = resources.getInteger(com.hmdglobal.app.camera.R.integer.whats_new_page_id_01_night_mode);
        WhatsNewPage.tripodPageId = resources.getInteger(com.hmdglobal.app.camera.R.integer.whats_new_page_id_02_tripod);
        WhatsNewPage.darkVisionPageId = resources.getInteger(com.hmdglobal.app.camera.R.integer.whats_new_page_id_03_dark_vision);
        WhatsNewPage.aiPortraitPageId = resources.getInteger(com.hmdglobal.app.camera.R.integer.whats_new_page_id_04_aiportrait);
        WhatsNewPage.hdrPlusPageId = resources.getInteger(com.hmdglobal.app.camera.R.integer.whats_new_page_id_05_hdr_plus);
        WhatsNewPage.moreSettingsPageId = resources.getInteger(com.hmdglobal.app.camera.R.integer.whats_new_page_id_06_more_settings);
        WhatsNewPage.manualControlsPageId = resources.getInteger(com.hmdglobal.app.camera.R.integer.whats_new_page_id_07_manual_controls);
        WhatsNewPage.flashShotPageId = resources.getInteger(com.hmdglobal.app.camera.R.integer.whats_new_page_id_08_flash_shot);
        WhatsNewPage.resourcesLoaded = true;
    }

    private void onSkipClicked(final View view) {
        this.finishAndExit();
    }

    /**
     * n is the number of shown pages. Next on the last page (currentPage == n - 1) finishes
     * instead of paging.
     */
    private void onNextClicked(final int n, final View view) {
        final int n2 = this.currentPage + 1;
        if (n2 >= n) {
            this.finishAndExit();
        } else {
            this.viewPager.setCurrentItem(n2);
        }
    }

    /**
     * Starts and immediately pauses, so a freshly prepared video sits paused. onPageSelected
     * starts the video of the selected page.
     */
    private static void prepareVideo(final MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        mediaPlayer.pause();
    }

    /**
     * Used as the completion listener, so each video restarts when it ends and keeps looping.
     */
    private static void startVideo(final MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    /**
     * Relaunches the camera and passes back the source camera and module ids read in
     * onCreateTasks. Both are -1 when the extras were absent.
     */
    private void launchCameraActivity() {
        Log2.write(WhatsNewPage.log, "launch camera activity E");
        final Intent intent = new Intent(this, CameraActivity.class);
        intent.setFlags(268468224);
        intent.putExtra("launch_from_secure", true);
        intent.putExtra("source_camera_id", this.sourceCameraId);
        intent.putExtra("source_module_id", this.sourceModuleId);
        Log2.write(WhatsNewPage.log, "launchCameraActivity with mSourceCameraId = " + this.sourceCameraId + ", mSourceModuleId = " + this.sourceModuleId);
        this.startActivity(intent);
        this.finish();
        Log2.write(WhatsNewPage.log, "launch camera activity X");
    }

    /**
     * False whenever the feature flag is off. Otherwise the index i doubles as page id and key
     * index. A page counts only if supported and not skipped.
     */
    public static boolean hasUnseenPages(final SettingsStore settingsStore, final Resources resources) {
        if (!FeatureFlags.getInstance().isSupported("com.hmdglobal.feature.camera.WHATS_NEW_PAGE_SUPPORTED")) {
            return false;
        }
        // Must run before isPageSupported and shouldSkipPage, which compare against the loaded
        // ids.
        loadPageIds(resources);
        final String[] stringArray = resources.getStringArray(com.hmdglobal.app.camera.R.array.whats_new_page_keys);
        for (int i = 0; i < WhatsNewPage.pageCount; ++i) {
            if (isPageSupported(i) && !shouldSkipPage(settingsStore, i, stringArray[i])) {
                return true;
            }
        }
        return false;
    }

    private void releaseVideoViews() {
        for (final Integer n : this.videoViews.keySet()) {
            this.videoViews.get(n).stopPlayback();
        }
    }

    /**
     * Writes the key only for supported pages, then writes the global key that makes
     * shouldSkipPage hide every page up to manualControlsPageId.
     */
    public static void markPagesSeen(final SettingsStore settingsStore, final Resources resources) {
        final String[] stringArray = resources.getStringArray(com.hmdglobal.app.camera.R.array.whats_new_page_keys);
        for (int i = 0; i < WhatsNewPage.pageCount; ++i) {
            if (isPageSupported(i)) {
                settingsStore.set("default_scope", stringArray[i], 2);
            }
        }
        settingsStore.set("default_scope", "pref_camera_whats_new_pag_key", 2);
    }

    @Override
    protected void onPauseTasks() {
        super.onPauseTasks();
        // The controller is created only at the end of onCreateTasks and nulled in onDestroyTasks,
        // hence the null checks.
        if (this.screenBrightnessController != null) {
            Log2.write(WhatsNewPage.log, "mScreenBrightnessController onPause");
            this.screenBrightnessController.onPause();
        }
    }

    @Override
    protected void onResumeTasks() {
        super.onResumeTasks();
        if (this.screenBrightnessController != null) {
            Log2.write(WhatsNewPage.log, "mScreenBrightnessController onResume");
            this.screenBrightnessController.onResume(this);
        }
    }

    /**
     * Two passes over the order array: first count the shown pages, then fill arrays of exactly
     * that size. whats_new_page_order maps display position to page id. Titles, hints, images,
     * icons, videos and ratios are indexed by page id, while the output arrays are indexed by
     * display position. Example: order {2,0} with both shown gives pageTitles = {titles[2],
     * titles[0]}.
     */
    protected void loadPageArrays() {
        Log2.write(WhatsNewPage.log, "generate arrays.");
        final int[] intArray = this.getResources().getIntArray(com.hmdglobal.app.camera.R.array.whats_new_page_order);
        final String[] stringArray = this.getResources().getStringArray(com.hmdglobal.app.camera.R.array.whats_new_page_titles);
        final String[] stringArray2 = this.getResources().getStringArray(com.hmdglobal.app.camera.R.array.whats_new_page_hints);
        final String[] stringArray3 = this.getResources().getStringArray(com.hmdglobal.app.camera.R.array.whats_new_page_keys);
        int count = 0;
        for (int j = 0; j < stringArray.length; ++j) {
            if (this.shouldShowPage(this.prefs, intArray[j], stringArray3)) {
                ++count;
            }
        }
        this.pageTitles = new String[count];
        this.pageHints = new String[count];
        this.pageImages = new int[count];
        this.pageIcons = new int[count];
        this.pageVideos = new int[count];
        this.videoSizeRatios = new int[count];
        TypedArray pageImages = null;
        TypedArray pageIcons = null;
        TypedArray pageVideos = null;
        try {
            pageImages = this.getPageImages();
            pageIcons = this.getPageIcons();
            pageVideos = this.getPageVideos();
            final int[] ratios = this.getVideoSizeRatios();
            int index = 0;
            for (int j = 0; j < stringArray.length; ++j) {
                if (this.shouldShowPage(this.prefs, intArray[j], stringArray3)) {
                    final int page = intArray[j];
                    this.pageTitles[index] = stringArray[page];
                    this.pageHints[index] = stringArray2[page];
                    // A missing entry yields 0, which setupViewPager reads as "no image" or "no
                    // video".
                    this.pageImages[index] = pageImages.getResourceId(page, 0);
                    this.pageIcons[index] = pageIcons.getResourceId(page, 0);
                    this.pageVideos[index] = pageVideos.getResourceId(page, 0);
                    this.videoSizeRatios[index] = ratios[page];
                    ++index;
                    Log2.write(WhatsNewPage.log, "page " + stringArray[page] + " added.");
                }
            }
        } finally {
            if (pageIcons != null) {
                pageIcons.recycle();
            }
            if (pageImages != null) {
                pageImages.recycle();
            }
            if (pageVideos != null) {
                pageVideos.recycle();
            }
        }
        Log2.write(WhatsNewPage.log, this.pageImages.length + " items are generated.");
    }

    /**
     * n is the number of shown pages. The first item gets the top point and the last gets the
     * bottom point. A lone page gets the single point. Middle items keep the layout's own point.
     */
    protected void buildAgendaItems(final int n) {
        this.agendaPointGroup = (LinearLayout) this.findViewById(com.hmdglobal.app.camera.R.id.agenda_point_group);
        this.agendaPointGroup.removeAllViews();
        final LayoutInflater from = LayoutInflater.from(this);
        for (int i = 0; i < n; ++i) {
            final View inflate = from.inflate(com.hmdglobal.app.camera.R.layout.whats_new_page_agenda_item, this.agendaPointGroup, false);
            ((TextView) inflate.findViewById(R.id.title)).setText(this.pageTitles[i]);
            ((ImageView) inflate.findViewById(R.id.icon)).setImageResource(this.pageIcons[i]);
            if (i == 0 && n == 1) {
                ((ImageView) inflate.findViewById(com.hmdglobal.app.camera.R.id.point)).setImageResource(com.hmdglobal.app.camera.R.drawable.whats_new_page_icon_point_single);
            } else if (i == 0) {
                ((ImageView) inflate.findViewById(com.hmdglobal.app.camera.R.id.point)).setImageResource(com.hmdglobal.app.camera.R.drawable.whats_new_page_icon_point_top);
            } else if (i == n - 1) {
                ((ImageView) inflate.findViewById(com.hmdglobal.app.camera.R.id.point)).setImageResource(com.hmdglobal.app.camera.R.drawable.whats_new_page_icon_point_bottom);
            }
            this.agendaPointGroup.addView(inflate);
        }
    }

    /**
     * On the first call pointStep is still 0, so the white point starts at margin 0 whatever
     * currentPage is.
     */
    protected void buildPointIndicator(final int n) {
        this.pointGroup = (LinearLayout) this.findViewById(com.hmdglobal.app.camera.R.id.point_group);
        this.whitePoint = this.findViewById(com.hmdglobal.app.camera.R.id.white_point);
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.whitePoint.getLayoutParams();
        layoutParams.leftMargin = this.pointStep * this.currentPage;
        this.whitePoint.setLayoutParams(layoutParams);
        this.pointGroup.removeAllViews();
        final int dimensionPixelSize = this.getResources().getDimensionPixelSize(com.hmdglobal.app.camera.R.dimen.guide_point_size);
        final int dimensionPixelSize2 = this.getResources().getDimensionPixelSize(com.hmdglobal.app.camera.R.dimen.guide_point_margin_left);
        for (int i = 0; i < n; ++i) {
            final View view = new View(this);
            view.setBackgroundResource(com.hmdglobal.app.camera.R.drawable.shape_point_dark_gray);
            final LinearLayout.LayoutParams layout_Params = new LinearLayout.LayoutParams(dimensionPixelSize, dimensionPixelSize);
            // Only dots after the first get a left margin, so pointStep is dot size plus margin.
            // Example: size 12 px and margin 8 px give a step of 20 px.
            if (i > 0) {
                layout_Params.leftMargin = dimensionPixelSize2;
            }
            view.setLayoutParams(layout_Params);
            this.pointGroup.addView(view);
        }
        // With zero or one page the indicator is hidden and pointStep keeps its previous value.
        if (n > 1) {
            this.pointStep = dimensionPixelSize + dimensionPixelSize2;
        } else {
            this.pointGroup.setVisibility(View.INVISIBLE);
            this.whitePoint.setVisibility(View.INVISIBLE);
        }
    }

    protected void bindSkipButton() {
        ((TextView) this.findViewById(com.hmdglobal.app.camera.R.id.tv_skip)).setOnClickListener(view -> {
            this.onSkipClicked(view);
        });
    }

    protected void bindNextButton(final int n) {
        (this.nextButton = (Button) this.findViewById(com.hmdglobal.app.camera.R.id.button_next)).setOnClickListener(view -> {
            this.onNextClicked(n, view);
        });
    }

    protected void buildPageLayouts() {
        final int[] array = new int[this.pageImages.length];
        for (int i = 0; i < this.pageImages.length; ++i) {
            array[i] = com.hmdglobal.app.camera.R.layout.background_item_page;
        }
        this.setupViewPager(array);
    }

    /**
     * The adapter is given pageViews, which is then cleared and refilled below; the adapter
     * receives that list object, not a snapshot.
     */
    protected void setupViewPager(final int[] array) {
        this.viewPager = (ViewPager) this.findViewById(com.hmdglobal.app.camera.R.id.view_page);
        this.viewPager.setAdapter(new GuidePagerAdapter(array, this.pageViews));
        this.viewPager.addOnPageChangeListener(new PageChangeListener());
        this.viewPager.setCurrentItem(this.currentPage);
        this.pageViews.clear();
        final LayoutInflater from = LayoutInflater.from(this);
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final int widthPixels = displayMetrics.widthPixels;
        this.videoSizeRatioDefault = this.getResources().getInteger(com.hmdglobal.app.camera.R.integer.whats_new_page_video_size_ratio_default);
        // videoViews is keyed by display position, matching the ViewPager position that
        // onPageSelected uses.
        for (int i = 0; i < this.pageImages.length; ++i) {
            final View inflate = from.inflate(array[i], null);
            final RelativeLayout relativeLayout = (RelativeLayout) inflate.findViewById(com.hmdglobal.app.camera.R.id.iv_background);
            final ImageView imageView = (ImageView) inflate.findViewById(com.hmdglobal.app.camera.R.id.iv_guide);
            final FastVideoView value = (FastVideoView) inflate.findViewById(com.hmdglobal.app.camera.R.id.fv_guide_1);
            final TextView textView = (TextView) inflate.findViewById(com.hmdglobal.app.camera.R.id.tv_title);
            textView.setVisibility(View.VISIBLE);
            textView.setText(this.pageTitles[i]);
            final TextView textView2 = (TextView) inflate.findViewById(com.hmdglobal.app.camera.R.id.tv_desc);
            textView2.setVisibility(View.VISIBLE);
            textView2.setText(this.pageHints[i]);
            final ImageView imageView2 = imageView;
            imageView2.setVisibility(View.VISIBLE);
            if (this.pageImages[i] != 0) {
                imageView2.setImageResource(this.pageImages[i]);
            }
            value.setVisibility(8);
            if (this.pageVideos[i] != 0) {
                imageView2.setVisibility(8);
                value.setVisibility(View.VISIBLE);
                final int n = this.pageVideos[i];
                final int n2 = this.videoSizeRatios[i];
                final String string = "android.resource://" + this.getPackageName() + "/" + n;
                final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(this, Uri.parse(string));
                // 19: video height, 18: video width
                final int int1 = Integer.parseInt(mediaMetadataRetriever.extractMetadata(19));
                final int int2 = Integer.parseInt(mediaMetadataRetriever.extractMetadata(18));
                try {
                    mediaMetadataRetriever.release();
                } catch (final Exception e) {
                    Log2.write(WhatsNewPage.log, "release retriever failed: " + e);
                }
                // Scales the video width to the screen width by ratio / default and keeps the
                // aspect ratio. Example: 1080 px screen, ratio 80 and default 100 give width 864.
                // A 1280 x 720 video then gets height 720 * 864 / 1280 = 486. The guard avoids
                // dividing by zero.
                if (this.videoSizeRatioDefault != 0 && int2 != 0) {
                    final int n3 = widthPixels * n2 / this.videoSizeRatioDefault;
                    final int n4 = int1 * n3 / int2;
                    // Only shrinks. If the scaled width is not smaller than the video width, the
                    // layout's own size is kept.
                    if (n3 < int2) {
                        Log2.write(WhatsNewPage.log, "set video size to " + n3 + " x " + n4 + " (" + n2 + " / " + this.videoSizeRatioDefault + ")");
                        value.setLayoutParams(new RelativeLayout.LayoutParams(n3, n4));
                    } else {
                        Log2.write(WhatsNewPage.log, "do not setLayoutParams");
                    }
                }
                value.setVideoURI(Uri.parse(string));
                value.setOnPreparedListener(mediaPlayer -> {
                    WhatsNewPage.prepareVideo(mediaPlayer);
                    if (this.videoViews.get(this.currentPage) == value) {
                        mediaPlayer.start();
                    }
                });
                value.setOnCompletionListener(mediaPlayer2 -> {
                    WhatsNewPage.startVideo(mediaPlayer2);
                });
                this.videoViews.put(i, value);
            }
            this.pageViews.add(inflate);
        }
    }

    /**
     * Unsupported pages never show. The seen check applies only when launched at app start;
     * otherwise every supported page is shown.
     */
    protected boolean shouldShowPage(final SettingsStore settingsStore, final int n, final String[] array) {
        return isPageSupported(n) && (!this.launchWhileAppStart || !shouldSkipPage(settingsStore, n, array[n]));
    }

    /**
     * n is the page count. The last page shows the finish label, the others show next.
     */
    protected void updateNextButtonText(final int n) {
        if (this.currentPage == n - 1) {
            this.nextButton.setText(this.getResources().getString(com.hmdglobal.app.camera.R.string.pro_mode_tutorial_btn_finish));
        } else {
            this.nextButton.setText(this.getResources().getString(com.hmdglobal.app.camera.R.string.startup_dialog_button_next));
        }
    }

    protected void updateNextButton() {
        this.updateNextButtonText(this.pageTitles.length);
    }

    @Override
    public void onBackPressed() {
        Log2.write(WhatsNewPage.log, "finish : on back pressed");
        // Back leaves only while agendaVisible is false. Once the agenda button has been pressed
        // it is set true, and back is ignored.
        if (!this.agendaVisible) {
            this.setResult(-2);
            super.onBackPressed();
        }
    }

    @Override
    public void onCreateTasks(final Bundle bundle) {
        Log2.write(WhatsNewPage.log, "create");
        this.setContentView(com.hmdglobal.app.camera.R.layout.activity_whats_new_page);
        this.prefs = AppHolder.getInstance().getSettingsStore();
        this.launchFromSecure = this.getIntent().getBooleanExtra("launch_from_secure", false);
        this.launchWhileAppStart = this.getIntent().getBooleanExtra("launch_while_app_start", false);
        // The source ids are read only on the secure launch path and stay -1 otherwise.
        if (this.launchFromSecure) {
            this.sourceCameraId = this.getIntent().getIntExtra("source_camera_id", -1);
            this.sourceModuleId = this.getIntent().getIntExtra("source_module_id", -1);
        }
        Log2.write(WhatsNewPage.log, "onCreateTasks: mLaunchFromSecure = " + this.launchFromSecure + ", mSourceCameraId = " + this.sourceCameraId + ", mSourceModuleId = " + this.sourceModuleId);
        // layout stable | layout fullscreen | low profile
        this.getWindow().getDecorView().setSystemUiVisibility(1281);
        this.agendaLayout = (RelativeLayout) this.findViewById(com.hmdglobal.app.camera.R.id.agenda_relative_layout);
        this.viewPageLayout = (RelativeLayout) this.findViewById(com.hmdglobal.app.camera.R.id.view_page_relative_layout);
        (this.agendaButton = (ImageButton) this.findViewById(com.hmdglobal.app.camera.R.id.agenda_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                WhatsNewPage.getAgendaLayout(WhatsNewPage.this).setVisibility(View.GONE);
                WhatsNewPage.getViewPageLayout(WhatsNewPage.this).setVisibility(View.VISIBLE);
                WhatsNewPage.setAgendaVisible(WhatsNewPage.this, true);
            }
        });
        // Order matters. Ids must be loaded before loadPageArrays filters pages. The arrays must
        // exist before the builders read their lengths. bindNextButton must set nextButton before
        // updateNextButton uses it.
        loadPageIds(this.getResources());
        this.loadPageArrays();
        this.buildAgendaItems(this.pageImages.length);
        this.bindNextButton(this.pageImages.length);
        this.bindSkipButton();
        this.buildPointIndicator(this.pageImages.length);
        this.buildPageLayouts();
        this.updateNextButton();
        if (this.screenBrightnessController == null) {
            Log2.write(WhatsNewPage.log, "init ScreenBrightnessController");
            this.screenBrightnessController = ScreenBrightnessController.getInstance();
        }
        Log2.write(WhatsNewPage.log, "create X");
    }

    @Override
    protected void onDestroyTasks() {
        if (this.screenBrightnessController != null) {
            Log2.write(WhatsNewPage.log, "mScreenBrightnessController onDestroy set to null");
            this.screenBrightnessController = null;
        }
        super.onDestroyTasks();
    }

    class PageChangeListener implements ViewPager.OnPageChangeListener
    {
        @Override
        public void onPageSelected(final int currentPage) {
            // Pauses the video of the page being left before currentPage moves. Then it starts the
            // video of the newly selected page, if that page has one.
            if (WhatsNewPage.getVideoViews(WhatsNewPage.this).containsKey(WhatsNewPage.getCurrentPage(WhatsNewPage.this)) && WhatsNewPage.getVideoViews(WhatsNewPage.this).get(WhatsNewPage.getCurrentPage(WhatsNewPage.this)) != null) {
                ((FastVideoView) WhatsNewPage.getVideoViews(WhatsNewPage.this).get(WhatsNewPage.getCurrentPage(WhatsNewPage.this))).pause();
            }
            WhatsNewPage.setCurrentPage(WhatsNewPage.this, currentPage);
            WhatsNewPage.this.updateNextButton();
            if (WhatsNewPage.getVideoViews(WhatsNewPage.this).containsKey(WhatsNewPage.getCurrentPage(WhatsNewPage.this)) && WhatsNewPage.getVideoViews(WhatsNewPage.this).get(WhatsNewPage.getCurrentPage(WhatsNewPage.this)) != null) {
                ((FastVideoView) WhatsNewPage.getVideoViews(WhatsNewPage.this).get(WhatsNewPage.getCurrentPage(WhatsNewPage.this))).start();
            }
        }

        @Override
        public void onPageScrollStateChanged(final int n) {
        }

        @Override
        public void onPageScrolled(final int n, final float n2, final int n3) {
            // Margin is position * step plus the fraction of one step scrolled. Example: step 20,
            // position 1, offset 0.5 gives 30 px.
            final int leftMargin = (int)(WhatsNewPage.getPointStep(WhatsNewPage.this) * n2) + n * WhatsNewPage.getPointStep(WhatsNewPage.this);
            final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) WhatsNewPage.getWhitePoint(WhatsNewPage.this).getLayoutParams();
            layoutParams.leftMargin = leftMargin;
            WhatsNewPage.getWhitePoint(WhatsNewPage.this).setLayoutParams(layoutParams);
        }
    }
}
