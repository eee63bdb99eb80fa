/*
 * Shows a live watermark preview in a square container laid over the camera preview. Four boolean
 * holders (panel visible, preview enabled, watermark ready, live preview available) and a size
 * holder carry the state. Their listeners, run through the shared Scheduler, call updateVisibility
 * and refreshWatermark. The container shows only when all four flags are true, and content is
 * built only when the last three are true and a size is known. Content is either a decoded image
 * or a WatermarkArtView, and each is reused while it still matches the settings.
 */
package com.android.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.camera.ui.OrientationSource;
import com.android.camera.ui.SelectionListener;
import com.android.camera.watermark.widget.WatermarkArtView;
import com.hmdglobal.app.camera.R;

import contract.WatermarkSettings;

import app.camera3.AppHolder;
import app.camera3.DialogManager;

import image.BaseSubscriber;
import image.ImageInfo;

import async.Scheduler;
import common.ValueHolder;

import app.watermark.WatermarkUtil;

public class WatermarkController implements OrientationSource.LayoutListener, SelectionListener {

    private FrameLayout previewContainer;
    private ImageView watermarkImage;
    private ValueHolder<Boolean> visibleFlag;
    private ValueHolder<Boolean> enabledFlag;
    private ValueHolder<Boolean> readyFlag;
    private ValueHolder<Boolean> availableFlag;
    private CaptureLayoutHelper listener;
    /**
     * displayRotation is the last rotation from onItemSelected. rotationOffset is the angle used
     * while locked: it starts at CLOCKWISE_270's degrees and then follows display rotations of 90
     * or 270.
     */
    private int displayRotation = 0;
    private int rotationOffset = 0;
    private boolean rotationLocked = false;
    private WatermarkArtView currentWatermark;
    /**
     * Side of the square container in pixels. It is 0 until the first valid layout, and
     * refreshWatermark draws nothing while it is 0.
     */
    private ValueHolder<Integer> sizeValue;

