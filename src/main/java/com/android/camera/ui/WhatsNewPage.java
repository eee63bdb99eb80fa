/*
 * Activity that shows a pager of feature introduction pages, each with a title, a hint and an
 * image or a repeating video, plus an agenda list and a dot indicator. Static helpers decide which
 * pages exist on this device from feature flags, whether any are still unseen from per-page keys
 * and a global key in the settings store, and mark them seen. onCreateTasks loads the page ids,
 * filters and orders the resource arrays into per-page arrays, then builds the agenda, buttons,
 * dots and pager views from them. Every one of those arrays is indexed by shown position. A page
 * change listener keeps currentPage, the white dot, the next button label and video playback in
 * step, and every exit through skip or next goes through finishAndExit.
 */
package com.android.camera.ui;

import android.app.Activity;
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

public class WhatsNewPage extends BaseActivity {
    private static Log2.LogTag log;

    /**
     * Set once loadPageIds has read the ids from resources; because it is static, the read happens
     * once per process.
     */
    private static boolean resourcesLoaded;
    /**
     * The static defaults 0 to 7 hold until loadPageIds replaces them with resource values;
     * isPageSupported and shouldSkipPage compare page ids against these fields.
     */
    private static int nightModePageId;
    private static int tripodPageId;
    private static int darkVisionPageId;
    private static int aiPortraitPageId;
    private static int hdrPlusPageId;
    private static int moreSettingsPageId;
    private static int manualControlsPageId;
    private static int flashShotPageId;
    /**
     * Number of page ids that hasUnseenPages and markPagesSeen walk, as 0 to pageCount - 1.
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
    /**
     * Pixel distance between neighbouring dots. buildPointIndicator sets it only when more than
     * one page is shown, and onPageScrolled multiplies it by the scroll position.
     */
    private int pointStep;
    private boolean launchFromSecure;
    /**
     * When false, shouldShowPage ignores the seen state, so every supported page is shown.
     */
    private boolean launchWhileAppStart;
    /**
     * Read from the intent only when launched from secure, then passed on to the camera activity;
     * -1 otherwise.
     */
    private int sourceCameraId;
    private int sourceModuleId;
    /**
     * These per-page arrays are indexed by shown position and are all sized by loadPageArrays to
     * the number of shown pages; a 0 in pageImages or pageVideos means that resource is absent.
     */
    private String[] pageTitles;
    private String[] pageHints;
    private int[] pageImages;
    private int[] pageIcons;
    private int[] pageVideos;
    private int[] videoSizeRatios;
    private int videoSizeRatioDefault;
    /**
     * Keyed by shown position; only pages that have a video get an entry.
     */
    private HashMap<Integer, FastVideoView> videoViews;
    /**
     * Inflated page views, handed to the pager adapter and then filled by setupViewPager.
     */
    private final ArrayList<View> pageViews;
    private ImageButton agendaButton;
    private RelativeLayout agendaLayout;
    private RelativeLayout viewPageLayout;
    /**
     * The agenda button sets this to true; while it is true, onBackPressed ignores back presses.
     */
    private boolean agendaVisible;
    /**
     * Shown position of the selected page; it changes only in onPageSelected.
     */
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

    /**
     * These static accessors let the inner listeners read and write this instance's state.
     */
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
     * Returns true if the page counts as already seen. The page's own key marks it seen. Once the
     * global "pref_camera_whats_new_pag_key" exists, every page with id <= manualControlsPageId is
     * also skipped, so only later pages can still be unseen.
     */
    protected static boolean shouldSkipPage(final SettingsStore settingsStore, final int pageId, final String pageKey) {
        // The page's own key only has to exist; its stored value is not checked.
        final boolean seen = settingsStore.isSet("default_scope", pageKey);
        if (settingsStore.isSet("default_scope", "pref_camera_whats_new_pag_key") && !seen && pageId <= WhatsNewPage.manualControlsPageId) {
            Log2.write(WhatsNewPage.log, "Special case, hide some pages");
            return true;
        }
        return seen;
    }

