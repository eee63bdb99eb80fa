/*
 * Runs still and video capture for an intent-launched camera flow. create builds the picture
 * saver, sound player, focus controller and shutter sound from the context and camera holders; the
 * constructor retains the three holders and preloads four sounds, and close releases the same
 * ones. takePicture disables the shutter, opens a photo session with mirror, location and frame
 * stats, then hands a PhotoRequest to the opened camera. takeVideo starts or stops recording
 * through the active module's RecordingHost.
 */
package app.camera.module;

import android.content.Intent;
import android.location.Location;
import android.media.CamcorderProfile;
import android.media.MediaActionSound;
import android.net.Uri;

import com.android.camera.SoundPlayer;
import com.hmdglobal.app.camera.R;

import logging.Log2;

import app.camera.CameraActivity2;
import app.camera.DefaultPictureSaver;
import app.camera.ExternalStorage;
import app.camera.ExternalStorageImpl;
import app.camera.PhotoCaptureParameters;
import app.camera.PictureSaver;
import app.camera.RecordingConfig;
import app.camera.defaults.CameraDefaults;
import app.camera.util.CameraUtil;
import app.camera.util.ImageSize;
import app.camera.util.VideoUtils;
import app.camera.video.ModeUi;
import app.camera.video.RecordListener;
import app.camera2.CameraControl.CameraFacing;
import app.camera2.CameraControl.FrameDataListener;
import app.camera2.CameraControl.ImageSaveListener;
import app.camera2.CameraControl.PhotoRequest;
import app.camera2.CameraControl.PhotoRequest.CaptureMode;
import app.camera2.CameraControl.PhotoRequest.FlashMode;
import app.camera3.AppHolder;
import app.capture.DefaultSensorInfo;

import camera.burst.CaptureCallbacksHolder;
import camera.focus.FocusController;
import camera.focus.ResetTrigger;

import lifecycle.ComponentHolder;
import async.Scheduler;

public final class DefaultCaptureSession implements CaptureSession {
    private static final Log2.LogTag TAG = new Log2.LogTag("ResCapTools");
    private final ComponentHolder<CameraContext> contextProvider;
    private final FocusController focusController;
    private final ComponentHolder<OpenedCamera> videoProvider;
    private final ComponentHolder<VideoPreviewTarget> photoProvider;
    private final PictureSaver pictureSaver;
    private final SoundPlayer soundPlayer;
    private final MediaActionSound shutterSound;
    /**
     * Passed as the frame-data callback of every PhotoRequest; it ignores the bytes it receives.
     */
    private final FrameDataListener emptyListener = new FrameDataListener() {
        @Override
        public void onFrameData(byte[] bArr) {
        }
    };

    /**
     * Retains each holder while this session uses it; close later closes the same three.
     */
    private DefaultCaptureSession(ComponentHolder<CameraContext> contextProvider, ComponentHolder<VideoPreviewTarget> photoProvider, ComponentHolder<OpenedCamera> videoProvider, PictureSaver pictureSaver, FocusController focusController, SoundPlayer soundPlayer, MediaActionSound shutterSound) {
        this.contextProvider = contextProvider;
        contextProvider.retain();
        this.photoProvider = photoProvider;
        photoProvider.retain();
        this.videoProvider = videoProvider;
        videoProvider.retain();
        this.pictureSaver = pictureSaver;
        this.soundPlayer = soundPlayer;
        // Loads the four clips played later, and close unloads these same four.
        soundPlayer.loadSound(R.raw.photo_shutter);
        soundPlayer.loadSound(R.raw.timer_final_second);
        soundPlayer.loadSound(R.raw.timer_increment);
        soundPlayer.loadSound(R.raw.video_record);
        this.shutterSound = shutterSound;
        this.focusController = focusController;
    }

    /**
     * Lets the anonymous RecordListener in takeVideo reach the sound player.
     */
    static SoundPlayer getSoundPlayer(DefaultCaptureSession captureSession) {
        return captureSession.soundPlayer;
    }

    /**
     * Reads the context and camera holders at once, so both must already hold live objects. The
     * returned holder wraps a new session that owns the sound player and shutter sound made here.
     */
    public static ComponentHolder<CaptureSession> create(ComponentHolder<CameraContext> contextProvider, ComponentHolder<VideoPreviewTarget> photoProvider, ComponentHolder<OpenedCamera> videoProvider) {
        ExternalStorage newInstance = ExternalStorageImpl.create(((CameraContext) contextProvider.get()).getContext());
        DefaultPictureSaver pictureSaverImpl = new DefaultPictureSaver(((CameraContext) contextProvider.get()).getContext(), newInstance);
        SoundPlayer soundPlayer = new SoundPlayer(((CameraContext) contextProvider.get()).getContext());
        ResetTrigger resetTrigger = new ResetTrigger(soundPlayer, R.raw.material_camera_focus);
        // The focus controller draws on the legacy app UI's focus ring, a reset trigger that plays
        // the focus clip, the camera's settings and the context's scheduler.
        FocusController focusController = new FocusController(((CameraContext) contextProvider.get()).getLegacyStore().getAppUi().getFocusRing(), resetTrigger, ((OpenedCamera) videoProvider.get()).getSettings(), ((CameraContext) contextProvider.get()).getSettings());
        focusController.setLockFocus(false);
        MediaActionSound mediaActionSound = new MediaActionSound();
        return new ComponentHolder<>(new DefaultCaptureSession(contextProvider, photoProvider, videoProvider, pictureSaverImpl, focusController, soundPlayer, mediaActionSound));
    }

