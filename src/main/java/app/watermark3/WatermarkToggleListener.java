/*
 * Handles the watermark switch in settings. Turning it on is refused with a dialog unless at least
 * one watermark part (handwriting image, personal message or device information) is enabled, and
 * any accepted change is saved to the shared watermark settings. A click passed to onClick, or the
 * dialog's set button, opens WatermarkActivity.
 */
package app.watermark3;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;

import com.android.camera.settings.SlipeSwitchPreference;
import com.android.camera.watermark.WatermarkActivity;
import com.hmdglobal.app.camera.R;

import app.camera.util.DisplayUtil;

import app.camera3.AppHolder;

import contract.WatermarkSettings;

public class WatermarkToggleListener implements SlipeSwitchPreference.CheckedListener {

    @Override
    public void onCheckedChanged(CompoundButton preference, boolean isChecked) {
        // Only changes made while the switch is pressed are handled; others leave the setting
        // untouched.
        if (!preference.isPressed()) {
            return;
        }
        WatermarkSettings s = AppHolder.getInstance().getWatermarkSettings();
        // Turning the switch on with none of the three parts enabled shows the dialog and flips
        // the switch back without calling setWatermarkEnabled, so the stored value is not changed;
        // turning it off is always saved.
        if (isChecked && !s.isHardwritingImageEnabled() && !s.isPersonalMessageEnabled() && !s.isDeviceInformationEnabled() ) {
            showWatermarkRequiredDialog(preference);
            preference.setChecked(false);
            return;
        }
        s.setWatermarkEnabled(isChecked);
    }

    @Override
    public void onClick(View widget) {
        startWatermarkActivity(widget);
    }

    private void startWatermarkActivity(View source) {
        Intent intent = new Intent(source.getContext(), WatermarkActivity.class);
        source.getContext().startActivity(intent);
    }

    private void onSetWatermarkClicked(CompoundButton preference, DialogInterface dialog, int which) {
        startWatermarkActivity(preference);
        dialog.dismiss();
    }

    private static void onCancelClicked(android.content.DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * The positive button opens the watermark screen and dismisses the dialog, and the negative
     * button only dismisses it. The width is adjusted on the dialog that show() returns.
     */
    private void showWatermarkRequiredDialog(CompoundButton preference) {
        AlertDialog dialog = new AlertDialog.Builder(preference.getContext())
                .setMessage(R.string.Set_the_watermark_first) // 提示文本
                .setPositiveButton(R.string.dialog_set, (clickedDialog, which) -> onSetWatermarkClicked(preference, clickedDialog, which)) // 前往设置
                .setNegativeButton(R.string.dialog_cancel, WatermarkToggleListener::onCancelClicked) // 取消操作
                .show();

        DisplayUtil.resizeDialogWidth(dialog, preference.getContext().getResources());
    }
}
