/*
 * Runs the camera screen's shared UI around the preview. The constructor and initViews look up and
 * wire the overlays, bottom bar, mode lists and buttons, and the class then reacts to surface,
 * shutter, swipe, orientation and panel callbacks. Each mode's ModeOptions2 and ModeUiState become
 * button bindings and shutter styling, and changeUiMode moves the screen between the capture,
 * intent, review, cancel and record layouts. Mode switches hide the preview behind a cover that
 * the modeCoverState state machine removes once a new preview has started and its first frame
 * arrives. Selfie screen-flash animations blend backgrounds, bars and buttons between colors, and
 * onDestroy unregisters what setup registered.
 */
package app.camera3;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.android.camera.ButtonManager;
import com.android.camera.MultiToggleImageButton;
import com.android.camera.CaptureLayoutHelper;
import com.android.camera.SecureCameraActivity;
import com.android.camera.ShutterButton;
import com.android.camera.TextureViewHelper;
import com.android.camera.UriUtil;
import com.android.camera.WatermarkController;
import com.android.camera.ZoomManager;
import com.android.camera.settings.CameraSettingsActivity;
import com.android.camera.ui.ArcRulerView;
import com.android.camera.ui.BottomBar;
import com.android.camera.ui.CameraRootView;
import com.android.camera.ui.CaptureAnimationOverlay;
import com.android.camera.ui.DectectionView;
import com.android.camera.ui.GridLines;
import com.android.camera.ui.ModeListView;
import com.android.camera.ui.ModeMoreListView;
import com.android.camera.ui.ModeTransitionView;
import com.android.camera.ui.OrientationSource;
import com.android.camera.ui.PanelListener;
import com.android.camera.ui.PanelListener2;
import com.android.camera.ui.PreviewOverlay;
import com.android.camera.ui.RotateImageView;
import com.android.camera.ui.ScreenFlashView;
import com.android.camera.ui.SelectionListener;
import com.android.camera.ui.ShutterProcessingLayout;
import com.android.camera.ui.SpiritLevel;
import com.android.camera.ui.StickyBottomCaptureLayout;
import com.android.camera.ui.ThumbnailOverlay;
import com.android.camera.ui.ThumbnailTarget;
import com.android.camera.ui.ToastOverlay;
import com.android.camera.ui.TopPanel;
import com.android.camera.ui.UITuningParams;
import com.android.camera.ui.ViewFadeAnimator;
import com.android.camera.ui.ViewTransitioner;
import com.android.camera.ui.debug.DebugView;
import com.android.camera.ui.moresettings.MoreSettingsManager;
import com.android.camera.ui.moresettings.MoreSettingsPromptView;
import com.android.camera.ui.zoom.ZoomOverlay;
import com.android.camera.widget.ModeOptionsOverlay;
import com.android.camera.widget.RoundedThumbnailView;
import com.android.camera.widget.ToastHelper;
import com.hmdglobal.app.camera.R;

