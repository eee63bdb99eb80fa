/*
 * DialogFragment that hosts a Dialog built by the caller and forwards its cancellation to an
 * optional listener. newInstance stores the dialog and the listener in fields, onCreateDialog
 * hands that dialog to the framework, and onCancel relays cancellation to the listener.
 */
package app.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import gms.client.Checks;

/**
 * DialogFragment that shows a given dialog.
 */
public class ErrorDialogFragment extends DialogFragment {
    private Dialog dialog = null;
    private DialogInterface.OnCancelListener cancelListener = null;
    private Dialog fallbackDialog;

    public ErrorDialogFragment() {
    }

    public static ErrorDialogFragment newInstance(Dialog dialog, DialogInterface.OnCancelListener listener) {
        ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
        Dialog checkedDialog = Checks.checkNotNull(dialog, "Cannot display null dialog");
        // Clears the listeners already on the dialog, so cancellation reaches the caller through
        // this fragment's onCancel and not through a handler set elsewhere.
        checkedDialog.setOnCancelListener(null);
        checkedDialog.setOnDismissListener(null);
        errorDialogFragment.dialog = checkedDialog;
        if (listener != null) {
            errorDialogFragment.cancelListener = listener;
        }
        return errorDialogFragment;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (this.cancelListener != null) {
            this.cancelListener.onCancel(dialogInterface);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        if (this.dialog != null) {
            return this.dialog;
        }
        // Reached when dialog is null, as after the fragment is recreated through the no-arg
        // constructor. Showing is turned off, and an empty AlertDialog is built once and then
        // reused.
        setShowsDialog(false);
        if (this.fallbackDialog == null) {
            this.fallbackDialog = new AlertDialog.Builder(Checks.checkContext(getActivity())).create();
        }
        return this.fallbackDialog;
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        super.show(fragmentManager, tag);
    }
}
