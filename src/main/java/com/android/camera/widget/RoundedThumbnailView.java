package com.android.camera.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.android.camera.UriUtil;
import com.android.camera.ui.RotateImageView;

/**
 * The round thumbnail of the last saved item, beside the shutter. A tap on it opens the item.
 */
public class RoundedThumbnailView extends ImageView {
    /** Hears taps on the thumbnail. */
    public interface Callback {
        void onThumbnailClicked();
    }

    private static final long REVEAL_DURATION_MS = 300;

    private Callback callback;
    private Uri currentUri = UriUtil.EMPTY_URI;

    public RoundedThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            if (callback != null) {
                callback.onThumbnailClicked();
            }
        });
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Shows the middle square of the bitmap of the item at the uri, turned upright by its
     * orientation. Returns false when nothing is shown: no bitmap, or the same item already shown.
     */
    public boolean updateThumbnail(Uri uri, Bitmap bitmap, int orientation, long loadDurationMs) {
        if (bitmap == null || UriUtil.isSameUri(uri, currentUri)) {
            return false;
        }
        Matrix rotation = new Matrix();
        rotation.postRotate(orientation);
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2,
                side, side, rotation, true);
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        drawable.setCircular(true);
        setImageDrawable(drawable);
        currentUri = uri == null ? UriUtil.EMPTY_URI : uri;
        return true;
    }

    /** The thumbnail's item is the first uri, or the second one when there is no first. */
    public void setUris(Uri uri, Uri secondUri) {
        Uri shown = uri != null ? uri : secondUri;
        currentUri = shown == null ? UriUtil.EMPTY_URI : shown;
    }

    public Uri getCurrentUri() {
        return currentUri;
    }

    /** Grows the thumbnail from nothing, announcing the new item. */
    public void startRevealAnimation(String accessibilityString) {
        setVisibility(View.VISIBLE);
        setScaleX(0f);
        setScaleY(0f);
        animate().scaleX(1f).scaleY(1f).setDuration(REVEAL_DURATION_MS).start();
        if (accessibilityString != null) {
            setContentDescription(accessibilityString);
            announceForAccessibility(accessibilityString);
        }
    }

    /** Keeps the picture upright while the device turns. */
    public void setThumbnailRotation(int rotation) {
        setRotation(-rotation);
    }

    public void setLockedFolderIndicatorVisible(boolean visible, RotateImageView indicator) {
        if (indicator != null) {
            indicator.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
