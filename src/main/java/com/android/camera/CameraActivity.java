/*
 * onCreateTasks reads the secure and capture-intent state from the launching intent, picks the
 * startup mode and builds the shared services, but starts no module. onResumeTasks starts or
 * resumes the module only after the permissions and what's-new screens have returned. A mode
 * switch pauses and destroys the old module, stores the new index as the startup mode unless in
 * secure or capture-intent use, and starts the new one. The paused flag is shared state: it gates
 * key events, shutter actions and whether startModule resumes the module straight away. Modules
 * reach settings, UI, handlers, storage checks, wake locks and capture results through the
 * CameraContext methods.
 */
package com.android.camera;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.hardware.camera2.CameraManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.android.camera.app.CameraApp;
import com.android.camera.ui.CameraRootView;
import com.android.camera.ui.moresettings.MoreSettingsObserver;
import com.android.camera.ui.OrientationSource;
import com.android.camera.ui.PreviewOverlay;
import com.android.camera.ui.WhatsNewPage;
import com.android.camera.ui.moresettings.MoreSettingsManager;
import com.android.camera.watermark.WatermarkActivity;
import com.android.camera.widget.RoundedThumbnailView;
import com.android.camera.widget.ToastHelper;
import com.hmdglobal.app.camera.R;

import app.ModuleAction;
import app.camera.module.BaseCameraModule;
import app.camera.defaults.CameraDefaults;
import app.camera.defaults.ResolutionManager;
import app.camera.util.GalleryIntents;
import app.camera.video.TransformCalculator;
import app.camera3.CameraOpener;
import app.camera3.CameraOpenerImpl;
import app.camera3.LocationProvider;
import camera.burst.BurstLifecycle;
import common.Releasable;
import flash.ScreenFlashController;
import flash.ScreenFlashControllerImpl;
import app.camera.defaults.SettingsStore;
import app.camera.util.AppContext;
import app.camera.util.AssistantController;
import app.camera.util.AsyncTasks;
import app.camera.util.BaseActivity;
import app.camera.util.GalleryIntents;
import app.camera.util.HapticFeedbackHelper;
import app.camera.util.ResourceResolver;
import app.camera2.CameraControl;
import app.camera2.CameraException;
import app.camera2.CameraInfo;
import app.camera2.CameraProvider;
import app.camera3.AppHolder;
import app.camera3.CameraAppUI;
import app.camera3.CameraContext;
import app.camera3.DialogManager;
import app.photo.Item;
import app.photo.PhotoData;
import app.photo.PhotoItem;
import camera.focus.ExposureControlListener;
import logging.Log2;
import photo.MediaSet;

import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

/**
 * The camera's main activity: it builds the app UI in activity_main, creates the module of the
 * current mode and drives it through the activity's lifecycle, keys and orientation, and gives the
 * modules and the UI the services they share (settings, buttons, zoom, sounds, dialogs, storage).
 */