    /**
     * Returns its argument unchanged; takeVideo wraps the call in a lambda, so startBurst gets the
     * video session only when it calls that lambda.
     */
    private static CameraActivity2 provideSession(CameraActivity2 session) {
        return session;
    }

    @Override
    public Scheduler getSettings() {
        // Looks up the scheduler through the holder on each call instead of caching it.
        return ((CameraContext) this.contextProvider.get()).getSettings();
    }

    @Override
    public ComponentHolder<OpenedCamera> getVideoProvider() {
        return this.videoProvider;
    }

    @Override
    public ComponentHolder<VideoPreviewTarget> getPhotoProvider() {
        return this.photoProvider;
    }

    @Override
    public void playShutterSound() {
        // Plays at volume 0.6, the same level every clip in this class uses.
        this.soundPlayer.playSound(R.raw.photo_shutter, 0.6f);
    }

    @Override
    public FocusController getFocusController() {
        return this.focusController;
    }

    @Override
    public ComponentHolder<CameraContext> getContextProvider() {
        return this.contextProvider;
    }

    @Override
    public void takePicture(final ImageSaveListener saveListener, final CaptureOptions captureOptions, final boolean skipFlashCheck) {
        final CameraContext context = contextProvider.get();
        final OpenedCamera camera = videoProvider.get();
        // Disables the shutter through the context's scheduler; no code in this class turns it
        // back on.
        context.getSettings().execute(new Runnable() {
            @Override
            public void run() {
                context.getModeUi().setShutterEnabled(false);
            }
        });
        // One timestamp feeds both the JPEG name and the session date, so the two always agree.
        long takeDate = System.currentTimeMillis();
        String title = CameraUtil.getInstance().createJpegName(takeDate);
        Location location = context.getLocationProvider().getLocation();
        // mirrorFront comes from the opened camera's facing, and the image is mirrored only when
        // the device settings also enable the mirror key.
        boolean mirrorFront = CameraFacing.FRONT == camera.getFacing();
        boolean mirror = mirrorFront && CameraDefaults.isMirrorKeyEnabled(getContextProvider().get().getDeviceSettings());
        PhotoCaptureParameters params = new PhotoCaptureParameters.PhotoCaptureParametersBuilder().setMirror(mirror).build();
        // The photo session is started with the camera's preview size before the frame stats are
        // filled in from it.
        final CameraActivity2 session = pictureSaver.createPhotoSession(title, takeDate, location, params);
        session.startSession(null, camera.getPreviewSize());
        boolean gridLines = CameraDefaults.isGridLinesEnabled(context.getDeviceSettings());
        // The frame stats get the front-facing flag rather than the mirror result, the title with
        // ".jpg" added, the zoom, the current flash value, the grid-lines setting, and the
        // rotation and preview view from captureOptions.
        session.getFrameStats().setCameraParams(
                session.getCaptureMode(),
                10000,
                session.getTitle() + ".jpg",
                mirrorFront,
                false,
                camera.getZoom(),
                camera.getConfig().getFlashModeSetting().get().getValue(),
                gridLines,
                captureOptions.getRotation(),
                captureOptions.getPreviewSource(),
                null,
                camera.getSettings().getActiveArraySize());
        // A front-facing shot starts the expose flash animation whether or not mirroring is on.
        if (mirrorFront) {
            getContextProvider().get().getLegacyStore().startExposeFlashAnimation();
        }
        // Mode is always NORMAL here, and the same value goes to the session and to the
        // PhotoRequest.
        CaptureMode mode = CaptureMode.NORMAL;
        session.setCaptureMode(mode);
        boolean modifyHdrPlus = false;
        // Facing here comes from the back camera checker, not from camera.getFacing() above. For
        // FRONT it gives true when flash is ON or skipFlashCheck is set, and for any other facing
        // it stays false.
        if (contextProvider.get().getBackCameraChecker().getFacing() == CameraFacing.FRONT) {
            modifyHdrPlus = !FlashMode.ON.equals(camera.getConfig().getFlashModeSetting().get()) && !skipFlashCheck ? false : true;
        }
        // Title and location are read back from the session. Orientation degrees come from the
        // dialog manager's state and output goes to the app's external cache directory.
        // saveListener receives the saved image, and modifyHdrPlus is the last argument.
        PhotoRequest request = new PhotoRequest(
                session.getTitle(),
                context.getSettingsStore().getState().getDegrees(),
                session.getLocation(),
                context.getContext().getExternalCacheDir(),
                context.getFatalErrorHandler(),
                saveListener,
                emptyListener,
                camera.getZoom(), 0.0f, mode, modifyHdrPlus);
        camera.getCamera().startCapture(request, session);
    }

