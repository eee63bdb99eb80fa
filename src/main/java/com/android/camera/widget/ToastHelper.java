/*
 * Static shortcuts that forward toast requests to the ToastManager singleton. Each picks one
 * manager method and, where needed, a position or duration. ToastPosition lists the places a toast
 * can appear, pairing each with a view id and a priority number passed along with the position.
 */
package com.android.camera.widget;

import com.android.camera.ToastManager;
import com.hmdglobal.app.camera.R;

import app.photo.BarCodeInfo;

import scene.SceneData;

/**
 * Static helpers that forward toast requests to the ToastManager instance.
 */
public class ToastHelper {

    /**
     * Same call as showStaticTopIndefinite except for the duration argument: 0 here, -1 there.
     */
    public static void showStaticTop(int stringId) {
        ToastManager.getInstance()
                .showHintToast(stringId, ToastPosition.STATIC_TOP,
                        0);
    }

    public static void showStaticTopIndefinite(int stringId) {
        ToastManager.getInstance().showHintToast(stringId,
                ToastPosition.STATIC_TOP, -1);
    }

    public static void showAt(int stringId, ToastPosition position) {
        // showToastAt is given no duration argument.
        ToastManager.getInstance().showToastAt(stringId, position);
    }

    /**
     * Equivalent to showAt with STATIC_TOP.
     */
    public static void showAtStaticTop(int stringId) {
        ToastManager.getInstance().showToastAt(stringId,
                ToastPosition.STATIC_TOP);
    }

    public static void showForDuration(int stringId, ToastPosition position, int duration) {
        ToastManager.getInstance().showHintToast(stringId, position, duration);
    }

    public static void showBanner(SceneData sceneData, int duration){
        // Forwards the scene data and duration to showIconToast, with no position.
        ToastManager.getInstance().showIconToast(sceneData, duration);
    }

    /**
     * @param title title of the toast
     * @param text text of the toast
     * @param duration duration of the toast
     */
    public static void showTitled(String title, String text, int duration){
        ToastManager.getInstance().showTextToast(title, text, duration);
    }

    public static void showNotice(BarCodeInfo barCodeInfo, int duration){
        ToastManager.getInstance().showToastMessage(barCodeInfo, duration);
    }

    public static void hideCurrent() {
        // hideCurrent, hideAll and clearAll each call a different manager method: dismissToast,
        // hideToast and clearToast.
        ToastManager.getInstance().dismissToast();
    }

    public static void hideAll() {
        ToastManager.getInstance().hideToast();
    }

    public static void clearAll() {
        ToastManager.getInstance().clearToast();
    }

    /**
     * MAJOR_TOP and MAJOR_TOP_HIGHLIGHT, and also TOP and TOP_HIGHLIGHT, share a view id and
     * priority, so they differ only as enum values. Priorities also repeat across different ids,
     * and CENTER carries -1.
     */
    public enum ToastPosition {
        STATIC_TOP(R.id.toast_static_top, 1),
        SCENE(R.id.toast_scene, 2),
        SCENE_ACTION_TIPS(R.id.toast_scene_action_tips, 6),
        SCENE_DEBUG(R.id.toast_scene_debug, 5),
        MAJOR_TOP(R.id.toast_major_top, 2),
        MAJOR_TOP_HIGHLIGHT(R.id.toast_major_top, 2),
        MINOR_TOP(R.id.toast_minor_top, 3),
        INFO_CARD(R.id.toast_info_card, 6),
        TOP(R.id.toast_top, 4),
        TOP_HIGHLIGHT(R.id.toast_top, 4),
        BOTTOM(R.id.toast_bottom, 6),
        CENTER(R.id.toast_center, -1),
        INFO_LABEL(R.id.toast_info_label, 5),
        EMPTY(R.id.toast_empty, 0);

        public final int viewId;
        public final int priority;

        ToastPosition(int viewId, int priority) {
            this.viewId = viewId;
            this.priority = priority;
        }

    }

}
