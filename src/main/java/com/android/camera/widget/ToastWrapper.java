/*
 * Thin holder around a platform Toast, created only through its static factories and exposing
 * gravity and show. Both factories end in makeTextFromCharSequence, which on newer API levels
 * swaps in an inflated custom layout carrying the same text.
 */
package com.android.camera.widget;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.hmdglobal.app.camera.R;

public class ToastWrapper {

    private Toast toast;

    /**
     * Private, so every instance wraps a toast built by makeTextFromCharSequence.
     */
    private ToastWrapper(Toast toast) {
        this.toast = toast;
    }

    public static ToastWrapper makeText(Context context, int resId, int duration) {
        // Resolves the string resource first; an unknown id makes getString throw.
        return makeTextFromCharSequence(context, context.getString(resId), duration);
    }

    public static ToastWrapper makeTextFromCharSequence(Context context, CharSequence text, int duration) {
        Toast toast;

        // On API levels above 33 the toast uses a custom text layout.
        if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.TIRAMISU) {
            // Inflated with no parent, since the toast holds the view once setView is called.
            View layout = LayoutInflater.from(context).inflate(R.layout.system_text_toast, null);
            TextView toastText = layout.findViewById(R.id.text);
            toastText.setText(text);

            // makeText still builds the toast and sets its duration; setView then replaces the
            // default view with the inflated layout.
            toast = Toast.makeText(context, text, duration);
            toast.setView(layout);
        } else {
            toast = Toast.makeText(context, text, duration);
        }

        return new ToastWrapper(toast);
    }

    public void setGravity(int gravity, int xOffset, int yOffset) {
        // Passes straight to the wrapped toast; call it before show.
        toast.setGravity(gravity, xOffset, yOffset);
    }

    public void show() {
        toast.show();
    }
}