    /**
     * Undoes the constructor: it closes the three retained holders, unloads the four preloaded
     * clips, then releases the sound player and the MediaActionSound.
     */
    @Override
    public void close() {
        Log2.debug(TAG, "close");
        contextProvider.close();
        photoProvider.close();
        videoProvider.close();
        soundPlayer.unloadSound(R.raw.photo_shutter);
        soundPlayer.unloadSound(R.raw.timer_increment);
        soundPlayer.unloadSound(R.raw.timer_final_second);
        soundPlayer.unloadSound(R.raw.video_record);
        soundPlayer.release();
        shutterSound.release();
    }

    @Override
    public PictureSaver getPictureSaver() {
        return this.pictureSaver;
    }

    @Override
    public ModeUi getModeUi() {
        return ((CameraContext) this.contextProvider.get()).getModeUi();
    }

    @Override
    public void playTimerSound(int index) {
        // Index 1 plays the final-second clip and 2 or 3 play the increment clip; 0, 4 or any
        // other value play nothing.
        if (index == 1) {
            this.soundPlayer.playSound(R.raw.timer_final_second, 0.6f);
        } else if (index == 2 || index == 3) {
            this.soundPlayer.playSound(R.raw.timer_increment, 0.6f);
        }
    }

    @Override
    public void takeVideo() {
        // Works as a toggle: a running burst facade is stopped, otherwise a new recording starts.
        CameraContext context = (CameraContext) this.contextProvider.get();
        final OpenedCamera camera = (OpenedCamera) this.videoProvider.get();
        CameraModule cameraModule = context.getModule();
        // A module without RecordingHost, such as PhotoModule, turns this call into a no-op.
        if (!(cameraModule instanceof CameraModule.RecordingHost)) {
            return;
        }
        CameraModule.RecordingHost recordingHost = (CameraModule.RecordingHost) cameraModule;
        // A fresh listener is set on every call; it plays the record clip each time recording
        // toggles.
        recordingHost.setRecordListener(new RecordListener() {
            @Override
            public void onRecordingToggled() {
                DefaultCaptureSession.getSoundPlayer(DefaultCaptureSession.this).playSound(R.raw.video_record, 0.6f);
            }
        });
        CaptureCallbacksHolder burstFacade = recordingHost.getBurstFacade();
        // With no burst facade, only a warning is logged and nothing is recorded.
        if (burstFacade != null) {
            boolean isRunning = burstFacade.isRunning();
            Log2.info(TAG, "takeVideo, isRunning:" + isRunning);
            // The stop path returns before any new session or file name is created.
            if (isRunning) {
                burstFacade.stopBurst();
                return;
            }
            try {
                long createDate = System.currentTimeMillis();
                Location location = context.getLocationProvider().getLocation();
                String title = VideoUtils.formatFileName(context.getContext(), createDate);
                CamcorderProfile profile = recordingHost.getProfile();
                Intent intent = context.getIntent();
                // The output Uri comes from the "output" extra. setMaxDuration gets the size-limit
                // extra, and setRotation gets the duration-limit extra times 1000, so 30 becomes
                // 30000; a missing extra gives 0 for each. The location flag is canSwitch's
                // answer, false for modules that keep the base version.
                RecordingConfig recordingConfig = new RecordingConfig.Builder().setProfile(profile).setLocationEnabled(cameraModule.canSwitch(camera.getFacing(), context.getLegacyStore())).setOutputUri(intent.hasExtra("output") ? (Uri) intent.getParcelableExtra("output") : null).setMaxDuration(intent.hasExtra("android.intent.extra.sizeLimit") ? intent.getLongExtra("android.intent.extra.sizeLimit", 0) : 0).setRotation(intent.hasExtra("android.intent.extra.durationLimit") ? intent.getIntExtra("android.intent.extra.durationLimit", 0) * 1000 : 0).build();
                final CameraActivity2 session = this.pictureSaver.createVideoSession(title, createDate, location, recordingConfig);
                // The video session is sized from the profile's frame width and height, not from
                // the preview size.
                session.startSession(null, new ImageSize(profile.videoFrameWidth, profile.videoFrameHeight));
                // Recording orientation comes from the sensor data that DefaultSensorInfo builds
                // from the dialog manager and the camera settings.
                burstFacade.startBurst(() -> provideSession(session), context.getSettingsStore().getState(), camera.getFacing(), DefaultSensorInfo.create(context.getSettingsStore(), camera.getSettings()).getSensorData().getDegrees());
            } catch (Exception e) {
                Log2.error(TAG, "Cannot start record : ", e);
            }
        } else {
            Log2.warn(TAG, "Record fail, burstFacade not initial.");
        }
    }
}
