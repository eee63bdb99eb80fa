/*
 * A panorama capture mode built on the capture module's burst controller. A shutter tap first
 * checks free storage, then starts a gravity listener, builds a burst config from the lens view
 * angle, sensor fusion and panoListener, and starts the burst; another tap, or a pending task
 * fired from a preview update, stops it again. panoListener feeds the sweep back to the UI and
 * arms the two pending tasks, and the burst listener restores or locks the UI when the ready state
 * changes. init must run before resume or a shutter tap, since it creates sensorManager,
 * sensorFusion and panoListener; resume registers fusion and gyroscope listeners and pause removes
 * them.
 */
package com.android.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.util.SizeF;
import android.view.KeyEvent;
import android.view.View;

import app.camera3.CameraAppUI;
import app.camera3.CameraContext;
import app.camera3.DialogManager;
import app.capture.BurstEventListener;
import camera.burst.CaptureCallbacksHolder;
import camera.burst.VideoControllerFactory;
import camera.util.CameraId;
import app.camera.CameraActivity2;
import app.camera.PhotoCaptureParameters;
import com.android.camera.ui.OverlayView;
import com.android.camera.ui.zoom.ZoomState;
import com.android.camera.widget.ToastHelper;
import com.hmdglobal.app.camera.R;
import com.morphoinc.app.panoramagp3.GyroscopeRoundDetector;
import com.morphoinc.app.panoramagp3.RoundDetector;
import com.morphoinc.app.panoramagp3.SensorFusion;

import common.Releasable;

import app.camera2.CameraControl;
import app.camera2.CameraException2;
import app.camera2.OneCameraCaptureSetting;

import app.sensor.FeatureSupport;

import logging.Log2;

import app.camera.panorama.BurstConfig;
import app.camera.panorama.IntArraySource;

import app.portrait.PanoramaProcessor;

import app.capture.DefaultSensorInfo;
import app.capture.SensorInfo;

import app.camera.defaults.SettingsStore;

import app.camera.util.CameraUtil;
import app.camera.util.HapticFeedbackHelper;
import app.camera.util.ImageSize;

import java.util.ArrayList;
import java.util.List;

public class PanoramaModule extends CaptureModule implements SensorEventListener
{
    private final Log2.LogTag logTag = new Log2.LogTag("PanoCaptureModule");
    /**
     * Set false when a sweep starts and true by onFirstFrame; while false, a stop tap is first
     * checked as a fast click.
     */
    private boolean                  burstReady    = false;
    /**
     * Running x, y, z sums of gravity events since startSensorCapture; getGravity divides them by
     * sampleCount.
     */
    private float[]                  sensorSums;
    private Sensor                   gyroSensor;
    private RoundDetector            roundDetector;
    /**
     * Closing it unregisters this module as a sensor listener, which ends the gravity sampling.
     */
    private Releasable               sensorStopTask;
    /**
     * Set in onDirection only when round detection was started; closing it runs shutterIfReady.
     */
    private Releasable               pendingShutterTask;
    /**
     * Set on each onDirection call; closing it also runs shutterIfReady.
     */
    private Releasable               pendingCaptureTask;
    private SensorFusion             sensorFusion;
    /**
     * Looper thread on which sensorFusion receives gyroscope events; quit and cleared in
     * stopSensorFusion.
     */
    private HandlerThread            sensorThread;
    private SensorManager            sensorManager;
    private int                      sampleCount   = 0;
    /**
     * Computed once in computeViewAngle, in degrees; x comes from the sensor width and y from the
     * height. Stays null if that computation throws.
     */
    private PointF                   viewAngle;
    private PanoramaProcessor.PanoramaCallback panoListener;
    private PanoUi                   panoUi;
    /**
     * Refreshed each time the burst controller asks getIntArray for its values; read later by
     * getCameraOrientation and onDirection.
     */
    private int                      displayRotation;

