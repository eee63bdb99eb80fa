/*
 * Lazily created singleton that forwards toast requests to the ToastOverlay of a CameraContext it
 * holds weakly. setCameraActivity must run before any request has an effect. Each public method
 * looks the overlay up again and does nothing when it cannot be reached.
 */
package com.android.camera;

import com.android.camera.ui.ToastOverlay;
import com.android.camera.widget.ToastHelper;

import app.photo.BarCodeInfo;

import java.lang.ref.WeakReference;

import scene.SceneData;

import app.camera3.CameraContext;

public class ToastManager {

    /**
     * Created on the first getInstance call and then reused for every later call.
     */
    private static ToastManager sInstance;

    /**
     * Weak, so the manager does not keep the context reachable; null until setCameraActivity runs.
     */
    private WeakReference<CameraContext> activityRef;

    public static ToastManager getInstance() {
        if (null == sInstance) {
            sInstance = new ToastManager();
        }
        return sInstance;
    }

    /**
     * Returns null instead of throwing when no context was set, the context has been collected, or
     * any call in the chain fails, because every exception is caught.
     */
    private ToastOverlay getToastOverlay() {
        try {
            return activityRef.get().getCameraAppUI().getToastOverlay();
        } catch (Exception e) {
        }
        return  null;
    }

    /**
     * Registers the listener with the overlay; updateToast removes it again.
     */
    public void showToast(StateListener listener) {
        ToastOverlay toastOverlay = getToastOverlay();
        if (null != toastOverlay) {
            toastOverlay.addOverlayListener(listener);
        }
    }

    public void showToastMessage(BarCodeInfo info, int msgType) {
        ToastOverlay toastOverlay = getToastOverlay();
        if (null != toastOverlay) {
            toastOverlay.showBarCodeCardAsync(info, msgType);
        }
    }

    public void showTextToast(String title, String description, int msgType) {
        ToastOverlay toastOverlay = getToastOverlay();
        if (null != toastOverlay) {
            toastOverlay.showInfoLabelAsync(title, description, msgType);
        }
    }

    public void showIconToast(SceneData sceneData, int msgType) {
        ToastOverlay toastOverlay = getToastOverlay();
        if (null != toastOverlay) {
            toastOverlay.showSceneData(sceneData, msgType);
        }
    }

    /**
     * After the null check the overlay is looked up a second time through the context.
     */
    public void showHintToast(int stringResId, ToastHelper.ToastPosition position, int msgType) {
        if (null != getToastOverlay()) {
            activityRef.get().getCameraAppUI().getToastOverlay().showTextAsync(stringResId, position, msgType);
        }
    }

    public void hideToast() {
        ToastOverlay toastOverlay = getToastOverlay();
        if (null != toastOverlay) {
            toastOverlay.closeInfoCard();
        }
    }

    public void updateToast(StateListener listener) {
        ToastOverlay toastOverlay = getToastOverlay();
        if (null != toastOverlay) {
            toastOverlay.removeOverlayListener(listener);
        }
    }

    public void clearToast() {
        ToastOverlay toastOverlay = getToastOverlay();
        if (null != toastOverlay) {
            toastOverlay.hideInfoLabelAsync();
        }
    }

    public void dismissToast() {
        ToastOverlay toastOverlay = getToastOverlay();
        if (null != toastOverlay) {
            toastOverlay.hideSceneSlots();
        }
    }

    /**
     * Forwards the slot and position to the overlay's dismissSlotAsync.
     */
    public void showToastAt(int slotIndex, ToastHelper.ToastPosition position) {
        ToastOverlay toastOverlay = getToastOverlay();
        if (null != toastOverlay) {
            toastOverlay.dismissSlotAsync(slotIndex, position);
        }
    }

    /**
     * Replaces any earlier context, so only the newest one receives later requests.
     */
    public void setCameraActivity(CameraContext activity) {
        activityRef = new WeakReference<>(activity);
    }
}