    /**
     * Returns true for the night mode page, a flag-based answer for the other known ids, and false
     * for any id that matches none of them. Ids are compared against the static fields, so
     * loadPageIds must run first for resource-defined ids to be recognized.
     */
    protected static boolean isPageSupported(final int pageId) {
        boolean supported = true;
        if (pageId == WhatsNewPage.nightModePageId) {
            supported = true;
        } else if (pageId == WhatsNewPage.tripodPageId) {
            // Both flags are required; if either is missing, the page is hidden.
            if (!FeatureFlags.getInstance().isSupported("com.hmdglobal.feature.camera.NIGHT_TRIPOD_SUPPORTED") || !FeatureFlags.getInstance().isSupported("com.hmdglobal.feature.camera.PROCESS_NIGHT_IN_HAL")) {
                supported = false;
            }
        } else if (pageId == WhatsNewPage.darkVisionPageId) {
            supported = FeatureFlags.getInstance().isSupported("com.hmdglobal.feature.camera.NIGHT_DARK_VISION_SUPPORTED");
        } else if (pageId == WhatsNewPage.aiPortraitPageId) {
            if (!FeatureFlags.getInstance().isSupported("com.hmdglobal.feature.camera.NIGHT_IN_HAL_YUV_OUTPUT_SUPPORTED") || !FeatureFlags.getInstance().isSupported("com.hmdglobal.feature.camera.AI_SUPER_PORTRAIT_SUPPORTED")) {
                supported = false;
            }
        } else if (pageId == WhatsNewPage.hdrPlusPageId) {
            supported = FeatureFlags.getInstance().isSupported("com.hmdglobal.feature.camera.RAW_HDR_SUPPORTED");
        } else if (pageId == WhatsNewPage.moreSettingsPageId) {
            supported = FeatureFlags.getInstance().isSupported("com.hmdglobal.feature.camera.ENABLE_MORE_SETTING");
        } else if (pageId == WhatsNewPage.manualControlsPageId) {
            supported = FeatureFlags.getInstance().isSupported("com.hmdglobal.feature.camera.MANUAL_IMAGE_ADJUSTMENT_SUPPORTED");
        } else {
            if (pageId != WhatsNewPage.flashShotPageId) {
                return false;
            }
            supported = FeatureFlags.getInstance().hasValue("com.hmdglobal.feature.camera.FLASH_SHOT_MODE_SUPPORTED", 1001);
        }
        return supported;
    }

    /**
     * Common exit for skip and for next on the last page. Videos are stopped before the result is
     * set. After a secure launch the camera activity is started in a cleared task; otherwise this
     * activity just finishes.
     */
    private void finishAndExit() {
        Log2.write(WhatsNewPage.log, "finish");
        this.releaseVideoViews();
        this.setResult(Activity.RESULT_OK);
        if (this.launchFromSecure) {
            Log2.write(WhatsNewPage.log, "finish WhatsNewPage, start camera activity");
            this.launchCameraActivity();
        } else {
            Log2.write(WhatsNewPage.log, "finish WhatsNewPage, return to camera activity");
            this.finish();
        }
        Log2.write(WhatsNewPage.log, "finish X");
    }

    /**
     * Each of these getters returns a new TypedArray that the caller must recycle, as the finally
     * block in loadPageArrays does.
     */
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
     * Replaces the default ids with resource values only once; later calls return at once, even
     * when passed other Resources.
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
     * shownCount is the number of shown pages. Next on the last page
     * (currentPage == shownCount - 1) finishes instead of paging.
     */
    private void onNextClicked(final int shownCount, final View view) {
        // Example: with 3 shown pages and currentPage 2, nextIndex is 3, so the activity finishes.
        // On page 1 the pager moves to page 2, and onPageSelected then updates the state.
        final int nextIndex = this.currentPage + 1;
        if (nextIndex >= shownCount) {
            this.finishAndExit();
        } else {
            this.viewPager.setCurrentItem(nextIndex);
        }
    }

    /**
     * Starts and then pauses the player so it is left paused; the prepared listener resumes only
     * the view of the current page.
     */
    private static void prepareVideo(final MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        mediaPlayer.pause();
    }