    public PanoramaModule(CameraContext cameraContext, int moduleIndex)
    {
        super(cameraContext, moduleIndex);
    }

    /**
     * Acts only while a burst runs, so the pending tasks and isLocked can stop a sweep but never
     * start one.
     */
    private void shutterIfReady()
    {
        if (isBurstRunning())
        {
            onShutterButtonClick();
        }
    }

    /**
     * Returns null when no burst controller exists; otherwise builds a request with this module as
     * callback and switches it to panorama capture mode.
     */
    private CameraActivity2 buildBurstController(long freeSpace)
    {
        if (burstController == null)
        {
            return null;
        }

        PhotoCaptureParameters params = new PhotoCaptureParameters.PhotoCaptureParametersBuilder().setSessionEnabled(SessionMediaManager.isSessionEnabled()).setCallback(this).build();
        CameraActivity2 controller = createCaptureRequest(params);
        controller.setCaptureMode(CameraControl.PhotoRequest.CaptureMode.PANORAMA);
        return controller;
    }

    /**
     * Maps a direction code and the sensor orientation to an orientation code 0 to 3, or -1 for
     * any other direction. The two branches swap their pairs: with displayRotation 90, direction 3
     * and sensor orientation 90 the result is 1, while with displayRotation 0 the same inputs give
     * 2. Only results 0 and 1 start round detection in onDirection.
     */
    private int getCameraOrientation(int direction)
    {
        // Holds the sensor orientation; only whether it equals 90 matters below, and any other
        // value takes the second result of each pair.
        int deviceRotation = cameraConfig.getSensorOrientation();
        // Nonzero for 90 or 270, and for any value that is not a multiple of 180.
        int test = displayRotation % 180;

        if (test != 0)
        {
            if (direction == 3)
            {
                return deviceRotation == 90 ? 1 : 0;
            }
            if (direction == 4)
            {
                return deviceRotation == 90 ? 0 : 1;
            }
            if (direction == 5)
            {
                return deviceRotation == 90 ? 2 : 3;
            }
            if (direction == 6)
            {
                return deviceRotation == 90 ? 3 : 2;
            }
        }
        else
        {
            if (direction == 3)
            {
                return deviceRotation == 90 ? 2 : 3;
            }
            if (direction == 4)
            {
                return deviceRotation == 90 ? 3 : 2;
            }
            if (direction == 5)
            {
                return deviceRotation == 90 ? 0 : 1;
            }
            if (direction == 6)
            {
                return deviceRotation == 90 ? 1 : 0;
            }
        }
        return -1;
    }

    /**
     * Adds sensor orientation, display rotation and the dialog state degrees; the extra 360 and
     * the modulo keep the result in 0..359 for sums down to -360. Example: 90 + (270 + 90) + 360 =
     * 810, and 810 % 360 = 90.
     */
    private int computeDisplayRotation()
    {
        return (cameraConfig.getSensorOrientation() + (CameraUtil.getDisplayRotation() + cameraContext.getDialogManager().getState().getDegrees()) + 360) % 360;
    }

    /**
     * Turns the sensor orientation in degrees into a quarter-turn count for
     * sensorFusion.setRotation; any value other than 90, 180 or 270 gives 0.
     */
    private int getDeviceRotation()
    {
        int deviceRotation = cameraConfig.getSensorOrientation();
        switch (deviceRotation)
        {
            case 90:
                return 1;
            case 180:
                return 2;
            case 270:
                return 3;
            default:
                return 0;
        }
    }

    private CameraActivity2 startBurst(long freeSpace)
    {
        return buildBurstController(freeSpace);
    }