import common.Releasable;
import camera.util.CameraId;
import flash.ScreenFlashController;
import camera.focus.ExposureControlListener;
import camera.focus.FocusControls;
import module.ModuleCallbacks;
import app.graphics.ColorUtils;
import logging.Log2;
import module.ModeSpec;
import events.CameraEvents;
import barcode.BarCode;
import scan.BarCodeClickListener;
import scene.SceneData;
import scan.SceneDataClickListener;
import app.camera.defaults.CameraDefaults;
import trace.TraceSession;
import trace.Tracer;
import trace.Tracer2;
import app.tuning.UITuningController;
import app.camera.util.AnimationHelper;
import app.camera.util.CameraEnvironment;
import app.camera.util.CameraUtil;
import util.DeviceUtil;
import app.camera.util.LensController;
import events.PerformanceTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraAppUI implements PanelListener, ShutterButton.ShutterListener, ShutterButton.ShutterLongPressListener,
        TextureView.SurfaceTextureListener, PanelListener2, ArcRulerView.InfoLabelListener, BarCodeClickListener,
        SceneDataClickListener, ExposureControlListener, SelectionListener {
    private static final Log2.LogTag LOG = new Log2.LogTag("CameraAppUI");

    // States of the mode cover shown while the preview is not ready.
    private static final int MODE_COVER_STATE_NONE = 0;
    /**
     * Set by freezeScreenUntilPreviewReady and blackScreenUntilPreviewReady when a cover goes up
     * and its hide task is ready.
     */
    private static final int MODE_COVER_STATE_SHOWN = 1;
    /**
     * Reached from SHOWN in onPreviewStarted. The next onSurfaceTextureUpdated then posts the hide
     * task and puts the state back to NONE.
     */
    private static final int MODE_COVER_STATE_PREVIEW_STARTED = 4;

    private ZoomOverlay zoomOverlay;
    private FocusControls focusRing;
    private DectectionView detectionView;
    private SpiritLevel spiritLevel;
    private StickyBottomCaptureLayout stickyBottomCaptureLayout;
    private TextureViewHelper textureViewHelper;
    private ShutterProcessingLayout shutterProcessingLayout;
    private WatermarkController watermarkPreviewHelper;
    private DisplayManager.DisplayListener displayListener;
    private int displayRotation;
    private PreviewOverlay previewOverlay;
    private GridLines gridLines;
    private MoreSettingsPromptView morePromptView;
    private CaptureAnimationOverlay captureAnimationOverlay;
    private ScreenFlashView screenFlashView;
    private OrientationSource previewListener;
    /**
     * Created together with the cover. onPreviewReadyCover posts it at most once and then clears
     * it.
     */
    private Runnable mHideCoverTask;
    private ToastOverlay toastOverlay;
    private ImageView frontCamIndicator;
    /**
     * Zoom UI lock taken on entering CANCEL. It is closed when CANCEL is entered again or CAPTURE
     * is entered, so at most one lock is held.
     */
    private Releasable captureHandle;
    /** Keeps the settings button dimmed for a mode without settings. */
    private Releasable settingsDimHandle;
    private SurfaceTexture surfaceTexture;
    private int surfaceWidth;
    private int surfaceHeight;
    private ThumbnailOverlay thumbnailOverlay;
    private BarCodeClickListener barCodeClickListener;
    private SceneDataClickListener sceneDataClickListener;
    /**
     * While true, the shutter and mode options stay disabled, and onKeyDown and onKeyUp consume
     * every key except back.
     */
    private boolean disableAllUserInteractions;
    private TextureView previewTexture;
    private FrameLayout moduleLayout;
    private ShutterButton shutterButton;
    private ImageButton shutterCancelButton;
    private String barcodeText;
    private BottomBar bottomBar;
    private String barcodeHint;
    private MultiToggleImageButton modeOptionsButton;
    private String cachedLocation;
    private ModeMoreListView modeMoreListView;
    private String cachedTitle;
    private Button modeEditButton;
    /**
     * The previous UiMode, which changeUiMode reads before it stores the new one. It is null until
     * the first change and again after resetModeOptions.
     */
    private UiMode uiMode;
    private ModeOptionsOverlay modeOptionsOverlay;
    /**
     * Mirrors what the focus controls report. While true, horizontal swipes are refused at
     * rotations that are not a multiple of 180, and a downward swipe does not reach the
     * more-settings manager.
     */
    private boolean exposureControlAvailable = false;
    private float exposureValue = 0.0f;
    private int currentRotation = 0;
    private boolean swipeEnabled = true;
    /**
     * Multiplier on the platform touch slop. For example, a scaled slop of 8 px gives a swipe
     * threshold of 24 px.
     */
    private final float scaleFactor = 3.0f;
    int counter = 0;
    /**
     * Swipe result for the current gesture. It is 0 after each down event and then holds the first
     * swipe recognised; onScroll acts only while it is 0.
     */
    private int gestureState = 0;
    private final ArrayList<ExposureControlListener> listeners = new ArrayList<>();
    private int modeCoverState = MODE_COVER_STATE_NONE;
    /**
     * Armed by onPreviewStarted so that the first frame after it is reported once. It is cleared
     * by that report or by resetNeedFirstFrameEvent.
     */
    private boolean needFirstFrame = false;
    /**
     * Shutter update posted from a non-main thread. It is kept so that a newer call can cancel it
     * before it runs.
     */
    private Runnable shutterEnableTask = null;
    /**
     * Forwards texture layout changes to whichever preview listener is current at that moment. It
     * keeps working across setPreviewListener calls and does nothing while no listener is set.
     */
    private final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                int oldRight, int oldBottom) {
            if (previewListener != null) {
                previewListener.onLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight,
                        oldBottom);
            }
        }
    };
    /**
     * True while the mode list reports a touch. It keeps the shutter and mode options disabled
     * whatever disableAllUserInteractions holds.
     */
    private boolean touchOnModeList = false;
    /**
     * Starts true and is flipped by updateToastShowing. getTitleStyle and the zoom value
     * visibility follow it.
     */
    private boolean toastShowing = true;
    private boolean proModeRequested = false;
    /**
     * Set only by releaseScreenFlash. Once it is true, each selfie flash animation cancels itself
     * at its next callback.
     */
    private boolean flashReleased = false;
    Releasable selfieTopFlashHandle = null;
    Releasable selfieBottomFlashHandle = null;
    Releasable selfieInnerFlashHandle = null;
    /**
     * Last mode index passed to onItemChanged or onOrientationChanged. Starting at -999 makes the
     * first onItemChanged with any other index reset the performance tracker.
     */
    private int lastModeIndex = -999;
    /**
     * Whether the more-settings panel counts as active. refreshMoreSettings does nothing while it
     * is false.
     */
    private boolean moreSettingsFlag = false;
    private final Tracer tracer = Tracer2.getInstance().getTracer();
    /**
     * Supplies preview images for the mode cover and the public screenshot getters. Both methods
     * read through textureViewHelper, so initViews must have run first.
     */
    private final PreviewSnapshot screenshotSource = new PreviewSnapshot() {
        @Override
        public Bitmap captureScreenshot(int bitmapType) {
            // The image has the full root view size and is filled opaque black, and the preview is
            // scaled into its on-screen preview area, so everything outside that area stays black.
            // A null preview yields an all-black image.
            Bitmap screen = Bitmap.createBitmap(cameraRootView.getWidth(), cameraRootView.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(screen);
            canvas.drawARGB(255, 0, 0, 0);

            Bitmap previewBitmap = textureViewHelper.getPreviewBitmap(bitmapType);
            if (previewBitmap != null) {
                canvas.drawBitmap(previewBitmap, null, textureViewHelper.getPreviewArea(), null);
            } else {
                Log2.w(LOG, "getScreenShot: preview is null.");
            }
            return screen;
        }

        @Override
        public Bitmap getFrame(int bitmapType) {
            return textureViewHelper.getPreviewBitmap(bitmapType);
        }
    };
    /**
     * The bottom bar's mode button snaps a scrolling mode list back to the last mode. The boolean
     * returned by handleModeListBack is dropped here.
     */
    private final View.OnClickListener bottomBarClickListener = view -> handleModeListBack();
    /**
     * Wall-clock time of the first cover removal. It is -1 until then and is never overwritten
     * afterwards.
     */
    private long firstFrameTimeMs = -1L;
    private final int touchSlop;
    private final CameraContext cameraContext;
    private final boolean secureCamera;
    /**
     * Distinct non-null first URIs passed to setThumbnailUris during a secure session, kept in
     * arrival order.
     */
    private final List<Uri> secureMedia = new ArrayList<>();
    private final CameraRootView cameraRootView;
    private final ModeTransitionView modeTransitionView;
    private final GestureDetector gestureDetector;
    private final CaptureLayoutHelper captureLayoutHelper;
    private final ModeListView modeListView;
    private final RoundedThumbnailView roundedThumbnailView;
    private final RotateImageView lockedFolderIndicator;
    private DebugView debugView;
    /**
     * While true, thumbnail reveal animations are skipped and updateThumbnail returns false
     * without touching the view.
     */
    private boolean overlaysSuppressed;
    private final int backgroundColor;
    private final int foregroundColor;
    private final int foregroundReverseColor;
    private final ViewFadeAnimator viewFadeAnimator;
    private MoreSettingsManager moreSettingsManager;

    /**
     * Binds only what the root view offers at construction and registers the display listener.
     * initViews must run next, because most methods dereference the preview, bottom bar, overlay
     * and shutter members without checks.
     */
    public CameraAppUI(CameraContext controller, CameraRootView appRootView, boolean isSecureCamera) {
        // The swipe threshold is three times the platform's scaled touch slop, truncated to int.
        touchSlop = (int) (ViewConfiguration.get(controller.getAndroidContext()).getScaledTouchSlop() * scaleFactor);
        cameraContext = controller;
        secureCamera = isSecureCamera;
        cameraRootView = appRootView;
        appRootView.requestFocus();
        modeTransitionView = (ModeTransitionView) appRootView.findViewById(R.id.mode_transition_view);
        gestureDetector = new GestureDetector(controller.getAndroidContext(), new ScrollGestureHandler());
        Resources res = controller.getResources();
        captureLayoutHelper = new CaptureLayoutHelper(
                res.getDimensionPixelSize(R.dimen.bottom_bar_margin_bottom),
                res.getDimensionPixelSize(R.dimen.bottom_bar_mode_list_height),
                res.getDimensionPixelSize(R.dimen.bottom_bar_mode_list_margin_h),
                res.getDimensionPixelSize(R.dimen.bottom_bar_mode_more_button_margin_top),
                DeviceUtil.getScreenConfig(controller.getAndroidContext()));
        modeListView = (ModeListView) appRootView.findViewById(R.id.mode_list_view);
        // Without a mode list, only an error is logged and its initialization and listener are
        // skipped.
        if (modeListView != null) {
            modeListView.initialize(controller);
            modeListView.setModeSwitchListener(this);
        } else {
            Log2.e(LOG, "Cannot find mode list in the view hierarchy");
        }
        roundedThumbnailView = (RoundedThumbnailView) appRootView.findViewById(R.id.rounded_thumbnail_view);
        roundedThumbnailView.setCallback(new RoundedThumbnailView.Callback() {
            @Override
            public void onThumbnailClicked() {
                cameraContext.onThumbnailClicked();
            }
        });
        lockedFolderIndicator = (RotateImageView) appRootView.findViewById(R.id.locked_folder_indicator);
        // The debug overlay is inflated into the root only when the debug property is set and the
        // activity reference still holds an activity.
        if (FeatureFlags.getInstance().isPropertyEnabled("com.hmdglobal.camera.ENABLE_IQ_DEBUG")) {
            Activity activity = (Activity) controller.getActivityReference().get();
            if (activity != null) {
                activity.getLayoutInflater().inflate(R.layout.debug_layout, appRootView, true);
                debugView = (DebugView) appRootView.findViewById(R.id.debug_view);
            }
        }
        // The layout helper hears window size changes directly from the root view.
        appRootView.setNonDecorWindowSizeChangedListener(captureLayoutHelper);
        // The rotation listener registered here is unregistered in onDestroy.
        registerDisplayListener();
        overlaysSuppressed = false;
        backgroundColor = res.getColor(R.color.camera_background_color);
        foregroundColor = res.getColor(R.color.camera_foreground_item_color);
        foregroundReverseColor = res.getColor(R.color.camera_foreground_item_reverse_color);
        viewFadeAnimator = new ViewFadeAnimator(controller.getAndroidContext());
        moreSettingsManager = new MoreSettingsManager(controller, captureLayoutHelper);
    }

    /**
     * Hands a swipe state to the mode list first. With the more-settings feature on, the manager
     * then gets state 1, or state 2 only when exposure control is unavailable, in which case the
     * prompt animation is stopped first. Every other state, including 2 while exposure control is
     * available, ends after the mode list.
     */
    private void applyModeOptionsAt(int modeState) {
        modeListView.onSwipe(modeState);
        if (moreSettingsManager != null
                && FeatureFlags.getInstance().isFeatureEnabled("com.hmdglobal.feature.camera.ENABLE_MORE_SETTING")) {
            if (modeState == 2 && !exposureControlAvailable) {
                hideMorePrompt();
            } else if (modeState != 1) {
                return;
            }
            moreSettingsManager.onPanelTouch(modeState);
        }
    }

    /**
     * Builds the inner flash callback. onAnimationFrame blends the listener's color from
     * foregroundColor toward foregroundReverseColor as the fraction rises, and onValueUpdate
     * blends it back, passing false only at fraction 1.0. Both callbacks cancel the animator once
     * releaseScreenFlash has run.
     */
    private AnimationHelper.AnimationCallback createSelfieInnerFlashAnimator(
            ScreenFlashController.ColorListener listener) {
        return new AnimationHelper.AnimationCallback() {
            @Override
            public void onValueUpdate(ValueAnimator animator, float percent) {
                if (flashReleased) {
                    animator.cancel();
                    return;
                }
                int targetColor = ColorUtils.interpolate(foregroundReverseColor, foregroundColor, percent);
                listener.onColorChanged(targetColor, percent != 1.0f);
            }

            @Override
            public void onAnimationFrame(ValueAnimator animator, float percent) {
                if (flashReleased) {
                    animator.cancel();
                    return;
                }
                int targetColor = ColorUtils.interpolate(foregroundColor, foregroundReverseColor, percent);
                listener.onColorChanged(targetColor, true);
            }

            @Override
            public void onAnimationFinished() {
            }
        };
    }

    /**
     * Plays the indicator's animated vector drawable from its start when the indicator is enabled,
     * or hides it and stops a running animation otherwise. Drawables of other types are left
     * alone. The enabled flag is the one setFrontCamIndicatorEnabled stores.
     */
    private void updateFrontCamIndicatorAnimation() {
        if (frontCamIndicator == null) {
            return;
        }
        if (frontCamIndicator.getDrawable() instanceof AnimatedVectorDrawable) {
            AnimatedVectorDrawable d = (AnimatedVectorDrawable) frontCamIndicator.getDrawable();
            boolean isFrontCamera = frontCamIndicator.isEnabled();
            if (isFrontCamera) {
                frontCamIndicator.setVisibility(View.VISIBLE);
                d.reset();
                d.start();
            } else {
                frontCamIndicator.setVisibility(View.INVISIBLE);
                if (d.isRunning()) {
                    d.stop();
                }
            }
        }
    }

    /** Takes the mode cover down now, for modes whose first frame does not reach this UI. */
    public void hidePreviewCover() {
        onPreviewReadyCover();
    }

    /**
     * Ends a cover cycle. The hide task is posted to the root view's queue rather than run inline,
     * and then cleared so that a second call cannot post it again. The watermark panel hidden when
     * the cover went up is shown again, and the state returns to NONE even when no task was
     * pending.
     */
    private void onPreviewReadyCover() {
        if (mHideCoverTask != null) {
            cameraRootView.post(mHideCoverTask);
            mHideCoverTask = null;
        }

        showWatermarkPanel();

        modeCoverState = MODE_COVER_STATE_NONE;

        // Only the first cover removal is timed; later ones keep the earlier value.
        if (firstFrameTimeMs < 0L) {
            firstFrameTimeMs = System.currentTimeMillis();
        }
    }

    private void updateShutterIcon() {
        updateShutterIconForMode(cameraContext.getCurrentModeIndex());
    }

    /**
     * Watches the display rotation to detect half turns. Worked case: going from 90 to 270 gives
     * (270 - 90 + 360) % 360 = 180, so the preview listener is told of a flip and both layouts are
     * re-requested. Going from 0 to 90 gives 90, and only the stored rotation changes.
     */
    private void registerDisplayListener() {
        displayRotation = CameraUtil.getDisplayRotation();
        displayListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
            }

            @Override
            public void onDisplayChanged(int displayId) {
                int rotation = CameraUtil.getDisplayRotation();
                // A 180 degree flip does not trigger a relayout on its own.
                if ((rotation - displayRotation + 360) % 360 == 180 && previewListener != null) {
                    previewListener.onPreviewFlipped();
                    stickyBottomCaptureLayout.requestLayout();
                    previewTexture.requestLayout();
                }
                // The stored rotation is updated on every change, even when no flip was seen, so
                // the next comparison starts from the current value.
                displayRotation = rotation;
            }

            @Override
            public void onDisplayRemoved(int displayId) {
            }
        };
        // With a null handler, DisplayManager delivers the callbacks on the calling thread's
        // looper.
        CameraEnvironment.getInstance().getDisplayManager().registerDisplayListener(displayListener, null);
    }

    /**
     * Sizes and places the front camera indicator from UI tuning. frontCamIndicator stays null
     * when tuning is not ready, the lens hood is disabled or the view is absent, so
     * setFrontCamIndicatorEnabled tries again on its next call.
     */
    private void updateFrontCamIndicator() {
        if (!UITuningController.getInstance().isReady()) {
            return;
        }
        UITuningParams params = UITuningController.getInstance().getUiTuning();
        if (!params.lensHoodEnable) {
            return;
        }

        frontCamIndicator = (ImageView) cameraRootView.findViewById(R.id.front_cam_indicator);
        if (frontCamIndicator == null) {
            return;
        }

        FrameLayout.LayoutParams frontCamParams = (FrameLayout.LayoutParams) frontCamIndicator.getLayoutParams();
        // The lens hood radius is given relative to a size of 45.
        float scaleRatio = params.lensHoodRadius / 45.0f;
        // Worked case: a hood radius of 90 gives a ratio of 2, and a measured width of 40 then
        // gives a radius of 40. The view becomes 80 by 80, and its margins put the centre at the
        // tuned position. A view that has not been measured has width 0 and gets size 0.
        int lensRadius = (int) (frontCamIndicator.getMeasuredWidth() * scaleRatio / 2.0f);
        frontCamParams.width = lensRadius * 2;
        frontCamParams.height = lensRadius * 2;
        frontCamParams.leftMargin = params.lensHoodPositionX - lensRadius;
        frontCamParams.topMargin = params.lensHoodPositionY - lensRadius;
        frontCamIndicator.setLayoutParams(frontCamParams);
    }

    /**
     * Rebinds the camera intent option if there is one.
     */
    private void applyCameraIntentOptions(ModeOptions2 spec, ButtonManager buttonManager) {
        Map<ButtonManager.ButtonItem, ModeOptions2.ToggleOption> opts = spec.toggleOptions;
        // CAMERA_INTENT is preferred. CAMERA is used only when the options hold no CAMERA_INTENT
        // key, and if neither key is present nothing changes.
        ButtonManager.ButtonItem which = ButtonManager.ButtonItem.CAMERA_INTENT;
        if (!opts.containsKey(which)) {
            which = ButtonManager.ButtonItem.CAMERA;
        }
        ModeOptions2.ToggleOption opt = spec.toggleOptions.get(which);
        if (opt != null) {
            if (opt.enabled) {
                buttonManager.bindItemToggleButton(which, opt.indexListener, opt.clickListener);
            } else {
                buttonManager.hideButton(which);
            }
        }
    }

    /**
     * The lens button is bound only when the lens controller is ready and the mode asks for it; in
     * every other case it is hidden.
     */
    private void applyGoogleLensOption(ModeOptions2 spec, ButtonManager buttonManager) {
        if (LensController.getInstance().isReady() && spec.showGoogleLens) {
            buttonManager.bindClickListener(ButtonManager.ButtonItem.GOOGLE_LENS, this::onLensButtonClick);
        } else {
            buttonManager.hideButton(ButtonManager.ButtonItem.GOOGLE_LENS);
        }
    }

    /**
     * Each toggle entry is bound when its option is non-null and enabled, and hidden otherwise.
     * The more-settings manager is notified for every key either way, and items without a key in
     * the map are not touched.
     */
    private void applyToggleOptions(ModeOptions2 spec, ButtonManager buttonManager) {
        for (Map.Entry<ButtonManager.ButtonItem, ModeOptions2.ToggleOption> entry : spec.toggleOptions.entrySet()) {
            ModeOptions2.ToggleOption opt = entry.getValue();
            if (opt != null && opt.enabled) {
                buttonManager.bindItemToggleButton(entry.getKey(), opt.indexListener, opt.clickListener);
            } else {
                buttonManager.hideButton(entry.getKey());
            }
            moreSettingsManager.onCountdownOrRatioChanged(entry.getKey());
        }
    }

    /**
     * Applies a mode's options to the buttons. The watermark helper is updated first, even for
     * null options, which turn both of its flags off and end the call. A fade is used when
     * animating outside recording, or whenever the mode title or location differs from the cached
     * pair. On the first call the cache is null, so a non-null title always takes the fade path.
     */
    private void applyModeOptions(ModeOptions2 modeOptions, boolean animate, boolean isRecording) {
        if (watermarkPreviewHelper != null) {
            watermarkPreviewHelper.setPreviewEnabled(modeOptions != null && modeOptions.showModeOptionsFlag);
            watermarkPreviewHelper.setRotationLocked(modeOptions != null && modeOptions.showShutterFlag);
        }
        if (modeOptions == null) {
            return;
        }
        ButtonManager buttonManager = cameraContext.getButtonManager();
        buttonManager.hideActionButtons();
        if (animate && !isRecording || !cameraContext.getModeTitle().equals(cachedTitle)
                || !cameraContext.getModeLocation().equals(cachedLocation)) {
            cachedTitle = cameraContext.getModeTitle();
            cachedLocation = cameraContext.getModeLocation();
            // Inside the fade, the first action binds only the intent button, and only when
            // animating. The second clears all items and rebinds the toggles, settings and lens,
            // logging any exception instead of throwing it.
            modeOptionsOverlay.startFade(
                    () -> applyIntentIfNeeded(animate, modeOptions, buttonManager),
                    () -> applyModeOptionsAfterFade(buttonManager, modeOptions));
        } else {
            // Without a fade and without animation, the toggle buttons keep their current bindings
            // and only settings and lens are applied again.
            buttonManager.hideActionButtons();
            if (animate) {
                // The fade animator is set only for these three bindings and cleared afterwards,
                // so the bindings that follow change instantly.
                buttonManager.setAnimator(viewFadeAnimator);
                applyToggleOptions(modeOptions, buttonManager);
                applySettingsOption(modeOptions, buttonManager);
                applyGoogleLensOption(modeOptions, buttonManager);
                buttonManager.setAnimator(null);
            } else {
                applySettingsOption(modeOptions, buttonManager);
                applyGoogleLensOption(modeOptions, buttonManager);
            }
        }
        // Action buttons are rebound at once, even while a fade is still pending for the item
        // buttons.
        buttonManager.resetMainBar();
        for (Map.Entry<ButtonManager.ActionButton, ModeOptions2.ButtonOption> entry
                : modeOptions.buttonOptions.entrySet()) {
            ModeOptions2.ButtonOption opt = entry.getValue();
            if (opt != null && opt.enabled) {
                buttonManager.bindImageButton(entry.getKey(), opt.listener, opt.iconRes, opt.descriptionRes);
                continue;
            }
            buttonManager.hideButton(entry.getKey());
        }
        updateGridLines(modeOptions);
        updateSpiritLevel(modeOptions);
    }

    private void onLensButtonClick(View view) {
        cameraContext.launchLens();
    }

    /**
     * Chooses one settings button: MORE_SETTINGS when the mode shows more settings and has no
     * settings icon (settingsId is -1), otherwise SETTINGS. An enabled entry is bound as an icon
     * button, as a more-settings toggle or as a plain click. A disabled entry is hidden when
     * settingsHidden is set and dimmed otherwise.
     */
    private void applySettingsOption(ModeOptions2 spec, ButtonManager buttonManager) {
        // The dim of the previous mode is given back first, so that this mode can enable the button.
        if (settingsDimHandle != null) {
            settingsDimHandle.close();
            settingsDimHandle = null;
        }
        boolean hasSettingsMenu = spec.settingsId != -1;
        ButtonManager.ButtonItem id = spec.showMoreSettings && !hasSettingsMenu
                ? ButtonManager.ButtonItem.MORE_SETTINGS
                : ButtonManager.ButtonItem.SETTINGS;
        if (spec.settingsEnabled) {
            moreSettingsManager.addViewObserver();
            buttonManager.hideSettingsButton(spec.showMoreSettings, hasSettingsMenu);
            if (spec.showMoreSettings) {
                if (hasSettingsMenu) {
                    buttonManager.bindImageButton(id, this::onSettingsClick, spec.settingsId,
                            id.descriptionArrayRes);
                } else {
                    // The toggle counts as new only while modeOptionsButton is still null, so only
                    // the first bind disables it. setMoreSettingsEnabled is what enables it later.
                    boolean firstInitialize = modeOptionsButton == null;
                    modeOptionsButton = buttonManager.bindToggleButton(id, this::onMoreSettingsToggle);
                    // Every bind puts the toggle back to state 0 before the panel callback can
                    // change it.
                    modeOptionsButton.applyState(0, false, false);
                    refreshMoreSettings();
                    moreSettingsManager.setTopPanelCallback(new TopPanel.TopPanelCallback() {
                        @Override
                        public void onSettleState(int state) {
                        }

                        @Override
                        public void onPanelStateChanged(int type, boolean on, boolean fromUser) {
                            // A type-0 panel sets the flag to its on value. Any other panel type
                            // sets it to true, even when it turns off.
                            if (type == 0) {
                                moreSettingsFlag = on;
                            } else {
                                moreSettingsFlag = true;
                            }
                            // applyState runs only when the button disagrees with the panel, so an
                            // equal state is not applied a second time.
                            if (modeOptionsButton != null && modeOptionsButton.getState() != (on ? 1 : 0)) {
                                modeOptionsButton.applyState(on ? 1 : 0, false, true);
                            }
                        }
                    });
                    // A newly created button stays disabled until the panel is ready.
                    if (firstInitialize) {
                        modeOptionsButton.setEnabled(false);
                    }
                }
            } else {
                buttonManager.bindClickListener(id, this::onSettingsClickFallback);
            }
        } else if (spec.settingsHidden) {
            buttonManager.hideButton(id);
        } else {
            settingsDimHandle = buttonManager.dimButton(id);
        }
    }

    private void applyIntentIfNeeded(boolean animate, ModeOptions2 modeOptions, ButtonManager buttonManager) {
        if (animate) {
            applyCameraIntentOptions(modeOptions, buttonManager);
        }
    }

    private void applyModeOptionsAfterFade(ButtonManager buttonManager, ModeOptions2 modeOptions) {
        try {
            buttonManager.hideAllItems();
            applyToggleOptions(modeOptions, buttonManager);
            applySettingsOption(modeOptions, buttonManager);
            applyGoogleLensOption(modeOptions, buttonManager);
        } catch (Exception e) {
            Log2.error(LOG, "Fail to setup ModeOptions after fade in/out animation.", e);
        }
    }

    private void onSettingsClick(View v) {
        openSettingsActivity();
    }

    /**
     * Switches the layout to a UiMode. It reads the previous uiMode and stores the new one only at
     * the end. Without a current module nothing changes, uiMode included. In every mode, the
     * bottom bar's mode button and hidden items come from the module's UI state.
     */
    private void changeUiMode(UiMode mode) {
        ModeSpec module = cameraContext.getCurrentModule();
        if (module == null) {
            return;
        }
        Log2.i(LOG, "changeUIMode: " + mode);
        ModeUiState uiState = module.getUiState();
        bottomBar.setModeButton(uiState.bottomBarButtonType, bottomBarClickListener);
        bottomBar.setHidingItems(uiState.hidingItems);
        switch (mode) {
            case CAPTURE: {
                // Leaving RECORD goes through the fade animator. Swipe is restored as an end
                // action and showModeOptions waits as a pending action, so both happen around the
                // fade that the caller starts.
                boolean isFromRecord = uiMode == UiMode.RECORD;
                if (isFromRecord) {
                    viewFadeAnimator.addEndAction(() -> restoreSwipe(module.shouldRestoreSwipe()));
                    if (zoomOverlay.getVisibility() == View.VISIBLE) {
                        View animatedView = zoomOverlay.getAnimatedView();
                        // The zoom overlay is made fully transparent first, so its fade in starts
                        // from nothing.
                        animatedView.setAlpha(0.0f);
                        viewFadeAnimator.fadeIn(animatedView, null);
                    }
                    if (!uiState.hidingItems && modeListView.getVisibility() != View.VISIBLE) {
                        viewFadeAnimator.fadeIn(modeListView, null);
                    }
                    viewFadeAnimator.addPendingAction(this::showModeOptions);
                } else {
                    restoreSwipe(module.shouldRestoreSwipe());
                    modeListView.setVisibility(uiState.hidingItems ? View.GONE : View.VISIBLE);
                    showModeOptions();
                }
                bottomBar.transitionToCapture(isFromRecord ? viewFadeAnimator : null);
                // Any zoom lock taken in CANCEL is released on the return to capture.
                if (captureHandle != null) {
                    captureHandle.close();
                    captureHandle = null;
                }
                break;
            }
            case INTENT:
                modeListView.setVisibility(View.GONE);
                bottomBar.transitionToIntentCaptureLayout();
                // Leaving INTENT_REVIEW restores the mode options overlay that was hidden during
                // review.
                if (uiMode == UiMode.INTENT_REVIEW) {
                    modeOptionsOverlay.restore();
                }
                showModeOptions();
                break;
            case INTENT_REVIEW:
                modeListView.setVisibility(View.GONE);
                bottomBar.transitionToIntentReviewLayout();
                hideModeOptions();
                // The cover is taken down here instead of waiting for a first frame.
                onPreviewReadyCover();
                break;
            case CANCEL: {
                setSwipeEnabled(false);
                modeListView.setVisibility(View.GONE);
                bottomBar.transitionToCancel();
                hideModeOptions();
                // The old lock is closed before a new one is taken, so repeated CANCEL entries
                // still hold a single lock.
                if (captureHandle != null) {
                    captureHandle.close();
                    captureHandle = null;
                }
                captureHandle = cameraContext.getZoomManager().lockZoomUi();
                break;
            }
            case RECORD:
                setSwipeEnabled(false);
                viewFadeAnimator.fadeOut(modeListView, null);
                bottomBar.transitionToRecord(viewFadeAnimator);
                refreshMoreSettings();
                break;
            default:
                break;
        }
        shutterCancelButton.setVisibility(mode == UiMode.CANCEL ? View.VISIBLE : View.GONE);
        uiMode = mode;
    }

    private void onSettingsClickFallback(View v) {
        openSettingsActivity();
    }

    private void onModeEditClick(View v) {
        if (modeMoreListView != null) {
            modeMoreListView.hide();
        }
        cameraContext.openModeEditor();
    }

    /**
     * Combines the request with the global disable flag. The first argument is true only when
     * enabled and interactions are allowed; the second is true when either holds. Worked cases:
     * enabled with interactions disabled gives (false, true), and disabled with interactions
     * allowed gives (false, false).
     */
    private void applyShutterEnabledState(boolean enabled) {
        bottomBar.setShutterButtonState(enabled && !disableAllUserInteractions,
                enabled || disableAllUserInteractions);
    }

    /**
     * Picks the toast title style: 0 with no barcode text, -1 with text while toastShowing is
     * true, and 3 with text while it is false.
     */
    private int getTitleStyle() {
        return TextUtils.isEmpty(barcodeText) ? 0 : toastShowing ? -1 : 3;
    }

    /**
     * Copies the preview listener's gesture and touch listeners onto the overlay only when they
     * are non-null, so a null keeps the previous ones. The zoom scale listener is attached again,
     * and the texture's auto transform follows the listener.
     */
    private void bindPreviewListeners() {
        GestureDetector.OnGestureListener gestureListener = previewListener.getGestureListener();
        if (gestureListener != null) {
            previewOverlay.setGestureListener(gestureListener);
        }
        View.OnTouchListener touchListener = previewListener.getTouchListener();
        if (touchListener != null) {
            previewOverlay.setTouchListener(touchListener);
        }
        ZoomManager zoomManager = cameraContext.getZoomManager();
        if (zoomManager != null) {
            previewOverlay.setScaleGestureListener(zoomManager.getScaleListener());
        }
        textureViewHelper.setAutoAdjustTransform(previewListener.shouldAutoAdjustTransform());
    }

    /**
     * The mode list is disabled while the shutter is held and enabled again on release.
     */
    @Override
    public void onShutterButtonPressed(boolean pressed) {
        modeListView.setEnabledByShutter(!pressed);
    }

    public ViewTransitioner getCaptureOverlayState() {
        return viewFadeAnimator;
    }

    public void openSettingsActivity() {
        cameraContext.launchActivity(CameraSettingsActivity.class);
    }

    /**
     * Starts at most one top flash; a held handle makes the call a no-op until
     * hideSelfieTopScreenFlash clears it. The flash color is read from the UI tuning config once
     * per start. Each callback paints the root and transition backgrounds, the ratio state and the
     * top buttons, and cancels the animator once flashReleased is set.
     */
    public void showSelfieTopScreenFlash() {
        Log2.i(LOG, "showSelfieTopScreenFlash " + selfieTopFlashHandle);
        if (selfieTopFlashHandle != null) {
            return;
        }
        int startColor = UITuningController.getInstance().getUiConfig().color;
        selfieTopFlashHandle = AnimationHelper.startAnimation(new AnimationHelper.AnimationCallback() {
            @Override
            public void onValueUpdate(ValueAnimator animation, float fraction) {
                if (flashReleased) {
                    animation.cancel();
                    return;
                }
                int curColor = ColorUtils.interpolate(startColor, backgroundColor, fraction);
                int curButtonColor = ColorUtils.interpolate(foregroundReverseColor, foregroundColor, fraction);
                cameraRootView.setBackgroundColor(curColor);
                modeTransitionView.setBackgroundColor(curColor);
                moreSettingsManager.setRatioState(false, curColor, curButtonColor);
                ButtonManager buttonManager = cameraContext.getButtonManager();
                if (buttonManager != null) {
                    // The second argument is false only when fraction equals 1.0, at the end of the
                    // reverse blend.
                    buttonManager.setTopColor(curButtonColor, fraction != 1.0f);
                }
            }

            @Override
            public void onAnimationFrame(ValueAnimator animation, float fraction) {
                // As fraction rises, the background blends toward the flash color and the buttons toward
                // the reverse color. onValueUpdate runs the same blends the other way.
                if (flashReleased) {
                    animation.cancel();
                    return;
                }
                int curColor = ColorUtils.interpolate(backgroundColor, startColor, fraction);
                int curButtonColor = ColorUtils.interpolate(foregroundColor, foregroundReverseColor, fraction);
                cameraRootView.setBackgroundColor(curColor);
                modeTransitionView.setBackgroundColor(curColor);
                // The ratio state gets true while blending toward the flash color and false on the
                // way back.
                moreSettingsManager.setRatioState(true, curColor, curButtonColor);
                ButtonManager buttonManager = cameraContext.getButtonManager();
                if (buttonManager != null) {
                    buttonManager.setTopColor(curButtonColor, true);
                }
            }

            @Override
            public void onAnimationFinished() {
            }
        });
    }

    /**
     * Returns the fade animator for the back camera outside recording, or for the front camera
     * while recording. It returns null in the other two cases.
     */
    public ViewTransitioner getTransitionerFor(boolean backCamera) {
        if (backCamera && uiMode != UiMode.RECORD || !backCamera && uiMode == UiMode.RECORD) {
            return viewFadeAnimator;
        }
        return null;
    }

    public void startThumbnailRevealAnimation(String accessibilityString) {
        if (overlaysSuppressed) {
            return;
        }
        roundedThumbnailView.startRevealAnimation(accessibilityString);
    }

    /**
     * Cycles through the modes. From the last position it wraps to the first; otherwise it sends
     * the mode list state 3, the same state a leftward swipe produces in onScroll. Nothing happens
     * while swiping is disabled.
     */
    public void onSwitchModeClicked() {
        if (!swipeEnabled) {
            Log2.w(LOG, "skip onSwitchModeClicked if mSwipeEnabled is false");
            return;
        }
        if (modeListView.isAtLastPosition()) {
            modeListView.selectFirstMode();
        } else {
            modeListView.onSwipe(3);
        }
    }

    public void startFlashAnimation() {
        captureAnimationOverlay.startFlashAnimation();
    }

    public int getSurfaceHeight() {
        return surfaceHeight;
    }

    public void hidePreview() {
        cameraRootView.setVisibility(View.INVISIBLE);
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void hideWatermark() {
        if (watermarkPreviewHelper != null) {
            watermarkPreviewHelper.hidePanel();
        }
    }

    /**
     * Refreshes the panel only when the flag, the manager and the more-settings feature are all
     * present.
     */
    public void refreshMoreSettings() {
        if (moreSettingsFlag && moreSettingsManager != null
                && FeatureFlags.getInstance().isFeatureEnabled("com.hmdglobal.feature.camera.ENABLE_MORE_SETTING")) {
            moreSettingsManager.refreshMoreSettings();
        }
    }

    public int getSurfaceWidth() {
        return surfaceWidth;
    }

    /**
     * Binds the views the constructor does not reach and registers the overlays with the texture
     * helper, which reports preview area changes to them. It must run before most other methods,
     * and onDestroy removes the size listeners it adds.
     */
    public void initViews() {
        moduleLayout = (FrameLayout) cameraRootView.findViewById(R.id.module_layout);
        previewTexture = (TextureView) cameraRootView.findViewById(R.id.preview_content);
        textureViewHelper = new TextureViewHelper(previewTexture, captureLayoutHelper);
        textureViewHelper.setSurfaceTextureListener(this);
        textureViewHelper.setOnLayoutChangeListener(layoutChangeListener);
        textureViewHelper.addPreviewAreaSizeChangedListener(modeTransitionView);
        bottomBar = (BottomBar) cameraRootView.findViewById(R.id.bottom_bar);
        updateShutterIcon();
        modeTransitionView.setCaptureLayoutHelper(captureLayoutHelper);
        bottomBar.setCaptureLayoutHelper(captureLayoutHelper);
        modeMoreListView = (ModeMoreListView) cameraRootView.findViewById(R.id.mode_more_list_view);
        modeMoreListView.init(cameraContext, cameraRootView);
        modeMoreListView.setModeSwitchListener(this);
        modeEditButton = (Button) cameraRootView.findViewById(R.id.mode_edit_btn);
        if (modeEditButton != null) {
            modeEditButton.setOnClickListener(this::onModeEditClick);
        }
        if (FeatureFlags.getInstance().isFeatureEnabled("com.hmdglobal.feature.camera.ENABLE_MODE_EDIT")) {
            modeEditButton.setVisibility(View.VISIBLE);
        }
        modeOptionsOverlay = (ModeOptionsOverlay) cameraRootView.findViewById(R.id.mode_options_overlay);
        modeOptionsOverlay.setCaptureLayoutHelper(captureLayoutHelper);
        moreSettingsManager.bindMainViews(cameraRootView);
        zoomOverlay = (ZoomOverlay) cameraRootView.findViewById(R.id.zoom_overlay);
        zoomOverlay.setCaptureLayoutHelper(captureLayoutHelper);
        zoomOverlay.setViewStateListener(this);
        zoomOverlay.setMoreSettingsListener(moreSettingsManager.getItemClickListener());
        textureViewHelper.addPreviewAreaSizeChangedListener(zoomOverlay);
        shutterButton = (ShutterButton) cameraRootView.findViewById(R.id.shutter_button);
        addShutterListener(modeOptionsOverlay);
        addShutterListener(this);
        gridLines = (GridLines) cameraRootView.findViewById(R.id.grid_lines);
        textureViewHelper.addPreviewAreaSizeChangedListener(gridLines);
        spiritLevel = (SpiritLevel) cameraRootView.findViewById(R.id.spirit_level);
        spiritLevel.setAuxiliaryLine(cameraRootView.findViewById(R.id.spirit_level_auxiliary_line));
        textureViewHelper.addPreviewAreaSizeChangedListener(spiritLevel);
        previewOverlay = (PreviewOverlay) cameraRootView.findViewById(R.id.preview_overlay);
        // Every preview touch goes through PreviewTouchListener, which feeds the swipe detector.
        previewOverlay.setOnTouchListener(new PreviewTouchListener());
        previewOverlay.addOnPreviewTouchedListener(modeOptionsOverlay);
        previewOverlay.addOnPreviewTouchedListener(zoomOverlay);
        captureAnimationOverlay = (CaptureAnimationOverlay) cameraRootView.findViewById(R.id.capture_overlay);
        textureViewHelper.addPreviewAreaSizeChangedListener(captureAnimationOverlay);
        screenFlashView = (ScreenFlashView) cameraRootView.findViewById(R.id.screenflash_view);
        screenFlashView.setCaptureLayoutHelper(captureLayoutHelper);
        textureViewHelper.addPreviewAreaSizeChangedListener(screenFlashView);
        cameraContext.getButtonManager().bindViews(cameraRootView);
        cameraContext.getZoomManager().bindZoomOverlay(cameraRootView);
        focusRing = (FocusControls) cameraRootView.findViewById(R.id.focus_ring);
        focusRing.setExposureControlAvailableChangedListener(this);
        previewOverlay.addOnPreviewTouchedListener(focusRing);
        textureViewHelper.addPreviewAreaSizeChangedListener(focusRing);
        detectionView = (DectectionView) cameraRootView.findViewById(R.id.detection_view);
        textureViewHelper.addPreviewAreaSizeChangedListener(detectionView);
        stickyBottomCaptureLayout = (StickyBottomCaptureLayout) cameraRootView
                .findViewById(R.id.sticky_bottom_capture_layout);
        stickyBottomCaptureLayout.setCaptureLayoutHelper(captureLayoutHelper);
        shutterCancelButton = (ImageButton) stickyBottomCaptureLayout.findViewById(R.id.shutter_cancel_button);
        toastOverlay = (ToastOverlay) cameraRootView.findViewById(R.id.toast_overlay);
        toastOverlay.setCaptureLayoutHelper(captureLayoutHelper);
        toastOverlay.setOnBarCodeClickListener(this);
        toastOverlay.setOnSceneDataClickListener(this);
        // The thumbnail overlay is used only with the gallery transition feature and outside the
        // secure activity. In all other cases getThumbnailTarget returns null.
        if (FeatureFlags.getInstance().isFeatureEnabled("com.hmdglobal.feature.camera.ENABLE_GALLERY_TRANSITION")
                && !((Activity) cameraContext.getActivityReference().get() instanceof SecureCameraActivity)) {
            thumbnailOverlay = (ThumbnailOverlay) cameraRootView.findViewById(R.id.thumbnail_overlay);
            roundedThumbnailView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener removes itself at once, so the thumbnail's screen
                            // position is taken from the first layout only.
                            roundedThumbnailView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            int[] location = new int[2];
                            roundedThumbnailView.getLocationOnScreen(location);
                            thumbnailOverlay.setTargetLocation(location[0], location[1]);
                        }
                    });
        }
        if (debugView != null) {
            textureViewHelper.addPreviewAreaSizeChangedListener(debugView);
        }
        textureViewHelper.addAspectRatioChangedListener(new OrientationSource.SizeListener() {
            @Override
            public void onAspectRatioChanged(float aspectRatio) {
                modeOptionsOverlay.requestLayout();
                bottomBar.requestLayout();
            }
        });
        watermarkPreviewHelper = new WatermarkController(cameraRootView, captureLayoutHelper);
        textureViewHelper.addPreviewAreaSizeChangedListener(watermarkPreviewHelper);
        // A secure session starts in INTENT mode.
        if (secureCamera) {
            enterIntentMode();
        }
        morePromptView = (MoreSettingsPromptView) cameraRootView.findViewById(R.id.prompt_view);
        // The more-settings prompt animation is stopped at start when the session is secure or the
        // feature is off.
        if (secureCamera
                || !FeatureFlags.getInstance().isFeatureEnabled("com.hmdglobal.feature.camera.ENABLE_MORE_SETTING")) {
            hideMorePrompt();
        }
        shutterProcessingLayout = (ShutterProcessingLayout) cameraRootView
                .findViewById(R.id.shutter_processing_layout);
        shutterProcessingLayout.setCaptureLayoutHelper(captureLayoutHelper);
    }

    public void hideBar() {
        bottomBar.hide();
    }

    /**
     * Returns the raw preview bitmap of type 4, without the black full-screen frame that
     * captureScreenshot adds.
     */
    public Bitmap getScreenshot() {
        return screenshotSource.getFrame(4);
    }

    public void removeListener(ExposureControlListener listener) {
        if (listener != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public void showBar() {
        bottomBar.show();
    }

    public ThumbnailTarget getThumbnailTarget() {
        return thumbnailOverlay;
    }

    public void removeTextureListener(OrientationSource.LayoutListener listener) {
        textureViewHelper.removePreviewAreaSizeChangedListener(listener);
    }

    /**
     * Applies the module's options without animation and then switches to CANCEL. With no current
     * module nothing happens, the same as in enterIntentMode and enterIntentReviewMode.
     */
    public void returnToCancelMode() {
        ModeSpec module = cameraContext.getCurrentModule();
        if (module == null) {
            return;
        }
        applyModeState(module.getModeOptions());
        changeUiMode(UiMode.CANCEL);
    }

    public ToastOverlay getToastOverlay() {
        return toastOverlay;
    }

    public void removeShutterListener(ShutterButton.ShutterListener listener) {
        shutterButton.removeListener(listener);
    }

    public void resetToCapture() {
        setModeWithTransition(false);
    }

    /**
     * The flag changes only when the argument equals its current value, and it then becomes the
     * opposite of the argument. An argument that differs leaves the toast and the zoom value
     * alone. When the flag becomes true, stored barcode text is shown again with the style
     * getTitleStyle picks, which is -1 at that point.
     */
    public void updateToastShowing(boolean showing) {
        if (toastShowing == showing) {
            toastShowing = !toastShowing;
            zoomOverlay.setZoomValueVisible(toastShowing);
            if (toastShowing) {
                if (!TextUtils.isEmpty(barcodeText)) {
                    ToastHelper.showTitled(barcodeText, barcodeHint, getTitleStyle());
                }
            } else {
                ToastHelper.hideCurrent();
            }
        }
    }

    public void removeShutterLongListener(ShutterButton.ShutterLongPressListener listener) {
        shutterButton.removeLongPressListener(listener);
    }

    public void setModeWithTransition(boolean animate) {
        switchMode(animate, false);
    }

    public void hideGridLines() {
        if (gridLines != null) {
            gridLines.setVisibility(View.GONE);
        }
    }

    public void setBarSize(int width, int height) {
        bottomBar.setBarSize(width, height);
    }

    /**
     * Applies the current module's options and shutter style, then enters CAPTURE. When leaving
     * RECORD or when forced, the fade animator is cancelled before and started after, so the end
     * and pending actions that changeUiMode queues run as part of that fade.
     */
    public void switchMode(boolean animate, boolean forceFade) {
        ModeSpec module = cameraContext.getCurrentModule();
        if (module == null) {
            return;
        }
        boolean isRecording = uiMode == UiMode.RECORD;
        if (isRecording || forceFade) {
            viewFadeAnimator.cancel();
        }
        applyModeOptions(module.getModeOptions(), animate, isRecording);
        applyModeCaptureStyle(module);
        changeUiMode(UiMode.CAPTURE);
        if (isRecording || forceFade) {
            viewFadeAnimator.startAnimation();
        }
    }

    /**
     * In a secure session, each distinct non-null first URI is recorded once. The second URI is
     * not recorded.
     */
    public void setThumbnailUris(Uri uri, Uri secondUri) {
        roundedThumbnailView.setUris(uri, secondUri);
        if (secureCamera && uri != null && !secureMedia.contains(uri)) {
            secureMedia.add(uri);
        }
    }

    /** The media saved in this lock-screen session: all that its gallery may show. */
    public List<Uri> getSecureMedia() {
        return secureMedia;
    }

    public void enterIntentMode() {
        ModeSpec module = cameraContext.getCurrentModule();
        if (module == null) {
            return;
        }
        applyModeState(module.getModeOptions());
        changeUiMode(UiMode.INTENT);
    }

    public void hideModeOptions() {
        modeOptionsOverlay.setVisibility(View.INVISIBLE);
    }

    public void applyModeAndShutter(ModeSpec mode, int pendingModeIndex) {
        showModeOptions();
        applyModeCaptureStyle(mode);
        modeListView.selectMode(pendingModeIndex);
    }

    public void enterIntentReviewMode() {
        ModeSpec module = cameraContext.getCurrentModule();
        if (module == null) {
            return;
        }
        applyModeState(module.getModeOptions());
        changeUiMode(UiMode.INTENT_REVIEW);
    }

    public void hideMorePrompt() {
        if (morePromptView != null) {
            morePromptView.stopAnimation();
        }
    }

    public void resetNeedFirstFrameEvent() {
        Log2.i(LOG, "resetNeedFirstFrameEvent");
        needFirstFrame = false;
    }

    /**
     * Unlike switchMode, this always cancels and restarts the fade. The options are applied
     * animated with recording set, which skips the fade path unless the mode title or location
     * changed.
     */
    public void enterRecordMode() {
        ModeSpec module = cameraContext.getCurrentModule();
        if (module == null) {
            return;
        }
        viewFadeAnimator.cancel();
        applyModeOptions(module.getModeOptions(), true, true);
        changeUiMode(UiMode.RECORD);
        viewFadeAnimator.startAnimation();
    }

    /**
     * The handle is closed and cleared, which lets the next showSelfieBottomScreenFlash start
     * again.
     */
    public void hideSelfieBottomScreenFlash() {
        Log2.i(LOG, "hideSelfieBottomScreenFlash " + selfieBottomFlashHandle);
        if (selfieBottomFlashHandle != null) {
            selfieBottomFlashHandle.close();
            selfieBottomFlashHandle = null;
        }
    }

    /**
     * The three handles are dropped without being closed. Running flash animations stop through
     * the flashReleased check in their callbacks, and the flash view is cancelled directly.
     */
    public void releaseScreenFlash() {
        flashReleased = true;
        selfieInnerFlashHandle = null;
        selfieBottomFlashHandle = null;
        selfieTopFlashHandle = null;
        screenFlashView.cancelFlash();
    }

    public void restoreShutterClick(boolean restore) {
        if (restore) {
            setShutterClickEnabled(true);
        }
    }

    public void hideSelfieInnerScreenFlash() {
        Log2.i(LOG, "hideSelfieInnerScreenFlash " + selfieInnerFlashHandle);
        if (selfieInnerFlashHandle != null) {
            selfieInnerFlashHandle.close();
            selfieInnerFlashHandle = null;
        }
    }

    public void dismissToast() {
        if (toastOverlay != null) {
            toastOverlay.clearAll();
        }
    }

    public void restoreSwipe(boolean restore) {
        if (restore) {
            setSwipeEnabled(true);
        }
    }

    /**
     * A newly added listener is told the current exposure availability at once. Null and duplicate
     * listeners are ignored.
     */
    public void addListener(ExposureControlListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
            listener.onExposureControlAvailableChanged(exposureControlAvailable);
        }
    }

    public void hideSelfieTopScreenFlash() {
        Log2.i(LOG, "hideSelfieTopScreenFlash " + selfieTopFlashHandle);
        if (selfieTopFlashHandle != null) {
            selfieTopFlashHandle.close();
            selfieTopFlashHandle = null;
        }
    }

    public void showPreview() {
        cameraRootView.setVisibility(View.VISIBLE);
    }

    public boolean updateThumbnail(Uri thumbnailUri, Bitmap thumbnailBitmap, int orientation, long loadDurationMs) {
        if (overlaysSuppressed) {
            return false;
        }
        return roundedThumbnailView.updateThumbnail(thumbnailUri, thumbnailBitmap, orientation, loadDurationMs);
    }

    public void addTextureListener(OrientationSource.LayoutListener listener) {
        textureViewHelper.addPreviewAreaSizeChangedListener(listener);
    }

    public void resetZoom() {
        if (zoomOverlay != null) {
            zoomOverlay.reset();
        }
    }

    public void resetWatermark() {
        if (watermarkPreviewHelper != null) {
            watermarkPreviewHelper.syncWithCameraState();
        }
    }

    public void addShutterListener(ShutterButton.ShutterListener listener) {
        shutterButton.addListener(listener);
    }

    public boolean isTouchInBottomBar(float x, float y) {
        return bottomBar.isPointInside(x, y);
    }

    public void showWatermarkPanel() {
        if (watermarkPreviewHelper != null) {
            watermarkPreviewHelper.showPanel();
        }
    }

    /**
     * Exceptions from the manager are logged instead of thrown.
     */
    public void updateMoreSettingsCameraId(CameraId cameraId) {
        try {
            Log2.i(LOG, "updateMoreSettingsCameraId cameraId = " + cameraId);
            if (moreSettingsManager != null) {
                moreSettingsManager.updateCameraId(cameraId);
            }
        } catch (Exception e) {
            Log2.e(LOG, "updateMoreSettingsCameraId error = " + e);
        }
    }

    public void addShutterLongListener(ShutterButton.ShutterLongPressListener listener) {
        shutterButton.addLongPressListener(listener);
    }

    public void updateSpiritLevelAngle(float angle) {
        spiritLevel.setLevelAngle(angle);
    }

    public void applyMatrix(Matrix matrix) {
        textureViewHelper.updateTransform(matrix);
    }

    public void setCapturePreviewFlag(boolean showCaptureStatus) {
        bottomBar.setCapturing(showCaptureStatus);
    }

    public void updateShutterIconForMode(int modeIndex) {
    }

    /**
     * Sets the icon for shutter button for this mode.
     *
     * @param resId serves as a {@code DrawableRes} which should be set to shutter button.
     */
    public void setShutterIcon(int resId) {
        // Only the plain photo shutter drawable is set directly; every other icon goes through the
        // animated path.
        if (R.drawable.photo_shutter == resId) {
            bottomBar.setShutterButtonIcon(resId);
        } else {
            bottomBar.setShutterIconAnimated(resId);
        }
    }

    public boolean isUserInteractionsDisabled() {
        return disableAllUserInteractions;
    }

    /**
     * A positive shutterStyle wins. With the default -1, or with 0, shutterIcon is used instead.
     * The background icon is set in both cases.
     */
    public void applyModeCaptureStyle(ModeSpec mode) {
        ModeUiState state = mode.getUiState();
        int style = state.shutterStyle;
        if (style > 0) {
            bottomBar.setShutterButtonStyle(style);
        } else {
            bottomBar.setShutterButtonIcon(state.shutterIcon);
        }
        bottomBar.setShutterBackgroundButtonIcon(state.shutterBackgroundIcon);
    }

    /**
     * A click reaches the module only when the module implements ModuleCallbacks.
     */
    @Override
    public void onShutterButtonClick() {
        if (cameraContext.getCurrentModule() instanceof ModuleCallbacks) {
            ((ModuleCallbacks) cameraContext.getCurrentModule()).onShutterButtonClick();
        }
    }

    /** Whether the more-settings panel at the top is pulled open. */
    public boolean isTopPanelOpen() {
        return moreSettingsManager != null && moreSettingsManager.isTopPanelOpen();
    }

    /** Whether the zoom slider is on screen; volume keys then act on it instead of the shutter. */
    public boolean isSliderShowing() {
        return zoomOverlay != null && zoomOverlay.isSeekBarVisible();
    }

    /** A volume key pressed while the zoom slider shows keeps the slider up for its full time. */
    public void handleSliderVolumeKey() {
        zoomOverlay.refreshSeekBarTimer();
    }

    public boolean isModeMoreListShown() {
        return modeMoreListView.isShowing();
    }

    public void setCancelClickListener(View.OnClickListener listener) {
        shutterCancelButton.setOnClickListener(listener);
    }

    public boolean isSelfieBottomFlashActive() {
        return selfieBottomFlashHandle != null;
    }

    public void setThumbnailClickable(boolean clickable) {
        roundedThumbnailView.setClickable(clickable);
    }

    public boolean isShutterButtonActive() {
        return bottomBar.isShutterButtonEnabled();
    }

    /**
     * Mode options and the shutter are enabled only when interactions are allowed and the mode
     * list is not being touched. The stored flag also feeds applyShutterEnabledState and
     * enableModeOptions later.
     */
    public void setDisableAllUserInteractions(boolean disable) {
        Log2.i(LOG, "setDisableAllUserInteractions disable: " + disable + ", touchOnModeList: " + touchOnModeList);
        disableAllUserInteractions = disable;
        boolean enable;
        if (!disable && !touchOnModeList) {
            enableModeOptions();
            enable = true;
        } else {
            disableModeOptions();
            enable = false;
        }
        setShutterButtonEnabled(enable);
    }

    @Override
    public void onSceneDataClick(SceneData data) {
        if (sceneDataClickListener != null) {
            sceneDataClickListener.onSceneDataClick(data);
        }
    }

    public void applyModeState(ModeOptions2 options) {
        applyModeStateWithAnim(options, false);
    }

    /**
     * The refresh runs before the read, but only when the flag is already true.
     */
    public boolean isMoreSettingsEnabled() {
        refreshMoreSettings();
        return moreSettingsFlag;
    }

    public void setBottomCaptureVisible(boolean visible) {
        stickyBottomCaptureLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Clearing uiMode makes the next changeUiMode treat the screen as coming from no mode, so
     * CAPTURE takes the immediate path and INTENT does not restore the overlay. The top panel is
     * reset with true only when the current mode index equals the cinema mode index.
     */
    public void resetModeOptions() {
        uiMode = null;
        if (watermarkPreviewHelper != null) {
            watermarkPreviewHelper.syncWithCameraState();
        }
        if (moreSettingsManager != null
                && FeatureFlags.getInstance().isFeatureEnabled("com.hmdglobal.feature.camera.ENABLE_MORE_SETTING")) {
            moreSettingsManager.resetTopPanel(cameraContext.getCurrentModeIndex()
                    == cameraContext.getResources().getInteger(R.integer.camera_mode_cinema));
        }
        if (thumbnailOverlay != null) {
            thumbnailOverlay.setVisibility(View.INVISIBLE);
        }
    }

    public void applyModeStateWithAnim(ModeOptions2 options, boolean animate) {
        applyModeOptions(options, animate, false);
    }

    /**
     * Marks a one-shot request that consumeProModeRequest reports once, then selects the pro mode
     * index in the list.
     */
    public void switchToProMode() {
        proModeRequested = true;
        modeListView.selectMode(cameraContext.getAndroidContext().getResources()
                .getInteger(R.integer.camera_mode_pro));
    }

    public void setModeEnabled(boolean enabled) {
        bottomBar.setModeEnabled(enabled);
    }

    public void setMoreSettingsPanelListener(TopPanel.TopPanelCallback listener) {
        if (moreSettingsManager != null) {
            moreSettingsManager.setTopPanelCallback(listener);
        }
    }

    @Override
    public void onBarCodeClick(BarCode barCode) {
        if (barCodeClickListener != null) {
            barCodeClickListener.onBarCodeClick(barCode);
        }
    }

    public void setBarCodeClickListener(BarCodeClickListener listener) {
        barCodeClickListener = listener;
    }

    /**
     * Handles a mode picked in the list or the more list; picking the current mode does nothing.
     * For any other mode, the preview is frozen behind a screenshot cover before onModeSelected is
     * asked to switch. The performance tracker is reset only for an index that differs from the
     * last one seen.
     */
    @Override
    public void onItemChanged(int modeIndex) {
        modeMoreListView.hide();
        int currentIndex = cameraContext.getCurrentModeIndex();
        Log2.i(LOG, "onModeSelected:" + modeIndex + ", current: " + currentIndex);
        if (modeIndex == currentIndex) {
            return;
        }
        freezeScreenUntilPreviewReady();
        if (lastModeIndex != modeIndex) {
            PerformanceTracker.getInstance().reset();
        }
        lastModeIndex = modeIndex;
        cameraContext.onModeSelected(modeIndex);
        // The mode did not change, so no preview restart will hide the cover.
        if (currentIndex == cameraContext.getCurrentModeIndex()) {
            onPreviewReadyCover();
        }
        updateShutterIcon();
        if (moreSettingsManager != null
                && FeatureFlags.getInstance().isFeatureEnabled("com.hmdglobal.feature.camera.ENABLE_MORE_SETTING")) {
            moreSettingsManager.onModeChanged(modeIndex, true);
        }
        if (toastOverlay != null) {
            toastOverlay.setModeIndex(modeIndex);
        }
    }

    /**
     * Long presses are not consumed here.
     */
    @Override
    public boolean onShutterButtonLongPressed() {
        return false;
    }

    /**
     * Uses the same state handling as freezeScreenUntilPreviewReady, but passes the cover a null
     * bitmap. A call while SHOWN is ignored. A call while PREVIEW_STARTED only moves the state
     * back to SHOWN, so the started preview's frames no longer remove the cover until another
     * onPreviewStarted.
     */
    public void blackScreenUntilPreviewReady() {
        Log2.i(LOG, "blackScreenUntilPreviewReady E");
        if (modeCoverState == MODE_COVER_STATE_SHOWN) {
            Log2.i(LOG, "blackScreenUntilPreviewReady X, ignored, already shown.");
            return;
        }
        if (modeCoverState == MODE_COVER_STATE_PREVIEW_STARTED) {
            Log2.i(LOG, "blackScreenUntilPreviewReady X, ignored, reset mModeCoverState only.");
            modeCoverState = MODE_COVER_STATE_SHOWN;
            return;
        }
        modeOptionsOverlay.startFade(null, null);
        Log2.i(LOG, "blackScreenUntilPreviewReady: setupModeCover E.");
        modeTransitionView.showModeCover(null, false);
        Log2.i(LOG, "blackScreenUntilPreviewReady: setupModeCover X.");
        mHideCoverTask = new Runnable() {
            @Override
            public void run() {
                Log2.i(LOG, "hideModeCover from blackScreenUntilPreviewReady E");
                modeTransitionView.hideModeCover(null);
                Log2.i(LOG, "hideModeCover from blackScreenUntilPreviewReady X");
            }
        };
        modeCoverState = MODE_COVER_STATE_SHOWN;
        Log2.i(LOG, "blackScreenUntilPreviewReady: mModeCoverState = " + modeCoverState);
        hideWatermark();
        Log2.i(LOG, "blackScreenUntilPreviewReady X");
    }

    public void setSceneDataClickListener(SceneDataClickListener listener) {
        sceneDataClickListener = listener;
    }

    /**
     * The text and hint are kept so that updateToastShowing can show them again. The toast is
     * shown at once even while toastShowing is false, and then uses style 3.
     */
    @Override
    public void onInfoChanged(String text, String hint) {
        barcodeText = text;
        barcodeHint = hint;
        ToastHelper.showTitled(text, hint, getTitleStyle());
    }

    public void blockModeOptions() {
        modeOptionsOverlay.setBlockingFlag(true);
    }

    /**
     * A null listener is only stored, so the overlay listeners bound for the previous one stay in
     * place.
     */
    public void setPreviewListener(OrientationSource listener) {
        previewListener = listener;
        if (listener != null) {
            bindPreviewListeners();
        }
    }

    public void resetBottomBarColor() {
        bottomBar.setBarColor(foregroundReverseColor, true);
    }

    /**
     * The empty URI never counts as current, even if the view holds it.
     */
    public boolean isCurrentThumbnail(Uri uri) {
        if (UriUtil.EMPTY_URI.equals(uri)) {
            return false;
        }
        return UriUtil.isSameUri(uri, roundedThumbnailView.getCurrentUri());
    }

    public void setOverlaysSuppressed(boolean suppressed) {
        overlaysSuppressed = suppressed;
    }

    /**
     * Receives the mode list's touch state. The bottom bar is disabled while touched, and applying
     * the unchanged disable flag again re-evaluates the shutter and mode options with the new
     * touch state before the context is told.
     */
    @Override
    public void onEnabledChanged(boolean touched) {
        touchOnModeList = touched;
        bottomBar.setEnabled(!touched);
        setDisableAllUserInteractions(disableAllUserInteractions);
        cameraContext.onModeListTouched(touched);
    }

    public boolean consumeProModeRequest() {
        if (proModeRequested) {
            proModeRequested = false;
            return true;
        }
        return false;
    }

    public void setShutterButtonEnabled(boolean enabled) {
        setShutterButtonEnabled(enabled, true);
    }

    /**
     * Takes a mode index. It always resets the tracker, records the index and reports a mode click
     * to the context.
     */
    @Override
    public void onOrientationChanged(int modeIndex) {
        PerformanceTracker.getInstance().reset();
        lastModeIndex = modeIndex;
        cameraContext.onModeClicked(modeIndex);
    }

    /**
     * Returns the shared UI to a neutral state: module views are removed, the shutter is
     * re-enabled, the preview listener is dropped, and the overlay and active focus are reset.
     */
    public void clearModuleLayout() {
        if (moduleLayout != null) {
            moduleLayout.removeAllViews();
        }
        setShutterButtonEnabled(true);
        previewListener = null;
        previewOverlay.reset();
        Log2.i(LOG, "mFocusRing.stopFocusAnimations()");
        focusRing.cancelActiveFocus();
    }

    /**
     * Any pending posted update is cancelled first, so only the newest request takes effect. On
     * the main thread the state is applied at once; from any other thread it is posted to the
     * bottom bar's queue.
     */
    public void setShutterButtonEnabled(boolean enabled, boolean alpha) {
        Log2.i(LOG, "setShutterButtonEnabled: " + enabled + ", alpha = " + alpha
                + ", mDisableAllUserInteractions = " + disableAllUserInteractions);
        if (shutterEnableTask != null) {
            bottomBar.removeCallbacks(shutterEnableTask);
            shutterEnableTask = null;
        }
        if (Looper.getMainLooper() == Looper.myLooper()) {
            applyShutterEnabledState(enabled);
            return;
        }
        shutterEnableTask = () -> applyShutterEnabledState(enabled);
        bottomBar.post(shutterEnableTask);
    }

    /**
     * Stores the orientation for the rotation check in onScroll, then hands it to the layout
     * helper and to each view bound so far.
     */
    @Override
    public void onItemSelected(int orientation, boolean animation) {
        currentRotation = orientation;
        if (captureLayoutHelper != null) {
            captureLayoutHelper.setOrientation(orientation);
        }
        if (bottomBar != null) {
            bottomBar.setOrientation(orientation, animation);
        }
        if (zoomOverlay != null) {
            zoomOverlay.setOrientation(orientation, animation);
        }
        if (toastOverlay != null) {
            toastOverlay.setOrientation(orientation);
        }
        if (thumbnailOverlay != null) {
            thumbnailOverlay.setOrientation(orientation, animation);
        }
        if (focusRing != null) {
            focusRing.setOrientation(orientation);
        }
        if (modeMoreListView != null) {
            modeMoreListView.setOrientation(orientation);
        }
        if (watermarkPreviewHelper != null) {
            watermarkPreviewHelper.onItemSelected(orientation, animation);
        }
        if (modeEditButton != null) {
            // The edit button is rotated by the negative angle, so an orientation of 90 sets -90.
            modeEditButton.setRotation(orientation * -1);
        }
        if (moreSettingsManager != null) {
            moreSettingsManager.onOrientationChanged(orientation);
        }
        if (lockedFolderIndicator != null) {
            lockedFolderIndicator.setOrientation(orientation, animation);
        }
        cameraContext.getButtonManager().onItemSelected(orientation, animation);
    }

    public void restoreBottomBarColor() {
        bottomBar.setBarColor(foregroundReverseColor, true);
    }

    public void setShutterTouchEnabled(boolean enabled) {
        shutterButton.setTouchEnabled(enabled);
    }

    @Override
    public void onShutterButtonReleased() {
    }

    public void hideModeMoreList() {
        modeMoreListView.hide();
    }

    public void restoreLastMode() {
        modeListView.selectMode(cameraContext.getLastModeIndex());
    }

    public void setShutterClickEnabled(boolean enabled) {
        shutterButton.setClickEnabled(enabled);
    }

    public void disableModeOptions() {
        modeOptionsOverlay.setEnabled(false);
    }

    public void enableShutterClick(boolean enabled) {
        setShutterClickEnabled(enabled);
    }

    public void setOnShutterIgnoredStateCallback(ShutterButton.OnShutterIgnoredStateCallback callback) {
        shutterButton.setOnShutterIgnoredStateCallback(callback);
    }

    public void clearScaleGestureListener() {
        previewOverlay.setScaleGestureListener(null);
    }

    public void enableSwipe(boolean enabled) {
        setSwipeEnabled(enabled);
    }

    public void setShutterLongPressSupported(boolean supported) {
        shutterButton.setLongPressSupported(supported);
    }

    /**
     * Looks the indicator up lazily on first use. updateFrontCamIndicatorAnimation reads the
     * enabled flag at the next cover removal. Disabling also hides the view at once, while
     * enabling leaves it for that animation to show.
     */
    public void setFrontCamIndicatorEnabled(boolean enabled) {
        if (frontCamIndicator == null) {
            updateFrontCamIndicator();
        }
        if (frontCamIndicator != null) {
            frontCamIndicator.setEnabled(enabled);
            if (!enabled) {
                frontCamIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    public boolean hideModeMoreListIfShown() {
        if (isModeMoreListShown()) {
            hideModeMoreList();
            return true;
        }
        return false;
    }

    /**
     * swipeEnabled gates horizontal swipes and onSwitchModeClicked. Vertical swipes can still pass
     * in onScroll when the more-settings feature is on.
     */
    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
        modeListView.setEnabled(enabled);
    }

    /**
     * The blocking flag set by blockModeOptions is always cleared, but the overlay is enabled only
     * while interactions are allowed.
     */
    public void enableModeOptions() {
        if (!disableAllUserInteractions) {
            modeOptionsOverlay.setEnabled(true);
        }
        modeOptionsOverlay.setBlockingFlag(false);
    }

    /**
     * This is what enables the more-settings toggle that applySettingsOption disabled when it
     * first created it.
     */
    public void setMoreSettingsEnabled(boolean enabled) {
        if (moreSettingsManager != null) {
            moreSettingsManager.setCameraReady(enabled);
        }
        if (modeOptionsButton != null) {
            modeOptionsButton.setEnabled(enabled);
        }
    }

    /**
     * Besides storing the flag, this settles the manager to VISIBLE when the flag is true and GONE
     * when it is false.
     */
    public void setMoreSettingsFlag(boolean flag) {
        moreSettingsFlag = flag;
        if (getMoreSettingsManager() != null) {
            getMoreSettingsManager().onSettleState(flag ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stores the texture and its size for the getters, forwards them to the preview listener when
     * one is set, and enables the mode options.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surfaceTexture = texture;
        surfaceWidth = width;
        surfaceHeight = height;
        Log2.i(LOG, "SurfaceTexture is available");
        if (previewListener != null) {
            previewListener.onSurfaceTextureAvailable(texture, width, height);
        }
        enableModeOptions();
    }

    /**
     * The preview listener decides the return value. With no listener, false is returned, which
     * tells TextureView not to release the texture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        surfaceTexture = null;
        Log2.i(LOG, "SurfaceTexture is destroyed");
        if (previewListener != null) {
            return previewListener.onSurfaceTextureDestroyed(texture);
        }
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        surfaceTexture = texture;
        surfaceWidth = width;
        surfaceHeight = height;
        if (previewListener != null) {
            previewListener.onSurfaceTextureSizeChanged(texture, width, height);
        }
    }

    /**
     * Runs for every preview frame. The first frame after onPreviewStarted is reported once
     * through needFirstFrame. If a cover cycle has reached PREVIEW_STARTED, this frame also takes
     * the cover down and starts the front camera indicator animation.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        surfaceTexture = texture;
        if (previewListener != null) {
            previewListener.onSurfaceTextureUpdated(texture);
        }
        if (needFirstFrame) {
            Log2.i(LOG, "First frame arrived");
            CameraEvents.report(5);
            needFirstFrame = false;
        }
        if (modeCoverState == MODE_COVER_STATE_PREVIEW_STARTED) {
            Log2.i(LOG, "First frame arrived: hiding cover");
            onPreviewReadyCover();
            updateFrontCamIndicatorAnimation();
        }
    }

    /** The mode list's More entry: the list stays on the current mode and the other modes show. */
    @Override
    public void onHide() {
        modeListView.selectMode(cameraContext.getCurrentModeIndex());
        modeMoreListView.show();
    }

    public void restoreScaleGestureListener() {
        ZoomManager zoomManager = cameraContext.getZoomManager();
        if (zoomManager != null) {
            previewOverlay.setScaleGestureListener(zoomManager.getScaleListener());
        }
    }

    public void resetToCaptureWithTransition() {
        setModeWithTransition(true);
    }

    public void setZoomStateListener(PanelListener2 listener) {
        zoomOverlay.setZoomStateListener(listener);
    }

    /**
     * Stops the capture and mode options animations, lets the more-settings manager pause and
     * hides the scene slots. Each member is skipped when null.
     */
    public void pause() {
        if (captureAnimationOverlay != null) {
            captureAnimationOverlay.cancelAnimations();
        }
        if (modeOptionsOverlay != null) {
            modeOptionsOverlay.cancelAnimations();
        }
        if (moreSettingsManager != null) {
            moreSettingsManager.onPause();
        }
        if (toastOverlay != null) {
            toastOverlay.hideSceneSlots();
        }
    }

    /**
     * Resets the more list, initializes the mode list again and resets the performance tracker.
     */
    @Override
    public void onShow() {
        modeMoreListView.reset();
        modeListView.initialize(cameraContext);
        PerformanceTracker.getInstance().reset();
    }

    public void freezeScreenUntilPreviewReady() {
        freezeScreenUntilPreviewReady(false);
    }

    /**
     * Tears down in a fixed sequence and marks a trace after each step. It removes the display
     * listener and every preview area listener that initViews added. It also sets
     * moreSettingsManager to null, so the callers that null-check it skip it afterwards.
     */
    public void onDestroy() {
        Log2.i(LOG, "onDestroy E");
        TraceSession session = tracer.create("CameraAppUI.onDestroy").start();
        cameraRootView.recycle();
        session.mark("mCameraRootView.recycle");
        if (modeListView != null) {
            modeListView.release();
        }
        session.mark("mModeListView.recycle");
        if (modeTransitionView != null) {
            modeTransitionView.release();
        }
        session.mark("mModeTransitionView.recycle");
        if (zoomOverlay != null) {
            zoomOverlay.setViewStateListener(null);
        }
        session.mark("mZoomOverlay.setViewStateListener done");
        if (toastOverlay != null) {
            toastOverlay.setOnBarCodeClickListener(null);
            toastOverlay.setOnSceneDataClickListener(null);
        }
        session.mark("mToastOverlay.setOnSceneDataClickListener done");
        if (previewOverlay != null) {
            previewOverlay.removeOnPreviewTouchedListener(modeOptionsOverlay);
            previewOverlay.removeOnPreviewTouchedListener(zoomOverlay);
            previewOverlay.removeOnPreviewTouchedListener(focusRing);
        }
        session.mark("mPreviewOverlay.removeOnPreviewTouchedListener done");
        if (modeMoreListView != null) {
            modeMoreListView.recycle();
        }
        session.mark("mModeMoreListView.recycle");
        if (focusRing != null) {
            focusRing.setExposureControlAvailableChangedListener(null);
            focusRing.resetFocus();
        }
        session.mark("mFocusRing.recycle");
        textureViewHelper.removePreviewAreaSizeChangedListener(modeTransitionView);
        textureViewHelper.removePreviewAreaSizeChangedListener(gridLines);
        textureViewHelper.removePreviewAreaSizeChangedListener(spiritLevel);
        textureViewHelper.removePreviewAreaSizeChangedListener(captureAnimationOverlay);
        textureViewHelper.removePreviewAreaSizeChangedListener(screenFlashView);
        textureViewHelper.removePreviewAreaSizeChangedListener(detectionView);
        textureViewHelper.removePreviewAreaSizeChangedListener(focusRing);
        textureViewHelper.removePreviewAreaSizeChangedListener(zoomOverlay);
        if (debugView != null) {
            textureViewHelper.removePreviewAreaSizeChangedListener(debugView);
        }
        session.mark("mTextureViewHelper.removePreviewAreaSizeChangedListener done");
        if (watermarkPreviewHelper != null) {
            watermarkPreviewHelper.unregisterWatermarkReceiver();
            textureViewHelper.removePreviewAreaSizeChangedListener(watermarkPreviewHelper);
        }
        session.mark("mWatermarkPreviewHelper.onDestroy done");
        if (moreSettingsManager != null) {
            moreSettingsManager.release();
            moreSettingsManager = null;
        }
        session.mark("mMoreSettingsManager.onDestroy done");
        CameraEnvironment.getInstance().getDisplayManager().unregisterDisplayListener(displayListener);
        session.mark("unregisterDisplayListener done");
        session.stop();
        Log2.i(LOG, "onDestroy X");
    }

    public void setThumbnailRotation(int rotation) {
        roundedThumbnailView.setThumbnailRotation(rotation);
    }

    /**
     * Covers the preview until a new preview has started and shown a frame. The cover holds a
     * screenshot of type 2 and is shown only when the root view has a size. With a zero-sized root
     * no cover appears, yet the hide task and the SHOWN state are still set. The watermark stays
     * hidden until onPreviewReadyCover shows it again.
     */
    public void freezeScreenUntilPreviewReady(boolean switchCamera) {
        Log2.i(LOG, "freezeScreenUntilPreviewReady E: switchCamera = " + switchCamera);
        if (modeCoverState == MODE_COVER_STATE_SHOWN) {
            Log2.i(LOG, "freezeScreenUntilPreviewReady X: ignored, already shown.");
            return;
        }
        if (modeCoverState == MODE_COVER_STATE_PREVIEW_STARTED) {
            Log2.i(LOG, "freezeScreenUntilPreviewReady X: ignored, reset mModeCoverState only.");
            modeCoverState = MODE_COVER_STATE_SHOWN;
            return;
        }
        modeOptionsOverlay.startFade(null, null);
        if (cameraRootView != null && cameraRootView.getWidth() > 0 && cameraRootView.getHeight() > 0) {
            Log2.i(LOG, "freezeScreenUntilPreviewReady: setupModeCover E.");
            modeTransitionView.showModeCover(screenshotSource.captureScreenshot(2), switchCamera);
            Log2.i(LOG, "freezeScreenUntilPreviewReady: setupModeCover X.");
        }
        mHideCoverTask = new Runnable() {
            @Override
            public void run() {
                Log2.i(LOG, "hideModeCover from freezeScreenUntilPreviewReady E");
                modeTransitionView.hideModeCover(null);
                Log2.i(LOG, "hideModeCover from freezeScreenUntilPreviewReady X");
            }
        };
        modeCoverState = MODE_COVER_STATE_SHOWN;
        Log2.i(LOG, "freezeScreenUntilPreviewReady: mModeCoverState = " + modeCoverState);
        hideWatermark();
        Log2.i(LOG, "freezeScreenUntilPreviewReady X");
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is never consumed here.
        return disableAllUserInteractions && keyCode != KeyEvent.KEYCODE_BACK;
    }

    public void showGridLines() {
        if (gridLines != null) {
            gridLines.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Losing exposure control resets the stored compensation to 0 without calling
     * onExposureCompensationChanged on the listeners; they hear only the availability.
     */
    @Override
    public void onExposureControlAvailableChanged(boolean available) {
        exposureControlAvailable = available;
        if (!available) {
            exposureValue = 0.0f;
        }
        for (ExposureControlListener listener : listeners) {
            listener.onExposureControlAvailableChanged(exposureControlAvailable);
        }
    }

    public CaptureLayoutHelper getCaptureLayoutHelper() {
        return captureLayoutHelper;
    }

    /**
     * Mirrors onKeyDown, so a key swallowed on its down event is also swallowed on its up event.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return disableAllUserInteractions && keyCode != KeyEvent.KEYCODE_BACK;
    }

    /**
     * Grid lines show only when the mode allows them and the user setting is on. updateSpiritLevel
     * applies the same rule to the spirit level.
     */
    public void updateGridLines(ModeOptions2 spec) {
        if (spec.showGridLines && CameraDefaults.isGridLinesEnabled(cameraContext.getSettingsManager())) {
            showGridLines();
        } else {
            hideGridLines();
        }
    }

    /**
     * Keeps the toast clear of the ruler. While showing or shown, the overlap equals the ruler's
     * height; once hidden it is 0; other states leave it as is. Calls are ignored while the
     * context is paused.
     */
    @Override
    public void onViewStateChanged(ArcRulerView view, PanelListener2.ViewState state) {
        if (cameraContext.isPaused()) {
            return;
        }
        switch (state) {
            case SHOWING:
            case SHOWED: {
                toastOverlay.updateBottomOverlap(view.getId(), view.getHeight());
                break;
            }
            case HIDED: {
                toastOverlay.updateBottomOverlap(view.getId(), 0);
                break;
            }
            default:
                break;
        }
    }

    public Bitmap getPreviewBitmap() {
        return screenshotSource.getFrame(1);
    }

    public void setSelectedMode(int modeIndex) {
        modeListView.selectMode(modeIndex);
    }

    public void updateMoreSettingsState(boolean enabled, int value) {
        if (moreSettingsManager != null) {
            moreSettingsManager.setHdState(enabled, value);
        }
    }

    @Override
    public void onShutterCoordinate(ShutterButton.TouchCoordinate coordinate) {
    }

    public FocusControls getFocusRing() {
        return focusRing;
    }

    /**
     * Returns true when it consumed a back action by snapping a scrolling mode list to the last
     * mode. An idle list returns false.
     */
    public boolean handleModeListBack() {
        if (modeListView.getScrollState() != ModeListView.SCROLL_STATE_IDLE) {
            setSelectedMode(cameraContext.getLastModeIndex());
            return true;
        }
        return false;
    }

    public void updateSpiritLevel(ModeOptions2 spec) {
        if (spiritLevel != null) {
            spiritLevel.setVisibility(spec.showSpiritLevel && CameraDefaults.isSpiritLevelEnabled(cameraContext.getSettingsManager())
                    ? View.VISIBLE
                    : View.GONE);
        }
    }

    public RectF getPreviewArea() {
        return textureViewHelper.getPreviewArea();
    }

    /**
     * Any toggle state other than -1 and 0 opens the panel. State 1, for example, opens it, resets
     * zoom and stops the prompt animation, while 0 only closes it.
     */
    public void onMoreSettingsToggle(int state) {
        int visibility;
        if (state != -1 && state != 0) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        moreSettingsManager.showHideMoreSettings(visibility, true);
        if (visibility == View.VISIBLE) {
            resetZoom();
            hideMorePrompt();
        }
    }

    public void setLockedFolderIndicatorVisible(boolean visible) {
        roundedThumbnailView.setLockedFolderIndicatorVisible(visible, lockedFolderIndicator);
    }

    /**
     * The list's visibility changes only while it is idle, so a scroll in progress is not hidden.
     * The shutter visibility changes in any case.
     */
    public void setModeListVisible(boolean visible) {
        if (modeListView.getScrollState() == ModeListView.SCROLL_STATE_IDLE) {
            modeListView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
        bottomBar.setShutterButtonVisible(visible);
    }

    /**
     * Stores the value and forwards it to each listener in registration order.
     */
    @Override
    public void onExposureCompensationChanged(float value) {
        exposureValue = value;
        for (ExposureControlListener listener : listeners) {
            listener.onExposureCompensationChanged(exposureValue);
        }
    }

    public FrameLayout getModuleLayoutRoot() {
        return cameraRootView;
    }

    /**
     * Moves a shown cover to PREVIEW_STARTED so the next frame can remove it. It arms the
     * first-frame report even when no cover is up.
     */
    public void onPreviewStarted() {
        Log2.i(LOG, "onPreviewStarted");
        if (modeCoverState == MODE_COVER_STATE_SHOWN) {
            modeCoverState = MODE_COVER_STATE_PREVIEW_STARTED;
        }
        needFirstFrame = true;
        enableModeOptions();
    }

    public void showModeOptions() {
        enableModeOptions();
        modeOptionsOverlay.setVisibility(View.VISIBLE);
    }

    public MoreSettingsManager getMoreSettingsManager() {
        return moreSettingsManager;
    }

    /**
     * Only state 2 hides the bottom capture layout; every other value shows it.
     */
    public void updateBottomCaptureVisibility(int state) {
        setBottomCaptureVisible(state != 2);
    }

    /**
     * Starts one bottom flash at a time. onAnimationFrame blends the bottom bar, the processing
     * layout, the mode list and the bottom buttons from foregroundColor to foregroundReverseColor,
     * and onValueUpdate blends them back.
     */
    public void showSelfieBottomScreenFlash() {
        Log2.i(LOG, "showSelfieBottomScreenFlash " + selfieBottomFlashHandle);
        if (selfieBottomFlashHandle != null) {
            return;
        }
        selfieBottomFlashHandle = AnimationHelper.startAnimation(new AnimationHelper.AnimationCallback() {
            @Override
            public void onValueUpdate(ValueAnimator animation, float fraction) {
                if (flashReleased) {
                    animation.cancel();
                    return;
                }
                int curColor = ColorUtils.interpolate(foregroundReverseColor, foregroundColor, fraction);
                // Only the final fraction 1.0 passes false to the bar, the layout and the buttons.
                bottomBar.setBarColor(curColor, fraction != 1.0f);
                shutterProcessingLayout.setColor(curColor, fraction != 1.0f);
                // The mode list's flag is true while the color is nearer foregroundColor. Here
                // that means above 0.5; in onAnimationFrame, which blends away from
                // foregroundColor, it means below 0.5.
                modeListView.updateAppearance(curColor, fraction > 0.5f);
                ButtonManager buttonManager = cameraContext.getButtonManager();
                if (buttonManager != null) {
                    buttonManager.setBottomColor(curColor, fraction != 1.0f);
                }
            }

            @Override
            public void onAnimationFrame(ValueAnimator animation, float fraction) {
                if (flashReleased) {
                    animation.cancel();
                    return;
                }
                int curColor = ColorUtils.interpolate(foregroundColor, foregroundReverseColor, fraction);
                bottomBar.setBarColor(curColor, true);
                shutterProcessingLayout.setColor(curColor, true);
                modeListView.updateAppearance(curColor, fraction < 0.5f);
                ButtonManager buttonManager = cameraContext.getButtonManager();
                if (buttonManager != null) {
                    buttonManager.setBottomColor(curColor, true);
                }
            }

            @Override
            public void onAnimationFinished() {
            }
        });
    }

    public PreviewOverlay getPreviewOverlay() {
        return previewOverlay;
    }

    /**
     * Sets the flash view and the transition view's cover visibility together.
     */
    public void setScreenFlashShowing(boolean showing) {
        screenFlashView.setFlashing(showing);
        modeTransitionView.setCoverVisible(showing);
    }

    /**
     * With a flash already held, the listener gets the reverse color at once and a new animation
     * is built with createAnimation instead of startAnimation. In either case the new handle
     * replaces the stored one without closing the old one.
     */
    public void showSelfieInnerScreenFlash(ScreenFlashController.ColorListener listener) {
        Log2.i(LOG, "showSelfieInnerScreenFlash " + selfieInnerFlashHandle);
        Releasable handle;
        if (selfieInnerFlashHandle != null) {
            listener.onColorChanged(foregroundReverseColor, true);
            handle = AnimationHelper.createAnimation(createSelfieInnerFlashAnimator(listener));
        } else {
            handle = AnimationHelper.startAnimation(createSelfieInnerFlashAnimator(listener));
        }
        selfieInnerFlashHandle = handle;
    }

    /**
     * Source of preview images; bitmapType is passed unchanged to the texture helper.
     */
    public interface PreviewSnapshot {
        Bitmap captureScreenshot(int bitmapType);

        Bitmap getFrame(int bitmapType);
    }

    /**
     * Detects swipes on the preview to open the mode list or the panels.
     */
    private class ScrollGestureHandler extends GestureDetector.SimpleOnGestureListener {
        /**
         * Copy of the last down event, used as the origin of every delta in onScroll.
         */
        private MotionEvent downEvent;

        /**
         * Records the swipe so that later scroll events of the same gesture are ignored, then
         * dispatches it.
         */
        private void applyGestureState(int state) {
            gestureState = state;
            applyModeOptionsAt(state);
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // Each new gesture resets the swipe state. Returning false leaves the down event
            // unclaimed by this listener.
            downEvent = MotionEvent.obtain(event);
            gestureState = 0;
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A swipe counts only within 500 ms of its down event, only once per gesture, never in
            // a secure session, and never when it started inside the bottom bar.
            if (e2.getEventTime() - e2.getDownTime() <= 500L && gestureState == 0 && !secureCamera) {
                if (captureLayoutHelper.getBottomBarRect().contains(downEvent.getX(), downEvent.getY())) {
                    return false;
                }
                boolean verticalSwipeAllowed;
                // With the more-settings feature on, vertical swipes stay allowed while swiping is
                // disabled, except in RECORD and CANCEL. Otherwise they follow swipeEnabled.
                if (!swipeEnabled && uiMode != UiMode.RECORD && uiMode != UiMode.CANCEL
                        && FeatureFlags.getInstance()
                                .isFeatureEnabled("com.hmdglobal.feature.camera.ENABLE_MORE_SETTING")) {
                    verticalSwipeAllowed = true;
                } else {
                    verticalSwipeAllowed = swipeEnabled;
                }
                if (e2.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    int deltaX = (int) (e2.getX() - downEvent.getX());
                    int deltaY = (int) (e2.getY() - downEvent.getY());
                    // Nothing is chosen until either axis moves past touchSlop, and smaller moves
                    // still return true.
                    if (Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop) {
                        int state;
                        // A mostly rightward move gives state 4 and a mostly leftward one gives
                        // state 3. Both need swipeEnabled, and both are refused when exposure
                        // control is available at a rotation that is not a multiple of 180.
                        if (deltaX >= Math.abs(deltaY)) {
                            if (!swipeEnabled) {
                                return false;
                            }
                            if (exposureControlAvailable && currentRotation % 180 != 0) {
                                return false;
                            }
                            state = 4;
                        } else {
                            // At this point abs(deltaX) is below abs(deltaY), so the move is
                            // vertical and one of the two checks below always matches. Worked
                            // case: a move from (100, 500) to (110, 420) gives deltaX 10 and
                            // deltaY -80. With a 24 px slop this is an upward swipe, which gives
                            // state 1.
                            if (deltaX > -Math.abs(deltaY)) {
                                if (deltaY >= Math.abs(deltaX)) {
                                    if (!verticalSwipeAllowed) {
                                        return false;
                                    }
                                    applyGestureState(2);
                                    return true;
                                }
                                if (deltaY <= -Math.abs(deltaX)) {
                                    if (!verticalSwipeAllowed) {
                                        return false;
                                    }
                                    applyGestureState(1);
                                }
                                return true;
                            }
                            if (!swipeEnabled) {
                                return false;
                            }
                            if (exposureControlAvailable && currentRotation % 180 != 0) {
                                return false;
                            }
                            state = 3;
                        }
                        applyGestureState(state);
                    }
                }
                return true;
            }
            return false;
        }
    }

    public interface TripleIntListener {
        void onValuesChanged(int first, int second, int third);
    }

    /**
     * Layout states for changeUiMode. uiMode holds null while none has been applied.
     */
    private enum UiMode {
        CAPTURE,
        INTENT,
        INTENT_REVIEW,
        CANCEL,
        RECORD
    }

    /**
     * Feeds single-finger gestures to the swipe detector. Once a second pointer goes down, every
     * later event of that gesture returns false without reaching the detector, until the next
     * ACTION_DOWN clears the flag.
     */
    private class PreviewTouchListener implements View.OnTouchListener {
        private boolean multiTouch = false;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int actionMasked = event.getActionMasked();
            if (actionMasked == MotionEvent.ACTION_DOWN) {
                multiTouch = false;
            } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                multiTouch = true;
            }
            return !multiTouch && gestureDetector.onTouchEvent(event);
        }
    }

    /**
     * Per-mode description of which buttons, panels and overlays appear, read by applyModeOptions.
     * settingsId stays -1 when the mode has no settings icon, and applySettingsOption takes that
     * as having no settings menu.
     */
    public static class ModeOptions2 {
        public boolean showGridLines;
        public boolean showModeOptionsFlag;
        public boolean showShutterFlag;
        public boolean settingsEnabled;
        public boolean settingsHidden;
        /**
         * Filled only through putToggleOption. A later put for the same key replaces the earlier
         * option.
         */
        private Map<ButtonManager.ButtonItem, ToggleOption> toggleOptions = new HashMap<>();
        private Map<ButtonManager.ActionButton, ButtonOption> buttonOptions = new HashMap<>();
        public boolean showSpiritLevel = true;
        public boolean showGoogleLens = true;
        public boolean showMoreSettings = false;
        public int settingsId = -1;

        public void putButtonOption(ButtonManager.ActionButton id, ButtonOption option) {
            buttonOptions.put(id, option);
        }

        public void putToggleOption(ButtonManager.ButtonItem item, ToggleOption option) {
            toggleOptions.put(item, option);
        }

        public static class ButtonOption {
            private boolean enabled;
            private View.OnClickListener listener;
            private int iconRes = -1;
            private int descriptionRes = -1;

            private ButtonOption() {
            }

            /**
             * build returns the same instance the builder keeps filling, so setters called after
             * build still change the option already built.
             */
            public static class Builder {
                private ButtonOption option = new ButtonOption();

                public ButtonOption build() {
                    return option;
                }

                public Builder setListener(View.OnClickListener listener) {
                    option.listener = listener;
                    return this;
                }

                public Builder setEnabled(boolean enabled) {
                    option.enabled = enabled;
                    return this;
                }
            }
        }

        public static class ToggleOption {
            private boolean enabled;
            private ButtonManager.IndexListener indexListener;
            private ButtonManager.ClickListener clickListener;

            private ToggleOption() {
            }

            /**
             * Works like the button option builder and adds the index and click listeners that
             * bindItemToggleButton receives.
             */
            public static class Builder {
                private ToggleOption option = new ToggleOption();

                public ToggleOption build() {
                    return option;
                }

                public Builder setIndexListener(ButtonManager.IndexListener listener) {
                    option.indexListener = listener;
                    return this;
                }

                public Builder setClickListener(ButtonManager.ClickListener listener) {
                    option.clickListener = listener;
                    return this;
                }

                public Builder setEnabled(boolean enabled) {
                    option.enabled = enabled;
                    return this;
                }
            }
        }
    }

    /**
     * Per-mode look of the shutter and bottom bar. changeUiMode reads the bottom bar fields and
     * applyModeCaptureStyle reads the shutter ones, where the default shutterStyle of -1 selects
     * shutterIcon.
     */
    public static class ModeUiState {
        public int bottomBarButtonType;
        public boolean hidingItems;
        public int shutterIcon = 0;
        public int shutterStyle = -1;
        public int shutterBackgroundIcon = 0;
        public int titleRes;
        public boolean showTitle;
    }

    public interface GestureListener {
    }
}
