/*
 * Plays the view's background as an animated vector hint 1.5 s after setup and hides it again on
 * request. The constructor calls initBackground, which keeps the background only when it is an
 * AnimatedVectorDrawable and then schedules the start. The view stays GONE until startAnimation
 * runs. stopAnimation removes the pending start, stops the drawable and hides the view.
 */
package com.android.camera.ui.moresettings;

import android.content.Context;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class MoreSettingsPromptView extends androidx.appcompat.widget.AppCompatImageView {

    private AnimatedVectorDrawable animationDrawable;
    private Handler handler;
    private Runnable startRunnable;

    public MoreSettingsPromptView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBackground();
    }

    private void startAnimation() {
        if (animationDrawable != null) {
            setVisibility(View.VISIBLE);
            animationDrawable.start();
        }
    }

    public void scheduleStart() {
        // The handler and runnable are created once and reused, so removeCallbacks can match the
        // runnable posted here; each call posts it again.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        if (startRunnable == null) {
            startRunnable = this::startAnimation;
        }
        handler.postDelayed(startRunnable, 1500);
    }

    public void stopAnimation() {
        if (handler != null && startRunnable != null) {
            handler.removeCallbacks(startRunnable);
            // Dropping both means the next scheduleStart builds fresh ones.
            handler = null;
            startRunnable = null;
        }
        if (animationDrawable != null) {
            animationDrawable.stop();
        }
        setVisibility(View.GONE);
    }

    public void initBackground() {
        Drawable drawable = getBackground();
        if (drawable instanceof AnimatedVectorDrawable) {
            animationDrawable = (AnimatedVectorDrawable) drawable;
            scheduleStart();
        }
        // Hidden whatever the background type, so a non-animated background is never made visible
        // by this class.
        setVisibility(View.GONE);
    }
}