    /**
     * Callback of updateStorageSpace; onShutterButtonClick disabled the shutter before asking, so
     * each early return enables it again. Below 50,000,000 free bytes, or without a usable burst,
     * no sweep starts.
     */
    private void onStorageUpdate(long freeStorageBytes)
    {
        if (freeStorageBytes < 50000000L)
        {
            cameraContext.getAppUi().setShutterButtonEnabled(true);
            Log2.warn(logTag, "onStorageUpdateDone() - low storage, bytes: " + freeStorageBytes);
            return;
        }

        if (!isBurstAvailable())
        {
            cameraContext.getAppUi().setShutterButtonEnabled(true);
            Log2.warn(logTag, "onStorageUpdateDone() - burst is not usable.");
            return;
        }

        burstReady = false;

        // Clears the last click time that ClickUtil.isFastClick consults when a stop tap comes
        // before the first frame.
        ClickUtil.setLastClickTime(0L);

        HapticFeedbackHelper.getInstance().vibrate();
        startSensorCapture();
        panoUi.showStartHint();
        // Must run before the config is built, because withCenter reads viewAngle; it does nothing
        // if onReady already computed the angle.
        computeViewAngle();

        BurstConfig cfg = new BurstConfig.Builder()
                .withTitle(String.valueOf(getPrefCameraId()))
                .withOutputPath(cameraConfig.getSensorType())
                .withPrimaryFrame(pictureSize)
                .withCenter(viewAngle)
                .withFusion(sensorFusion)
                .withSettings(panoListener)
                .withSecondaryFrame(new ImageSize(previewWidth, previewHeight)).build();

        burstController.setCallback(cfg);
        // Cleared right before the burst starts, so fusion samples from an earlier sweep do not
        // mix into this one.
        sensorFusion.clearSensorData();

        burstController.startBurst(() -> startBurst(freeStorageBytes), null, CameraControl.CameraFacing.BACK, 0);
    }

    /**
     * Field of view from lens geometry: the active sensor size in mm is the physical size scaled
     * by active pixels over total pixels, and each angle is 2 * atan(size / (2 * focal length)) in
     * degrees. Example: width 6.4 mm with the full 4000 of 4000 pixels active and focal length 4.0
     * mm gives 2 * atan(0.8), about 77.3 degrees. Only the first focal length is used. On any
     * exception viewAngle stays null, so a later call tries again.
     */
    private void computeViewAngle()
    {
        if (viewAngle != null) return;
        try
        {
            SizeF sensorPSize = cameraConfig.getPhysicalSize();
            Size  pixelASize = cameraConfig.getPixelArraySize();
            Rect activeASize = cameraConfig.getActiveArraySize();

            List<Float> focolLengths = cameraConfig.getFocalLengths();

            SizeF afov = new SizeF(sensorPSize.getWidth() * activeASize.width() / pixelASize.getWidth(),
                    sensorPSize.getHeight() * activeASize.height() / pixelASize.getHeight());
            float hviewAgnle = (float)(2*Math.toDegrees(Math.atan(afov.getWidth()/(2.0f* focolLengths.get(0)))));
            float wviewAgnle = (float)(2*Math.toDegrees(Math.atan(afov.getHeight()/(2.0f* focolLengths.get(0)))));
            Log2.debug(logTag, "calculateViewAngle physicalSize "+ sensorPSize +", pixelArraySize "+pixelASize +", activeArraySize "+activeASize +", focalLength "+ focolLengths.get(0));
            viewAngle = new PointF(hviewAgnle,wviewAgnle);
        }
        catch (Exception e)
        {
        }
    }

    private void unregisterSensors()
    {
        if (sensorManager != null) sensorManager.unregisterListener(this);
    }

    /**
     * Toggle value 1 means on; the change is ignored while paused. The stored preference is the
     * value updateLockedFolder returned, not the requested one.
     */
    private void setRedirectLockedFolder(int val)
    {
        synchronized (paused)
        {
            if (paused.get()) return;
        }
        if (cameraContext != null)
        {
            boolean en = cameraContext.updateLockedFolder(val == 1);
            SettingsStore sp = cameraContext.getSettingsStore();
            if (sp != null) sp.set("default_scope", "pref_redirect_locked_folder_key", en);
        }
    }

