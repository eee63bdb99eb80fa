package app.camera.module;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import com.android.camera.FatalErrorHandler;
import com.android.camera.SoundPlayer;

import app.camera.defaults.BackCameraChecker;
import app.camera.defaults.ResolutionManager;
import app.camera.defaults.SettingsStore;
import app.camera.video.ModeUi;
import app.camera2.CameraInfo;
import app.camera2.CameraControl.SessionState;
import app.camera3.DialogManager;
import app.camera3.LocationProvider;

import lifecycle.ComponentHolder;
import async.Scheduler;

/**
 * Holds the values given to create() plus a dedicated handler thread. close() quits that
 * thread's looper and releases the sound player.
 */
public final class IntentCameraContext implements CameraContext {
    private final Intent intent;
    private final ModeUi modeUi;
    private final String name;
    private final Handler handler;
    private final Scheduler settings;
    private final Context context;
    private final SessionState sessionState;
    private final SoundPlayer soundPlayer;
    private final CameraInfo locationSource;
    private final LocationProvider locationProvider;
    private final DialogManager settingsStore;
    private final SettingsStore deviceSettings;
    private final BackCameraChecker formatProvider;
    private final ResolutionManager captureHelper;
    private final app.camera3.CameraContext legacyStore;
    private final FatalErrorHandler orientationProvider;
    private final CameraModule module;

    private IntentCameraContext(Intent intent2, ModeUi modeUi2, String str, Scheduler settings2, Context context2, SessionState sessionState2, CameraInfo cameraInfo, LocationProvider locationProvider2, DialogManager settingsStore2, SettingsStore deviceSettings2, BackCameraChecker formatProvider2, ResolutionManager captureHelper2, app.camera3.CameraContext appCameraContext, FatalErrorHandler orientationProvider2, CameraModule cameraModule) {
        this.intent = intent2;
        this.modeUi = modeUi2;
        this.name = str;
        this.settings = settings2;
        this.context = context2;
        this.sessionState = sessionState2;
        this.locationSource = cameraInfo;
        this.locationProvider = locationProvider2;
        this.settingsStore = settingsStore2;
        this.deviceSettings = deviceSettings2;
        this.formatProvider = formatProvider2;
        this.captureHelper = captureHelper2;
        this.legacyStore = appCameraContext;
        SoundPlayer soundPlayer2 = new SoundPlayer(context2);
        this.soundPlayer = soundPlayer2;
        this.orientationProvider = orientationProvider2;
        // Each instance starts its own thread. It keeps running until close() quits its looper.
        HandlerThread handlerThread = new HandlerThread("ImageCaptureIntentModule.CameraHandler");
        handlerThread.start();
        // getLooper() blocks until the started thread has prepared its looper, so the handler is
        // usable as soon as the constructor returns.
        this.handler = new Handler(handlerThread.getLooper());
        this.module = cameraModule;
    }

    /**
     * Builds the format provider and resolution manager from the passed device settings, camera
     * info and context. The returned holder owns the new instance.
     */
    public static ComponentHolder<CameraContext> create(Intent intent2, ModeUi modeUi2, String str, Scheduler settings2, Context context2, SessionState sessionState2, CameraInfo cameraInfo, LocationProvider locationProvider2, DialogManager settingsStore2, SettingsStore deviceSettings2, app.camera3.CameraContext appCameraContext, FatalErrorHandler orientationProvider2, CameraModule cameraModule) {
        BackCameraChecker formatProvider2 = new BackCameraChecker(context2.getResources(), deviceSettings2, appCameraContext);
        ResolutionManager captureHelper2 = new ResolutionManager(deviceSettings2, cameraInfo, context2);
        return new ComponentHolder<>(new IntentCameraContext(intent2, modeUi2, str, settings2, context2, sessionState2, cameraInfo, locationProvider2, settingsStore2, deviceSettings2, formatProvider2, captureHelper2, appCameraContext, orientationProvider2, cameraModule));
    }

    @Override
    public Scheduler getSettings() {
        return this.settings;
    }

    @Override
    public DialogManager getSettingsStore() {
        return this.settingsStore;
    }

    @Override
    public app.camera3.CameraContext getLegacyStore() {
        return this.legacyStore;
    }

    @Override
    public Handler getHandler() {
        return this.handler;
    }

    @Override
    public CameraModule getModule() {
        return this.module;
    }

    @Override
    public SessionState getSessionState() {
        return this.sessionState;
    }

    @Override
    public Context getContext() {
        return this.context;
    }

    @Override
    public SettingsStore getDeviceSettings() {
        return this.deviceSettings;
    }

    @Override
    public void close() {
        // After quit() pending messages are dropped and later posts are not delivered. A quit
        // looper cannot restart, so a closed context cannot be reused.
        this.handler.getLooper().quit();
        this.soundPlayer.release();
    }

    @Override
    public FatalErrorHandler getOrientationProvider() {
        return this.orientationProvider;
    }

    @Override
    public Intent getIntent() {
        return this.intent;
    }

    @Override
    public CameraInfo getLocationSource() {
        return this.locationSource;
    }

    @Override
    public LocationProvider getLocationProvider() {
        return this.locationProvider;
    }

    @Override
    public ModeUi getModeUi() {
        return this.modeUi;
    }

    @Override
    public ResolutionManager getCaptureHelper() {
        return this.captureHelper;
    }

    @Override
    public BackCameraChecker getFormatProvider() {
        return this.formatProvider;
    }
}
