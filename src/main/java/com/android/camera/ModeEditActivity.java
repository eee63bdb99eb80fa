/*
 * Hosts the screen where the user rearranges capture modes between a main list and a more list.
 * onCreate builds the camera provider, mode model and controller, then creates the
 * SingleAlgoCaptureCommand presenter over the root view. The presenter calls back through the
 * RawCaptureCommand methods for haptics, toasts, context and the save, reset and leave actions.
 * Saving writes both lists as strings to the default shared preferences, and resetting removes
 * them. A normal launch ends by returning a result to the caller, while a launch with
 * launch_from_secure ends by starting CameraActivity in a new, cleared task.
 */
package com.android.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.android.camera.ui.modeedit.ModeEditRootView;
import com.android.camera.widget.ToastWrapper;
import com.hmdglobal.app.camera.R;

import logging.Log2;

import app.camera2.CameraException;
import app.camera2.CameraInfo;
import app.camera2.CameraProvider;

import camera.capture.CaptureModeSelector;
import camera.capture.CaptureModeSelectorFactory;

import controller.CameraController;
import app.camera.util.CameraEnvironment;
import app.camera.util.DisplayUtil;

import modeedit.ModeEditView;
import modeedit.ModeModel;
import modeedit.ModeModelImpl;
import modeedit.RawCaptureCommand;
import modeedit.SingleAlgoCaptureCommand;

public class ModeEditActivity extends Activity implements RawCaptureCommand {
    private static final Log2.LogTag tag = new Log2.LogTag("ModeEditActivity");
    private Context appContext;
    /**
     * Read once from the launching intent in onCreate. It decides whether finishing returns a
     * result or restarts the camera.
     */
    private boolean launchFromSecure = false;
    private ModeModel modeModel;
    private ModeEditRootView rootView;
    private SingleAlgoCaptureCommand modePresenter;
    /**
     * These are -1 unless a secure launch supplied them. They are passed back only when leaving
     * without saving or resetting.
     */
    private int sourceCameraId = -1;
    private int sourceModuleId = -1;
    private Vibrator vibrator;
    private ScreenBrightnessController screenBrightnessController;

    /**
     * Each list is stored as its toString() text. apply() writes asynchronously. Nothing happens
     * before the presenter exists.
     */
    private void saveModeListSetting() {
        if (this.modePresenter != null) {
            Log2.v(tag, "saveModeListSetting E");
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            String mainModeListString = this.modePresenter.getMainModeList().toString();
            String moreModeListString = this.modePresenter.getMoreModeList().toString();
            Log2.v(tag, "mainModeListString: " + mainModeListString + ", moreModeListString: " + moreModeListString);
            edit.putString("cached_main_mode_list", mainModeListString);
            edit.putString("cached_more_mode_list", moreModeListString);
            edit.apply();
            Log2.v(tag, "saveModeListSetting X");
        }
    }

    /**
     * Sets the caller's result and finishes. Only the non-secure paths reach this method.
     */
    private void handleEditResult(int resultCode) {
        Log2.v(tag, "handleEditResult: " + resultCode);
        setResult(resultCode);
        finish();
    }

    /**
     * This is the positive button of the leave dialog. It closes the dialog, then runs the exit
     * action built in onLeaveEdit.
     */
    private static void confirmLeave(Runnable runnable, DialogInterface dialog, int which) {
        dialog.dismiss();
        runnable.run();
    }

    private static void dismissLeaveDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Removing both cached lists drops the user's edit. A secure launch restarts the camera in its
     * default flow; otherwise it returns RESULT_OK.
     */
    private void confirmReset(DialogInterface dialog, int which) {
        dialog.dismiss();
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        edit.remove("cached_main_mode_list");
        edit.remove("cached_more_mode_list");
        edit.apply();
        if (this.launchFromSecure) {
            launchCameraActivity(true);
        } else {
            handleEditResult(RESULT_OK);
        }
    }

    private static void dismissResetDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * The lists are written before the result is set or the camera restarts.
     */
    private void confirmSave(DialogInterface dialog, int which) {
        dialog.dismiss();
        saveModeListSetting();
        // Unlike leaving with no changes, a saved edit from a secure launch restarts the camera
        // without the source ids.
        if (this.launchFromSecure) {
            launchCameraActivity(true);
        } else {
            handleEditResult(RESULT_OK);
        }
    }