    /**
     * Resets the gravity averages and listens to the first gravity sensor, if any, at UI rate. The
     * stop task is set even when no gravity sensor exists; unregisterListener(this) then has
     * nothing to remove.
     */
    private void startSensorCapture()
    {
        sampleCount = 0;
        sensorSums = new float[3];
        if (sensorManager != null)
        {
            List<Sensor> gs = sensorManager.getSensorList(Sensor.TYPE_GRAVITY);
            if (gs.size() > 0)
            {
                Sensor gravityS = gs.get(0);
                sensorManager.registerListener(this, gravityS, SensorManager.SENSOR_DELAY_UI);
            }
            sensorStopTask = () -> unregisterSensors();
        }
    }

    /**
     * Needs both sensorManager and a gyroscope. Fusion gets gyroscope events at the fastest rate
     * on its own handler thread, and mode 1 set here replaces the mode init set. A new round
     * detector is created on every call and registered without a handler.
     */
    private void startSensorFusion()
    {
        if (sensorManager == null)
        {
            return;
        }

        if (gyroSensor == null)
        {
            return;
        }

        sensorThread = new HandlerThread("SensorThread");
        sensorThread.start();
        Handler sensorHandlder = new Handler(sensorThread.getLooper());

        if (sensorFusion != null)
        {
            sensorFusion.setMode(1);
            sensorFusion.setCalibrated(true);
            sensorManager.registerListener(sensorFusion, gyroSensor, SensorManager.SENSOR_DELAY_FASTEST, sensorHandlder);
        }

        roundDetector = new GyroscopeRoundDetector();
        sensorManager.registerListener((GyroscopeRoundDetector) roundDetector, gyroSensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    /**
     * Closing a task runs it, which calls shutterIfReady; clearing the field afterwards makes each
     * task fire at most once.
     */
    private void closePendingCallbacks()
    {
        if (pendingShutterTask != null)
        {
            pendingShutterTask.close();
            pendingShutterTask = null;
        }

        if (pendingCaptureTask != null)
        {
            pendingCaptureTask.close();
            pendingCaptureTask = null;
        }
    }

    /**
     * Undoes startSensorFusion. The listeners are unregistered before the thread quits, so no
     * fusion event is routed to a looper that has stopped.
     */
    private void stopSensorFusion()
    {
        if (sensorManager != null)
        {
            if (sensorFusion != null)
            {
                sensorManager.unregisterListener(sensorFusion);
            }
            if (roundDetector != null)
            {
                sensorManager.unregisterListener(roundDetector);
            }
        }
        if (sensorThread != null)
        {
            sensorThread.quit();
            sensorThread = null;
        }
    }

    /**
     * Reports only lens-type support, looked up in cameraInfo; every other flag is false and the
     * size list is empty. createCaptureSetting passes this object on.
     */
    @Override
    public FeatureSupport getFeatureSupport()
    {
        return new FeatureSupport()
        {
            @Override
            public boolean isAvailable()
            {
                return false;
            }

            @Override
            public boolean isBusy()
            {
                return false;
            }

            @Override
            public boolean supportsMode(CameraControl.LensType mode)
            {
                return cameraInfo.findCameraByLensType(mode) != null;
            }

            @Override
            public boolean isZoomSupported()
            {
                return false;
            }

            @Override
            public boolean isPanorama()
            {
                return false;
            }

            @Override
            public boolean isFaceDetecting()
            {
                return false;
            }

            @Override
            public boolean isSlowMotion()
            {
                return false;
            }

            @Override
            public boolean isTimeLapse()
            {
                return false;
            }

            @Override
            public List<CameraControl.PhotoRequest.NightScene> getSupportedSizes()
            {
                return new ArrayList<>();
            }

            @Override
            public boolean isFlashSupported()
            {
                return false;
            }

            @Override
            public boolean isSceneMode()
            {
                return false;
            }
        };
    }

    @Override
    protected CaptureCallbacksHolder createBurstController(OneCameraCaptureSetting normalCaptureCommand)
    {
        return VideoControllerFactory.create(cameraContext, normalCaptureCommand, new IntArraySource()
        {
            @Override
            public int[] getIntArray()
            {
                DialogManager.DialogState dialogManager = cameraContext.getDialogManager().getState();

                SensorInfo sensorInfo =  DefaultSensorInfo.create(cameraContext.getDialogManager(), cameraConfig);

                displayRotation = computeDisplayRotation();
                int[] integers = new int[3];
                integers[0] = dialogManager.getDegrees();
                integers[1] = sensorInfo.getSensorData().getDegrees();
                integers[2] = displayRotation;

                return integers;
            }

            @Override
            public void onStart()
            {
                // The dialog manager is resumed when the burst starts and paused again in
                // onFinish.
                cameraContext.getDialogManager().resume();
            }

            @Override
            public void onFinish()
            {
                cameraContext.getDialogManager().pause();
            }
        }, new BurstEventListener()
        {
            @Override
            public void setPaused(boolean ready)
            {
                Log2.debug(logTag, "onBurstReadyStateChanged() - ready:" + ready);

                CameraAppUI appUi = cameraContext.getAppUi();
                if(ready)
                {
                    appUi.resetToCapture();

                    if((cameraContext.isShutterSoundEnabled()))
                        cameraContext.getSoundPlayer().playSound(R.raw.photo_shutter,0.6f);
                    cameraContext.getAppUi().setThumbnailClickable(true);
                    cameraContext.getAppUi().restoreSwipe(mainMode);

                    if(panoUi!=null) panoUi.stopPanorama();
                    resetFocusState();
                    // Each pending task that is still open runs shutterIfReady here, which does
                    // something only if a burst is still running.
                    closePendingCallbacks();
                }
                else
                {
                    appUi.enterRecordMode();
                    if((cameraContext.isShutterSoundEnabled()))
                        cameraContext.getSoundPlayer().playSound(R.raw.photo_shutter,0.6f);
                    cameraContext.getAppUi().blockModeOptions();
                    cameraContext.getAppUi().setThumbnailClickable(false);
                }
                if(focusController != null)
                {
                    focusController.setLockFocus(ready);
                    focusController.resetFocusTrigger();
                }

                // Enabled in both branches, since onShutterButtonClick disabled the shutter before
                // starting or stopping the burst.
                cameraContext.getAppUi().setShutterButtonEnabled(true);
            }
        });
    }

    @Override
    protected OneCameraCaptureSetting createCaptureSetting(CameraId newCameraId)
    {
        // The settings scope is derived from the new camera's id string, so each camera keeps its
        // own panorama settings.
        String settingName = SettingsStore.getCameraScope(newCameraId.getIdString());
        return OneCameraCaptureSetting.create(OneCameraCaptureSetting.CaptureMode.PANORAMA, pictureSize, null, cameraContext.getSettingsStore(), getFeatureSupport(), settingName , cameraFacing);
    }

    @Override
    protected SecondaryPreview createPreviewSurface(int width, int height)
    {
        return null;
    }

    @Override
    protected void releaseModuleResources()
    {
        panoUi = null;
    }

    @Override
    public CameraAppUI.ModeOptions2 getModeOptions()
    {
        boolean isRecording = isBurstRunning();
        CameraAppUI.ModeOptions2 opts = new CameraAppUI.ModeOptions2();
        boolean enabled = isMoreSettingEnabled();
        // The locked-folder toggle needs more settings enabled, a context and locked-folder
        // support, and it is disabled while recording.
        boolean lockedFolderEnabled = enabled && cameraContext != null && cameraContext.isLockedFolderSupported();
        opts.putToggleOption(ButtonManager.ButtonItem.LOCKED_FOLDER, new CameraAppUI.ModeOptions2.ToggleOption.Builder()
                .setEnabled(lockedFolderEnabled && !isRecording)
                .setIndexListener(value -> setRedirectLockedFolder(value)).build());

        opts.showGridLines = false;
        opts.showModeOptionsFlag = false;
        opts.settingsEnabled = !isRecording;
        opts.showMoreSettings = enabled;
        opts.settingsId = R.drawable.ic_menu_more_settings;
        return opts;
    }

    /** While the sweep runs the camera is busy, yet a shutter tap stops it (onShutterButtonClick). */
    @Override
    protected void updateCaptureIndicator(boolean readyForCapture)
    {
        super.updateCaptureIndicator(readyForCapture || isBurstRunning());
    }

    @Override
    protected ImageSize createPreviewSize(CameraId newCameraId) throws CameraException2
    {
        return cameraContext.getResolutionManager().getPanoramaSize(newCameraId);
    }

    /**
     * While a burst runs this query also stops the sweep through shutterIfReady before reporting
     * locked.
     */
    @Override
    public boolean isLocked()
    {
        if (isBurstRunning())
        {
            shutterIfReady();
            return true;
        }
        return super.isLocked();
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (isKeyBlocked(keyCode))
        {
            return true;
        }
        // Either volume key acts as the shutter, so it can start or stop a sweep.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            onShutterButtonClick();
            return true;
        }
        else if (keyCode == 400)
        {
            // Key code 400 is consumed without any action.
            return true;
        }
        return false;
    }

    @Override
    protected int getPrefCameraId()
    {
        // Read from the default scope; onStorageUpdate uses it as the burst config title.
        return cameraContext.getSettingsStore().getInteger("default_scope", "pref_camera_id_key");
    }

    protected void onPreviewStarted2()
    {
    }

    @Override
    protected ModuleBase createModuleUi(CameraActivity activity, View rootView)
    {
        panoUi = new PanoUi(activity, rootView);
        return panoUi;
    }

    @Override
    public void resume()
    {
        super.resume();
        SettingsStore sh = cameraContext.getSettingsStore();
        // Copies the locked-folder preference into the redirect preference on every resume.
        if (sh != null) sh.set("default_scope", "pref_redirect_locked_folder_key", sh.getBoolean("default_scope", "pref_locked_folder_key"));
        // Registered again on each resume, because pause removes the fusion and gyroscope
        // listeners.
        startSensorFusion();
        ToastHelper.showForDuration(R.string.enter_panorama_toast, ToastHelper.ToastPosition.TOP, 3);
    }

    @Override
    public void destroy()
    {
        super.destroy();
        if (sensorFusion != null) sensorFusion.release();
    }

    @Override
    public void init(CameraActivity activity, boolean isCaptureIntent, boolean recreate)
    {
        super.init(activity, isCaptureIntent, recreate);

        // getDefaultSensor may return null when the device has no gyroscope; startSensorFusion
        // checks for that.
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);

        gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        sensorFusion = new SensorFusion(true);

        final int SENSOR_MODE_NINE_AXIS = 4;
        int stat = sensorFusion.setMode(SENSOR_MODE_NINE_AXIS);
        if (stat != 0)
        {
            // A non-zero status is only logged as eight hex digits, for example 5 gives
            // 0x00000005, and setup goes on.
            Log2.error(logTag, String.format("SensorFusion.setMode error: 0x%08X", stat));
        }

        final int SENSOR_OFFSET_MODE_DEFAULT = 0;
        stat = sensorFusion.setOffsetMode(SENSOR_OFFSET_MODE_DEFAULT);
        if (stat != 0)
        {
            Log2.error(logTag, String.format("SensorFusion.setOffsetMode error: 0x%08X", stat));
        }

        final int APP_STATE_ACTIVITY = 1;
        stat = sensorFusion.setAppState(APP_STATE_ACTIVITY);
        if (stat != 0)
        {
            Log2.error(logTag, String.format("SensorFusion.setAppState error 0x%08X", stat));
        }

        int deviceRotation = getDeviceRotation();

        stat = sensorFusion.setRotation(deviceRotation);
        if (stat != 0)
        {
            Log2.error(logTag, String.format("SensorFusion.setRotation error 0x%08X", stat));
        }

        panoListener = new PanoramaProcessor.PanoramaCallback()
        {
            // Averages the gravity samples; with no samples yet it returns zeros. Example: sums
            // (0.3, 19.6, 0.2) over 2 samples give (0.15, 9.8, 0.1).
            @Override
            public float[] getGravity()
            {
                float[] array = new float[3];
                if (sampleCount > 0)
                {
                    array[0] = sensorSums[0] / sampleCount;
                    array[1] = sensorSums[1] / sampleCount;
                    array[2] = sensorSums[2] / sampleCount;
                }
                return array;
            }

            @Override
            public void onDirection(int direction)
            {
                int orientation = getCameraOrientation(direction);

                if ((roundDetector != null) && ((orientation == 0) || (orientation == 1)))
                {
                    roundDetector.setStartPosition(displayRotation, orientation, viewAngle.x, viewAngle.y, true);
                    pendingShutterTask = () -> triggerShutterOnRound();
                }

                pendingCaptureTask = () -> triggerShutterOnRelease();
                if (panoUi != null) panoUi.startPanorama(orientation);
            }

            @Override
            public void onFirstFrame()
            {
                burstReady = true;
            }

            @Override
            public void onPreviewUpdated(Bitmap preview, PointF progress)
            {
                if (panoUi != null) panoUi.updatePanoramaPreview(preview, progress, scheduler);

                if ((pendingShutterTask != null) && roundDetector.detect()) scheduler.execute(() -> closePendingShutter());

                if ((pendingCaptureTask != null) && (panoUi != null) && panoUi.isPanoramaActive()) scheduler .execute(() -> closePendingCapture());
            }

            private void closePendingShutter()
            {
                // Checked again on the scheduler, so a second queued run after the task fired does
                // nothing.
                if (pendingShutterTask != null)
                {
                    pendingShutterTask.close();
                    pendingShutterTask = null;
                }
            }

            private void closePendingCapture()
            {
                if (pendingCaptureTask != null)
                {
                    pendingCaptureTask.close();
                    pendingCaptureTask = null;
                }
            }

            @Override
            public boolean isMovementError()
            {
                // Reports an error when there is no UI or the UI shows a right or left arrow.
                return (panoUi == null) || panoUi.isArrowRightOrLeft();
            }

            @Override
            public double getProgress()
            {
                // Falls back to 0 before startSensorFusion has created a round detector.
                return (roundDetector != null) ? roundDetector.currentDegree0Base() : 0;
            }

            private void triggerShutterOnRound()
            {
                shutterIfReady();
            }

            private void triggerShutterOnRelease()
            {
                shutterIfReady();
            }
        };
    }

