/*
 * Drives the camera's swipe-down settings panel. It builds lists of MoreSettingsItem for the main
 * toggles, aspect ratio, timer, rear and front video quality, and the cinema panel's frame rate
 * and storage. Each list is bound to a MoreSettingsAdapter on a RecyclerView, and user choices are
 * written back to the SettingsStore, which this class also observes through onPreferenceChanged.
 * Mode, camera, ratio and orientation changes arrive through public methods that rebuild the lists
 * and redraw the panel. Panel height is measured after layout: addViewObserver registers a
 * one-shot global layout listener whose updateLayoutPosition computes the height and resizes the
 * panel. bindMainViews, and bindCinemaViews for cinema, must run before the mode, layout and
 * open/close methods, which dereference the bound views.
 */
package com.android.camera.ui.moresettings;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.camera.ButtonManager;
import com.android.camera.CameraActivity;
import com.android.camera.CaptureLayoutHelper;
import com.android.camera.VolumeManager;
import com.android.camera.settings.CameraSettingsActivity;
import com.android.camera.ui.CameraRootView;
import com.android.camera.ui.RotateImageView;
import com.android.camera.ui.TopPanel;
import com.android.camera.ui.WhatsNewPage;
import com.hmdglobal.app.camera.R;

import app.camera3.CameraContext;
import app.camera3.FeatureFlags;

import app.camera2.CameraControl;

import app.camera.util.DisplayUtil;

import camera.util.CameraId;

import logging.Log2;

import app.camera.defaults.CameraDefaults;
import app.camera.defaults.SettingsStore;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.jcodec.common.StringUtils;