    private static void dismissSaveDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * The camera starts in a fresh task. Only the non-default flow passes the source camera and
     * module back.
     */
    private void launchCameraActivity(boolean defaultFlow) {
        Intent intent = new Intent(this, CameraActivity.class);
        // CLEAR_TASK only works together with NEW_TASK, and it removes any activities already in
        // the target task before the camera starts.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (!defaultFlow) {
            intent.putExtra("launch_from_secure", true);
            intent.putExtra("source_camera_id", this.sourceCameraId);
            intent.putExtra("source_module_id", this.sourceModuleId);
            Log2.v(tag, "launchCameraActivity with mSourceCameraId = " + this.sourceCameraId + ", mSourceModuleId = " + this.sourceModuleId);
        } else {
            Log2.v(tag, "launchCameraActivity with default flow");
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void onSaveEdit() {
        boolean isModeListChanged = this.modePresenter.hasChanged();
        Log2.v(tag, "onSaveEdit: hasChanged = " + isModeListChanged);
        // Unchanged lists skip the dialog. Leaving from the secure flow returns to the source
        // camera and module; otherwise the result is RESULT_CANCELED.
        if (isModeListChanged) {
            // show() runs first, and the dialog it returns is passed to resizeDialogWidth, so the
            // resize applies to the visible dialog.
            DisplayUtil.resizeDialogWidth(new AlertDialog.Builder(this).setTitle(R.string.mode_eidt_save_title).setMessage(getResources().getString(R.string.mode_eidt_save_msg)).setPositiveButton(R.string.OK, (dialog, which) -> confirmSave(dialog, which)).setNegativeButton(R.string.dialog_cancel, (dialog, which) -> dismissSaveDialog(dialog, which)).show(), getResources());
        } else if (this.launchFromSecure) {
            launchCameraActivity(false);
        } else {
            handleEditResult(RESULT_CANCELED);
        }
    }

    @Override
    public ModeEditView getModeEditView() {
        return this.rootView;
    }

    @Override
    public void performHapticFeedback() {
        // This reads a local copy of the field, which onDestroy sets to null, so haptics stop
        // after destruction. The duration comes from a resource, and -1 selects the default
        // amplitude.
        Vibrator vibrator = this.vibrator;
        if (vibrator != null) {
            vibrator.vibrate(VibrationEffect.createOneShot(getResources().getInteger(R.integer.haptic_feedback_vibrate_duration), -1));
        }
    }

    @Override
    public SingleAlgoCaptureCommand getModePresenter() {
        return this.modePresenter;
    }

    @Override
    public void showToast(int textResId, int duration) {
        ToastWrapper.makeText(this.appContext, textResId, duration).show();
    }

    @Override
    public Context getAppContext() {
        return this.appContext;
    }

    @Override
    public void onResetToDefault() {
        Log2.v(tag, "onResetToDefault");
        DisplayUtil.resizeDialogWidth(new AlertDialog.Builder(this).setTitle(R.string.mode_eidt_reset_title).setMessage(getResources().getString(R.string.mode_eidt_reset_msg)).setPositiveButton(R.string.OK, (dialog, which) -> confirmReset(dialog, which)).setNegativeButton(R.string.dialog_cancel, (dialog, which) -> dismissResetDialog(dialog, which)).show(), getResources());
    }

    @Override
    public Resources getResources() {
        // Font scale and density are forced to DisplayUtil's values on every access, so system
        // font or display size settings do not change this screen. updateConfiguration runs only
        // when either value differs. For example, a fontScale of 1.3 against a DisplayUtil scale
        // of 1.0 triggers the rewrite, while matching values return the resources untouched.
        Resources res = super.getResources();
        if (!(res.getConfiguration().fontScale == DisplayUtil.getScale() && res.getConfiguration().densityDpi == DisplayUtil.getDefaultDisplayDensity())) {
            res.getConfiguration().fontScale = DisplayUtil.getScale();
            res.getConfiguration().densityDpi = DisplayUtil.getDefaultDisplayDensity();
            res.updateConfiguration(res.getConfiguration(), res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    public void onLeaveEdit() {
        // Both branches below share this exit action. A secure launch returns to the source camera
        // and module, and any other launch cancels.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (ModeEditActivity.this.launchFromSecure) {
                    ModeEditActivity.this.launchCameraActivity(false);
                } else {
                    ModeEditActivity.this.handleEditResult(RESULT_CANCELED);
                }
            }
        };
        boolean isModeListChanged = this.modePresenter.hasChanged();
        Log2.v(tag, "onLeaveEdit: hasChanged = " + isModeListChanged);
        // With changes pending, leaving waits for confirmation, and the cancel button keeps the
        // user in the editor. Without changes, the exit runs at once.
        if (isModeListChanged) {
            DisplayUtil.resizeDialogWidth(new AlertDialog.Builder(this).setTitle(R.string.mode_eidt_close_title).setMessage(getResources().getString(R.string.mode_eidt_close_msg)).setPositiveButton(R.string.OK, (dialog, which) -> confirmLeave(runnable, dialog, which)).setNegativeButton(R.string.dialog_cancel, (dialog, which) -> dismissLeaveDialog(dialog, which)).show(), getResources());
        } else {
            runnable.run();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.appContext = getApplicationContext();
        this.vibrator = CameraEnvironment.getInstance().getVibrator();
        setContentView(R.layout.activity_mode_edit);
        this.launchFromSecure = getIntent().getBooleanExtra("launch_from_secure", false);
        if (this.launchFromSecure) {
            this.sourceCameraId = getIntent().getIntExtra("source_camera_id", -1);
            this.sourceModuleId = getIntent().getIntExtra("source_module_id", -1);
        }
        Log2.v(tag, "onCreate: mLaunchFromSecure = " + this.launchFromSecure + ", mSourceCameraId = " + this.sourceCameraId + ", mSourceModuleId = " + this.sourceModuleId);
        CameraInfo cameraManager = null;
        // A provider failure is logged and rethrown as an unchecked exception, so the activity
        // cannot finish creating without a camera provider.
        try {
            cameraManager = CameraProvider.getInstance();
        } catch (CameraException e) {
            Log2.e(tag, "Creating camera manager failed.", e);
            RuntimeException exception = new RuntimeException("Creating camera manager failed.", e);
            throw exception;
        }
        CaptureModeSelector captureModeSelector = CaptureModeSelectorFactory.create(this.appContext.getContentResolver());
        this.modeModel = new ModeModelImpl(this.appContext);
        CameraController.initialize(this.appContext, (ModeModelImpl) this.modeModel, captureModeSelector, cameraManager, false);
        this.rootView = (ModeEditRootView) findViewById(R.id.mode_edit_root);
        // The root view gets this activity as its controller before the presenter is built over
        // it.
        this.rootView.setController(this);
        this.modePresenter = new SingleAlgoCaptureCommand(this, this.rootView);
        // The singleton is fetched only while the field is still null. From then on, onPause and
        // onResume drive it.
        if (this.screenBrightnessController == null) {
            Log2.v(tag, "init ScreenBrightnessController");
            this.screenBrightnessController = ScreenBrightnessController.getInstance();
        }
    }

    @Override
    protected void onDestroy() {
        Log2.v(tag, "onDestroy E");
        // The presenter is destroyed first. The vibrator and brightness references are then
        // dropped, so later haptic calls do nothing.
        SingleAlgoCaptureCommand singleAlgoCaptureCommand = this.modePresenter;
        if (singleAlgoCaptureCommand != null) {
            singleAlgoCaptureCommand.onDestroy();
        }
        this.vibrator = null;
        if (this.screenBrightnessController != null) {
            Log2.v(tag, "mScreenBrightnessController onDestroy set to null");
            this.screenBrightnessController = null;
        }
        Log2.v(tag, "onDestroy X");
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        // Back key on key up goes through onLeaveEdit so unsaved changes ask for confirmation;
        // other keys go to the default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyUp(keyCode, keyEvent);
        }
        // Returning true marks the back key as consumed, so the default back handling does not
        // also finish the activity.
        onLeaveEdit();
        return true;
    }

    @Override
    protected void onPause() {
        Log2.v(tag, "onPause E");
        // The presenter is paused before the brightness controller, and both before super.onPause.
        // onResume runs them in the same order, but only after super.onResume.
        SingleAlgoCaptureCommand singleAlgoCaptureCommand = this.modePresenter;
        if (singleAlgoCaptureCommand != null) {
            singleAlgoCaptureCommand.onPause();
        }
        ScreenBrightnessController brightnessController = this.screenBrightnessController;
        if (brightnessController != null) {
            Log2.v(tag, "mScreenBrightnessController onPause");
            brightnessController.onPause();
        }
        Log2.v(tag, "onPause X");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log2.v(tag, "onResume E");
        SingleAlgoCaptureCommand singleAlgoCaptureCommand = this.modePresenter;
        if (singleAlgoCaptureCommand != null) {
            singleAlgoCaptureCommand.onResume();
        }
        ScreenBrightnessController brightnessController = this.screenBrightnessController;
        if (brightnessController != null) {
            Log2.v(tag, "mScreenBrightnessController onResume");
            brightnessController.onResume(this);
        }
        Log2.v(tag, "onResume X");
    }

    @Override
    public ModeModel getModeModel() {
        return this.modeModel;
    }
}