    /**
     * Stops a running panorama capture, otherwise checks the free storage and starts one.
     */
    @Override
    public void onShutterButtonClick()
    {
        // The guards run in order, and each rejected tap is logged and ignored; only then does a
        // tap stop a running burst or start a new one.
        if (isCameraClosed())
        {
            Log2.info(logTag, "Ignore onShutterButtonClick since Camera is closed.");
            return;
        }

        synchronized (cameraAvailable)
        {
            if (!cameraAvailable.get())
            {
                Log2.error(logTag, "ignore onShutterButtonClick since mCameraAvailableState is false");
                return;
            }
        }

        if (!isModuleReady())
        {
            Log2.warn(logTag, "ignore onShutterButtonClick since  Module State is not ready.");
            return;
        }

        boolean enabled = cameraContext.getAppUi().isShutterButtonActive();
        if (!enabled)
        {
            Log2.info(logTag, "Ignore onShutterButtonClick since Shutter button is disabled.");
            return;
        }

        if (burstController != null)
        {
            acquireCpuBoost(3000);
            if (burstController.isRunning())
            {
                // Before the first frame arrives, a fast repeat tap is dropped so a double tap
                // does not end the sweep at once.
                if(!burstReady)
                {
                    boolean isFastClick = ClickUtil.isFastClick();

                    if (isFastClick) return;
                }

                // The UI stops first, then the shutter is disabled until setPaused enables it
                // again, the gravity listener and the round detector stop, and only then the burst
                // itself.
                panoUi.stopPanorama();
                cameraContext.getAppUi().setShutterButtonEnabled(false, false);

                if (sensorStopTask != null)
                {
                    sensorStopTask.close(); // stop old event-listener
                }

                if (roundDetector != null)
                    roundDetector.stop();

                burstController.stopBurst();
                HapticFeedbackHelper.getInstance().vibrate();
            }
            else
            {
                // Stays disabled until onStorageUpdate or the burst listener enables it again.
                cameraContext.getAppUi().setShutterButtonEnabled(false, false);
                try
                {
                    // The sweep starts asynchronously in onStorageUpdate once free space is known.
                    cameraContext.updateStorageSpace(avail -> onStorageUpdate(avail));
                }
                catch (Exception e)
                {
                    Log2.errorException(logTag, "Cannot start record : ", e);
                    return;
                }
            }
        }
        else
        {
            Log2.error(logTag, "Capture fail, mBurstController not initial.");
        }
    }