    BroadcastReceiver watermarkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A saved image clears the ImageView tag, so applyWatermarkData reloads even under the
            // same file name. Without an image view, the holders are re-read from the settings. A
            // removed image sets ready to false, which hides and clears the watermark.
            if ("com.hmdglobal.app.camera.watermark_image_saved".equals(intent.getAction())) {
                if (watermarkImage != null) {
                    watermarkImage.setTag(null);
                    refreshWatermark();
                } else {
                    syncWithCameraState();
                }
            } else if ("com.hmdglobal.app.camera.watermark_image_removed".equals(intent.getAction())) {
                readyFlag.update(Boolean.FALSE);
            }
        }
    };

    private Scheduler executor = Scheduler.getInstance();

    public WatermarkController(View root, CaptureLayoutHelper listener) {
        // The holders are created before the receiver is registered because the receiver and the
        // layout callbacks read them.
        initObservables();

        this.listener = listener;
        previewContainer = root.findViewById(R.id.watermark_preview_container);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.hmdglobal.app.camera.watermark_image_saved");
        filter.addAction("com.hmdglobal.app.camera.watermark_image_removed");
        // From API 31 the receiver is registered as not exported, so other apps cannot deliver
        // these actions to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            previewContainer.getContext().registerReceiver(watermarkReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            previewContainer.getContext().registerReceiver(watermarkReceiver, filter);
        }
    }

    private void refreshAfterPanelChange() {
        updateVisibility();
        refreshWatermark();
    }

    private void refreshAfterAvailableChange() {
        updateVisibility();
        refreshWatermark();
    }

    private void refreshAfterSizeChange() {
        // Dropping the cached views makes refreshWatermark rebuild them at the new size.
        if (watermarkImage != null) watermarkImage.setTag(null);
        currentWatermark = null;
        refreshWatermark();
    }

    private void updateVisibility() {
        if (previewContainer == null) return;

        boolean visible = visibleFlag.get()
                && enabledFlag.get() && readyFlag.get() && availableFlag.get();
        previewContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private boolean isValidRect(RectF rect) {
        // Only the width is checked: a null rect or a zero or NaN width is rejected, and the
        // height is not tested.
        return rect != null && rect.width() != 0 && !Float.isNaN(rect.width());
    }

    private void updateLayout(RectF rect) {
        if (previewContainer == null || !isValidRect(rect)) return;

        int rotation = rotationLocked ? rotationOffset : displayRotation;
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) previewContainer.getLayoutParams();
        // The container is a square sized to the shorter side, so a 1080x1440 rect gives 1080.
        // Updating sizeValue triggers refreshAfterSizeChange, which rebuilds the content at the
        // new size.
        int size = (int) Math.min(rect.width(), rect.height());
        if (sizeValue.get() != size) {
            sizeValue.update(size);
            params.width = size;
            params.height = size;
        }
        // At 0 or 90 degrees the square sits at the rect's bottom, otherwise at its top. With top
        // 200, bottom 1640 and size 1080, rotation 0 gives a margin of 560 and rotation 180 gives
        // 200. The container is then counter-rotated by the same angle.
        params.topMargin = (int) ((rotation != 0 && rotation != 90)
                ? rect.top : rect.bottom - size);
        previewContainer.setLayoutParams(params);
        previewContainer.setRotation(-rotation);
    }

    private void refreshWatermark() {
        if (!enabledFlag.get() || !readyFlag.get() || !availableFlag.get()) {
            clearWatermark();
            return;
        }
        if (sizeValue.get() == 0) return;

        WatermarkSettings settings = AppHolder.getInstance().getWatermarkSettings();
        boolean isTopSide = settings.isDeviceInformationEnabled();
        boolean isHorizontal = settings.isPersonalMessageEnabled();
        boolean isImageWatermark = settings.isHardwritingImageEnabled();

        // The image form takes priority; otherwise the overlay is built from the
        // device-information and personal-message flags.
        if (isImageWatermark) {
            applyWatermarkData(settings);
        } else {
            applyWatermarkOverlay(settings, isTopSide, isHorizontal);
        }
    }

    /**
     * Adds the watermark view on the preview container.
     */
    private void postWatermarkView(int type, boolean isTopSide, boolean isHorizontal,
                                   String logo, int sizePercent, String watermark) {
        if (previewContainer == null) return;
        // The view is created now but attached later through post; a null view means no watermark
        // is shown for that type.
        final WatermarkArtView view = WatermarkUtil.createWatermarkView(previewContainer.getContext(), type);
        if (view == null) return;

        previewContainer.post(
                () -> addWatermarkView(view, type, isTopSide, isHorizontal,
                logo, sizePercent, watermark));
    }

    private void loadWatermarkImage(String imagePath, final String filename) {
        WatermarkUtil.decodeBitmapAsync(imagePath, new BaseSubscriber<Bitmap>() {
            @Override
            protected void handleValue(Bitmap bitmap) {
                // The decoded bitmap is handed to the container's message queue, so the views are
                // changed there rather than in the decode callback.
                previewContainer.post(() -> showWatermark(filename, bitmap));
            }

            // call in UI thread
            private void showWatermark(String imageName, Bitmap bitmap) {
                // Any previous content is removed first. The new ImageView carries the file name
                // as its tag, which applyWatermarkData compares to skip reloading, and is laid out
                // with type -1 at the current size.
                clearWatermark();
                watermarkImage = new ImageView(previewContainer.getContext());
                watermarkImage.setTag(imageName);
                WatermarkUtil.layoutWatermarkView(watermarkImage, -1,
                        sizeValue.get());
                watermarkImage.setImageBitmap(bitmap);
                previewContainer.addView(watermarkImage);
            }
        });
    }

    private void applyWatermarkData(WatermarkSettings settings) {
        ImageInfo currentImage = settings.getHardwritingImage();
        if (currentImage == null) {
            clearWatermark();
            return;
        }

        String imagePath = currentImage.getPath();
        String filename = currentImage.getName();

        // Reloading is skipped when the shown image already has this file name; an empty path or
        // name always reloads.
        if (watermarkImage != null && !TextUtils.isEmpty(imagePath)
                && !TextUtils.isEmpty(filename) && filename.equals(watermarkImage.getTag())) {
            return;
        }
        loadWatermarkImage(imagePath, filename);
    }

    private void applyWatermarkOverlay(WatermarkSettings settings,
                                       boolean isTopSide, boolean isHorizontal) {
        String logo = settings.getPersonalMessageContent();
        int sizePercent = settings.getInformationType();
        String watermark = settings.getCustomizedInformationMessage();

        int type = WatermarkUtil.getWatermarkType(
                settings, isHorizontal, isTopSide, sizePercent);
        // A view whose tag equals the computed type is updated in place; any other case posts a
        // new view that replaces it.
        if (currentWatermark != null && (int) currentWatermark.getTag() == type) {
            currentWatermark.updateContent(
                    isTopSide, isHorizontal, logo, sizePercent, watermark);
        } else {
            postWatermarkView(type, isTopSide, isHorizontal,
                    logo, sizePercent, watermark);
        }
    }

    private void clearWatermark() {
        // Both references are dropped, so the next refresh builds fresh views instead of updating
        // removed ones.
        if (previewContainer != null) previewContainer.removeAllViews();
        currentWatermark = null;
        watermarkImage = null;
    }

    private void initObservables() {
        visibleFlag = new ValueHolder<>();
        visibleFlag.update(Boolean.FALSE);
        visibleFlag.addListener(this::onVisibleChanged, executor);

        enabledFlag = new ValueHolder<>();
        enabledFlag.update(Boolean.FALSE);
        enabledFlag.addListener(this::onEnabledChanged, executor);

        readyFlag = new ValueHolder<>();
        readyFlag.update(Boolean.FALSE);
        readyFlag.addListener(this::refreshAfterPanelChange, executor);

        availableFlag = new ValueHolder<>();
        availableFlag.update(Boolean.FALSE);
        availableFlag.addListener(this::refreshAfterAvailableChange, executor);

        sizeValue = new ValueHolder<>();
        sizeValue.update(0);
        sizeValue.addListener(this::refreshAfterSizeChange, executor);
    }

    private void addWatermarkView(WatermarkArtView view, int type,
                                  boolean isTopSide, boolean isHorizontal,
                                  String logo, int sizePercent, String watermark) {
        // Runs from the container's queue, and clearing first keeps at most one watermark view at
        // a time.
        clearWatermark();
        currentWatermark = view;
        WatermarkUtil.layoutWatermarkView(view, type, sizeValue.get());
        view.updateContent(isTopSide, isHorizontal, logo, sizePercent, watermark);
        previewContainer.addView(view);
    }

    private void onVisibleChanged() {
        updateVisibility();
    }

    private void onEnabledChanged() {
        updateVisibility();
        refreshWatermark();
    }

    public void unregisterWatermarkReceiver() {
        try {
            // Unregistering a receiver that is not registered throws, and that exception is
            // ignored here, so a second call has no effect.
            previewContainer.getContext().unregisterReceiver(watermarkReceiver);
        } catch (Exception e) {
            // Ignore
        }
    }

    public void hidePanel() {
        // The guards here and in showPanel and setPreviewEnabled update a holder only when its
        // value actually changes.
        if (visibleFlag.get()) visibleFlag.update(Boolean.FALSE);
    }

    public void syncWithCameraState() {
        WatermarkSettings settings = AppHolder.getInstance().getWatermarkSettings();
        // Ready follows the watermark-enabled setting, and available follows the live-preview
        // setting.
        readyFlag.update(settings.isWatermarkEnabled());
        availableFlag.update(settings.isLivePreviewEnabled());
    }

    public void showPanel() {
        if (!visibleFlag.get()) visibleFlag.update(Boolean.TRUE);
    }

    public void setPreviewEnabled(boolean enabled) {
        if (enabledFlag.get() != enabled) enabledFlag.update(enabled);
    }

    public void setRotationLocked(boolean lock) {
        if (rotationLocked != lock) {
            rotationLocked = lock;
            if (lock) {
                // On lock the offset starts at CLOCKWISE_270's degrees. onItemSelected then
                // reapplies the layout with the current display rotation, which can replace that
                // offset.
                rotationOffset = DialogManager.DialogState.CLOCKWISE_270.getDegrees();
            }
            onItemSelected(displayRotation, false);
        }
    }

    @Override
    public void onPreviewRectChanged(RectF rect) {
        if (!isValidRect(rect)) return;

        updateLayout(rect);
    }

    @Override
    public void onItemSelected(int rotation, boolean animated) {
        // The rotation is reduced below 360, so 450 becomes 90. While locked, only 90 or 270
        // updates the offset, so 0 or 180 keeps the last sideways angle. The layout then uses the
        // preview rect from the CaptureLayoutHelper.
        displayRotation = rotation % 360;
        if (rotationLocked && displayRotation % 180 != 0) {
            rotationOffset = displayRotation;
        }
        updateLayout(listener.getPreviewRect());
    }
}
