package com.android.camera;

import android.animation.ValueAnimator;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.hmdglobal.app.camera.R;

import logging.Log2;

import java.util.ArrayList;

import app.camera.util.CameraUtil;
import app.camera.util.ImageSize;

public class ColorBallHelper {
    @SuppressWarnings("unused")
    private static final Log2.LogTag LOG = new Log2.LogTag("CaptureModuleUtil");

    private static final int IMAGE_FRAME_MAX_HEIGHT = 1080;


    /**
     * @param sizes the sizes to choose from.
     * @param targetRatio the wanted aspect ratio.
     * @param threshold the allowed ratio difference.
     * @return the size chosen among those no higher than
     *         {@link #IMAGE_FRAME_MAX_HEIGHT}, or null if there is none.
     */
    public static ImageSize pickSize(ImageSize[] sizes, double targetRatio, Double threshold) {
        // The first pass only counts the matching sizes, so the list is allocated at its exact
        // capacity.
        int count = 0;
        for (ImageSize size : sizes) {
            if (size.getHeight() <= IMAGE_FRAME_MAX_HEIGHT) {
                count++;
            }
        }
        ArrayList<ImageSize> supported = new ArrayList<>(count);

        for (ImageSize size : sizes) {
            if (size.getHeight() <= IMAGE_FRAME_MAX_HEIGHT) {
                // Only sizes up to 1080 high are considered. The index returned below refers to
                // this filtered list, not to sizes.
                supported.add(new ImageSize(size.getWidth(), size.getHeight()));
            }
        }

        int index = CameraUtil.getOptimalSizeIndex(supported, targetRatio, threshold);

        // -1 means no candidate matched the ratio within the threshold, so null is returned.
        if (index == -1) {
            return null;
        }
        ImageSize target = supported.get(index);

        // The original element with the same dimensions is returned, so the caller gets its own
        // instance rather than the copy.
        for (ImageSize size : sizes) {
            if (size.getWidth() == target.getWidth() && size.getHeight() == target.getHeight()) {
                return size;
            }
        }
        return null;
    }

    public static void applyImageTint(ImageView imageView, int colorValue, boolean enabled) {
        // colorValue here is a color resource id. applyColorFilter expects a resolved color.
        int tintColor = ContextCompat.getColor(imageView.getContext(), colorValue);
        applyColorFilter(imageView, tintColor, enabled);
    }

    /**
     * Restyles a mode option icon for the current mode (a camera_modes number). In the video
     * style the icon is drawn in the foreground item colour; otherwise its own colours show.
     */
    public static void updateColor(ImageView imageView, int modeIndex, boolean videoStyle) {
        applyImageTint(imageView, R.color.camera_foreground_item_color, videoStyle);
    }

    /**
     * Shows progress on an indicator through its drawable level (0 to 10000), animated from the
     * current level or set at once.
     */
    public static void setLevel(ImageView imageView, int level, boolean animate) {
        Drawable drawable = imageView.getDrawable();
        if (!animate || drawable == null) {
            imageView.setImageLevel(level);
            return;
        }
        ValueAnimator animator = ValueAnimator.ofInt(drawable.getLevel(), level);
        animator.addUpdateListener(animation -> imageView.setImageLevel((int) animation.getAnimatedValue()));
        animator.start();
    }

    public static void applyColorFilter(ImageView imageView, int colorValue, boolean enabled) {
        if (imageView == null) {
            return;
        }
        if (enabled) {
            // SRC_IN keeps the image's alpha and replaces its color with the tint.
            imageView.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
        } else {
            imageView.setColorFilter(null);
        }
    }

    public static void applyTextTint(TextView textView, int colorValue, boolean enabled) {
        if (textView == null) {
            return;
        }
        if (enabled) {
            textView.setTextColor(colorValue);
        } else {
            // When disabled, the text falls back to mode_text_selected and the drawable filters
            // are cleared.
            textView.setTextColor(textView.getResources().getColor(R.color.mode_text_selected, null));
        }
        Drawable[] compoundDrawables = textView.getCompoundDrawables();
        for (Drawable drawable : compoundDrawables) {
            // Compound drawable slots with no drawable are null and are skipped.
            if (drawable == null) {
                continue;
            }
            if (enabled) {
                drawable.setColorFilter(new PorterDuffColorFilter(colorValue, PorterDuff.Mode.SRC_IN));
            } else {
                drawable.setColorFilter(null);
            }
        }
    }
}