public class MoreSettingsManager implements SettingsStore.PreferenceListener,
        TopPanel.TopPanelCallback {
    private final static Log2.LogTag LOGGER = new Log2.LogTag("MoreSettingsManager");
    /**
     * Main panel. Cinema mode uses cinemaTopPanel instead, and onTopPanelOpen and onTopPanelClose
     * choose between the two by the current mode index.
     */
    private TopPanel topPanel;
    private RelativeLayout topPanelContent;
    private RelativeLayout topPanelMain;
    private RecyclerView moreSettingsRecycler;
    private RecyclerView ratioRecycler;
    private TopPanel cinemaTopPanel;
    private RecyclerView cinemaRecycler;
    private RecyclerView cinemaFpsRecycler;
    private RelativeLayout cinemaStorageLayout;
    private RecyclerView cinemaStorageRecycler;

    private RelativeLayout ratioLayout;
    private RelativeLayout timerLayout;
    private AnimateLayout rearCameraLayout;
    private AnimateLayout frontCameraLayout;
    private RecyclerView timerRecycler;
    private RecyclerView rearCameraRecycler;
    private RecyclerView frontCameraRecycler;

    private MoreSettingsAdapter mainAdapter;
    private MoreSettingsAdapter ratioAdapter;
    private MoreSettingsAdapter timerAdapter;
    private MoreSettingsAdapter rearCameraAdapter;
    private MoreSettingsAdapter frontCameraAdapter;

    private MoreSettingsAdapter cinemaFpsAdapter;
    private MoreSettingsAdapter cinemaStorageAdapter;
    private MoreSettingsAdapter cinemaAdapter;

    /**
     * Seeded with four ratios in the constructor. onCountdownOrRatioChanged later replaces it with
     * the options of the active ratio button.
     */
    private List<MoreSettingsItem> ratioItems = new LinkedList<>();
    /**
     * Shared by mainAdapter and cinemaAdapter, so each rebuild in buildItemsForMode feeds both
     * grids.
     */
    private List<MoreSettingsItem> mainItems = new LinkedList<>();
    private List<MoreSettingsItem> timerItems = new LinkedList<>();
    private List<MoreSettingsItem> rearCameraItems = new LinkedList<>();
    private List<MoreSettingsItem> frontCameraItems = new LinkedList<>();

    private List<MoreSettingsItem> cinemaStorageItems = new LinkedList<>();
    private List<MoreSettingsItem> cinemaFpsItems = new LinkedList<>();
    /**
     * Holds every adapter created in the bind methods so that releaseAdapters can release them
     * together.
     */
    private List<MoreSettingsAdapter> adapters = new LinkedList<>();

    /**
     * Pixel height of the panel content for upright rotations. updateLayoutPosition computes it,
     * and it stays 0 until the first measurement.
     */
    private int ratioPanelHeight = 0;
    /**
     * Row count of the two-column main grid. buildItemsForMode sets it and updateLayoutPosition
     * uses it for the panel height.
     */
    private int mainRows = 0;
    private View morePaddingsView;
    private View bottomRadiusView;
    /**
     * Position of the H_LOG item in mainItems. It is set only when cinema items are built, and
     * refreshCinemaHLog reads it.
     */
    private int cinemaHLogIndex = 0;

    /**
     * Tint state. setRatioState sets it and onModeChanged clears it for several modes; it drives
     * the selected state and the color filters of the cells and backgrounds.
     */
    private boolean isFullScreen;
    /**
     * Both color fields go into BlendModeColorFilter. This one tints the panel backgrounds, and
     * highlightColor tints cell images and the settings icon.
     */
    private int highlightColorRes;
    private int highlightColor;
    private CaptureLayoutHelper cameraInterface;
    private CameraContext cameraModule;
    /**
     * String resource for the HD item label. A value of 0 keeps the HD item out of the photo list.
     */
    private int hdLabelRes;
    /**
     * True when the stored photo ratio is the super-resolution value, which the ratio row shows as
     * 4:3 together with an active HD toggle.
     */
    private boolean hdActivated = false;
    private boolean superEisEnabled = false;
    private CameraControl.CameraFacing cameraFacing = CameraControl.CameraFacing.BACK;
    private AnimateLayout settingsView;
    private RotateImageView settingsImage;
    private ImageView settingsBackground;
    /**
     * Set through setHdState. When it is true, photo mode gets no HD item.
     */
    private boolean cinemaHdDisabled = false;
    /**
     * Cleared on camera switches and super EIS changes. While it is false, onTopPanelOpen will not
     * open the video panel; updateLayoutPosition sets it back to true once the panel has been
     * re-measured.
     */
    private boolean ratioPanelSwipeEnabled = true;
    /**
     * Gates showMoreSettings and opening by touch. onRatioSelected clears it, and it stays false
     * until setCameraReady(true) is called.
     */
    private boolean cameraReady = false;
    /**
     * Highlight under the selected cell of each row. Each click handler passes a callback to
     * selectItem, and that callback applies the choice.
     */
    private MovableHighlightItem ratioHighlight;
    private MovableHighlightItem timerHighlight;
    private MovableHighlightItem frontCameraHighlight;
    private MovableHighlightItem rearCameraHighlight;
    private MovableHighlightItem cinemaFpsHighlight;
    private MovableHighlightItem cinemaStorageHighlight;
    /**
     * Outer listener that receives onPanelStateChanged; setTopPanelCallback sets it.
     */
    private TopPanel.TopPanelCallback topPanelCallback;
    /**
     * Passed to MoreSettingsUtils to pick the rear and front quality options.
     */
    private CameraId cameraId;
    private Runnable hideRunnable;
    private Handler uiHandler;
    /**
     * Registers for settings changes and seeds the ratio and timer lists. It sets the flip state
     * from the stored ratio and precomputes pixel sizes and background drawables. No views are
     * bound yet; bindMainViews binds them.
     */
    public MoreSettingsManager(CameraContext cameraModule, CaptureLayoutHelper camera) {
        Log2.log(LOGGER, "MoreSettingsManager Constructor");
        this.cameraModule = cameraModule;
        this.cameraInterface = camera;
        if (cameraModule.getSettingsStore() != null) {
            cameraModule.getSettingsStore().addListener(this);
        }
        buildRatioItems();
        // cameraFacing still holds its initial BACK value here, so the back ratio key decides the
        // first flip state.
        camera.setFlipped(isFullScreenRatio());

        // Each dimension is scaled by the default density divided by the current density, so sizes
        // follow the default display density. For example, 420 dpi default and 480 dpi current
        // give 0.875, and a 48 px dimension becomes round(42.0) = 42 px.
        float dstDensity = cameraModule.getAndroidContext().getResources().getDisplayMetrics().densityDpi;
        float srcDensity = DisplayUtil.getDefaultDisplayDensity();
        float density = srcDensity / dstDensity;
        itemPaddingPx = Math.round(cameraModule.getAndroidContext().getResources()
                .getDimensionPixelSize(R.dimen.more_settings_row_padding) * density);
        itemHeightPx = Math.round(cameraModule.getAndroidContext().getResources()
                .getDimensionPixelSize(R.dimen.more_settings_row_height) * density);
        itemWidthPx = Math.round(cameraModule.getAndroidContext().getResources()
                .getDimensionPixelSize(R.dimen.mode_option_width) * density);
        itemImagePaddingPx = Math.round(cameraModule.getAndroidContext().getResources()
                .getDimensionPixelSize(R.dimen.more_settings_row_height) * density);
        imagePaddingRightPx = Math.round(cameraModule.getAndroidContext().getResources()
                .getDimensionPixelSize(R.dimen.more_settings_image_padding_right) * density);
        settingsPaddingPx = Math.round(cameraModule.getAndroidContext().getResources()
                .getDimensionPixelSize(R.dimen.more_settings_padding) * density);
        bgDrawableBlack = androidx.core.content.ContextCompat.getDrawable(cameraModule.getAndroidContext(),
                R.drawable.bg_more_settings_black);
        bgDrawableBlackIcon = androidx.core.content.ContextCompat.getDrawable(cameraModule.getAndroidContext(),
                R.drawable.bg_more_settings_black);
        bgDrawableTransparent = androidx.core.content.ContextCompat.getDrawable(cameraModule.getAndroidContext(),
                R.drawable.bg_more_settings_transparent);
        bgDrawableIconBlack = androidx.core.content.ContextCompat.getDrawable(cameraModule.getAndroidContext(),
                R.drawable.bg_more_settings_icon_black);
        bgDrawableIconTransparent = androidx.core.content.ContextCompat.getDrawable(cameraModule.getAndroidContext(),
                R.drawable.bg_more_settings_icon_transparent);
    }

    /**
     * Re-arms the one-shot layout listener so the panel height is measured again after the quality
     * rows change.
     */
    private void ratioChangedNotify() {
        Log2.log(LOGGER, "VQ videoOptionSizeChanged");
        addViewObserver();
    }

    /**
     * Drops every view reference. It dereferences moreSettingsRecycler to remove the listener
     * first, so bindMainViews must have run.
     */
    private void resetPanelVisibility() {
        topPanel = null;
        cinemaTopPanel = null;
        topPanelMain = null;
        topPanelContent = null;
        ratioLayout = null;
        cinemaStorageLayout = null;
        timerLayout = null;
        rearCameraLayout = null;
        frontCameraLayout = null;
        morePaddingsView = null;
        bottomRadiusView = null;
        settingsView = null;
        settingsImage = null;
        settingsBackground = null;
        moreSettingsRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        moreSettingsRecycler = null;
        timerRecycler = null;
        ratioRecycler = null;
        rearCameraRecycler = null;
        frontCameraRecycler = null;
        cinemaRecycler = null;
        cinemaFpsRecycler = null;
        cinemaStorageRecycler = null;
    }

    /**
     * Cancels any running highlight animation before dropping each reference.
     */
    private void releaseHighlights() {
        if (ratioHighlight != null) {
            ratioHighlight.cancelAnimation();
            ratioHighlight = null;
        }
        if (timerHighlight != null) {
            timerHighlight.cancelAnimation();
            timerHighlight = null;
        }
        if (frontCameraHighlight != null) {
            frontCameraHighlight.cancelAnimation();
            frontCameraHighlight = null;
        }
        if (rearCameraHighlight != null) {
            rearCameraHighlight.cancelAnimation();
            rearCameraHighlight = null;
        }
        if (cinemaFpsHighlight != null) {
            cinemaFpsHighlight.cancelAnimation();
            cinemaFpsHighlight = null;
        }
        if (cinemaStorageHighlight != null) {
            cinemaStorageHighlight.cancelAnimation();
            cinemaStorageHighlight = null;
        }
    }

    /**
     * Releases each non-null adapter, then empties the list and nulls it along with every adapter
     * field. The adapters list is null afterwards.
     */
    private void releaseAdapters() {
        for (MoreSettingsAdapter adapter : adapters) {
            if (adapter != null) {
                adapter.release();
            }
        }
        adapters.clear();
        adapters = null;
        mainAdapter = null;
        ratioAdapter = null;
        timerAdapter = null;
        rearCameraAdapter = null;
        frontCameraAdapter = null;
        cinemaAdapter = null;
        cinemaFpsAdapter = null;
        cinemaStorageAdapter = null;
    }

    /**
     * Rebuilds mainItems for a mode and reads each toggle's state from the settings store; a
     * missing store reads as false. The order is watermark, HD (photo), EIS and H_LOG (cinema),
     * grid, spirit level, locked folder, then what's new. Feature flags and availability checks
     * can drop entries.
     */
    private void buildItemsForMode(Resources resources, int modeIndex) {
        mainItems.clear();
        SettingsStore settings = cameraModule != null ? cameraModule.getSettingsStore() : null;

        // Video and cinema get the watermark only when the video watermark flag is on. The
        // photo-like modes in the next branch always get it.
        if (modeIndex == resources.getInteger(R.integer.camera_mode_video)
                || modeIndex == resources.getInteger(R.integer.camera_mode_cinema)) {

            if (FeatureFlags.getInstance().isFeatureEnabled(
                    "com.hmdglobal.feature.camera.ENABLE_WATERMARK_VIDEO_SUPPORTED")) {
                boolean watermarkEnabled = settings != null && settings.getBoolean("default_scope",
                        "pref_water_mark_key", false);
                mainItems.add(new MoreSettingsItem(SettingItem.WATERMARK, watermarkEnabled, MoreSettingsType.MORE));
            }
        } else if (modeIndex == resources.getInteger(R.integer.camera_mode_photo)
                || modeIndex == resources.getInteger(R.integer.camera_mode_portrait)
                || modeIndex == resources.getInteger(R.integer.camera_mode_night)
                || modeIndex == resources.getInteger(R.integer.camera_mode_pro)
                || modeIndex == resources.getInteger(R.integer.camera_mode_macro)
                || modeIndex == resources.getInteger(R.integer.camera_mode_flash_shot)) {

            boolean watermarkEnabled = settings != null && settings.getBoolean("default_scope",
                    "pref_water_mark_key", false);
            mainItems.add(new MoreSettingsItem(SettingItem.WATERMARK, watermarkEnabled, MoreSettingsType.MORE));
        }
        // HD appears only in photo mode, only when HD is not disabled and a label resource is set.
        // Its checked state comes from hdActivated, which the ratio handling sets.
        if (modeIndex == resources.getInteger(R.integer.camera_mode_photo)
                && !cinemaHdDisabled) {
            if (hdLabelRes != 0) {
                mainItems.add(new MoreSettingsItem(SettingItem.HD, hdActivated, MoreSettingsType.MORE,
                        resources.getString(hdLabelRes)));
            }
        }
        if (modeIndex == resources.getInteger(R.integer.camera_mode_cinema)) {
            if (FeatureFlags.getInstance().isFeatureEnabled(
                    "com.hmdglobal.feature.camera.VIDEO_STABILIZATION_FEATURE")) {
                boolean eisEnabled = settings != null && settings.getBoolean("default_scope",
                        "pref_cinema_stabilization_key", false);
                mainItems.add(new MoreSettingsItem(SettingItem.EIS, eisEnabled, MoreSettingsType.MORE));
            }
            boolean logEnabled = settings != null && settings.getBoolean("default_scope",
                    "pref_cinema_h_log", false);
            mainItems.add(new MoreSettingsItem(SettingItem.H_LOG, logEnabled, MoreSettingsType.MORE));
            // Remembered so that refreshCinemaHLog can update this cell in place.
            cinemaHLogIndex = mainItems.size() - 1;
        }
        boolean gridEnabled = settings != null && settings.getBoolean("default_scope",
                "pref_camera_grid_lines", false);
        mainItems.add(new MoreSettingsItem(SettingItem.GRID, gridEnabled, MoreSettingsType.MORE));
        if (FeatureFlags.getInstance().isFeatureEnabled("com.hmdglobal.feature.camera.ENABLE_SPIRIT_LEVEL")) {
            boolean spiritLevelEnabled = settings != null && settings.getBoolean("default_scope",
                    "pref_camera_spirit_level", false);
            mainItems.add(new MoreSettingsItem(SettingItem.SPIRIT_LEVEL, spiritLevelEnabled,
                    MoreSettingsType.MORE));
        }
        // The locked folder state is read without an explicit default, unlike the other toggles.
        if (cameraModule.isLockedFolderAvailable()) {
            boolean lockFolderState = settings != null && settings.getBoolean("default_scope",
                    "pref_locked_folder_key");
            mainItems.add(new MoreSettingsItem(SettingItem.LOCKED_FOLDER, lockFolderState, MoreSettingsType.MORE));
        }
        if (FeatureFlags.getInstance().isFeatureEnabled("com.hmdglobal.feature.camera.WHATS_NEW_PAGE_SUPPORTED")) {
            mainItems.add(new MoreSettingsItem(SettingItem.WHATS_NEW_PAGE, false, MoreSettingsType.MORE));
        }
        // Ceiling of size / 2 for the two-column grid: 5 items give 2 + 1 = 3 rows, and 4 items
        // give 2 + 0 = 2 rows.
        mainRows = mainItems.size() / 2 + mainItems.size() % 2;
    }

    /**
     * Builds the two-entry frame-rate list. 50 fps is selected only when the stored resolution
     * value equals CinemaFPS50's value. Any other value, including a read without a store, selects
     * 20 fps, so exactly one entry is always selected.
     */
    private void buildCinemaFpsItems() {
        // The store's own default for the key becomes the fallback of the read below.
        String videoQuality = cameraModule != null && cameraModule.getSettingsStore() != null
                ? cameraModule.getSettingsStore().getStringDefault("pref_cinema_video_resolution_index_key") : "";
        String value = cameraModule != null && cameraModule.getSettingsStore() != null
                ? cameraModule.getSettingsStore().getString(
                "default_scope", "pref_cinema_video_resolution_index_key",
                videoQuality) : "";
        boolean is50fps = value.equals(SettingItem.CinemaFPS50.getValue());
        cinemaFpsItems.clear();
        cinemaFpsItems.add(new MoreSettingsItem(SettingItem.CinemaFPS50, is50fps, MoreSettingsType.CINEMA_FPS));
        cinemaFpsItems.add(new MoreSettingsItem(SettingItem.CinemaFPS20, !is50fps, MoreSettingsType.CINEMA_FPS));
    }

    /**
     * Builds the storage list the same way. Phone is selected only on an exact match with
     * STORAGE_PHONE's value, and any other value selects SD.
     */
    private void buildStorageItems() {
        String videoStorage = cameraModule != null && cameraModule.getSettingsStore() != null
                ? cameraModule.getSettingsStore().getStringDefault("pref_camera_savepath_key") : "";
        String value = cameraModule != null && cameraModule.getSettingsStore() != null
                ? cameraModule.getSettingsStore().getString(
                "default_scope", "pref_camera_savepath_key",
                videoStorage) : "";
        boolean isPhoneStorage = value.equals(SettingItem.STORAGE_PHONE.getValue());
        cinemaStorageItems.clear();
        cinemaStorageItems.add(
                new MoreSettingsItem(SettingItem.STORAGE_PHONE, isPhoneStorage, MoreSettingsType.CINEMA_STORAGE));
        cinemaStorageItems.add(
                new MoreSettingsItem(SettingItem.STORAGE_SD, !isPhoneStorage, MoreSettingsType.CINEMA_STORAGE));
    }

    /**
     * Marks the timer item whose value matches the mode stored for pendingCountdownKey (back or
     * front countdown). It then pushes the list to the adapter and moves the highlight to the
     * selected index. The cells stay in Off, 3 s, 10 s order.
     */
    private void buildTimerItems() {
        // release sets the list to null, so it is recreated here before use.
        if (timerItems == null) {
            timerItems = new LinkedList<>();
        }
        timerItems.clear();
        SettingItem timerMode = MoreSettingsUtils.getTimerMode(cameraModule, pendingCountdownKey);
        timerItems.add(new MoreSettingsItem(SettingItem.TimerOff, (SettingItem.TimerOff.value.equals(
                timerMode.value)),
                MoreSettingsType.TIMER));
        timerItems.add(new MoreSettingsItem(SettingItem.Timer3s, (SettingItem.Timer3s.value.equals(timerMode.value)),
                MoreSettingsType.TIMER));
        timerItems.add(new MoreSettingsItem(SettingItem.Timer10s, (SettingItem.Timer10s.value.equals(timerMode.value)),
                MoreSettingsType.TIMER));
        if (timerAdapter != null) {
            timerAdapter.updateItems(timerItems);
        }
        if (timerHighlight != null) {
            timerHighlight.layoutItems(timerItems.size(), MoreSettingsUtils.indexOfSelected(timerItems));
        }
    }

    /**
     * Called only from the constructor. It seeds the ratio row with 4:3 selected until a real
     * ratio button is reported, then resets the timers.
     */
    private void buildRatioItems() {
        ratioItems.add(new MoreSettingsItem(SettingItem.Ratio1x1, false, MoreSettingsType.RATIO));
        ratioItems.add(new MoreSettingsItem(SettingItem.Ratio4x3, true, MoreSettingsType.RATIO));
        ratioItems.add(new MoreSettingsItem(SettingItem.Ratio16x9, false, MoreSettingsType.RATIO));
        ratioItems.add(new MoreSettingsItem(SettingItem.RatioFull, false, MoreSettingsType.RATIO));

        buildDefaultTimerItems();
    }

    /**
     * Works only in video mode. It rebuilds the rear and front quality options from their stored
     * keys and shows each row only when it applies. Each grid's span equals its item count, so all
     * options sit on one row. The highlights are realigned at the end.
     */
    private void buildVideoQualityItems() {
        if (cameraModule != null) {
            if (cameraModule.getCurrentModeIndex()
                    == cameraModule.getResources()
                    .getInteger(R.integer.camera_mode_video)) {

                rearCameraItems.clear();
                String qualityBack = cameraModule.getSettingsStore() != null
                        ? cameraModule.getSettingsStore().getString(
                        "default_scope", "pref_video_quality_index_back_key", "")
                        : "";
                rearCameraItems.addAll(MoreSettingsUtils.getRearFpsOptions(
                        cameraModule.getResources(), qualityBack, cameraId));
                // The rear row needs the back camera, super EIS off and at least two options;
                // otherwise it is hidden.
                if (!superEisEnabled &&
                        (cameraFacing == CameraControl.CameraFacing.BACK)
                        && rearCameraItems.size() > 1 ) {
                    GridLayoutManager layoutManager = new GridLayoutManager(cameraModule.getAndroidContext(),
                            rearCameraItems.size());
                    rearCameraRecycler.setLayoutManager(layoutManager);

                    if (rearCameraAdapter != null) {
                        rearCameraAdapter.updateItems(rearCameraItems);
                    }

                    rearCameraLayout.setVisibility(View.VISIBLE);
                } else {
                    rearCameraLayout.setVisibility(View.GONE);
                }

                frontCameraItems.clear();
                String qualityFront = cameraModule.getSettingsStore() != null
                        ? cameraModule.getSettingsStore().getString(
                        "default_scope", "pref_video_quality_index_front_key", "")
                        : "";
                frontCameraItems.addAll(MoreSettingsUtils.getFrontFpsOptions(
                        cameraModule.getResources(), qualityFront, cameraId));
                // The front row needs the front camera and at least two options.
                if ((cameraFacing == CameraControl.CameraFacing.FRONT)
                        && frontCameraItems.size() > 1) {

                    GridLayoutManager layoutManager = new GridLayoutManager(cameraModule.getAndroidContext(),
                            frontCameraItems.size());
                    frontCameraRecycler.setLayoutManager(layoutManager);
                    if (frontCameraAdapter != null) {
                        frontCameraAdapter.updateItems(frontCameraItems);
                    }

                    frontCameraLayout.setVisibility(View.VISIBLE);
                } else {
                    frontCameraLayout.setVisibility(View.GONE);
                }

                resetVideoQualityData();
            }
        }
    }

    /**
     * Selects Off and writes timer index 0 for both countdown buttons. It runs at construction and
     * on every mode change with reset, so those start with no timer.
     */
    private void buildDefaultTimerItems() {
        if (timerItems == null) {
            timerItems = new LinkedList<>();
        }
        timerItems.clear();
        timerItems.add(new MoreSettingsItem(SettingItem.TimerOff, true,
                MoreSettingsType.TIMER));
        timerItems.add(new MoreSettingsItem(SettingItem.Timer3s, false, MoreSettingsType.TIMER));
        timerItems.add(new MoreSettingsItem(SettingItem.Timer10s, false, MoreSettingsType.TIMER));
        MoreSettingsUtils.setTimerIndex(cameraModule, ButtonManager.ButtonItem.COUNTDOWN_BACK, 0);
        MoreSettingsUtils.setTimerIndex(cameraModule, ButtonManager.ButtonItem.COUNTDOWN_FRONT, 0);
        if (timerAdapter != null) {
            timerAdapter.updateItems(timerItems);
        }
    }

    /**
     * True only when the stored ratio for the current facing equals the full-screen value. A
     * missing store or a missing value gives false.
     */
    private boolean isFullScreenRatio() {
        String key = cameraFacing == CameraControl.CameraFacing.BACK ? "pref_camera_picture_ratio_back_key"
                : "pref_camera_picture_ratio_front_key";
        String value = cameraModule != null && cameraModule.getSettingsStore() != null
                ? cameraModule.getSettingsStore().getString("default_scope", key)
                : null;
        String fullScreenValue = cameraModule != null ? cameraModule.getResources().getString(
                R.string.pref_picture_ratio_full_screen) : "";
        boolean isFullScreen = value != null && value.equals(fullScreenValue);
        Log2.log(LOGGER, "isFullScreen = " + isFullScreen);
        return isFullScreen;
    }

    /**
     * The current one-shot measurement listener. It is kept so it can be removed before a new one
     * is added, and when the panel goes away.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Countdown button last reported, back or front. Timer reads and writes go to its setting. It
     * stays null until onCountdownOrRatioChanged reports one.
     */
    private ButtonManager.ButtonItem pendingCountdownKey;
    /**
     * Ratio button last reported. Ratio and HD writes go to its scope and key. It stays null until
     * a ratio change is reported.
     */
    private ButtonManager.ButtonItem pendingRatioKey;
    /**
     * Row padding and height in pixels, scaled by density in the constructor; release sets them to
     * zero.
     */
    private int itemPaddingPx;
    private int itemHeightPx;
    private final int itemWidthPx;
    private final int itemImagePaddingPx;
    private final int imagePaddingRightPx;
    private final int settingsPaddingPx;
    /**
     * Backgrounds for the panel, the bottom corner and the settings icon. The show, hide and apply
     * methods pick between them by whether the preview is flipped.
     */
    private Drawable bgDrawableBlack;
    private Drawable bgDrawableBlackIcon;
    private Drawable bgDrawableTransparent;
    private Drawable bgDrawableIconBlack;
    private Drawable bgDrawableIconTransparent;

    /**
     * Runs from the global layout listener. Height = the recycler's top + one (height + padding)
     * step per main row + a final padding. For example, top 100, 3 rows, height 40 and padding 8
     * give 100 + 3 × 48 + 8 = 252. Swipe is unlocked when the height is unchanged, or when it
     * changed while rotated 90 or 270.
     */
    private void updateLayoutPosition() {
        int y = (int) moreSettingsRecycler.getY();
        int position = y + (mainRows) * (itemHeightPx + itemPaddingPx) + itemPaddingPx;
        if (position != ratioPanelHeight) {
            if (cameraInterface != null && (cameraInterface.getRotation() == 90
                    || cameraInterface.getRotation() == 270)) {
                unlockTopPanelSwipe();
            }
        } else {
            unlockTopPanelSwipe();
        }
        // The new height is stored before re-layout, because layoutTopPanel reads ratioPanelHeight
        // for upright rotations.
        ratioPanelHeight = position;
        updateTopPanelHeight();
        ratioPanelSwipeEnabled = true;
        // Removing the listener here makes each addViewObserver call yield one measurement. Later
        // layout changes need a new call.
        if (moreSettingsRecycler != null && moreSettingsRecycler.getViewTreeObserver() != null) {
            if (layoutListener != null) {
                moreSettingsRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
        }
    }

    /**
     * Re-lays the panel for the rotation the capture layout currently reports.
     */
    private void updateTopPanelHeight() {
        int rotation = cameraInterface.getRotation();
        layoutTopPanel(rotation);
    }

    /**
     * Sizes and places the panel for a rotation angle. The panel's y is the midpoint of the top
     * bar's bottom and one item width: bottom 200 and width 100 give 150. When the preview is
     * flipped, that y is also added to the outer heights. Sideways rotations size by the top bar's
     * right edge, upright ones by ratioPanelHeight.
     */
    private void layoutTopPanel(int angle) {
        RectF extraRect = cameraInterface.getTopBarRect();
        boolean isRotation270 = cameraInterface.getRotation() == 270;
        boolean isRotation90 = cameraInterface.getRotation() == 90;
        int topPanelY = ((int) extraRect.bottom + itemWidthPx) / 2;
        int mirrorBottomPosition = cameraInterface.isFlipped() ? topPanelY : 0;

        // Counter-rotates the content so it stays upright on screen.
        topPanelContent.setRotation(-angle);
        topPanel.setPanelY(topPanelY, cameraInterface.isFlipped());
        topPanel.setOrientation(angle);

        ViewGroup.LayoutParams topPanelparams = topPanel.getLayoutParams();
        ViewGroup.LayoutParams mainParams = topPanelMain.getLayoutParams();
        ViewGroup.LayoutParams contentParams = topPanelContent.getLayoutParams();
        int imagePanelOffset;
        if (isRotation270 || isRotation90) {
            // The outer panel and the main layout get the flipped offset, while the content keeps
            // the bare height. The same rule holds in the upright branch.
            topPanelparams.height = (int) extraRect.right + mirrorBottomPosition;
            topPanel.setLayoutParams(topPanelparams);

            mainParams.height = (int) extraRect.right + mirrorBottomPosition;
            topPanelMain.setLayoutParams(mainParams);

            contentParams.height = (int) extraRect.right;
            topPanelContent.setLayoutParams(contentParams);
            imagePanelOffset = (int) extraRect.right;
        } else {
            topPanelparams.height = ratioPanelHeight + mirrorBottomPosition;
            topPanel.setLayoutParams(topPanelparams);

            mainParams.height = ratioPanelHeight + mirrorBottomPosition;
            topPanelMain.setLayoutParams(mainParams);

            contentParams.height = ratioPanelHeight;
            topPanelContent.setLayoutParams(contentParams);
            imagePanelOffset = ratioPanelHeight;
        }
        // Moves the settings icon at once, with zero duration, to below the content, offset by the
        // panel y and the right image padding. Horizontally it goes to minus the settings padding
        // in right-to-left locales, and near the top bar's right edge otherwise.
        if (settingsView != null) {
            settingsView.animate().translationY(imagePanelOffset + topPanelY + imagePaddingRightPx).setDuration(0);
            // a non-zero layout direction means right-to-left
            boolean isRtl = androidx.core.text.TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) != 0;
            settingsView.animate().translationX(isRtl ? -settingsPaddingPx :
                    (int) extraRect.right - itemImagePaddingPx - settingsPaddingPx).setDuration(0);
        }
    }

    /**
     * Unlocks swipe only in video mode, then refreshes the panel children for the current
     * rotation. Other modes keep their lock state.
     */
    private void unlockTopPanelSwipe() {
        Log2.log(LOGGER, "VQ unlockTopPanelSwipe");
        if (cameraModule != null && cameraModule.getCurrentModeIndex()
                == cameraModule.getResources()
                .getInteger(R.integer.camera_mode_video) && topPanel != null) {
            topPanel.unlockSwipe();
            if (cameraInterface != null) {
                topPanel.updateChildStates(cameraInterface.getRotation());
            }
        }
    }

    /**
     * Replaces any earlier listener before adding the new one, so at most one measurement listener
     * from this object is registered. Before bindMainViews it does nothing.
     */
    public void addViewObserver() {
        Log2.log(LOGGER, "addViewObserver");
        if (moreSettingsRecycler != null) {
            if (layoutListener != null) {
                moreSettingsRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }

            layoutListener = () -> updateLayoutPosition();
            moreSettingsRecycler.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    /**
     * Entry point when a countdown or ratio button changes. Countdown items rebuild the timer list
     * for that button. Ratio items rebuild the ratio row from the button's own options and then
     * refresh the whole panel through onResume. All other buttons are ignored.
     */
    public void onCountdownOrRatioChanged(ButtonManager.ButtonItem item) {
        switch (item) {
            case COUNTDOWN_BACK: {
                this.pendingCountdownKey = item;
                buildTimerItems();
                break;
            }
            case COUNTDOWN_FRONT: {
                this.pendingCountdownKey = item;
                buildTimerItems();
                break;
            }
            case PHOTO_BACK_RATIO:
            case PHOTO_FRONT_RATIO: {
                if (cameraModule == null) {
                    return;
                }

                Resources resources = cameraModule.getAndroidContext().getResources();
                // The options come from the button's icon array, mapped to SettingItem values, so
                // the row shows only what this button offers.
                MoreSettingsItem.ItemGroup itemGroup = MoreSettingsUtils.buildRatioSelection(
                        SettingItem.listFromIconRes(MoreSettingsUtils.getResourceIds(resources,
                                item.iconArrayRes, item.extraMap)));

                String fullRatio = resources.getString(R.string.pref_picture_ratio_full_screen);
                String ratio_4x3 = resources.getString(R.string.pref_picture_ratio_super_resolution);
                String selectedItem = "";
                hdActivated = false;
                if (cameraModule != null && cameraModule.getSettingsStore() != null) {
                    selectedItem = cameraModule.getSettingsStore().getString(
                            MoreSettingsUtils.getScopeKey(cameraModule, item.scope),
                            item.prefKey, "");
                }
                // The stored value and the row titles use different strings. Full-screen maps to
                // the 'full' title, and super-resolution maps to 4:3 and turns HD on. A missing
                // value falls back to 4:3 with HD off. Any other value is matched as it is.
                if (selectedItem.equals(fullRatio)) {
                    selectedItem = resources.getString(R.string.pref_picture_ratio_full);
                } else if (selectedItem.equals(ratio_4x3)) {
                    selectedItem = resources.getString(R.string.pref_picture_ratio_4x3);
                    hdActivated = true;
                } else if (StringUtils.isEmpty(selectedItem)) {
                    selectedItem = resources.getString(R.string.pref_picture_ratio_4x3);
                    hdActivated = false;
                }

                ratioItems.clear();
                int indexOfSelected = 0;

                // The selected option is the one whose title equals the mapped value. If none
                // matches, indexOfSelected stays 0 for the highlight, but no item is marked.
                for (int i = 0; i < itemGroup.getOptions().size(); i++) {
                    SettingItem option = itemGroup.getOptions().get(i);
                    boolean isSelected = resources.getString(option.getTitleRes()).equals(selectedItem);
                    if (isSelected) {
                        indexOfSelected = i;
                    }
                    ratioItems.add(new MoreSettingsItem(option, isSelected, MoreSettingsType.RATIO));
                }
                // One column per option keeps the row on a single line.
                GridLayoutManager layoutManager = new GridLayoutManager(cameraModule.getAndroidContext(),
                        ratioItems.size());
                ratioRecycler.setLayoutManager(layoutManager);

                if (ratioAdapter != null) {
                    ratioAdapter.updateItems(ratioItems);
                }
                // Stored so that later ratio and HD writes target this button's scope and key.
                pendingRatioKey = item;
                if (ratioHighlight != null) {
                    ratioHighlight.layoutItems(ratioItems.size(), indexOfSelected);
                }
                // onResume re-measures the panel and rebuilds the main items, which picks up the
                // new hdActivated for the HD cell.
                onResume();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Recolors one main-grid cell. The cell is selected whenever full screen is on. Its text is
     * enabled, and its icon background tinted with highlightColor, only in full screen while the
     * cell is not activated; otherwise the filter is cleared.
     */
    public void updateItemState(RelativeLayout layout, TextView tw, ImageView imageView) {
        layout.setSelected(isFullScreen);
        tw.setEnabled(isFullScreen && !layout.isActivated());

        if (imageView != null) {
            if (isFullScreen) {
                imageView.getBackground().setColorFilter(
                        !layout.isActivated() ? new BlendModeColorFilter(highlightColor,
                                BlendMode.SRC_ATOP) : null);
            } else {
                imageView.getBackground().setColorFilter(null);
            }
        }
    }

    /**
     * Pushes the full-screen flag and the highlight color, through setIndex, into every main,
     * ratio and timer item. It hands the lists back to their adapters so the cells redraw, then
     * tints the settings icon and sets its background's selected state to match.
     */
    public void refreshItemColors() {
        for (MoreSettingsItem item : mainItems) {
            item.setSelected(isFullScreen);
            item.setIndex(highlightColor);
        }
        if (mainAdapter != null) {
            mainAdapter.updateItems(mainItems);
        }

        for (MoreSettingsItem item : ratioItems) {
            item.setSelected(isFullScreen);
            item.setIndex(highlightColor);
        }
        if (ratioAdapter != null) {
            ratioAdapter.updateItems(ratioItems);
        }

        for (MoreSettingsItem item : timerItems) {
            item.setSelected(isFullScreen);
            item.setIndex(highlightColor);
        }
        if (timerAdapter != null) {
            timerAdapter.updateItems(timerItems);
        }
        if (settingsImage != null) {
            settingsImage.getDrawable().setColorFilter(new BlendModeColorFilter(highlightColor,
                    BlendMode.SRC_ATOP));
        }

        if (settingsBackground != null) {
            settingsBackground.setSelected(isFullScreen);
        }
    }

    /**
     * Gives the panel, the bottom corner, the content and the settings icon a background only when
     * they have none, choosing the flipped or unflipped drawable. It then tints each with
     * highlightColorRes. Unlike the show and hide methods, it keeps backgrounds that are already
     * set.
     */
    public void applyBackgrounds() {
        if (topPanelMain != null && bgDrawableTransparent != null && bgDrawableBlack != null) {
            ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#B2000000"));
            if (cameraInterface != null && topPanelMain.getBackground() == null) {
                topPanelMain.setBackground(cameraInterface.isFlipped() ? colorDrawable : bgDrawableBlack);
            }
            topPanelMain.getBackground().setColorFilter(new BlendModeColorFilter(highlightColorRes,
                    BlendMode.SRC_ATOP));

            if (cameraInterface != null && bottomRadiusView != null && bgDrawableBlackIcon != null) {
                if (bottomRadiusView.getBackground() == null) {
                    bottomRadiusView.setBackground(cameraInterface.isFlipped() ? bgDrawableTransparent :
                            bgDrawableBlackIcon);
                }
                bottomRadiusView.getBackground().setColorFilter(new BlendModeColorFilter(highlightColorRes,
                        BlendMode.SRC_ATOP));
            }
        }

        if (topPanelContent != null) {
            ColorDrawable transparentDrawable = new ColorDrawable(Color.TRANSPARENT);
            ColorDrawable blackDrawable = new ColorDrawable(Color.BLACK);
            if (cameraInterface != null && topPanelContent.getBackground() == null) {
                topPanelContent.setBackground(cameraInterface.isFlipped() ? transparentDrawable : blackDrawable);
            }
            topPanelContent.getBackground().setColorFilter(new BlendModeColorFilter(highlightColorRes,
                    BlendMode.SRC_ATOP));
        }

        if (settingsView != null && bgDrawableIconBlack != null && bgDrawableIconTransparent != null) {
            if (cameraInterface != null && settingsView.getBackground() == null) {
                settingsView.setBackground(cameraInterface.isFlipped() ?
                        bgDrawableIconTransparent : bgDrawableIconBlack);
            }
            settingsView.getBackground().setColorFilter(new BlendModeColorFilter(highlightColorRes,
                    BlendMode.SRC_ATOP));
        }

        if (ratioLayout != null) {
            // The ratio and timer rows follow the full-screen flag through their selected state.
            ratioLayout.setSelected(isFullScreen);
        }
        if (timerLayout != null) {
            timerLayout.setSelected(isFullScreen);
        }
        if (settingsImage != null && settingsImage.getDrawable() != null) {
            settingsImage.getDrawable().setColorFilter(new BlendModeColorFilter(highlightColor,
                    BlendMode.SRC_ATOP));
        }
        if (settingsBackground != null) {
            settingsBackground.setSelected(isFullScreen);
        }
    }

    /**
     * Opens the camera settings screen when the settings icon is clicked.
     */
    private void openCameraSettings(View v) {
        if (cameraModule != null) {
            cameraModule.launchActivity(CameraSettingsActivity.class);
        }
    }

    /**
     * Hides, locks and resets the main panel on a camera change. With needApply, the quality rows
     * are rebuilt and a new measurement is requested; that measurement's updateLayoutPosition
     * unlocks swipe again in video mode. Without a bound panel, nothing happens.
     */
    public void onCameraIdChanged(boolean needApply) {
        Log2.log(LOGGER, "VQ cameraIdChanged needApply = " + needApply);
        if (topPanel != null) {
            topPanel.hide();
            topPanel.lockSwipe();
            topPanel.reset(true);
            if (needApply) {
                buildVideoQualityItems();
                ratioChangedNotify();
            }
        }
    }

    /**
     * Closes the given panel and reports visibility 8 to the observer. It always replaces the
     * backgrounds with the flipped or unflipped drawables, applying the tint only in full screen
     * and clearing it otherwise.
     */
    public void hideMoreSettings(TopPanel topPanel) {
        if (topPanel != null) {
            topPanel.close();
        }
        onSettleState(8);

        if (topPanelMain != null && cameraInterface != null &&
                bgDrawableTransparent != null && bgDrawableBlack != null) {
            ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#B2000000"));
            topPanelMain.setBackground(cameraInterface.isFlipped() ? colorDrawable : bgDrawableBlack);
            topPanelMain.getBackground().setColorFilter(isFullScreen ? new BlendModeColorFilter(highlightColorRes
                    , BlendMode.SRC_ATOP) : null);

            if (bottomRadiusView != null && bgDrawableBlackIcon != null) {
                bottomRadiusView.setBackground(cameraInterface.isFlipped() ?
                        bgDrawableTransparent : bgDrawableBlackIcon);
                bottomRadiusView.getBackground().setColorFilter(isFullScreen ? new BlendModeColorFilter
                        (highlightColorRes, BlendMode.SRC_ATOP) : null);
            }
        }
        if (settingsView != null && cameraInterface != null) {
            if (bgDrawableIconTransparent != null && bgDrawableIconBlack != null) {
                settingsView.setBackground(cameraInterface.isFlipped() ? bgDrawableIconTransparent
                        : bgDrawableIconBlack);
                settingsView.getBackground().setColorFilter(isFullScreen ? new BlendModeColorFilter(highlightColorRes,
                        BlendMode.SRC_ATOP) : null);
            }
        }
    }

    public MoreSettingsItemListener getItemClickListener() {
        return itemClickListener;
    }

    /**
     * Callbacks the adapters call on cell clicks, long clicks and panel close requests.
     */
    public interface MoreSettingsItemListener {
        void onItemClick(int position, MoreSettingsItem type, RelativeLayout layout, TextView tw, ImageView imageView);

        boolean onItemLongClick(View view, MoreSettingsItem moreSettingsItem);

        void onPanelClose();
    }

    /**
     * One listener shared by every adapter. For row types, each branch moves that row's highlight
     * and does its work in the selectItem callback; MORE cells act at once. A missing highlight
     * makes the click do nothing. release sets this field to null.
     */
    public MoreSettingsItemListener itemClickListener = new MoreSettingsItemListener() {
        @Override
        public void onItemClick(int index, final MoreSettingsItem moreSettingsItem,
                                RelativeLayout layout, TextView tw, ImageView imageView) {
            Log2.log(LOGGER, "panel item click position = " + index + ", data type = "
                    + moreSettingsItem.getMode());
            switch (moreSettingsItem.getMode()) {
                case RATIO: {
                    if (ratioHighlight != null) {
                        ratioHighlight.selectItem(index, true, (itemIndex) -> {
                            MoreSettingsUtils.selectItem(moreSettingsItem, ratioItems, ratioAdapter);
                            // The 'full' title is translated back to the full-screen value the
                            // store keeps, which reverses the mapping in
                            // onCountdownOrRatioChanged.
                            String fullScreenValue = cameraModule.getAndroidContext().getResources()
                                    .getString(R.string.pref_picture_ratio_full);
                            String selectedItemValue = cameraModule.getAndroidContext().getResources()
                                    .getString(moreSettingsItem.getSetting().getTitleRes());
                            if (selectedItemValue.equals(fullScreenValue)) {
                                selectedItemValue = cameraModule.getAndroidContext().getResources()
                                        .getString(R.string.pref_picture_ratio_full_screen);
                            }
                            onRatioSelected(selectedItemValue);
                        });
                    }
                    break;
                }
                case TIMER: {
                    if (timerHighlight != null) {
                        timerHighlight.selectItem(index, true, (itemIndex) -> {
                            MoreSettingsUtils.selectItem(moreSettingsItem, timerItems, timerAdapter);
                            // The index written is the cell position, which matches the Off, 3 s,
                            // 10 s order of timerItems.
                            MoreSettingsUtils.setTimerIndex(cameraModule, pendingCountdownKey, index);
                        });
                    }
                    break;
                }
                case FPS_REAR:
                    if (rearCameraHighlight != null && cameraModule != null
                            && cameraModule.getSettingsStore() != null) {
                        rearCameraHighlight.selectItem(index, true, (itemIndex) -> {
                            MoreSettingsUtils.selectItem(moreSettingsItem, rearCameraItems, rearCameraAdapter);
                            // The value is read at the clicked position of the current rear list
                            // and stored under the back quality key. The front branch does the
                            // same with the front key.
                            String rearCameraValue = rearCameraItems.get(index).getSetting().getValue();
                            cameraModule.getSettingsStore().set("default_scope",
                                    "pref_video_quality_index_back_key", rearCameraValue);
                        });
                    }
                    break;
                case FPS_FRONT:
                    if (frontCameraHighlight != null && cameraModule != null
                            && cameraModule.getSettingsStore() != null) {
                        frontCameraHighlight.selectItem(index, true, (itemIndex) -> {
                            MoreSettingsUtils.selectItem(moreSettingsItem, frontCameraItems, frontCameraAdapter);
                            String frontCameraValue = frontCameraItems.get(index).getSetting().getValue();
                            cameraModule.getSettingsStore().set("default_scope",
                                    "pref_video_quality_index_front_key", frontCameraValue);
                        });
                    }
                    break;
                case CINEMA_FPS:
                    if (cinemaFpsHighlight != null && cameraModule != null
                            && cameraModule.getSettingsStore() != null) {
                        cinemaFpsHighlight.selectItem(index, true, (itemIndex) -> {
                            MoreSettingsUtils.selectItem(moreSettingsItem, cinemaFpsItems, cinemaFpsAdapter);

                            // The clicked item's own value is stored, so the stored value matches
                            // what buildCinemaFpsItems compares against.
                            cameraModule.getSettingsStore().set("default_scope",
                                    "pref_cinema_video_resolution_index_key", moreSettingsItem.getSetting().getValue());
                        });
                    }
                    break;
                case CINEMA_STORAGE:
                    if (cinemaStorageHighlight != null && cameraModule != null
                            && cameraModule.getSettingsStore() != null) {
                        cinemaStorageHighlight.selectItem(index, true, (itemIndex) -> {
                            MoreSettingsUtils.selectItem(moreSettingsItem, cinemaStorageItems, cinemaStorageAdapter);
                            cameraModule.getSettingsStore().set("default_scope",
                                    "pref_camera_savepath_key", moreSettingsItem.getSetting().getValue());
                        });
                    }
                    break;
                // SETTINGS and WHATS_NEW_PAGE open screens. Every other MORE cell first flips its
                // activated state and recolors, and the chain below then stores that new state
                // under the matching key.
                case MORE: {
                    Log2.log(LOGGER, "panel more data click, content = " + moreSettingsItem.getSetting());
                    if (moreSettingsItem.getSetting() == SettingItem.SETTINGS) {
                        if (cameraModule != null) {
                            cameraModule.launchActivity(CameraSettingsActivity.class);
                        }
                    } else if (moreSettingsItem.getSetting() == SettingItem.WHATS_NEW_PAGE) {
                        cameraModule.launchActivity(WhatsNewPage.class);
                    } else {
                        layout.setActivated(!layout.isActivated());
                        updateItemState(layout, tw, imageView);
                    }

                    if (moreSettingsItem.getSetting() == SettingItem.GRID) {
                        if (cameraModule != null && cameraModule.getSettingsStore() != null) {
                            cameraModule.getSettingsStore().set("default_scope",
                                    "pref_camera_grid_lines", layout.isActivated());
                        }
                    } else if (moreSettingsItem.getSetting() == SettingItem.SPIRIT_LEVEL) {
                        if (cameraModule != null && cameraModule.getSettingsStore() != null) {
                            cameraModule.getSettingsStore().set("default_scope",
                                    "pref_camera_spirit_level", layout.isActivated());
                        }
                    } else if (moreSettingsItem.getSetting() == SettingItem.WATERMARK) {
                        // The dialog helper returns the state to keep. The cell is set to it and
                        // recolored when it ends off, and that final state is what gets stored.
                        boolean isWatermarkEnabled = MoreSettingsUtils.maybeShowWatermarkDialog((Activity)
                                        cameraModule.getActivityReference().get(),
                                layout.isActivated());
                        layout.setActivated(isWatermarkEnabled);
                        if (!isWatermarkEnabled) {
                            updateItemState(layout, tw, imageView);
                        }
                        if (cameraModule != null && cameraModule.getSettingsStore() != null) {
                            cameraModule.getSettingsStore().set("default_scope",
                                    "pref_water_mark_key", layout.isActivated());
                        }
                    } else if (moreSettingsItem.getSetting() == SettingItem.HD) {
                        // HD on stores the super-resolution ratio value and HD off stores plain
                        // 4:3. Both go under the last reported ratio button's scope and key.
                        String value = layout.isActivated() ? cameraModule.getAndroidContext().getResources()
                                .getString(R.string.pref_picture_ratio_super_resolution) :
                                cameraModule.getAndroidContext().getResources()
                                        .getString(R.string.pref_picture_ratio_4x3);
                        if (cameraModule != null && cameraModule.getSettingsStore() != null) {
                            cameraModule.getSettingsStore().set(
                                    MoreSettingsUtils.getScopeKey(cameraModule, pendingRatioKey.scope),
                                    pendingRatioKey.prefKey, value);
                        }
                    } else if (moreSettingsItem.getSetting() == SettingItem.H_LOG) {
                        if (cameraModule != null && cameraModule.getSettingsStore() != null) {
                            cameraModule.getSettingsStore().set("default_scope",
                                    "pref_cinema_h_log", layout.isActivated());
                        }
                    } else if (moreSettingsItem.getSetting() == SettingItem.EIS) {
                        if (cameraModule != null && cameraModule.getSettingsStore() != null) {
                            cameraModule.getSettingsStore().set("default_scope",
                                    "pref_cinema_stabilization_key", layout.isActivated());
                        }
                    } else if (moreSettingsItem.getSetting() == SettingItem.LOCKED_FOLDER) {
                        if (cameraModule != null) {
                            // toggleLockedFolder returns the resulting state, which the cell then
                            // follows. A cell that ends off is recolored.
                            boolean isEnabled = cameraModule.toggleLockedFolder(layout.isActivated());
                            layout.setActivated(isEnabled);
                            if (!isEnabled) {
                                updateItemState(layout, tw, imageView);
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // Consumes only a long click on the watermark item, and only when the context is a
        // CameraActivity, which then opens the watermark settings.
        @Override
        public boolean onItemLongClick(View view, MoreSettingsItem item) {
            if (item.getMode() == MoreSettingsType.MORE
                    && item.getSetting() == SettingItem.WATERMARK) {
                if (cameraModule instanceof CameraActivity) {
                    ((CameraActivity) cameraModule).openWatermarkSettings();
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        @Override
        public void onPanelClose() {
                onTopPanelClose();
        }
    };

    /**
     * Resets the panel and writes the ratio under the last reported ratio button's scope and key.
     * It then clears cameraReady, so the panel cannot open again until the camera reports ready.
     * Nothing is written when the panel, the store or the ratio button is missing.
     */
    private void onRatioSelected(String ratio) {
        if (topPanel != null) {
            if (cameraModule != null && cameraModule.getSettingsStore() != null && pendingRatioKey != null) {
                Log2.log(LOGGER, "onRatioSelected key = " + pendingRatioKey.prefKey + ", value = " + ratio);
                topPanel.reset(true);
                cameraModule.getSettingsStore().set(
                        MoreSettingsUtils.getScopeKey(cameraModule, pendingRatioKey.scope),
                        pendingRatioKey.prefKey, ratio);
                cameraReady = false;
            }
        }
    }

    /**
     * Re-reads the H-log flag and updates the cinema grid's H_LOG cell in place at
     * cinemaHLogIndex. That index points at H_LOG only after the cinema items have been built.
     */
    public void refreshCinemaHLog() {
        if (cameraModule != null && cameraModule.getSettingsStore() != null && mainItems != null
                && cinemaAdapter != null) {
            boolean isEnabled = cameraModule.getSettingsStore().getBoolean("default_scope", "pref_cinema_h_log", false);
            MoreSettingsItem item = mainItems.get(cinemaHLogIndex);
            item.setEnabled(isEnabled);
            cinemaAdapter.setItemAt(cinemaHLogIndex, item);
        }
    }

    /**
     * Moves the cinema highlights to the selected frame rate and, when the storage row is shown,
     * to the selected storage.
     */
    public void refreshCinemaFpsStorage() {
        if (cinemaStorageHighlight != null && (cinemaStorageLayout.getVisibility() != View.GONE)
                && cinemaStorageItems != null) {
            cinemaStorageHighlight.layoutItems(cinemaStorageItems.size(),
                    MoreSettingsUtils.indexOfSelected(cinemaStorageItems));
        }
        if (cinemaFpsHighlight != null && cinemaFpsItems != null) {
            cinemaFpsHighlight.layoutItems(cinemaFpsItems.size(),
                    MoreSettingsUtils.indexOfSelected(cinemaFpsItems));
        }
    }

    /**
     * Rebuilds the main items for the mode, hides all option rows and then shows the ones this
     * mode uses. It also sets the preview flip and enables swipe only for the listed modes; cinema
     * and any unlisted mode leave swipe disabled. With needReset, the panels are reset, the timers
     * go back to Off and the settings icon is hidden.
     */
    public void onModeChanged(int modeIndex, boolean needReset) {
        Log2.log(LOGGER, "modeChanged modeIndex = " + modeIndex + "; needReset = " + needReset);
        boolean touchListenerEnable = false;
        Resources resources = cameraModule.getAndroidContext().getResources();
        buildItemsForMode(resources, modeIndex);

        // Every row starts hidden, so only the matching branch below decides what shows.
        ratioLayout.setVisibility(View.GONE);
        timerLayout.setVisibility(View.GONE);
        rearCameraLayout.setVisibility(View.GONE);
        frontCameraLayout.setVisibility(View.GONE);
        morePaddingsView.setVisibility(View.VISIBLE);
        ratioPanelSwipeEnabled = true;

        // Photo and night show the ratio and timer rows and flip the preview when the stored ratio
        // is full screen.
        if (modeIndex == resources.getInteger(R.integer.camera_mode_photo)) {
            touchListenerEnable = true;
            ratioLayout.setVisibility(View.VISIBLE);
            timerLayout.setVisibility(View.VISIBLE);
            cameraInterface.setFlipped(isFullScreenRatio());
        } else if (modeIndex == resources.getInteger(R.integer.camera_mode_video)) {
            touchListenerEnable = true;
            isFullScreen = false;
            rearCameraLayout.setVisibility(View.VISIBLE);
            frontCameraLayout.setVisibility(View.VISIBLE);
            cameraInterface.setFlipped(false);
            buildVideoQualityItems();
        } else if (modeIndex == resources.getInteger(R.integer.camera_mode_portrait)) {
            touchListenerEnable = true;
            timerLayout.setVisibility(View.VISIBLE);
            cameraInterface.setFlipped(false);
        } else if (modeIndex == resources.getInteger(R.integer.camera_mode_night)) {
            touchListenerEnable = true;
            ratioLayout.setVisibility(View.VISIBLE);
            timerLayout.setVisibility(View.VISIBLE);
            cameraInterface.setFlipped(isFullScreenRatio());
        } else if (modeIndex == resources.getInteger(R.integer.camera_mode_pro)) {
            touchListenerEnable = true;
            isFullScreen = false;
            timerLayout.setVisibility(View.VISIBLE);
            cameraInterface.setFlipped(false);
        } else if (modeIndex == resources.getInteger(R.integer.camera_mode_macro)) {
            touchListenerEnable = true;
            isFullScreen = false;
            ratioLayout.setVisibility(View.VISIBLE);
            timerLayout.setVisibility(View.VISIBLE);
            cameraInterface.setFlipped(isFullScreenRatio());
        } else if (modeIndex == resources.getInteger(R.integer.camera_mode_flash_shot)) {
            touchListenerEnable = true;
            ratioLayout.setVisibility(View.VISIBLE);
            cameraInterface.setFlipped(isFullScreenRatio());
        } else if (modeIndex == resources.getInteger(R.integer.camera_mode_div_timelapse)
                || modeIndex == resources.getInteger(R.integer.camera_mode_slow_motion)
                || modeIndex == resources.getInteger(R.integer.camera_mode_div_hyperlapse)
                || modeIndex == resources.getInteger(R.integer.camera_mode_hyperlapse)
                || modeIndex == resources.getInteger(R.integer.camera_mode_action_cam)) {
            // The lapse, slow-motion and action modes show no option rows and drop the extra
            // padding.
            touchListenerEnable = true;
            isFullScreen = false;
            morePaddingsView.setVisibility(View.GONE);
            cameraInterface.setFlipped(false);
        }
        if (topPanel != null) {
            topPanel.setSwipeEnable(touchListenerEnable);
        }
        // Colors are refreshed after the branches, which may have changed isFullScreen.
        refreshItemColors();

        if (needReset) {
            // The main panel is hidden in cinema mode, which uses its own panel.
            resetTopPanel(modeIndex == resources.getInteger(R.integer.camera_mode_cinema));
            buildDefaultTimerItems();
            if (settingsView != null) {
                settingsView.resetAndHide();
            }
        }
    }

    /**
     * Tears down in order. Sizes, lists and drawables go first. The layout listener is removed
     * while the recycler is still bound, then callbacks are cleared, adapters released, views and
     * highlights dropped, and finally the settings listener is removed. Lists, views and the click
     * listener are null afterwards.
     */
    public void release() {
        itemPaddingPx = 0;
        itemHeightPx = 0;
        ratioItems = null;
        mainItems = null;
        timerItems = null;
        rearCameraItems = null;
        frontCameraItems = null;
        cinemaStorageItems = null;
        cinemaFpsItems = null;
        bgDrawableBlack = null;
        bgDrawableBlackIcon = null;
        bgDrawableTransparent = null;
        bgDrawableIconBlack = null;
        bgDrawableIconTransparent = null;
        cameraInterface = null;
        // This must come before resetPanelVisibility, which nulls the recycler.
        removeLayoutListener();
        clearTopPanelCallback();
        releaseAdapters();
        resetPanelVisibility();
        releaseHighlights();
        itemClickListener = null;
        if (uiHandler != null && hideRunnable != null) {
            uiHandler.removeCallbacks(hideRunnable);
            hideRunnable = null;
            uiHandler = null;
        }
        if (cameraModule != null) {
            if (cameraModule.getSettingsStore() != null) {
                cameraModule.getSettingsStore().removeListener(this);
            }
            cameraModule = null;
        }
    }

    /**
     * Removes the measurement listener and forgets it, and cancels any pending hide. onResume adds
     * a fresh listener.
     */
    public void onPause() {
        Log2.log(LOGGER, "onPause");
        removeLayoutListener();
        layoutListener = null;
        if (uiHandler != null && hideRunnable != null) {
            uiHandler.removeCallbacks(hideRunnable);
        }
    }

    @Override
    public void onSettleState(int visible) {
        if (cameraModule != null && cameraModule.getMoreSettingsObserver() != null) {
            Log2.log(LOGGER, "notifyMoreSettingsVisibleChanged visible = " + visible);
            cameraModule.getMoreSettingsObserver().notifyMoreSettingsVisibleChanged(visible);
        }
    }

    @Override
    public void onPanelStateChanged(int mode, boolean open, boolean needCallback) {
        if (topPanelCallback != null) {
            Log2.log(LOGGER, "onPanelStateChanged state = " + mode + ", isOpen = " + open
                    + ", needCallback = " + needCallback);
            topPanelCallback.onPanelStateChanged(mode, open, needCallback);
        }
    }

    /**
     * Requests a fresh measurement and refreshes the lists without opening the panel or animating
     * it closed.
     */
    public void onResume() {
        Log2.log(LOGGER, "onResume");
        addViewObserver();
        showHideMoreSettings(8, false);
    }

    public void onPanelTouch(int index) {
        if (cameraModule != null && cameraModule.getResources() != null) {
            // 1 closes the panel, 2 opens it once the camera is ready
            if (index == 1) {
                onTopPanelClose();
            } else if (index == 2) {
                if (cameraReady) {
                    onTopPanelOpen();
                }
            }
        }
    }

    /**
     * Does nothing until the camera is ready. It opens the given panel and reports visibility 0.
     * Then it replaces the backgrounds with the flipped or unflipped drawables, always tinted with
     * highlightColorRes; hideMoreSettings, by contrast, tints only in full screen.
     */
    public void showMoreSettings(TopPanel topPanel) {
        if (cameraReady) {
            if (topPanel != null) {
                topPanel.open();
            }
            onSettleState(0);

            if (topPanelMain != null && bgDrawableTransparent != null &&
                    bgDrawableBlack != null && cameraInterface != null) {
                ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#B2000000"));
                topPanelMain.setBackground(cameraInterface.isFlipped() ? colorDrawable
                        : bgDrawableBlack);

                topPanelMain.getBackground().setColorFilter(new BlendModeColorFilter(highlightColorRes,
                        BlendMode.SRC_ATOP));
                if (bottomRadiusView != null && bgDrawableBlackIcon != null) {
                    bottomRadiusView.setBackground(cameraInterface.isFlipped() ?
                            bgDrawableTransparent : bgDrawableBlackIcon);
                    bottomRadiusView.getBackground().setColorFilter(new BlendModeColorFilter(highlightColorRes,
                            BlendMode.SRC_ATOP));
                }
            }

            if (settingsView != null && bgDrawableIconBlack != null && bgDrawableIconTransparent != null) {
                if (cameraInterface != null) {
                    settingsView.setBackground(cameraInterface.isFlipped() ? bgDrawableIconTransparent
                            : bgDrawableIconBlack);
                    settingsView.getBackground().setColorFilter(new BlendModeColorFilter(highlightColorRes,
                            BlendMode.SRC_ATOP));
                }
            }

            if (cameraInterface != null && topPanelContent != null) {
                ColorDrawable transparentDrawable = new ColorDrawable(Color.TRANSPARENT);
                ColorDrawable blackDrawable = new ColorDrawable(Color.BLACK);
                topPanelContent.setBackground(cameraInterface.isFlipped() ? transparentDrawable : blackDrawable);
                topPanelContent.getBackground().setColorFilter(new BlendModeColorFilter(highlightColorRes,
                        BlendMode.SRC_ATOP));
            }
        }
    }

    /**
     * Re-runs onModeChanged for the current mode without reset, so lists and rows are rebuilt
     * while the panel keeps its state.
     */
    public void refreshMoreSettings() {
        onModeChanged(cameraModule.getCurrentModeIndex(), false);
    }

    /**
     * Detaches this object from the panel and drops the outer callback. It dereferences topPanel,
     * so it needs bound views.
     */
    public void clearTopPanelCallback() {
        topPanelCallback = null;
        topPanel.setCallback(null);
    }

    /**
     * Unregisters the listener without clearing the field; onPause clears it.
     */
    public void removeLayoutListener() {
        if (moreSettingsRecycler != null) {
            if (layoutListener != null) {
                moreSettingsRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
        }
    }

    /**
     * Hides the main panel in cinema mode, resets both panels and clears the more-settings flag in
     * the app UI. onResume re-measures the main panel when it is bound.
     */
    public void resetTopPanel(boolean cinemaMode) {
        Log2.log(LOGGER, "mode change resetTopPanel isCinemaMode = " + cinemaMode);
        if (topPanel != null) {
            topPanel.setVisibility(cinemaMode ? View.GONE : View.VISIBLE);
            topPanel.resetPanel();
            onResume();
        }
        if (cinemaTopPanel != null) {
            cinemaTopPanel.resetPanel();
        }
        if (cameraModule != null && cameraModule.getCameraAppUI() != null) {
            cameraModule.getCameraAppUI().setMoreSettingsFlag(false);
        }
    }

    /**
     * Stores the tint inputs and reapplies them to items and backgrounds at once.
     */
    public void setRatioState(boolean isFullScreen, int highlightColorRes, int highlightColor) {
        this.isFullScreen = isFullScreen;
        this.highlightColorRes = highlightColorRes;
        this.highlightColor = highlightColor;
        refreshItemColors();
        applyBackgrounds();
    }

    /**
     * Acts only on an actual change. It resets the panel and refreshes it without animation.
     */
    public void setCameraFacing(CameraControl.CameraFacing facing) {
        Log2.log(LOGGER, "setCameraFacing facing = " + facing + ", mFacing = " + cameraFacing);
        if (cameraFacing != facing) {
            cameraFacing = facing;
            if (topPanel != null) {
                topPanel.reset(true);
            }
            showHideMoreSettings(8, false);
        }
    }

    public void setCameraReady(boolean ready) {
        Log2.log(LOGGER, "set camera ready = " + ready);
        cameraReady = ready;
    }

    /**
     * Registers this object with the panel and keeps the outer callback to forward to. It needs
     * bindMainViews first.
     */
    public void setTopPanelCallback(TopPanel.TopPanelCallback topPanelCallback) {
        this.topPanelCallback = topPanelCallback;
        topPanel.setCallback(this);
    }

    /**
     * The content rotates by the given angle, but the height branch follows the capture layout's
     * own rotation. The panel is then reset with false instead of the true used on camera and
     * ratio changes, and its children and the settings icon follow the new orientation.
     */
    public void onOrientationChanged(int orientation) {
        layoutTopPanel(orientation);
        if (topPanel != null) {
            topPanel.reset(false);
            topPanel.updateChildStates(orientation);
        }
        if (settingsImage != null) {
            settingsImage.setOrientation(orientation, true);
        }
    }

    /**
     * Finds the panel views in the root view and attaches an adapter to each list, recording every
     * adapter in adapters. The main grid has two columns, matching the mainRows rule, and the
     * ratio and timer grids get one column per item. The rear and front grids get their layout
     * managers later, in buildVideoQualityItems.
     */
    public void bindMainViews(CameraRootView view) {
        moreSettingsRecycler = view.<RecyclerView>findViewById(R.id.recycler_more_settings);
        mainAdapter = new MoreSettingsAdapter(mainItems, itemClickListener);
        adapters.add(mainAdapter);
        GridLayoutManager mainMoreLayoutManager = new GridLayoutManager(cameraModule.getAndroidContext(), 2);
        moreSettingsRecycler.setLayoutManager(mainMoreLayoutManager);
        moreSettingsRecycler.setAdapter(mainAdapter);
        // Re-enables layout on the main recycler, whose layout passes drive the measurement
        // listener.
        moreSettingsRecycler.suppressLayout(false);

        ratioLayout = view.findViewById(R.id.layout_more_ratio);
        ratioLayout.setActivated(false);
        ratioRecycler = view.findViewById(R.id.recycler_more_settings_ratio);
        ratioAdapter = new MoreSettingsAdapter(ratioItems, itemClickListener);
        adapters.add(ratioAdapter);
        GridLayoutManager ratioMoreLayoutManager = new GridLayoutManager(cameraModule.getAndroidContext(),
                ratioItems.size());
        ratioRecycler.setLayoutManager(ratioMoreLayoutManager);
        ratioRecycler.setAdapter(ratioAdapter);

        ratioHighlight = view.findViewById(R.id.item_more_settings_ratio);

        timerLayout = view.findViewById(R.id.layout_more_timer);
        timerLayout.setActivated(false);
        timerRecycler = view.findViewById(R.id.recycler_more_settings_timer);
        timerAdapter = new MoreSettingsAdapter(timerItems, itemClickListener);
        adapters.add(timerAdapter);
        GridLayoutManager timerMoreLayoutManager = new GridLayoutManager(cameraModule.getAndroidContext(),
                timerItems.size());
        timerRecycler.setLayoutManager(timerMoreLayoutManager);
        timerRecycler.setAdapter(timerAdapter);

        timerHighlight = view.findViewById(R.id.item_more_settings_timer);

        rearCameraLayout = view.findViewById(R.id.layout_more_rear_camera);
        rearCameraLayout.setActivated(false);
        rearCameraRecycler = view.findViewById(R.id.recycler_more_settings_rear_camera);
        rearCameraAdapter = new MoreSettingsAdapter(rearCameraItems, itemClickListener);
        adapters.add(rearCameraAdapter);
        rearCameraRecycler.setAdapter(rearCameraAdapter);

        rearCameraHighlight = view.findViewById(R.id.item_more_settings_rear);

        frontCameraLayout = view.findViewById(R.id.layout_more_front_camera);
        frontCameraLayout.setActivated(false);
        frontCameraRecycler = view.findViewById(R.id.recycler_more_settings_front_camera);
        frontCameraAdapter = new MoreSettingsAdapter(frontCameraItems, itemClickListener);
        adapters.add(frontCameraAdapter);
        frontCameraRecycler.setAdapter(frontCameraAdapter);

        frontCameraHighlight = view.findViewById(R.id.item_more_settings_front);

        topPanelMain = view.findViewById(R.id.layout_tp_main);
        topPanelContent = view.findViewById(R.id.layout_tp_content);
        topPanel = view.findViewById(R.id.layout_top_panel);
        morePaddingsView = view.findViewById(R.id.view_more_settings_paddings);
        bottomRadiusView = view.findViewById(R.id.view_bottom_radius);

        settingsView = view.findViewById(R.id.settings_view);
        if (settingsView != null) {
            settingsView.setOnClickListener(v -> openCameraSettings(v));
            // The settings icon starts hidden and is also handed to the panel.
            settingsView.resetAndHide();
            if (topPanel != null) {
                topPanel.setSettingsIcon(settingsView);
            }
        }

        settingsImage = view.findViewById(R.id.settings_img);
        settingsBackground = view.findViewById(R.id.settings_bg);
    }

    /**
     * Switches the given panel to cinema mode. Its main grid is bound to the same mainItems as the
     * main panel, and it gets frame-rate and storage rows. Each row's items are built before its
     * grid span is set, since the span is the item count.
     */
    public void bindCinemaViews(TopPanel cinemaPanel) {
        cinemaPanel.setCinemaMode();
        cinemaTopPanel = cinemaPanel;
        cinemaRecycler = cinemaPanel.findViewById(R.id.recycler_more_settings_cinema);
        // The adapters of an earlier cinema panel are replaced, so the list does not grow.
        adapters.removeAll(Arrays.asList(cinemaAdapter, cinemaFpsAdapter, cinemaStorageAdapter));
        cinemaAdapter = new MoreSettingsAdapter(mainItems, itemClickListener);
        adapters.add(cinemaAdapter);
        GridLayoutManager mainMoreLayoutManager = new GridLayoutManager(cameraModule.getAndroidContext(), 2);
        cinemaRecycler.setLayoutManager(mainMoreLayoutManager);
        cinemaRecycler.setAdapter(cinemaAdapter);

        cinemaFpsRecycler = cinemaPanel.findViewById(R.id.recycler_more_settings_cinema_fps);
        cinemaFpsHighlight = cinemaPanel.findViewById(R.id.item_more_settings_cinema_fps);
        cinemaFpsAdapter = new MoreSettingsAdapter(cinemaFpsItems, itemClickListener);
        adapters.add(cinemaFpsAdapter);
        buildCinemaFpsItems();
        // Reverse layout with one column per item; the two options keep a single row.
        GridLayoutManager cinemaFpsLayoutManager = new GridLayoutManager(cameraModule.getAndroidContext(),
                cinemaFpsItems.size(), RecyclerView.VERTICAL, true);
        cinemaFpsRecycler.setLayoutManager(cinemaFpsLayoutManager);
        cinemaFpsRecycler.setAdapter(cinemaFpsAdapter);

        cinemaStorageLayout = cinemaPanel.findViewById(R.id.layout_more_storage);
        cinemaStorageHighlight = cinemaPanel.findViewById(R.id.item_more_settings_cinema_storage);

        // The storage row is offered only when removable storage is available. Otherwise the row
        // is hidden and no storage adapter is created.
        if (VolumeManager.getInstance().isRemovableAvailable()) {
            cinemaStorageLayout.setVisibility(View.VISIBLE);
            buildStorageItems();
            cinemaStorageRecycler = cinemaPanel.findViewById(R.id.recycler_more_settings_storage);
            cinemaStorageAdapter = new MoreSettingsAdapter(cinemaStorageItems, itemClickListener);
            adapters.add(cinemaStorageAdapter);
            GridLayoutManager cinemaStorageLayoutManager = new GridLayoutManager(cameraModule.getAndroidContext(),
                    cinemaStorageItems.size());
            cinemaStorageRecycler.setLayoutManager(cinemaStorageLayoutManager);
            cinemaStorageRecycler.setAdapter(cinemaStorageAdapter);
        } else {
            cinemaStorageLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the panel at once so the HD item appears or disappears, with the new label.
     */
    public void setHdState(boolean showHd, int labelRes) {
        cinemaHdDisabled = !showHd;
        hdLabelRes = labelRes;
        refreshMoreSettings();
    }

    /**
     * Always refreshes the lists and requests a measurement. A value of 0 then opens the panel;
     * other values close it only when needAnimation is true, so a hide without animation only
     * refreshes.
     */
    public void showHideMoreSettings(int visible, boolean needAnimation) {
        Log2.log(LOGGER, "showHideMoreSettings visible = " + visible + ", needAnimation = " + needAnimation);
        refreshMoreSettings();
        addViewObserver();
        if (visible == 0) {
            showMoreSettings(topPanel);
        } else if (needAnimation) {
            hideMoreSettings(topPanel);
        }
    }

    /** Whether the main or the cinema top panel is open. */
    public boolean isTopPanelOpen() {
        return (topPanel != null && topPanel.getOpen()) || (cinemaTopPanel != null && cinemaTopPanel.getOpen());
    }

    /**
     * In cinema mode only the cinema panel is closed, and only if it is open. Otherwise the main
     * panel closes through an animated hide, but only when it is open and swiping is enabled.
     */
    public void onTopPanelClose() {
        if (cinemaTopPanel != null && cameraModule.getCurrentModeIndex()
                == cameraModule.getResources().getInteger(R.integer.camera_mode_cinema)) {
            if (cinemaTopPanel.getOpen()) {
                hideMoreSettings(cinemaTopPanel);
            }
        } else if (topPanel != null && topPanel.getSwipeEnable() && topPanel.getOpen()) {
            showHideMoreSettings(8, true);
        }
    }

    /**
     * Cinema mode opens the cinema panel if it is closed and lays out its highlights. Otherwise
     * the main panel opens if it is closed and swiping is enabled. In video mode it also waits
     * until ratio swiping is re-enabled and the panel reports a size change, then realigns the
     * quality highlights.
     */
    public void onTopPanelOpen() {
        if (cinemaTopPanel != null && cameraModule != null && cameraModule.getCurrentModeIndex()
                == cameraModule.getResources().getInteger(R.integer.camera_mode_cinema)) {
            if (!cinemaTopPanel.getOpen()) {
                showMoreSettings(cinemaTopPanel);
                refreshCinemaFpsStorage();
            }
        } else if (topPanel != null && !topPanel.getOpen() && topPanel.getSwipeEnable()) {
            boolean isVideoMode = cameraModule != null && cameraModule.getCurrentModeIndex()
                    == cameraModule.getResources().getInteger(R.integer.camera_mode_video);

            if (isVideoMode) {
                if (!ratioPanelSwipeEnabled) {
                    return;
                }
                if (!topPanel.isSizeChanged()) {
                    return;
                }
                resetVideoQualityData();
            }
            showHideMoreSettings(0, true);
        }
    }

    /**
     * Stores the id for option lookups and rebuilds the quality rows. Any exception is logged and
     * not rethrown.
     */
    public void updateCameraId(CameraId cameraId) {
        try {
            Log2.log(LOGGER, "updateCameraId cameraId = " + cameraId);
            this.cameraId = cameraId;
            onCameraIdChanged(true);
        } catch (Exception e) {
            Log2.log(LOGGER, "updateCameraId error cameraId = " + e);
        }
    }

    @Override
    public void onPreferenceChanged(SettingsStore settingsStore, String changedKey) {
        if (cameraModule != null && settingsStore != null && !StringUtils.isEmpty(changedKey)) {
            Log2.log(LOGGER, "onSettingChanged key = " + changedKey);
            Resources resources = cameraModule.getResources();
            if ("pref_camera_id_key".equals(changedKey)) {
                String value = settingsStore.getString("default_scope", changedKey, "");
                // Any value other than the back camera's value counts as front.
                cameraFacing = resources.getString(R.string.pref_camera_id_entry_back_value)
                        .equals(value) ? CameraControl.CameraFacing.BACK : CameraControl.CameraFacing.FRONT;
                ratioPanelSwipeEnabled = false;
                // Passing false only hides and locks the panel without rebuilding the quality
                // rows.
                onCameraIdChanged(false);
            } else if ("pref_camera_picture_ratio_back_key".equals(changedKey)
                    || "pref_camera_picture_ratio_front_key".equals(changedKey)) {
                String value = settingsStore.getString("default_scope", changedKey, "");
                // Either ratio key sets the flip, whichever camera is currently facing.
                cameraInterface.setFlipped(resources
                        .getString(R.string.pref_picture_ratio_full_screen).equals(value));
            } else if ("pref_action_super_eis_key".equals(changedKey)) {
                boolean superEisEnabled = CameraDefaults.isSuperEisEnabled(settingsStore,
                        cameraModule.getAndroidContext());
                if (this.superEisEnabled != superEisEnabled) {
                    this.superEisEnabled = superEisEnabled;
                    ratioPanelSwipeEnabled = false;
                    onCameraIdChanged(true);
                }
            }
        }
    }

    /**
     * Re-reads the EIS, grid, spirit level and locked folder flags into mainItems and notifies the
     * cinema adapter for each such position. H_LOG and other items are left alone. It needs
     * bindCinemaViews to have run, since it dereferences cinemaAdapter.
     */
    public void syncCinemaItems() {
        SettingsStore settingsStore = cameraModule.getSettingsStore();
        if (settingsStore == null) {
            return;
        }
        for (int i = 0; i < mainItems.size(); i++) {
            MoreSettingsItem item = mainItems.get(i);
            String prefKey;
            switch (item.getSetting()) {
                case EIS:
                    prefKey = "pref_cinema_stabilization_key";
                    break;
                case GRID:
                    prefKey = "pref_camera_grid_lines";
                    break;
                case SPIRIT_LEVEL:
                    prefKey = "pref_camera_spirit_level";
                    break;
                case LOCKED_FOLDER:
                    prefKey = "pref_locked_folder_key";
                    break;
                default:
                    prefKey = null;
                    break;
            }
            if (prefKey != null) {
                item.setEnabled(settingsStore.getBoolean(
                        "default_scope", prefKey));
                cinemaAdapter.notifyItemChanged(i);
            }
        }
    }


    /**
     * Works only in video mode. It moves the rear and front highlights to the selected option in
     * their lists, skipping any highlight or list that is missing.
     */
    private void resetVideoQualityData() {
        Log2.log(LOGGER, "VQ resetVideoQualityData");
        if (cameraModule != null && cameraModule.getCurrentModeIndex() == cameraModule.getResources()
                .getInteger(R.integer.camera_mode_video)) {
            if (rearCameraHighlight != null && rearCameraItems != null) {
                rearCameraHighlight.layoutItems(rearCameraItems.size(),
                        MoreSettingsUtils.indexOfSelected(rearCameraItems));
            }
            if (frontCameraHighlight != null && frontCameraItems != null) {
                frontCameraHighlight.layoutItems(frontCameraItems.size(),
                        MoreSettingsUtils.indexOfSelected(frontCameraItems));
            }
        }
    }
}
