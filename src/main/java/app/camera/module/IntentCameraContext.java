/*
 * Supplies the CameraContext used when the camera runs for an external intent. create builds the
 * two helpers derived from settings. The constructor then stores every argument, makes its own
 * SoundPlayer and starts a handler thread. Each getter returns a stored object as is, so callers
 * share these instances rather than copies, and each created instance should be closed once to
 * free the thread and the player.
 */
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
    /**
     * Bound to the looper of the thread started in the constructor; once close quits that looper,
     * messages posted here no longer run.
     */
    private final Handler handler;
    private final Scheduler scheduler;
    private final Context context;
    private final SessionState sessionState;
    /**
     * Created here, released in close, and exposed by no getter; it is separate from the player
     * DefaultCaptureSession creates.
     */
    private final SoundPlayer soundPlayer;
    private final CameraInfo cameraInfo;
    private final LocationProvider locationProvider;
    private final DialogManager dialogManager;
    private final SettingsStore deviceSettings;
    private final BackCameraChecker backCameraChecker;
    private final ResolutionManager resolutionManager;
    private final app.camera3.CameraContext legacyStore;
    private final FatalErrorHandler fatalErrorHandler;
    /**
     * DefaultCaptureSession.takeVideo checks this module for RecordingHost before recording.
     */
    private final CameraModule module;

    private IntentCameraContext(Intent intent, ModeUi modeUi, String name, Scheduler scheduler, Context context, SessionState sessionState, CameraInfo cameraInfo, LocationProvider locationProvider, DialogManager dialogManager, SettingsStore deviceSettings, BackCameraChecker backCameraChecker, ResolutionManager resolutionManager, app.camera3.CameraContext appCameraContext, FatalErrorHandler fatalErrorHandler, CameraModule cameraModule) {
        this.intent = intent;
        this.modeUi = modeUi;
        this.name = name;
        this.scheduler = scheduler;
        this.context = context;
        this.sessionState = sessionState;
        this.cameraInfo = cameraInfo;
        this.locationProvider = locationProvider;
        this.dialogManager = dialogManager;
        this.deviceSettings = deviceSettings;
        this.backCameraChecker = backCameraChecker;
        this.resolutionManager = resolutionManager;
        this.legacyStore = appCameraContext;
        this.soundPlayer = new SoundPlayer(context);
        this.fatalErrorHandler = fatalErrorHandler;
        HandlerThread handlerThread = new HandlerThread("ImageCaptureIntentModule.CameraHandler");
        // start must come before getLooper: on a thread that has not started, getLooper returns
        // null, while on a started one it waits until the looper exists.
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
        this.module = cameraModule;
    }

    /**
     * Builds the back camera checker and resolution manager from the passed device settings, camera
     * info and context. The returned holder owns the new instance.
     */
    public static ComponentHolder<CameraContext> create(Intent intent, ModeUi modeUi, String name, Scheduler scheduler, Context context, SessionState sessionState, CameraInfo cameraInfo, LocationProvider locationProvider, DialogManager dialogManager, SettingsStore deviceSettings, app.camera3.CameraContext appCameraContext, FatalErrorHandler fatalErrorHandler, CameraModule cameraModule) {
        BackCameraChecker backCameraChecker = new BackCameraChecker(context.getResources(), deviceSettings, appCameraContext);
        ResolutionManager resolutionManager = new ResolutionManager(deviceSettings, cameraInfo, context);
        return new ComponentHolder<>(new IntentCameraContext(intent, modeUi, name, scheduler, context, sessionState, cameraInfo, locationProvider, dialogManager, deviceSettings, backCameraChecker, resolutionManager, appCameraContext, fatalErrorHandler, cameraModule));
    }

    @Override
    public Scheduler getSettings() {
        return this.scheduler;
    }

    @Override
    public DialogManager getSettingsStore() {
        return this.dialogManager;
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
        // quit ends the handler thread's loop without running messages still queued there.
        this.handler.getLooper().quit();
        this.soundPlayer.release();
    }

    @Override
    public FatalErrorHandler getFatalErrorHandler() {
        return this.fatalErrorHandler;
    }

    @Override
    public Intent getIntent() {
        return this.intent;
    }

    @Override
    public CameraInfo getCameraInfo() {
        return this.cameraInfo;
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
    public ResolutionManager getResolutionManager() {
        return this.resolutionManager;
    }

    @Override
    public BackCameraChecker getBackCameraChecker() {
        return this.backCameraChecker;
    }
}