    @Override
    public CameraAppUI.ModeUiState getUiState()
    {
        CameraAppUI.ModeUiState modeOptions = new CameraAppUI.ModeUiState();
        modeOptions.shutterStyle = 4;
        if (!mainMode)
        {
            modeOptions.titleRes = R.string.mode_panorama;
            modeOptions.showTitle = true;
        }
        return modeOptions;
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // sensorSums is created in startSensorCapture before this listener is registered for
        // gravity. Each event adds its values and counts one sample for getGravity.
        sensorSums[0] += event.values[0];
        sensorSums[1] += event.values[1];
        sensorSums[2] += event.values[2];
        sampleCount++;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    @Override
    public void pause()
    {
        ToastHelper.showForDuration(R.string.enter_panorama_toast, ToastHelper.ToastPosition.TOP, 0);
        // A running sweep is stopped before super.pause, so the burst ends while the camera is
        // still open.
        if (isBurstRunning())
        {
            panoUi.stopPanorama();
            if (roundDetector != null)
                roundDetector.stop();
            burstController.stopBurst();
            cameraContext.getAppUi().resetToCapture();
        }

        super.pause();

        // The gravity listener and the fusion listeners are removed after super.pause.
        if (sensorStopTask != null)
        {
            sensorStopTask.close();
        }
        stopSensorFusion();
    }

    @Override
    public void onOverlayChanged(OverlayView view)
    {
        // Disable Pano mode overlay
    }

    @Override
    public ZoomState getZoomState()
    {
        ZoomState panoZoomOptions = new ZoomState();
        // Zoom is reported as unsupported for panorama.
        panoZoomOptions.supported = false;
        panoZoomOptions.available = true;
        return panoZoomOptions;
    }

    protected void playShutterSound()
    {
        cameraContext.getSoundPlayer().playSound(R.raw.photo_shutter, 0.6f);
    }

    @Override
    public void onReady(boolean isCameraOpen)
    {
        super.onReady(isCameraOpen);
        cameraContext.getAppUi().setShutterButtonEnabled(true);
        // The view angle can be computed only once the camera is open and cameraConfig is
        // available; onStorageUpdate calls it again if it is still missing.
        if (isCameraOpen)
        {
            computeViewAngle();
        }
    }
}