    /**
     * Used as the completion listener, so each video that ends starts again and keeps repeating.
     */
    private static void startVideo(final MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    /**
     * Starts a fresh camera activity in a new, cleared task, carrying the source camera and module
     * ids, then finishes this activity.
     */
    private void launchCameraActivity() {
        Log2.write(WhatsNewPage.log, "launch camera activity E");
        final Intent intent = new Intent(this, CameraActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("launch_from_secure", true);
        intent.putExtra("source_camera_id", this.sourceCameraId);
        intent.putExtra("source_module_id", this.sourceModuleId);
        Log2.write(WhatsNewPage.log, "launchCameraActivity with mSourceCameraId = " + this.sourceCameraId + ", mSourceModuleId = " + this.sourceModuleId);
        this.startActivity(intent);
        this.finish();
        Log2.write(WhatsNewPage.log, "launch camera activity X");
    }

    /**
     * Returns false at once when the feature flag is off. Otherwise it loads the ids so
     * isPageSupported can match them, then returns true at the first supported page that
     * shouldSkipPage does not skip. The loop index serves both as page id and as index into the
     * key array.
     */
    public static boolean hasUnseenPages(final SettingsStore settingsStore, final Resources resources) {
        if (!FeatureFlags.getInstance().isSupported("com.hmdglobal.feature.camera.WHATS_NEW_PAGE_SUPPORTED")) {
            return false;
        }
        loadPageIds(resources);
        final String[] pageKeys = resources.getStringArray(com.hmdglobal.app.camera.R.array.whats_new_page_keys);
        for (int i = 0; i < WhatsNewPage.pageCount; ++i) {
            if (isPageSupported(i) && !shouldSkipPage(settingsStore, i, pageKeys[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops playback of every stored page video; finishAndExit calls this before setting the
     * result.
     */
    private void releaseVideoViews() {
        for (final Integer position : this.videoViews.keySet()) {
            this.videoViews.get(position).stopPlayback();
        }
    }

    /**
     * Writes each supported page's key and then the global key. Afterwards shouldSkipPage treats
     * every one of these pages as seen, so hasUnseenPages returns false for them.
     */
    public static void markPagesSeen(final SettingsStore settingsStore, final Resources resources) {
        final String[] pageKeys = resources.getStringArray(com.hmdglobal.app.camera.R.array.whats_new_page_keys);
        for (int i = 0; i < WhatsNewPage.pageCount; ++i) {
            if (isPageSupported(i)) {
                settingsStore.set("default_scope", pageKeys[i], 2);
            }
        }
        settingsStore.set("default_scope", "pref_camera_whats_new_pag_key", 2);
    }

    /**
     * The brightness controller is paused and resumed along with the activity. It is null before
     * onCreateTasks and after onDestroyTasks, hence the checks.
     */
    @Override
    protected void onPauseTasks() {
        super.onPauseTasks();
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
     * Builds the per-position arrays in two passes over the page order. The first pass counts the
     * pages that shouldShowPage accepts, so the arrays can be sized, and the second fills them.
     * Each entry of the order array is a page id, used as the index into the title, hint, key,
     * image, icon, video and ratio arrays. Example: order {2, 0, 1} with page 0 unsupported gives
     * shown positions 0 and 1, holding pages 2 and 1. Both passes apply the same filter, so the
     * fill index never exceeds the counted size.
     */
    protected void loadPageArrays() {
        Log2.write(WhatsNewPage.log, "generate arrays.");
        final int[] pageOrder = this.getResources().getIntArray(com.hmdglobal.app.camera.R.array.whats_new_page_order);
        final String[] titles = this.getResources().getStringArray(com.hmdglobal.app.camera.R.array.whats_new_page_titles);
        final String[] hints = this.getResources().getStringArray(com.hmdglobal.app.camera.R.array.whats_new_page_hints);
        final String[] pageKeys = this.getResources().getStringArray(com.hmdglobal.app.camera.R.array.whats_new_page_keys);
        int count = 0;
        // The loop bound is the length of titles, so the order array must have at least that many
        // entries.
        for (int j = 0; j < titles.length; ++j) {
            if (this.shouldShowPage(this.prefs, pageOrder[j], pageKeys)) {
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
        // The finally block recycles whichever TypedArrays were obtained, even if a later lookup
        // throws.
        try {
            pageImages = this.getPageImages();
            pageIcons = this.getPageIcons();
            pageVideos = this.getPageVideos();
            final int[] ratios = this.getVideoSizeRatios();
            int index = 0;
            for (int j = 0; j < titles.length; ++j) {
                if (this.shouldShowPage(this.prefs, pageOrder[j], pageKeys)) {
                    final int page = pageOrder[j];
                    this.pageTitles[index] = titles[page];
                    this.pageHints[index] = hints[page];
                    // getResourceId returns 0 for an entry without a resource, which
                    // setupViewPager treats as no image or no video.
                    this.pageImages[index] = pageImages.getResourceId(page, 0);
                    this.pageIcons[index] = pageIcons.getResourceId(page, 0);
                    this.pageVideos[index] = pageVideos.getResourceId(page, 0);
                    this.videoSizeRatios[index] = ratios[page];
                    ++index;
                    Log2.write(WhatsNewPage.log, "page " + titles[page] + " added.");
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
     * shownCount is the number of shown pages. The first item gets the top point and the last gets
     * the bottom point. A lone page gets the single point. Middle items keep the layout's own point.
     */
    protected void buildAgendaItems(final int shownCount) {
        // Existing children are removed first so that repeated calls do not duplicate the items.
        this.agendaPointGroup = (LinearLayout) this.findViewById(com.hmdglobal.app.camera.R.id.agenda_point_group);
        this.agendaPointGroup.removeAllViews();
        final LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < shownCount; ++i) {
            final View item = inflater.inflate(com.hmdglobal.app.camera.R.layout.whats_new_page_agenda_item, this.agendaPointGroup, false);
            ((TextView) item.findViewById(R.id.title)).setText(this.pageTitles[i]);
            ((ImageView) item.findViewById(R.id.icon)).setImageResource(this.pageIcons[i]);
            // The single-page check must come first, because position 0 would otherwise take the
            // top point.
            if (i == 0 && shownCount == 1) {
                ((ImageView) item.findViewById(com.hmdglobal.app.camera.R.id.point)).setImageResource(com.hmdglobal.app.camera.R.drawable.whats_new_page_icon_point_single);
            } else if (i == 0) {
                ((ImageView) item.findViewById(com.hmdglobal.app.camera.R.id.point)).setImageResource(com.hmdglobal.app.camera.R.drawable.whats_new_page_icon_point_top);
            } else if (i == shownCount - 1) {
                ((ImageView) item.findViewById(com.hmdglobal.app.camera.R.id.point)).setImageResource(com.hmdglobal.app.camera.R.drawable.whats_new_page_icon_point_bottom);
            }
            this.agendaPointGroup.addView(item);
        }
    }

    /**
     * Places the white dot at currentPage times pointStep, then rebuilds one gray dot per shown
     * page, each dot after the first spaced by the left margin. pointStep itself is set only at
     * the end, after the white dot has been placed. Example: an 8 px dot and a 12 px margin give a
     * step of 20 px, so onPageScrolled puts the white dot 40 px in at position 2.
     */
    protected void buildPointIndicator(final int shownCount) {
        this.pointGroup = (LinearLayout) this.findViewById(com.hmdglobal.app.camera.R.id.point_group);
        this.whitePoint = this.findViewById(com.hmdglobal.app.camera.R.id.white_point);
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.whitePoint.getLayoutParams();
        layoutParams.leftMargin = this.pointStep * this.currentPage;
        this.whitePoint.setLayoutParams(layoutParams);
        this.pointGroup.removeAllViews();
        final int pointSize = this.getResources().getDimensionPixelSize(com.hmdglobal.app.camera.R.dimen.guide_point_size);
        final int pointMarginLeft = this.getResources().getDimensionPixelSize(com.hmdglobal.app.camera.R.dimen.guide_point_margin_left);
        for (int i = 0; i < shownCount; ++i) {
            final View view = new View(this);
            view.setBackgroundResource(com.hmdglobal.app.camera.R.drawable.shape_point_dark_gray);
            final LinearLayout.LayoutParams pointParams = new LinearLayout.LayoutParams(pointSize, pointSize);
            if (i > 0) {
                pointParams.leftMargin = pointMarginLeft;
            }
            view.setLayoutParams(pointParams);
            this.pointGroup.addView(view);
        }
        // With one page or none there is nothing to page between, so both dot views are hidden and
        // pointStep keeps its previous value.
        if (shownCount > 1) {
            this.pointStep = pointSize + pointMarginLeft;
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

    /**
     * The listener captures shownCount, so it must equal the number of pager pages.
     */
    protected void bindNextButton(final int shownCount) {
        (this.nextButton = (Button) this.findViewById(com.hmdglobal.app.camera.R.id.button_next)).setOnClickListener(view -> {
            this.onNextClicked(shownCount, view);
        });
    }

    /**
     * Every page uses the same layout; building an array of ids lets setupViewPager take a
     * separate layout per page.
     */
    protected void buildPageLayouts() {
        final int[] layoutIds = new int[this.pageImages.length];
        for (int i = 0; i < this.pageImages.length; ++i) {
            layoutIds[i] = com.hmdglobal.app.camera.R.layout.background_item_page;
        }
        this.setupViewPager(layoutIds);
    }

    /**
     * Attaches the adapter and the page listener, then fills the shared pageViews list with one
     * inflated page per shown position. For a page with a video, the image is hidden, the video
     * size is read from the resource's metadata, and the view is scaled to a share of the screen
     * width.
     */
    protected void setupViewPager(final int[] layoutIds) {
        this.viewPager = (ViewPager) this.findViewById(com.hmdglobal.app.camera.R.id.view_page);
        this.viewPager.setAdapter(new GuidePagerAdapter(layoutIds, this.pageViews));
        this.viewPager.addOnPageChangeListener(new PageChangeListener());
        this.viewPager.setCurrentItem(this.currentPage);
        // The list given to the adapter is cleared here and filled in the loop below.
        this.pageViews.clear();
        final LayoutInflater inflater = LayoutInflater.from(this);
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final int widthPixels = displayMetrics.widthPixels;
        this.videoSizeRatioDefault = this.getResources().getInteger(com.hmdglobal.app.camera.R.integer.whats_new_page_video_size_ratio_default);
        for (int i = 0; i < this.pageImages.length; ++i) {
            final View page = inflater.inflate(layoutIds[i], null);
            final RelativeLayout relativeLayout = (RelativeLayout) page.findViewById(com.hmdglobal.app.camera.R.id.iv_background);
            final ImageView imageView = (ImageView) page.findViewById(com.hmdglobal.app.camera.R.id.iv_guide);
            final FastVideoView videoView = (FastVideoView) page.findViewById(com.hmdglobal.app.camera.R.id.fv_guide_1);
            final TextView titleView = (TextView) page.findViewById(com.hmdglobal.app.camera.R.id.tv_title);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(this.pageTitles[i]);
            final TextView hintView = (TextView) page.findViewById(com.hmdglobal.app.camera.R.id.tv_desc);
            hintView.setVisibility(View.VISIBLE);
            hintView.setText(this.pageHints[i]);
            imageView.setVisibility(View.VISIBLE);
            if (this.pageImages[i] != 0) {
                imageView.setImageResource(this.pageImages[i]);
            }
            videoView.setVisibility(View.GONE);
            if (this.pageVideos[i] != 0) {
                imageView.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                final int videoRes = this.pageVideos[i];
                final int sizeRatio = this.videoSizeRatios[i];
                // The video is addressed by its resource id through an android.resource URI in
                // this package.
                final String uri = "android.resource://" + this.getPackageName() + "/" + videoRes;
                final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(this, Uri.parse(uri));
                final int videoHeight = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                final int videoWidth = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                try {
                    mediaMetadataRetriever.release();
                } catch (final Exception e) {
                    Log2.write(WhatsNewPage.log, "release retriever failed: " + e);
                }
                // A zero default ratio or a zero video width skips scaling, which avoids dividing
                // by zero. Example: a 1080 px screen and a ratio of 80 against a default of 100
                // give a width of 864. A 1280 x 720 video then gets a height of 720 * 864 / 1280 =
                // 486. Because 864 < 1280 the view is resized; a video no wider than the computed
                // width keeps its layout size.
                if (this.videoSizeRatioDefault != 0 && videoWidth != 0) {
                    final int width = widthPixels * sizeRatio / this.videoSizeRatioDefault;
                    final int height = videoHeight * width / videoWidth;
                    if (width < videoWidth) {
                        Log2.write(WhatsNewPage.log, "set video size to " + width + " x " + height + " (" + sizeRatio + " / " + this.videoSizeRatioDefault + ")");
                        videoView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
                    } else {
                        Log2.write(WhatsNewPage.log, "do not setLayoutParams");
                    }
                }
                videoView.setVideoURI(Uri.parse(uri));
                // Once prepared, the video plays only if its view belongs to the page that is
                // selected at that moment; other videos stay paused until onPageSelected starts
                // them.
                videoView.setOnPreparedListener(mediaPlayer -> {
                    WhatsNewPage.prepareVideo(mediaPlayer);
                    if (this.videoViews.get(this.currentPage) == videoView) {
                        mediaPlayer.start();
                    }
                });
                videoView.setOnCompletionListener(mediaPlayer -> {
                    WhatsNewPage.startVideo(mediaPlayer);
                });
                // Stored by shown position, matching currentPage.
                this.videoViews.put(i, videoView);
            }
            this.pageViews.add(page);
        }
    }

    /**
     * A page is shown when it is supported. At app start it must also not be skipped as seen,
     * while other launches show every supported page.
     */
    protected boolean shouldShowPage(final SettingsStore settingsStore, final int pageId, final String[] pageKeys) {
        return isPageSupported(pageId) && (!this.launchWhileAppStart || !shouldSkipPage(settingsStore, pageId, pageKeys[pageId]));
    }

    /**
     * shownCount is the number of shown pages. The last page shows the finish label, the others show next.
     */
    protected void updateNextButtonText(final int shownCount) {
        if (this.currentPage == shownCount - 1) {
            this.nextButton.setText(this.getResources().getString(com.hmdglobal.app.camera.R.string.pro_mode_tutorial_btn_finish));
        } else {
            this.nextButton.setText(this.getResources().getString(com.hmdglobal.app.camera.R.string.startup_dialog_button_next));
        }
    }

    /**
     * The shown count is the length of pageTitles, so this must run after loadPageArrays.
     */
    protected void updateNextButton() {
        this.updateNextButtonText(this.pageTitles.length);
    }

    @Override
    public void onBackPressed() {
        Log2.write(WhatsNewPage.log, "finish : on back pressed");
        // Back finishes with its own result code only while agendaVisible is false; once the
        // agenda button has set it, back presses are ignored.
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
        // launch_from_secure decides whether exiting starts the camera activity; the source ids
        // are read only in that case.
        this.launchFromSecure = this.getIntent().getBooleanExtra("launch_from_secure", false);
        this.launchWhileAppStart = this.getIntent().getBooleanExtra("launch_while_app_start", false);
        if (this.launchFromSecure) {
            this.sourceCameraId = this.getIntent().getIntExtra("source_camera_id", -1);
            this.sourceModuleId = this.getIntent().getIntExtra("source_module_id", -1);
        }
        Log2.write(WhatsNewPage.log, "onCreateTasks: mLaunchFromSecure = " + this.launchFromSecure + ", mSourceCameraId = " + this.sourceCameraId + ", mSourceModuleId = " + this.sourceModuleId);
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        this.agendaLayout = (RelativeLayout) this.findViewById(com.hmdglobal.app.camera.R.id.agenda_relative_layout);
        this.viewPageLayout = (RelativeLayout) this.findViewById(com.hmdglobal.app.camera.R.id.view_page_relative_layout);
        (this.agendaButton = (ImageButton) this.findViewById(com.hmdglobal.app.camera.R.id.agenda_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Hides the agenda, shows the pager and sets agendaVisible, which from then on
                // makes onBackPressed ignore back presses.
                WhatsNewPage.getAgendaLayout(WhatsNewPage.this).setVisibility(View.GONE);
                WhatsNewPage.getViewPageLayout(WhatsNewPage.this).setVisibility(View.VISIBLE);
                WhatsNewPage.setAgendaVisible(WhatsNewPage.this, true);
            }
        });
        loadPageIds(this.getResources());
        this.loadPageArrays();
        this.buildAgendaItems(this.pageImages.length);
        this.bindNextButton(this.pageImages.length);
        this.bindSkipButton();
        this.buildPointIndicator(this.pageImages.length);
        this.buildPageLayouts();
        this.updateNextButton();
        // The controller is the shared instance; this activity pauses and resumes it in step with
        // its own lifecycle.
        if (this.screenBrightnessController == null) {
            Log2.write(WhatsNewPage.log, "init ScreenBrightnessController");
            this.screenBrightnessController = ScreenBrightnessController.getInstance();
        }
        Log2.write(WhatsNewPage.log, "create X");
    }

    @Override
    protected void onDestroyTasks() {
        // Only this activity's reference is cleared here.
        if (this.screenBrightnessController != null) {
            Log2.write(WhatsNewPage.log, "mScreenBrightnessController onDestroy set to null");
            this.screenBrightnessController = null;
        }
        super.onDestroyTasks();
    }

    /**
     * Keeps the activity's state in step with the pager. On selection it pauses the old page's
     * video, stores the new position, relabels the next button and starts the new page's video;
     * while scrolling it slides the white dot.
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener
    {
        @Override
        public void onPageSelected(final int currentPage) {
            // currentPage still holds the previous position here, so this pauses the outgoing
            // video; the checks skip pages that have no stored view.
            if (WhatsNewPage.getVideoViews(WhatsNewPage.this).containsKey(WhatsNewPage.getCurrentPage(WhatsNewPage.this)) && WhatsNewPage.getVideoViews(WhatsNewPage.this).get(WhatsNewPage.getCurrentPage(WhatsNewPage.this)) != null) {
                ((FastVideoView) WhatsNewPage.getVideoViews(WhatsNewPage.this).get(WhatsNewPage.getCurrentPage(WhatsNewPage.this))).pause();
            }
            WhatsNewPage.setCurrentPage(WhatsNewPage.this, currentPage);
            WhatsNewPage.this.updateNextButton();
            // By now currentPage holds the new position, so this starts the incoming page's video,
            // if it has one.
            if (WhatsNewPage.getVideoViews(WhatsNewPage.this).containsKey(WhatsNewPage.getCurrentPage(WhatsNewPage.this)) && WhatsNewPage.getVideoViews(WhatsNewPage.this).get(WhatsNewPage.getCurrentPage(WhatsNewPage.this)) != null) {
                ((FastVideoView) WhatsNewPage.getVideoViews(WhatsNewPage.this).get(WhatsNewPage.getCurrentPage(WhatsNewPage.this))).start();
            }
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
        }

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            // Example: with a step of 20 px, position 1 and an offset of 0.5, the margin is 10 +
            // 20 = 30 px, halfway between dots 1 and 2. When pointStep is 0 the dot stays at the
            // left edge.
            final int leftMargin = (int)(WhatsNewPage.getPointStep(WhatsNewPage.this) * positionOffset) + position * WhatsNewPage.getPointStep(WhatsNewPage.this);
            final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) WhatsNewPage.getWhitePoint(WhatsNewPage.this).getLayoutParams();
            layoutParams.leftMargin = leftMargin;
            WhatsNewPage.getWhitePoint(WhatsNewPage.this).setLayoutParams(layoutParams);
        }
    }
}