public class CameraActivity extends BaseActivity
        implements CameraContext, ShutterButton.ShutterIgnoredCallback {
    /** Below this many free bytes the low-storage hint is shown. */
    private static final long LOW_STORAGE_THRESHOLD_BYTES = 50000000L;
    /**
     * onActivityResult tells the returning screens apart only by these codes, so they must stay
     * distinct.
     */
    private static final int REQUEST_PERMISSIONS = 1;
    private static final int REQUEST_MODE_EDIT = 2;
    private static final int REQUEST_WHATS_NEW = 3;
    private static final int REQUEST_EXPANSION_FILE = 4;
    private static final String SECURE_CAMERA_ACTION = MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE;

    /**
     * Tag for every log line of this activity.
     */
    protected Log2.LogTag log = new Log2.LogTag("CameraActivity");

    /**
     * Main-looper handler shared by the dialog manager, the camera availability callback and the
     * storage results; getHandler and getMainHandler both return it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Actions waiting for the module. A voice launch queues CAPTURE_WHEN_READY here, and
     * getPendingActions hands out this same list, so modules read and clear the live queue.
     */
    private final List<Pair<ModuleAction, Object>> pendingActions = new ArrayList<>();

    private SettingsStore settingsStore;
    private CameraInfo cameraInfo;
    private CameraAppUI cameraAppUI;
    private CameraRootView cameraRootView;
    private ButtonManager buttonManager;
    private ZoomManager zoomManager;
    private SoundPlayer soundPlayer;
    private FatalErrorHandler fatalErrorHandler;
    private DialogManager dialogManager;
    private AbstractCameraMode currentModule;

    private boolean secureCamera;
    private boolean captureIntent;
    /**
     * Starts true, so a module created before the first resume is not resumed by startModule;
     * onResumeTasks clears it and onPauseTasks sets it again.
     */
    private boolean paused = true;
    /**
     * Set at the start of onDestroyTasks; isShuttingDown also reports true once the activity is
     * finishing.
     */
    private boolean shuttingDown = false;
    /**
     * Makes the permission screen open at most once per activity instance, so a resume after it
     * returned without the permissions does not start it again; onActivityResult finishes the
     * activity instead.
     */
    private boolean permissionsRequested = false;
    /**
     * Set by onCameraRestart when zoom is reset, cleared when the preview starts or the camera
     * state is reset.
     */
    private boolean cameraSwitching = false;
    /**
     * The index the activity believes is active; it can differ from the index the module was built
     * with when createModule falls back to photo.
     */
    private int currentModeIndex;
    /**
     * Equal to the startup mode at first, then the mode left by each switch.
     */
    private int lastModeIndex;
    /**
     * Lens preference that modules read; resetCameraState returns it to DEFAULT.
     */
    private CameraControl.LensType lensType = CameraControl.LensType.DEFAULT;
    /** Stays null until an opener exists for this device; modules then show the open failure. */
    private CameraOpener cameraOpener;
    private ScreenFlashController screenFlashController;
    private ResolutionManager resolutionManager;
    private LocationProvider locationProvider;
    private TransformCalculator previewTransformCalculator;
    /**
     * One-shot listeners: each runs at most once, on the next access-priority change, and the list
     * is locked on every access.
     */
    private final List<Runnable> accessPrioritiesListeners = new ArrayList<>();
    private final CameraManager.AvailabilityCallback availabilityCallback =
            new CameraManager.AvailabilityCallback() {
                @Override
                public void onCameraAccessPrioritiesChanged() {
                    // The list is copied and cleared under the lock and run outside it, so a
                    // listener that registers again lands in the next round instead of changing
                    // the list mid-iteration.
                    List<Runnable> listeners;
                    synchronized (accessPrioritiesListeners) {
                        listeners = new ArrayList<>(accessPrioritiesListeners);
                        accessPrioritiesListeners.clear();
                    }
                    for (Runnable listener : listeners) {
                        listener.run();
                    }
                }
            };

    @Override
    public void onCreateTasks(Bundle icicle) {
        Log2.i(log, "onCreateTasks");
        // Initialised first, before any helper built below can need the application context.
        AppContext.init(getApplicationContext());
        if (getApplication() instanceof CameraApp) {
            ((CameraApp) getApplication()).addActivity(this);
        }
        Intent intent = getIntent();
        String action = intent.getAction();
        // Secure when this is the secure subclass, when launched with the secure still-camera
        // action, or when the extra asks for it.
        secureCamera = this instanceof SecureCameraActivity || SECURE_CAMERA_ACTION.equals(action)
                || intent.getBooleanExtra("secure_camera", false);
        // A capture for another app: image, video or secure image capture; createModule then
        // ignores the mode index.
        captureIntent = MediaStore.ACTION_IMAGE_CAPTURE.equals(action)
                || MediaStore.ACTION_VIDEO_CAPTURE.equals(action) || MediaStore.ACTION_IMAGE_CAPTURE_SECURE.equals(action);
        if (secureCamera) {
            // Lets the activity show over the lock screen.
            setShowWhenLocked(true);
        }

        settingsStore = AppHolder.getInstance().getSettingsStore();
        // Defaults are restored before getStartupModeIndex reads the stored startup mode from the
        // same store.
        CameraDefaults.restoreDefaults(settingsStore, this, intent);
        AssistantController.getInstance().onNewIntent(intent);
        // A voice launch that asks for more than opening the camera queues a capture for when the
        // module is ready.
        if (AssistantController.getInstance().isVoiceLaunch()
                && !AssistantController.getInstance().isCameraOpenOnly()) {
            pendingActions.add(new Pair<>(ModuleAction.CAPTURE_WHEN_READY, null));
        }

        // Made before the camera provider is fetched, so that failure can already be reported
        // through it.
        fatalErrorHandler = new FatalErrorHandler(this);
        try {
            cameraInfo = CameraProvider.getInstance();
        } catch (CameraException e) {
            Log2.e(log, "Creating camera manager failed.", e);
            fatalErrorHandler.handleCameraOpenFailure();
            // Returning here leaves cameraAppUI and the module null; onResumeTasks then stops at
            // its null check, and onPauseTasks and onDestroyTasks skip what was never built.
            return;
        }

        currentModeIndex = getStartupModeIndex(intent);
        // No previous mode yet, so both indexes start equal.
        lastModeIndex = currentModeIndex;

        setContentView(R.layout.activity_main);
        cameraRootView = (CameraRootView) findViewById(R.id.camera_app_root);
        // The dialog manager supplies device orientation as well, through the listener added at
        // the end of this method.
        dialogManager = new DialogManager(this, mainHandler);
        resolutionManager = new ResolutionManager(settingsStore, cameraInfo, this);
        locationProvider = new LocationProvider(this);
        previewTransformCalculator = new TransformCalculator(dialogManager);
        // Unregistered in onDestroyTasks under the locationProvider check, which holds because
        // both are set in this same pass.
        getSystemService(CameraManager.class).registerAvailabilityCallback(availabilityCallback, mainHandler);
        soundPlayer = new SoundPlayer(this);
        HapticFeedbackHelper.init(this);
        buttonManager = new ButtonManager(this);
        zoomManager = new ZoomManager(this);
        cameraAppUI = new CameraAppUI(this, cameraRootView, secureCamera);
        // Views are built only after the UI object exists; the module later fills its layout
        // through it.
        cameraAppUI.initViews();
        cameraOpener = new CameraOpenerImpl(this);
        screenFlashController = new ScreenFlashControllerImpl(this);
        ToastManager.getInstance().setCameraActivity(this);
        // Orientation changes go to the UI and, once one exists, to the module, both animated;
        // before the first module start only the UI follows.
        dialogManager.addListener((manager, state) -> {
            cameraAppUI.onItemSelected(state.getDegrees(), true);
            if (currentModule != null) {
                currentModule.onOrientationChanged(state.getDegrees(), true);
            }
        });
    }

    /**
     * The mode to start in: the mode a settings page came back from, the pro mode for an
     * assistant launch asking for it, video for a video capture or video camera intent, photo for
     * a still image camera intent, else the stored startup mode.
     */
    private int getStartupModeIndex(Intent intent) {
        // -1 when absent, so without a module id the first rule never applies. Example:
        // launch_from_secure true with id 3 gives mode 3; with the id missing it falls through to
        // the checks below.
        int sourceModule = intent.getIntExtra("source_module_id", -1);
        if (intent.getBooleanExtra("launch_from_secure", false) && sourceModule >= 0) {
            return sourceModule;
        }
        // Checked before the intent actions, so an assistant pro launch wins over a video or still
        // action.
        if (AssistantController.getInstance().isProCamera()) {
            return getResources().getInteger(R.integer.camera_mode_pro);
        }
        if (MediaStore.ACTION_VIDEO_CAPTURE.equals(intent.getAction())
                || MediaStore.INTENT_ACTION_VIDEO_CAMERA.equals(intent.getAction())) {
            return getResources().getInteger(R.integer.camera_mode_video);
        }
        if (MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.equals(intent.getAction())) {
            return getResources().getInteger(R.integer.camera_mode_photo);
        }
        // The last mode chosen outside secure and capture-intent use, as onModeSelected stores it.
        return settingsStore.getInteger("default_scope", "camera.startup_module");
    }

    /**
     * Creates the module of a mode; modes without a module of their own take the photo mode. A
     * capture for another app runs the intent module of its action.
     */
    private AbstractCameraMode createModule(int modeIndex) {
        Resources res = getResources();
        // Checked first: any mode index gives the intent module, with the video module for a video
        // capture action and the photo module for the image and secure image actions.
        if (captureIntent) {
            return new CaptureIntentModule(this, BaseCameraModule.create(
                    MediaStore.ACTION_VIDEO_CAPTURE.equals(getIntent().getAction()) ? "VideoModule" : "PhotoModule"));
        } else if (modeIndex == res.getInteger(R.integer.camera_mode_video)) {
            return new VideoModule(this, modeIndex);
        } else if (modeIndex == res.getInteger(R.integer.camera_mode_pro)) {
            return new ProCaptureModule(this, modeIndex);
        } else if (modeIndex == res.getInteger(R.integer.camera_mode_portrait)) {
            return new PortraitCaptureModule(this, modeIndex);
        } else if (modeIndex == res.getInteger(R.integer.camera_mode_night)) {
            return new NightCaptureModule(this, modeIndex);
        } else if (modeIndex == res.getInteger(R.integer.camera_mode_slow_motion)) {
            return new SlowMotionModule(this, modeIndex);
        } else if (modeIndex == res.getInteger(R.integer.camera_mode_hyperlapse)) {
            return new HyperLapseCaptureModule(this, modeIndex);
        } else if (modeIndex == res.getInteger(R.integer.camera_mode_div_hyperlapse)) {
            return new DivHyperlapseModule(this, modeIndex);
        } else if (modeIndex == res.getInteger(R.integer.camera_mode_div_timelapse)) {
            return new DivTimeLapseCaptureModule(this, modeIndex);
        } else if (modeIndex == res.getInteger(R.integer.camera_mode_macro)) {
            return new MacroModule(this, modeIndex);
        } else if (modeIndex == res.getInteger(R.integer.camera_mode_flash_shot)) {
            return new FlashShotModule(this, modeIndex);
        } else if (modeIndex == res.getInteger(R.integer.camera_mode_cinema)) {
            return new CinemaModule2(this, modeIndex);
        } else if (modeIndex == res.getInteger(R.integer.camera_mode_action_cam)) {
            return new ActionCamCaptureModule(this, modeIndex);
        } else if (modeIndex == res.getInteger(R.integer.camera_mode_dual_sight)) {
            return new DualSightModule2(this, modeIndex);
        } else if (modeIndex == res.getInteger(R.integer.camera_mode_panorama)) {
            return new PanoramaModule(this, modeIndex);
        } else if (modeIndex == res.getInteger(R.integer.camera_mode_iq_debug)) {
            return new IqDebugCaptureModule(this, modeIndex);
        }
        // The fallback module gets the photo index whatever index was asked for, while
        // currentModeIndex keeps the requested one.
        return new PhotoModule(this, res.getInteger(R.integer.camera_mode_photo));
    }

    /**
     * Order: init, then settings, then the UI switch, then resume. Resume happens only while not
     * paused, so a switch made while paused waits for onResumeTasks.
     */
    private void startModule(int modeIndex) {
        currentModule = createModule(modeIndex);
        currentModule.init(this, secureCamera, captureIntent);
        currentModule.onSettingsStoreReady(settingsStore);
        cameraAppUI.switchMode(false, false);
        if (!paused) {
            currentModule.resume();
        }
    }

    @Override
    protected void onResumeTasks() {
        Log2.i(log, "onResumeTasks");
        // Cleared before the early returns, so the activity counts as resumed even while the
        // module waits for permissions or what's new.
        paused = false;
        // Null only when onCreateTasks stopped after the camera provider failed.
        if (cameraAppUI == null) {
            return;
        }
        // The module starts once the permissions are there; PermissionsActivity asks for them and
        // this activity resumes when it is done.
        if (!PermissionsActivity.hasAllPermissions(this)) {
            if (!permissionsRequested) {
                permissionsRequested = true;
                startActivityForResult(new Intent(this, PermissionsActivity.class), REQUEST_PERMISSIONS);
            }
            return;
        }
        // What's new shows at the start while pages are unseen; its result records them as seen.
        if (!secureCamera && !captureIntent && WhatsNewPage.hasUnseenPages(settingsStore, getResources())) {
            // The extra marks a launch made at app start.
            startActivityForResult(new Intent(this, WhatsNewPage.class).putExtra("launch_while_app_start", true),
                    REQUEST_WHATS_NEW);
            return;
        }
        // Reached only once permissions are granted and no what's-new pages are unseen.
        dialogManager.resume();
        ScreenBrightnessController.getInstance().onResume(this);
        VolumeManager.getInstance().updateVolumes();
        // The first resume that gets this far creates the module, later ones resume the existing
        // module.
        if (currentModule == null) {
            startModule(currentModeIndex);
        } else {
            currentModule.resume();
        }
        // Gives the module the present orientation without animation, since it may have changed
        // while paused.
        currentModule.onOrientationChanged(dialogManager.getState().getDegrees(), false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without the permissions, or with a missing or damaged expansion file, there is no camera
        // to show.
        if ((requestCode == REQUEST_PERMISSIONS || requestCode == REQUEST_EXPANSION_FILE) && resultCode != RESULT_OK) {
            finish();
        } else if (requestCode == REQUEST_MODE_EDIT && resultCode == RESULT_OK) {
            // A saved or reset edit: the mode lists are read again.
            cameraAppUI.onShow();
        }
        // Any result code marks the pages seen, a cancelled page included, so it does not reopen
        // at the next resume.
        if (requestCode == REQUEST_WHATS_NEW) {
            WhatsNewPage.markPagesSeen(settingsStore, getResources());
        }
    }

    /** The modes take guide pictures and libraries from the expansion file: its screen mounts it. */
    @Override
    protected void checkExpansionFile() {
        ResourceResolver resolver = ResourceResolver.getInstance(this);
        int state = resolver.getMountState();
        // A failed mount is tried again at the next start, not at the resume that closes the
        // camera after its error dialog.
        if (resolver.isExpansionAvailable() && (state == ResourceResolver.STATE_UNMOUNTED
                || state == ResourceResolver.STATE_ERROR && !isFinishing())) {
            startActivityForResult(new Intent(this, ExpansionFileActivity.class), REQUEST_EXPANSION_FILE);
        }
    }

    @Override
    protected void onPauseTasks() {
        Log2.i(log, "onPauseTasks");
        // Set before the early return, matching onResumeTasks, so key events and captures stop at
        // once.
        paused = true;
        // Still null when no resume got past the permission and what's-new checks; those returns
        // also skipped resuming the dialogs and brightness, so nothing here needs pausing.
        if (currentModule == null) {
            return;
        }
        currentModule.pause();
        cameraAppUI.pause();
        dialogManager.pause();
        ScreenBrightnessController.getInstance().onPause();
        // Clears the flag a burst sets through getBurstLifecycle, so the screen can turn off while
        // paused.
        setKeepScreenOn(false);
    }

    @Override
    public void onDestroyTasks() {
        Log2.i(log, "onDestroyTasks");
        // Set first, so isShuttingDown is true while the rest of teardown runs.
        shuttingDown = true;
        if (getApplication() instanceof CameraApp) {
            ((CameraApp) getApplication()).removeActivity(this);
        }
        if (currentModule != null) {
            // The module is destroyed and dropped before the UI is torn down.
            currentModule.destroy();
            currentModule = null;
        }
        if (cameraAppUI != null) {
            cameraAppUI.onDestroy();
        }
        if (soundPlayer != null) {
            soundPlayer.release();
        }
        if (locationProvider != null) {
            locationProvider.stop();
            // Inside the locationProvider check because both were set in the same onCreateTasks
            // pass; after an early return neither exists.
            getSystemService(CameraManager.class).unregisterAvailabilityCallback(availabilityCallback);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (currentModule != null) {
            // The module gets only whether the new layout is landscape.
            currentModule.onLayoutOrientationChanged(
                    config.orientation == Configuration.ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys reach the module only while resumed; otherwise, or when it does not take the key,
        // default handling runs.
        if (currentModule != null && !paused && currentModule.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (currentModule != null && !paused && currentModule.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back goes first to the module, then closes the mode list if shown, and only then falls
        // to the default.
        if (currentModule != null && currentModule.onBackPressed()) {
            return;
        }
        if (cameraAppUI != null && cameraAppUI.hideModeMoreListIfShown()) {
            return;
        }
        super.onBackPressed();
    }

    /** Whether the activity is being destroyed; broadcasts arriving then are ignored. */
    public boolean isShuttingDown() {
        return shuttingDown || isFinishing();
    }

    @Override
    public boolean isCaptureIgnored(String action) {
        // Ignored while paused, before a module exists, or while all interactions are disabled by
        // setCaptureEnabled(false); the module check comes first, and a module exists only once
        // cameraAppUI does.
        if (paused || currentModule == null || cameraAppUI.isUserInteractionsDisabled()) {
            Log2.i(log, "capture ignored: " + action);
            return true;
        }
        return currentModule.isCaptureIgnored(action);
    }

    public ShutterButton.ShutterIgnoredCallback getShutterIgnoredCallback() {
        // The activity itself handles ignored shutter presses through isCaptureIgnored.
        return this;
    }

    @Override
    public AbstractCameraMode getCurrentModule() {
        return currentModule;
    }

    @Override
    public CameraInfo getCameraInfo() {
        return cameraInfo;
    }

    @Override
    public List<Pair<ModuleAction, Object>> getPendingActions() {
        // The live list, not a copy.
        return pendingActions;
    }

    public MoreSettingsManager getMoreSettingsPage() {
        return cameraAppUI.getMoreSettingsManager();
    }

    /** The brightness of this activity's window, which dialogs shown over it take. */
    public float getBrightnessLevel() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Reads the window's brightness override, -1 when the window follows the system
        // brightness.
        return params.screenBrightness;
    }

    public void openWatermarkSettings() {
        startActivity(new Intent(this, WatermarkActivity.class));
    }

    /** Starts a settings page, which comes back to the current camera and mode when it is done. */
    public void startSettingsActivity(Class<?> settingsActivity) {
        Intent intent = new Intent(this, settingsActivity);
        // The extras carry the secure state, the stored camera id and the current mode;
        // getStartupModeIndex reads source_module_id back when launch_from_secure is set.
        intent.putExtra("secure_camera", secureCamera);
        intent.putExtra("source_camera_id", settingsStore.getInteger("default_scope", "pref_camera_id_key"));
        intent.putExtra("source_module_id", currentModeIndex);
        startActivity(intent);
    }

    // CameraContext

    @Override
    public Context getAndroidContext() {
        return this;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public WeakReference<Activity> getActivityReference() {
        // A new weak reference on each call; it does not keep the activity alive.
        return new WeakReference<>(this);
    }

    @Override
    public Handler getHandler() {
        return mainHandler;
    }

    @Override
    public Handler getMainHandler() {
        return mainHandler;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void launchActivity(Class<?> activityClass) {
        startActivity(new Intent(this, activityClass));
    }

    @Override
    public CameraAppUI getCameraAppUI() {
        return cameraAppUI;
    }

    @Override
    public SettingsStore getSettingsStore() {
        return settingsStore;
    }

    @Override
    public String getModuleScope() {
        // One scope per mode index, so each mode keeps its own settings. Example: index 2 gives
        // "_preferences_module_2".
        return "_preferences_module_" + currentModeIndex;
    }

    @Override
    public String getCameraScope() {
        // Built from the stored camera id, so it follows the camera that setting names.
        return SettingsStore.getCameraScope(
                String.valueOf(settingsStore.getInteger("default_scope", "pref_camera_id_key")));
    }

    @Override
    public ButtonManager getButtonManager() {
        return buttonManager;
    }

    @Override
    public ZoomManager getZoomManager() {
        return zoomManager;
    }

    @Override
    public SoundPlayer getSoundPlayer() {
        return soundPlayer;
    }

    @Override
    public FatalErrorHandler getFatalErrorHandler() {
        return fatalErrorHandler;
    }

    @Override
    public DialogManager getDialogManager() {
        return dialogManager;
    }

    @Override
    public PreviewOverlay getPreviewOverlay() {
        // Looked up in the view tree on each call.
        return (PreviewOverlay) findViewById(R.id.preview_overlay);
    }

    @Override
    public View getModuleLayoutRoot() {
        return cameraRootView;
    }

    @Override
    public boolean isShutterSoundEnabled() {
        return settingsStore.getBoolean("default_scope", "pref_camera_capture_sound");
    }

    @Override
    public int getCurrentModeIndex() {
        return currentModeIndex;
    }

    @Override
    public int getCurrentMode() {
        // Same value as getCurrentModeIndex.
        return currentModeIndex;
    }

    @Override
    public int getLastModeIndex() {
        return lastModeIndex;
    }

    /** The settings scope of the mode; it changes with the mode. */
    @Override
    public String getModeTitle() {
        return getModuleScope();
    }

    /** The settings scope of the camera the mode uses; it changes with the camera. */
    @Override
    public String getModeLocation() {
        return getCameraScope();
    }

    @Override
    public void onModeSelected(int modeIndex) {
        // Picking the active mode again leaves the running module as it is.
        if (modeIndex == currentModeIndex) {
            return;
        }
        Log2.i(log, "onModeSelected " + currentModeIndex + " -> " + modeIndex);
        if (currentModule != null) {
            // Only a resumed module is paused, so a module that never resumed is not paused first;
            // its layout is cleared before the new module builds its own.
            if (!paused) {
                currentModule.pause();
            }
            currentModule.destroy();
            cameraAppUI.clearModuleLayout();
        }
        // Updated before currentModeIndex changes, so it holds the mode just left.
        lastModeIndex = currentModeIndex;
        currentModeIndex = modeIndex;
        // Secure and capture-intent launches do not change the stored startup mode, so a later
        // normal launch opens the mode last picked outside them.
        if (!secureCamera && !captureIntent) {
            settingsStore.set("default_scope", "camera.startup_module", modeIndex);
        }
        startModule(modeIndex);
    }

    @Override
    public void onModeClicked(int modeIndex) {
        // A click switches modes exactly as a selection does.
        onModeSelected(modeIndex);
    }

    @Override
    public void onModeListTouched(boolean touched) {
        // The UI reports the touch here; the mode list is the UI's own, so nothing goes back.
        Log2.d(log, "onModeListTouched " + touched);
    }

    @Override
    public void openModeEditor() {
        // onActivityResult refreshes the mode lists when this returns RESULT_OK.
        startActivityForResult(new Intent(this, ModeEditActivity.class), REQUEST_MODE_EDIT);
    }

    /**
     * Opens the pictures and videos in the gallery; from the lock screen, the last one in secure
     * mode, with only the others of this session beside it.
     */
    @Override
    public void onThumbnailClicked() {
        Intent intent = new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Media of this session, used only in secure mode.
        List<Uri> media = cameraAppUI.getSecureMedia();
        // The gallery reviews the item the thumbnail shows, when there is one.
        Uri shown = ((RoundedThumbnailView) findViewById(R.id.rounded_thumbnail_view)).getCurrentUri();
        // In secure mode with nothing taken yet this session, nothing opens.
        if (secureCamera && media.isEmpty()) {
            return;
        } else if (secureCamera) {
            // The newest item opens first; the media set lists only this session's items, each
            // built from its URI and the id parsed from it.
            GalleryIntents.setSecureReview(intent, media.get(media.size() - 1), new MediaSet() {
                @Override
                public int getCount() {
                    return media.size();
                }

                @Override
                public Item getItem(int index) {
                    Uri uri = media.get(index);
                    return new PhotoItem(CameraActivity.this, new PhotoData(ContentUris.parseId(uri), null, null, null,
                            null, null, uri, null, 0, 0, null), null);
                }
            });
        } else if (!UriUtil.EMPTY_URI.equals(shown)) {
            // Outside secure mode the shown item opens when the thumbnail has one; otherwise the
            // plain view of the image collection is sent.
            GalleryIntents.setReviewAction(intent, shown);
        }
        // Started only if some app handles the intent, so a device without one gets no error.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    @Override
    public void launchLens() {
        Intent intent = new Intent("com.google.android.apps.lens.ACTION_LAUNCH_LENS");
        // As with the gallery, launched only when some app resolves the action.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    @Override
    public void closeModeOptions() {
        cameraAppUI.hideModeOptions();
    }

    @Override
    public MoreSettingsObserver getMoreSettingsObserver() {
        // Only CaptureModule modules hear about the more-settings visibility; for other modules
        // the change is dropped.
        return visibility -> {
            if (currentModule instanceof CaptureModule) {
                ((CaptureModule) currentModule).onMoreSettingsVisibilityChanged(visibility);
            }
        };
    }

    @Override
    public void invalidateModeUi(boolean animate) {
        cameraAppUI.switchMode(animate, false);
    }

    @Override
    public void setPreviewStatusListener(OrientationSource listener) {
        cameraAppUI.setPreviewListener(listener);
    }

    @Override
    public void addPreviewAreaListener(OrientationSource.LayoutListener listener) {
        cameraAppUI.addTextureListener(listener);
    }

    @Override
    public void removePreviewAreaListener(OrientationSource.LayoutListener listener) {
        cameraAppUI.removeTextureListener(listener);
    }

    @Override
    public void addExposureControlListener(ExposureControlListener listener) {
        cameraAppUI.addListener(listener);
    }

    @Override
    public void removeExposureControlListener(ExposureControlListener listener) {
        cameraAppUI.removeListener(listener);
    }

    @Override
    public void updatePreviewTransform(Matrix transform) {
        cameraAppUI.applyMatrix(transform);
    }

    @Override
    public void onPreviewStarted() {
        // A started preview ends any camera switch.
        cameraSwitching = false;
        cameraAppUI.onPreviewStarted();
    }

    @Override
    public void onCameraRestart(boolean resetZoom) {
        // A restart with zoom reset counts as a switch until onPreviewStarted; a restart without
        // reset clears the flag.
        cameraSwitching = resetZoom;
        if (resetZoom) {
            zoomManager.resetZoom();
        }
    }

    @Override
    public boolean isCameraSwitching() {
        return cameraSwitching;
    }

    @Override
    public CameraControl.LensType getPrefLensType() {
        return lensType;
    }

    @Override
    public void setLensType(CameraControl.LensType lensType) {
        this.lensType = lensType;
    }

    @Override
    public void clearPendingActions() {
        pendingActions.clear();
    }

    @Override
    public void startExposeFlashAnimation() {
        cameraAppUI.startFlashAnimation();
    }

    /** A quick exposure of a recording: the flash animation that a shutter press shows. */
    @Override
    public void onQuickExposure() {
        cameraAppUI.startFlashAnimation();
    }

    @Override
    public void notifyCaptureStateChanged(boolean animate) {
        cameraAppUI.switchMode(animate, false);
    }

    @Override
    public boolean shouldNotifyRecording() {
        // Recording notifications are wanted only while resumed.
        return !paused;
    }

    @Override
    public void setRecording(boolean recording) {
        // Recording switches the UI to record mode, and stopping returns it to the capture layout.
        if (recording) {
            cameraAppUI.enterRecordMode();
        } else {
            cameraAppUI.resetToCapture();
        }
    }

    @Override
    public void setKeepScreenOn(boolean keepScreenOn) {
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void updateStorageSpace(LongConsumer onAvailableBytes) {
        // Free space is read off the main thread and the result posted to mainHandler, so the
        // callback always runs on the main looper.
        AsyncTasks.execute(() -> {
            long availableBytes = SessionMediaManager.getAvailableSpace();
            mainHandler.post(() -> onAvailableBytes.accept(availableBytes));
        });
    }

    @Override
    public void updateStorageSpaceAndHint(LongConsumer onAvailableBytes) {
        updateStorageSpace(availableBytes -> {
            // Only a count from 0 up to the threshold shows the hint: 30,000,000 bytes does,
            // 60,000,000 does not, and a negative count skips it but is still passed on.
            if (availableBytes >= 0 && availableBytes < LOW_STORAGE_THRESHOLD_BYTES) {
                ToastHelper.showAtStaticTop(R.string.low_storage_hint);
            }
            onAvailableBytes.accept(availableBytes);
        });
    }

    /** The locked folder is kept on the secure volume, so it is there only when that volume is. */
    @Override
    public boolean isLockedFolderSupported() {
        return VolumeManager.getInstance().isRemovableAvailable();
    }

    @Override
    public boolean isLockedFolderAvailable() {
        // Never available to the secure camera.
        return !secureCamera && isLockedFolderSupported();
    }

    @Override
    public boolean updateLockedFolder(boolean enabled) {
        // The stored and returned value is the one in effect: asking for true from the secure
        // camera stores and returns false.
        boolean on = enabled && isLockedFolderAvailable();
        SessionMediaManager.setLockedFolderEnabled(on);
        settingsStore.set("default_scope", "pref_locked_folder_key", on);
        return on;
    }

    @Override
    public boolean toggleLockedFolder(boolean enabled) {
        // Same as updateLockedFolder.
        return updateLockedFolder(enabled);
    }

    @Override
    public CameraOpener getCameraOpener() {
        return cameraOpener;
    }

    @Override
    public ResolutionManager getResolutionManager() {
        return resolutionManager;
    }

    @Override
    public ScreenFlashController getScreenFlashController() {
        return screenFlashController;
    }

    @Override
    public LocationProvider getLocationProvider() {
        return locationProvider;
    }

    @Override
    public Releasable acquireWakeLock() {
        // A partial wake lock with no timeout; it stays held until the returned Releasable runs.
        PowerManager.WakeLock wakeLock = getSystemService(PowerManager.class)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "camera:recording");
        wakeLock.acquire();
        // Release is skipped once the lock is no longer held, so calling it twice does nothing
        // more.
        return () -> {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        };
    }

    /**
     * The JPEG of a capture: a capture intent gets it back (written to its EXTRA_OUTPUT, else as a
     * small bitmap) and the activity finishes; otherwise the saved file is all there is.
     */
    @Override
    public Consumer<byte[]> getFrameConsumer() {
        return data -> {
            // Outside a capture intent, or with no data, the frame is ignored.
            if (!captureIntent || data == null) {
                return;
            }
            Intent result = new Intent();
            Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            if (output != null) {
                try (OutputStream out = getContentResolver().openOutputStream(output)) {
                    // The stream is closed by the try block; any failure writing it ends the
                    // capture below.
                    out.write(data);
                } catch (Exception e) {
                    Log2.e(log, "Writing the capture to " + output + " failed.", e);
                    // On a failed write the caller gets RESULT_CANCELED and the activity closes.
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                }
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at an eighth of each side. Example: a 4000x3000 JPEG gives a 500x375
                // bitmap.
                options.inSampleSize = 8;
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                // Upright, as the picture's EXIF orientation says.
                Matrix upright = new Matrix();
                // Rotation in degrees read from the JPEG's EXIF, applied when the bitmap is copied
                // with filtering.
                upright.postRotate(ExifHelper.getOrientationFromBytes(data));
                result.putExtra("data", Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                        upright, true));
            }
            // Either way the result goes back and the activity closes after the first frame.
            setResult(RESULT_OK, result);
            finish();
        };
    }

    @Override
    public BurstLifecycle getBurstLifecycle() {
        // A new object on each call; it only holds the screen on while a burst runs.
        return new BurstLifecycle() {
            @Override
            public void onStart() {
                setKeepScreenOn(true);
            }

            @Override
            public void onFinish() {
                setKeepScreenOn(false);
            }
        };
    }

    @Override
    public void setCaptureEnabled(boolean enabled) {
        // Disabled interactions also make isCaptureIgnored refuse shutter actions.
        cameraAppUI.setDisableAllUserInteractions(!enabled);
    }

    @Override
    public TransformCalculator getPreviewTransformCalculator() {
        return previewTransformCalculator;
    }

    @Override
    public long getMaxHeapSizeMb() {
        // Maximum heap in whole megabytes. Example: 536,870,912 bytes gives 512.
        return Runtime.getRuntime().maxMemory() / (1024L * 1024L);
    }

    @Override
    public long getLowStorageThresholdMb() {
        // Integer division truncates: 50,000,000 / 1,048,576 gives 47, not 47.68.
        return LOW_STORAGE_THRESHOLD_BYTES / (1024L * 1024L);
    }

    @Override
    public void addOneShotCameraAccessPrioritiesChangedListener(Runnable listener) {
        synchronized (accessPrioritiesListeners) {
            // Runs once, at the next access-priority change, and is then dropped.
            accessPrioritiesListeners.add(listener);
        }
    }

    @Override
    public void clearOneShotCameraAccessPrioritiesChangedListeners() {
        synchronized (accessPrioritiesListeners) {
            accessPrioritiesListeners.clear();
        }
    }

    /** After a disconnect the camera switch and lens choice start over. */
    @Override
    public void resetCameraState() {
        cameraSwitching = false;
        // Both the switch flag and the lens choice go back to their startup values.
        lensType = CameraControl.LensType.DEFAULT;
    }

    @Override
    public void releaseCaptureResources() {
        // Null only when onCreateTasks stopped before creating the flash controller.
        if (screenFlashController != null) {
            screenFlashController.stopAnimation();
        }
        // Queued module actions are dropped together with the capture resources.
        pendingActions.clear();
    }
}
