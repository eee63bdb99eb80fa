/*
 * Limits how long the torch may stay on. A listener on the flash mode setting restarts a
 * main-thread timer, which is armed only while the mode is TORCH. When message 1 fires, the
 * overheating preference is set, a dialog is shown, the torch and flash mode buttons are dimmed,
 * and the stored flash mode is reset to its default. Message 2 is then scheduled after the same
 * timeout to clear the flag and undim the buttons. close cancels both messages, undims the buttons
 * and clears the flag.
 */
package app.camera.defaults;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.camera.util.DisplayUtil;
import app.camera2.CameraControl;
import app.camera3.CameraContext;

import common.Releasable;
import async.Scheduler;
import observable.Setting;

import com.android.camera.ButtonManager;
import com.android.camera.CinemaModule;
import com.hmdglobal.app.camera.R;

import logging.Log2;

/**
 * TorchSettingsController is used to control torch timer overheat.
 */
public class TorchSettingsController implements Releasable {

    private final Log2.LogTag logger = new Log2.LogTag(
            "SettingsTorchController");

    /**
     * This is the flash mode source read by resetTorchTimer. The listener registered on it
     * restarts the timer on every change.
     */
    private Setting<CameraControl.PhotoRequest.FlashMode> sessionProvider = null;
    private CameraContext cameraContext;
    private Releasable delayedController;//flash mode listener
    private Releasable torchController;//torch button lock while overheating
    private Releasable overheatController;//flash mode button lock while overheating
    /**
     * When not in video, the key chosen is "pref_photo_video_flashmode_key".
     */
    private final String flashModeKey;//one of video/photo flash mode key
    private final String defaultFlashMode;
    /**
     * The value is read from resources in milliseconds and serves as both the torch-on limit and
     * the lockout period.
     */
    private final int overheatTimeout;//torch timeout before overheat happened

    public TorchSettingsController(CameraContext cameraContext,
                                   Setting<CameraControl.PhotoRequest.FlashMode> flashModeSetting,
                                   boolean inVideo,
                                   Scheduler scheduler) {
        // cameraContext must be assigned before setOverheating and resetTorchTimer run, because
        // both do nothing while it is null.
        this.cameraContext = cameraContext;
        this.sessionProvider = flashModeSetting;
        this.flashModeKey = inVideo ? "pref_camera_video_flashmode_key" : "pref_photo_video_flashmode_key";
        defaultFlashMode = cameraContext.getAndroidContext().getString(R.string.pref_camera_video_flashmode_default);
        overheatTimeout = cameraContext.getAndroidContext().getResources()
                .getInteger(R.integer.torch_overheat_timeout);

        // This clears any overheating flag left in the store before the timer starts.
        setOverheating(false);
        // If the flash mode is already TORCH at construction, the countdown starts at once instead
        // of waiting for a change. This works because the handler field initializer has already
        // run by this point.
        resetTorchTimer();
        // Every change restarts the full countdown. Leaving TORCH cancels the pending timeout, and
        // a change that keeps TORCH starts the count again from zero.
        delayedController = sessionProvider.addListener(() -> {
            onTimeout();
        }, scheduler);
    }

    /**
     * Flash mode callback, resets the torch timer.
     */
    private void onTimeout() {
        resetTorchTimer();
    }

    /**
     * Remove and send Message MSG_FLASH_TORCH_TIMEOUT if need;
     */
    private void resetTorchTimer() {

        // Removing the pending message first keeps at most one timeout queued.
        handler.removeMessages(1);
        //send delay Message only when in torch mode;
        if (cameraContext != null && sessionProvider.get() == CameraControl.PhotoRequest.FlashMode.TORCH ) {
            handler.sendEmptyMessageDelayed(1, overheatTimeout);
        }
    }

    @Override
    public void close() {
        if (delayedController != null) {
            delayedController.close();
            delayedController = null;
        }

        // Both pending messages are dropped first, so neither can dim buttons or change the flag
        // after close.
        handler.removeMessages(2);
        handler.removeMessages(1);

        if (torchController != null) {
            torchController.close();
            torchController = null;
        }

        if (overheatController != null) {
            overheatController.close();
            overheatController = null;
        }

        // This must run before cameraContext is cleared, because setOverheating needs the context
        // to reach the settings store.
        setOverheating(false);
        cameraContext = null;
    }

    /**
     * The handler runs on the main looper, so both messages are handled on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1://MSG_FLASH_TORCH_TIMEOUT
                    // After close clears the context, a late timeout is ignored.
                    if (cameraContext == null) {
                        return;
                    }
                    setOverheating(true);
                    showOverheatDialog();//pop up dialog when overheating
                    // The returned Releasable handles are closed in message 2 or in close, which
                    // ends the dimming.
                    torchController = cameraContext.getButtonManager().dimButton(ButtonManager.ButtonItem.TORCH);
                    overheatController = cameraContext.getButtonManager().dimButton(CinemaModule.FLASH_MODE_KEY);

                    cameraContext.getSettingsStore().set("default_scope", flashModeKey,
                            defaultFlashMode);

                    // The lockout lasts as long as the torch limit, because both use
                    // overheatTimeout.
                    handler.sendEmptyMessageDelayed(2,//MSG_FLASH_OVERHEATING_TIMEOUT
                            overheatTimeout);
                    break;
                case 2://MSG_FLASH_OVERHEATING_TIMEOUT
                    // This runs even if close has already cleared the context, in which case
                    // setOverheating returns early and only the handles are closed.
                    setOverheating(false);

                    if (torchController != null) {
                        torchController.close();
                        torchController = null;
                    }

                    if (overheatController != null) {
                        overheatController.close();
                        overheatController = null;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    //pop up dialog when overheating
    private void showOverheatDialog() {
        // The cast to Activity can fail; the catch turns any exception, that failure included,
        // into a logged error, so the rest of message 1 still runs.
        try {
            DisplayUtil.resizeDialogWidth(
                    new AlertDialog.Builder((Activity) cameraContext)
                            .setTitle(R.string.msg_device_overheat_title)
                            .setMessage(R.string.msg_device_overheat_message)
                            .setPositiveButton(R.string.alert_storage_dialog_ok, null)
                            .show(),
                    cameraContext.getResources());
        } catch (Exception err) {
            Log2.errorWithCause(logger, "Cannot pop up overheat dialog.", err);
        }
    }

    /**
     * This does nothing after close or when the store is null.
     */
    private void setOverheating(boolean flag) {
        if (cameraContext == null) {
            return;
        }
        final SettingsStore settingsStore = cameraContext.getSettingsStore();
        if (settingsStore != null) {
            settingsStore.set("default_scope",
                    "pref_is_overheating_key", flag);
        }
    }

}
