package app.camera3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.Pair;
import android.view.View;

import com.android.camera.ButtonManager;
import com.android.camera.FatalErrorHandler;
import com.android.camera.SoundPlayer;
import com.android.camera.ZoomManager;
import com.android.camera.ui.OrientationSource;
import com.android.camera.ui.PreviewOverlay;
import com.android.camera.ui.moresettings.MoreSettingsObserver;

import app.camera.defaults.ResolutionManager;
import app.camera.defaults.SettingsStore;
import app.camera.video.TransformCalculator;
import app.ModuleAction;
import app.camera2.CameraControl;
import app.camera2.CameraInfo;
import camera.burst.BurstLifecycle;
import camera.focus.ExposureControlListener;
import common.Releasable;
import flash.ScreenFlashController;
import modeedit.ModeModel;
import modeedit.ModeModelImpl;
import module.ModeSpec;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

/**
 * What the capture modules and the app UI ask of the camera activity that hosts them: its
 * context and services (settings, buttons, zoom, sounds, orientation), the current mode, the
 * preview's listeners and transform, and the recording and locked-folder state.
 */
public interface CameraContext {

    Context getAndroidContext();

    default Context getContext() {
        return getAndroidContext();
    }

    default Context getAppContext() {
        return getAndroidContext();
    }

    Resources getResources();

    Activity getActivity();

    WeakReference<Activity> getActivityReference();

    Intent getIntent();

    Handler getHandler();

    Handler getMainHandler();

    boolean isPaused();

    boolean isDestroyed();

    void launchActivity(Class<?> activityClass);

    CameraAppUI getCameraAppUI();

    default CameraAppUI getCameraAppUi() {
        return getCameraAppUI();
    }

    default CameraAppUI getAppUi() {
        return getCameraAppUI();
    }

    SettingsStore getSettingsStore();

    default SettingsStore getSettingsManager() {
        return getSettingsStore();
    }

    default SettingsStore getSettings() {
        return getSettingsStore();
    }

    /** The settings scope of the current module. */
    String getModuleScope();

    default String getCurrentScope() {
        return getModuleScope();
    }

    /** The settings scope of the current camera. */
    String getCameraScope();

    ButtonManager getButtonManager();

    ZoomManager getZoomManager();

    SoundPlayer getSoundPlayer();

    FatalErrorHandler getFatalErrorHandler();

    DialogManager getDialogManager();

    default DialogManager getOrientationManager() {
        return getDialogManager();
    }

    PreviewOverlay getPreviewOverlay();

    /** The view that a module's own layout is put into. */
    View getModuleLayoutRoot();

    boolean isShutterSoundEnabled();

    default boolean isSoundEnabled() {
        return isShutterSoundEnabled();
    }

    default boolean isShutterSoundOn() {
        return isShutterSoundEnabled();
    }

    int getCurrentModeIndex();

    int getCurrentMode();

    int getLastModeIndex();

    String getModeTitle();

    String getModeLocation();

    void onModeSelected(int modeIndex);

    void onModeClicked(int modeIndex);

    void onModeListTouched(boolean touched);

    void openModeEditor();

    void onThumbnailClicked();

    void launchLens();

    void closeModeOptions();

    void invalidateModeUi(boolean animate);

    void setPreviewStatusListener(OrientationSource listener);

    void addPreviewAreaListener(OrientationSource.LayoutListener listener);

    void removePreviewAreaListener(OrientationSource.LayoutListener listener);

    void addExposureControlListener(ExposureControlListener listener);

    default void addExposureListener(ExposureControlListener listener) {
        addExposureControlListener(listener);
    }

    void removeExposureControlListener(ExposureControlListener listener);

    default void removeExposureListener(ExposureControlListener listener) {
        removeExposureControlListener(listener);
    }

    void updatePreviewTransform(Matrix transform);

    void onPreviewStarted();

    void onCameraRestart(boolean resetZoom);

    boolean isCameraSwitching();

    default boolean isSwitchingCamera() {
        return isCameraSwitching();
    }

    CameraControl.LensType getPrefLensType();

    void setLensType(CameraControl.LensType lensType);

    void clearPendingActions();

    void startExposeFlashAnimation();

    void onQuickExposure();

    void notifyCaptureStateChanged(boolean animate);

    /** Whether the recording state is to be told to the module UI listener. */
    boolean shouldNotifyRecording();

    void setRecording(boolean recording);

    default void setVideoRecording(boolean recording) {
        setRecording(recording);
    }

    void setKeepScreenOn(boolean keepScreenOn);

    /** Reads the free storage space off the main thread and hands it in bytes to the consumer. */
    void updateStorageSpace(LongConsumer onAvailableBytes);

    /** As updateStorageSpace, and also shows the low-storage hint when space runs short. */
    void updateStorageSpaceAndHint(LongConsumer onAvailableBytes);

    boolean isLockedFolderSupported();

    boolean isLockedFolderAvailable();

    /** Turns saving into the locked folder on or off; returns whether it is on afterwards. */
    boolean updateLockedFolder(boolean enabled);

    boolean toggleLockedFolder(boolean enabled);

    /** The module of the current mode, or null before it is created. */
    ModeSpec getCurrentModule();

    /** The camera manager the modules open cameras from. */
    CameraInfo getCameraInfo();

    /** Work the starting module is to do once set up; cleared by clearPendingActions. */
    List<Pair<ModuleAction, Object>> getPendingActions();

    /** The mode lists as last edited: the main list under the shutter and the more list. */
    default ModeModel getModeRegistry() {
        return new ModeModelImpl(getAndroidContext());
    }

    /** Hears the more-settings panel shown or hidden; none unless the host observes it. */
    default MoreSettingsObserver getMoreSettingsObserver() {
        return null;
    }

    /** Opens the camera devices for the modules and keeps the active one across modules. */
    CameraOpener getCameraOpener();

    /** Picture, panorama and video sizes per camera, by the size settings. */
    ResolutionManager getResolutionManager();

    ScreenFlashController getScreenFlashController();

    LocationProvider getLocationProvider();

    /** Keeps the device awake while a recording runs; closing the handle lets it sleep again. */
    Releasable acquireWakeLock();

    /** Takes the picture data (FrameDataListener bytes) that the modules hand back from a capture. */
    Consumer<byte[]> getFrameConsumer();

    /** Hears a recording burst start and finish. */
    BurstLifecycle getBurstLifecycle();

    /** Lets the shutter and mode controls take input again, or not. */
    void setCaptureEnabled(boolean enabled);

    /** Fits the preview buffer into the preview view for the device orientation. */
    TransformCalculator getPreviewTransformCalculator();

    /** The heap size past which no new capture session starts, in MB. */
    long getMaxHeapSizeMb();

    /** The free storage under which recording stops, in MB. */
    long getLowStorageThresholdMb();

    /** Runs the listener once, the next time the camera access priorities change. */
    void addOneShotCameraAccessPrioritiesChangedListener(Runnable listener);

    /** Drops the one-shot listeners that have not run yet. */
    void clearOneShotCameraAccessPrioritiesChangedListeners();

    /** Forgets the camera state after the camera was disconnected. */
    void resetCameraState();

    /** Releases what the pending captures hold, after the camera was disconnected. */
    void releaseCaptureResources();
}
