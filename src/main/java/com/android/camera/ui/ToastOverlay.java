/*
 * Shows transient camera toasts as child views, one per ToastHelper.ToastPosition slot, and
 * places, stacks and fades them. Public entry points post their work to the UI thread. There the
 * matching *Now method finds or inflates the slot's view, cancels any pending fade, records a
 * token in slotStates and starts a fade-out animator kept in the view's tag. slotStates is the
 * shared record of live slots: it drives dismissal by token, the stacking offsets computed during
 * layout, and the priority-group rules that hide or restore competing toasts. Layout branches on
 * orientation, and setCaptureLayoutHelper must run before the first measure because onMeasure
 * reads it.
 */
package com.android.camera.ui;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.camera.CaptureLayoutHelper;
import com.android.camera.StateListener;
import com.hmdglobal.app.camera.R;

import app.photo.BarCodeInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.android.camera.widget.ToastHelper;

import barcode.BarCode;
import scan.BarCodeClickListener;
import scan.SceneDataClickListener;
import scene.SceneData;

public class ToastOverlay extends FrameLayout {
    /**
     * Live slots mapped to a token: 0 for card, label and scene toasts, and the text resource id
     * for text toasts. Loops over keySet remove entries while iterating, which this map's weakly
     * consistent iterators allow without throwing.
     */
    private final ConcurrentHashMap<ToastHelper.ToastPosition, Integer> slotStates = new ConcurrentHashMap<ToastHelper.ToastPosition, Integer>();
    /**
     * Bottom overlaps reported by callers under their own keys; only the largest is used, cached
     * in bottomOverlap.
     */
    private final HashMap<Integer, Integer> bottomOverlaps = new HashMap<>();

    private int bottomOverlap = 0;
    /**
     * Recomputed in every onMeasure: the helper's offset plus the toast bottom margin.
     */
    private int bottomOffset = 0;
    private CaptureLayoutHelper captureLayoutHelper;
    /**
     * Photo mode index read from resources. In landscape, any modeIndex other than this or -1
     * centres toasts on the preview instead of between the bars.
     */
    private int defaultMode = 0;
    private SceneDataClickListener sceneDataListener;
    private BarCodeClickListener barCodeListener;
    /**
     * Degrees; children are rotated by its negative, and layout and margins test it modulo 180 and
     * 360.
     */
    private int orientation;
    /**
     * Guarded by its own monitor. Notifications run on a copy, so a listener may add or remove
     * listeners while it is being called.
     */
    private final List<StateListener> overlayListeners = new ArrayList<StateListener>();
    private int modeIndex;
    /**
     * Top bar bottom plus the toast top margin, recomputed in every onMeasure.
     */
    private int topOffset = 0;

    /**
     * Reads the photo mode index at construction; captureLayoutHelper still has to be supplied
     * before measurement.
     */
    public ToastOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaultMode(context);
    }

    /**
     * Linear scan over the enum. An id that matches no slot falls back to TOP, so such a child is
     * laid out and removed as a TOP toast.
     */
    private ToastHelper.ToastPosition findSlotById(int viewId) {
        for (ToastHelper.ToastPosition el : ToastHelper.ToastPosition.values()) {
            if (el.viewId == viewId) {
                return el;
            }
        }
        return ToastHelper.ToastPosition.TOP;
    }

    private void initDefaultMode(Context context) {
        modeIndex = defaultMode = context.getResources().getInteger(R.integer.camera_mode_photo);
    }

    /**
     * Callers treat durations 0 and -5 as requests to fade an already shown view: when no view
     * exists they return without creating one. See createFadeOutAnimator for how each duration is
     * applied.
     */
    private boolean isSilentRequest(int duration) {
        return (duration == 0 || duration == -5);
    }

    /**
     * These wrappers run on the UI thread from the lambdas posted by the public methods.
     */
    private void showBarCodeCard(BarCodeInfo barCodeInfo, int duration) {
        showBarCodeCardNow(barCodeInfo, duration);
    }

    private void showInfoLabelDeferred(String infoText, String infoTextEnd, int duration) {
        showInfoLabelNow(infoText, infoTextEnd, duration);
    }

    private void showSceneDeferred(SceneData sceneData, int duration) {
        showSceneNow(sceneData, duration);
    }

    /**
     * Token 0 dismisses the slot whatever token it holds.
     */
    private void hideScene() {
        dismissSlotNow(0, ToastHelper.ToastPosition.SCENE);
    }

    private void showDebugScene(SceneData sceneData) {
        showSceneDebugNow(sceneData);
    }

    /**
     * Action tips always get a 10 second delay before fading, whatever duration showSceneData
     * received.
     */
    private void showSceneActionTipsDeferred(SceneData sceneData) {
        showSceneActionTipsNow(sceneData, 10);
    }

    private void showTextDeferred(int showMs, ToastHelper.ToastPosition slot, int duration) {
        showTextNow(showMs, slot, duration);
    }

    private void hideInfoCard() {
        dismissSlotNow(0, ToastHelper.ToastPosition.INFO_CARD);
    }

    private void hideInfoLabel() {
        dismissSlotNow(0, ToastHelper.ToastPosition.INFO_LABEL);
    }

    private void hideSceneView() {
        dismissSlotNow(0, ToastHelper.ToastPosition.SCENE);
    }

    private void hideSceneActionTips() {
        dismissSlotNow(0, ToastHelper.ToastPosition.SCENE_ACTION_TIPS);
    }

    private void hideSceneDebug() {
        dismissSlotNow(0, ToastHelper.ToastPosition.SCENE_DEBUG);
    }

    /**
     * Token 0 dismisses unconditionally; a non-zero token dismisses only if the slot still holds
     * that token.
     */
    private void dismissSlotDeferred(int token, ToastHelper.ToastPosition slot) {
        dismissSlotNow(token, slot);
    }

    /**
     * Landscape placement. Children are rotated by -orientation about their centre, so a view laid
     * out childWidth wide covers only childHeight across the screen. left = visualLeft -
     * childWidth/2 + childHeight/2 converts a wanted visual left edge. Example: width 300, height
     * 60 and visual left 0 give left -120, centre 30 and a visible span of 0 to 60.
     */
    private void layoutSlotLandscape(int l, int t, int r, int b, View view, ToastHelper.ToastPosition slot,
                                     int childWidth, int childHeight) {
        RectF previewRect = captureLayoutHelper.getPreviewRect();
        RectF fullRect = captureLayoutHelper.getFullRect();
        RectF extraRect = captureLayoutHelper.getTopBarRect();
        RectF topRect = captureLayoutHelper.getBottomBarRect();
        // Midpoint between extraRect's bottom (the helper's top bar) and topRect's top (its bottom
        // bar), less the child height, relative to t. Example: bars at 100 and 1900, child 60
        // high, t 0: (int)(2000 - 60) / 2 = 970.
        float extraTopOffset = (extraRect.bottom + topRect.top);
        int centerY = (int) (extraTopOffset - childHeight) / 2;
        int verticalCenter = centerY - t;

        // Outside the photo mode the child is centred on the preview rectangle instead; modeIndex
        // -1 keeps the between-bars centre.
        if ((modeIndex != -1) && (modeIndex != defaultMode)) {
            verticalCenter = (int) (previewRect.bottom + previewRect.top - childHeight) / 2;
            verticalCenter -= t;
        }

        // Gaps between the preview and the full rect on each side, so toasts pinned to an edge
        // stay over the preview.
        int leftMargin = (int) (previewRect.left - fullRect.left);
        int rightMargin = (int) (fullRect.right - previewRect.right);

        switch (slot) {
            case SCENE_DEBUG:
            case MINOR_TOP:
            case TOP:
            case INFO_LABEL: {
                // Top-group toasts stack along the screen's horizontal axis by the heights of
                // visible lower-priority toasts, because the rotation turns height into on-screen
                // width. The stack starts at 0 here, not topOffset.
                int offset = sumHeightBelowGroup(slot.priority, 0);
                // Only an orientation of exactly 90 modulo 360 pins to the left edge; every other
                // landscape value takes the right-edge branch.
                if (orientation % 360 == 90) {
                    offset = -(childWidth / 2) + (childHeight / 2) + offset;
                    int left = offset + leftMargin;
                    view.layout(left, verticalCenter, left + childWidth, verticalCenter + childHeight);
                } else {
                    // Right-edge pin: the visual right edge, left + childWidth/2 + childHeight/2,
                    // equals r - l - stack - rightMargin.
                    offset = r - l - childWidth / 2 - (childHeight / 2) - offset;
                    int left = offset - rightMargin;
                    view.layout(left, verticalCenter, left + childWidth, verticalCenter + childHeight);
                }
                break;
            }
            case SCENE_ACTION_TIPS: {
                // Action tips sit on the edge opposite the top group, inset by an extra landscape
                // margin.
                int bottomMargin = getResources().getDimensionPixelSize(R.dimen.toast_scene_landscape_bottom_margin);
                if (orientation % 360 == 90) {
                    int offset = r - l - childWidth / 2 - (childHeight / 2) - rightMargin - bottomMargin;
                    int left = offset;
                    view.layout(left, verticalCenter, left + childWidth, verticalCenter + childHeight);
                } else {
                    int offset = -childWidth / 2 + (childHeight / 2) + leftMargin + bottomMargin;
                    int left = offset;
                    view.layout(left, verticalCenter, left + childWidth, verticalCenter + childHeight);
                }
                break;
            }
            // Rotation about the centre leaves the centre fixed, so no width/height correction is
            // needed.
            case CENTER: {
                int offset = (r - l - childWidth) / 2;
                view.layout(offset, verticalCenter, offset + childWidth, verticalCenter + childHeight);
                break;
            }
            // Info card and bottom toasts use the same edge as the action tips, without the extra
            // margin.
            case INFO_CARD:
            case BOTTOM: {
                if (orientation % 360 == 90) {
                    int offset = r - l - childWidth / 2 - (childHeight / 2) - rightMargin;
                    int left = offset;
                    view.layout(left, verticalCenter, left + childWidth, verticalCenter + childHeight);
                } else {
                    int offset = -(childWidth / 2) + (childHeight / 2) + leftMargin;
                    int left = offset;
                    view.layout(left, verticalCenter, left + childWidth, verticalCenter + childHeight);
                }
                break;
            }
            // Other slots use the top group's edge, starting at the edge margin without stacking.
            default: {
                if (orientation % 360 == 90) {
                    int offset = -(childWidth / 2) + (childHeight / 2) + leftMargin;
                    int left = offset;
                    view.layout(left, verticalCenter, left + childWidth, verticalCenter + childHeight);
                } else {
                    int offset = r - l - childWidth / 2 - (childHeight / 2) - rightMargin;
                    int left = offset;
                    view.layout(left, verticalCenter, left + childWidth, verticalCenter + childHeight);
                }
                break;
            }
        }
    }

    /**
     * Portrait placement: every child is centred horizontally, and the slot chooses the vertical
     * position.
     */
    private void layoutSlot(int l, int t, int r, int b, View view, ToastHelper.ToastPosition slot,
                            int childWidth, int childHeight) {
        int leftMargin = (r - l - childWidth) / 2;
        switch (slot) {
            case SCENE_DEBUG:
            case MINOR_TOP:
            case TOP:
            case INFO_LABEL: {
                // Top-group toasts start below the top bar and move down by the measured heights
                // of visible lower-priority toasts. Example: topOffset 100 and one visible
                // priority-1 toast 40 high put a priority-2 toast at 140.
                int offset = sumHeightBelowGroup(slot.priority, topOffset);
                view.layout(leftMargin, offset, leftMargin + childWidth, offset + childHeight);
                break;
            }
            case INFO_CARD: {
                // The info card sits above bottomOffset plus its own margin and ignores
                // bottomOverlap.
                int bottomMargin = getResources().getDimensionPixelSize(R.dimen.info_card_portrait_bottom_margin_bottom);
                int offset = b - t - childHeight - bottomOffset - bottomMargin;
                view.layout(leftMargin, offset, leftMargin + childWidth, offset + childHeight);
                break;
            }
            case SCENE_ACTION_TIPS:
            case BOTTOM: {
                // Raised by the larger of the reported overlap (less the helper offset) and a
                // minimum margin; see getBottomOverlap.
                int offset = b - t - childHeight - bottomOffset - getBottomOverlap();
                view.layout(leftMargin, offset, leftMargin + childWidth, offset + childHeight);
                break;
            }
            case CENTER: {
                int offset = (b - t - childHeight) / 2;
                view.layout(leftMargin, offset, leftMargin + childWidth, offset + childHeight);
                break;
            }
            default: {
                // Remaining slots sit directly at topOffset with no stacking.
                int offset = topOffset;
                view.layout(leftMargin, offset, leftMargin + childWidth, offset + childHeight);
                break;
            }
        }
    }

    /**
     * Shows or refreshes the single bar-code card. An existing card is rebound to the new data and
     * its pending fade cancelled. Listeners hear true after every show that reaches the end.
     */
    private void showBarCodeCardNow(final BarCodeInfo barCodeInfo, int duration) {
        ToastHelper.ToastPosition slot = ToastHelper.ToastPosition.INFO_CARD;
        slotStates.put(slot, 0);
        View view = findViewById(slot.viewId);

        if (view == null) {
            if (isSilentRequest(duration)) {
                return;
            }

            view = createBarCodeCard(barCodeInfo);
            addView(view);
        } else {
            ((BarCodeCardView) view).bindBarCode(getContext(), barCodeInfo);

            // The tag holds the pending fade. Nulling it before cancel matters because cancel also
            // fires onAnimationEnd, which then sees a different tag and leaves the view in place.
            Animator hideAnim = (Animator) view.getTag();
            if (hideAnim != null) {
                view.setTag(null);
                hideAnim.cancel();
            }
            // Restores full opacity in case the fade had already begun.
            view.setAlpha(1);
        }

        // Rebound on each show so a click reports the latest barCodeInfo, not the one from when
        // the card was first created.
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (barCodeListener != null) {
                    barCodeListener.onBarCodeClick((BarCode) barCodeInfo.barCode);
                }
            }
        });

        ((BarCodeCardView) view).setCloseListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeInfoCard();
            }
        });

        // The animator is created before the rival clears and started last; the clears only act
        // for priority 2 and 6 slots.
        Animator hideAnim = createFadeOutAnimator(view, duration);
        clearGroupTwoRivals(slot, true);
        clearGroupSixRivals(slot, true);

        if (hideAnim != null) {
            hideAnim.start();
        }

        // Copied under the lock and called outside it.
        List<StateListener> listeners;
        synchronized (overlayListeners) {
            listeners = new ArrayList<StateListener>(overlayListeners);
        }
        if (!listeners.isEmpty()) {
            for (StateListener listener : listeners) {
                listener.onStateChanged(true);
            }
        }
    }

    private void showInfoLabelNow(String infoText, String infoTextEnd, int duration) {
        ToastHelper.ToastPosition slot = ToastHelper.ToastPosition.INFO_LABEL;
        slotStates.put(slot, 0);

        View view = findViewById(slot.viewId);
        if (view == null) {
            if (isSilentRequest(duration)) {
                return;
            }

            view = createSlotView(slot);
            addView(view);
        } else {
            // A silent request for a label that is already fading returns, leaving the fade in
            // progress untouched.
            if (isSilentRequest(duration) && view.getAlpha() < 1) {
                return;
            }

            Animator hideAnim = (Animator) view.getTag();
            if (hideAnim != null) {
                view.setTag(null);
                hideAnim.cancel();
            }

            view.setAlpha(1);
        }

        Animator hideAnim = createFadeOutAnimator(view, duration);

        // An empty infoText keeps the labels already shown.
        if (!TextUtils.isEmpty(infoText) && (view instanceof InfoLabelView)) {
            ((InfoLabelView) view).setLabels(infoText, infoTextEnd);
        }

        if (null != hideAnim) {
            hideAnim.start();
        }
    }

    private void showSceneActionTipsNow(final SceneData sceneData, int duration) {
        // The literal "-1" in either tips field means no tips for this scene, so the slot is
        // dismissed instead of shown.
        if( "-1".equals(sceneData.tipsLabelName) || "-1".equals(sceneData.tipsIconName)) {
            dismissSlotNow(0, ToastHelper.ToastPosition.SCENE_ACTION_TIPS);
            return;
        }

        ToastHelper.ToastPosition slot = ToastHelper.ToastPosition.SCENE_ACTION_TIPS;
        slotStates.put(slot, 0);


        View view = findViewById(slot.viewId);

        if (view == null) {
            if (isSilentRequest(duration)) {
                return;
            }

            view = createSceneActionTips(sceneData);
            addView(view);
        } else {
            ((SceneActionTipsView) view).setSceneData(sceneData);

            Animator hideAnim = (Animator) view.getTag();
            if (hideAnim != null) {
                view.setTag(null);
                hideAnim.cancel();
            }
            view.setAlpha(1);
        }

        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sceneDataListener != null) {
                    sceneDataListener.onSceneDataClick(sceneData);
                }
            }
        });

        Animator hideAnim = createFadeOutAnimator(view, duration);
        clearGroupTwoRivals(slot, true);
        clearGroupSixRivals(slot, true);

        if (hideAnim != null) {
            hideAnim.start();
        }
    }

    private void showSceneNow(SceneData sceneData, int duration) {
        ToastHelper.ToastPosition slot = ToastHelper.ToastPosition.SCENE;
        slotStates.put(slot, 0);

        View view = findViewById(slot.viewId);
        if (view == null) {
            if (isSilentRequest(duration)) {
                return;
            }

            view = createSceneDataView(sceneData);
            addView(view);
        } else {
            ((SceneDataView) view).setSceneData(sceneData);

            Animator hideAnim = (Animator) view.getTag();
            if (hideAnim != null) {
                view.setTag(null);
                hideAnim.cancel();
            }
            view.setAlpha(1);
        }

        Animator hideAnim = createFadeOutAnimator(view, duration);

        // Applies only if the scene view is a TextView; its label is resolved by name as a string
        // resource of this package.
        if (view instanceof TextView) {
            ((TextView) view).setText(getContext().getResources().getIdentifier(
                    sceneData.labelName, "string", getContext().getPackageName()));
        }

        clearGroupTwoRivals(slot, true);
        clearGroupSixRivals(slot, true);

        if (null != hideAnim) {
            hideAnim.start();
        }
    }

    /**
     * Ignores silent requests and passes duration -1, so the debug view never fades. It stays
     * until hideSceneDebug or a dismiss removes it.
     */
    private void showSceneDebugNow(SceneData sceneData) {
        ToastHelper.ToastPosition slot = ToastHelper.ToastPosition.SCENE_DEBUG;
        slotStates.put(slot, 0);

        View view = findViewById(slot.viewId);
        if (view == null) {
            view = createSceneDebugView(sceneData);
            addView(view);
        } else {
            ((SceneDebugView) view).setSceneData(sceneData);

            Animator hideAnim = (Animator) view.getTag();
            if (hideAnim != null) {
                view.setTag(null);
                hideAnim.cancel();
            }
            view.setAlpha(1);
        }

        Animator hideAnim = createFadeOutAnimator(view, -1);

        clearGroupTwoRivals(slot, true);
        clearGroupSixRivals(slot, true);

        if (null != hideAnim) {
            hideAnim.start();
        }
    }

    /**
     * showMs is a string resource id: it becomes both the slot's token and the view's text.
     * Highlight slots share their plain slot's state entry and view lookup, while the slot as
     * passed picks the style and background.
     */
    private void showTextNow(int showMs, ToastHelper.ToastPosition slot, int duration) {
        ToastHelper.ToastPosition resolvedSlot = resolveHighlightSlot(slot);
        boolean isSilentRequest = isSilentRequest(duration);

        // A silent request applies only to the text the slot currently holds. Example: show id A,
        // then id B; a later silent request for A finds token B and returns here.
        if (isSilentRequest) {
            Integer currentToken = slotStates.get(resolvedSlot);
            if ((currentToken == null) || (currentToken != showMs)) {
                return;
            }
        }

        View view = findViewById(resolvedSlot.viewId);

        if (null == view) {
            if (isSilentRequest) {
                return;
            }

            // The token is written only once the request is known to show a view.
            slotStates.put(resolvedSlot, showMs);
            view = createSlotView(slot);
            addView(view);
        } else {
            if (isSilentRequest && (view.getAlpha() < 1)) {
                return;
            }

            slotStates.put(resolvedSlot, showMs);

            Animator hideAnim = (Animator) view.getTag();
            if (hideAnim != null) {
                view.setTag(null);
                hideAnim.cancel();
            }

            view.setAlpha(1);
            // Swaps between the plain and highlight backgrounds when a reused view changes style.
            applyBackground(view, slot);
        }

        Animator hideAnim = createFadeOutAnimator(view, duration);

        // Priority 4 hides one lower group: group 3 if it has a view, else group 2, else group 1.
        if (resolvedSlot.priority == 4) {
            boolean groupHidden;
            groupHidden = setGroupThreeVisible(false);

            if (!groupHidden) {
                groupHidden = setGroupTwoVisible(false);
            }

            if (!groupHidden) {
                setGroupOneVisible(false);
            }
        } else if (resolvedSlot.priority == 1) {
            // && binds tighter than ||, so the view is hidden if TOP is live without MINOR_TOP, or
            // if MAJOR_TOP is live at all.
            if (!slotStates.containsKey(ToastHelper.ToastPosition.MINOR_TOP) && slotStates
                    .containsKey(ToastHelper.ToastPosition.TOP) || slotStates
                    .containsKey(ToastHelper.ToastPosition.MAJOR_TOP)) {
                view.setVisibility(GONE);
            }
        } else if (resolvedSlot.priority == 2) {
            // Priority 2 always hides group 1, and hides itself when TOP is live without
            // MINOR_TOP.
            setGroupOneVisible(false);

            if (!slotStates.containsKey(ToastHelper.ToastPosition.MINOR_TOP) && slotStates
                    .containsKey(ToastHelper.ToastPosition.TOP)) {
                view.setVisibility(GONE);
            }
        } else if (resolvedSlot.priority == 3) {
            // Priority 3 is hidden whenever TOP is live.
            if (slotStates.containsKey(ToastHelper.ToastPosition.TOP)) {
                view.setVisibility(GONE);
            }
        }

        // setText(int) loads the string resource, so showMs must be a valid string id.
        if (view instanceof TextView) {
            ((TextView) view).setText(showMs);
        }

        clearGroupTwoRivals(resolvedSlot, true);
        clearGroupSixRivals(resolvedSlot, true);

        if (null != hideAnim) {
            hideAnim.start();
        }
    }

    /**
     * Showing a priority-6 slot removes every other live priority-6 slot and its view, leaving it
     * the only one. Views are removed directly, with no detachSlotView group restores and no
     * listener calls. Every caller passes true.
     */
    private void clearGroupSixRivals(ToastHelper.ToastPosition slot, boolean removeViews) {
        if (slot.priority != 6) {
            return;
        }

        if (removeViews) {
            for (ToastHelper.ToastPosition p : slotStates.keySet()) {
                if ((p != slot) && (p.priority == 6)) {
                    slotStates.remove(p);
                    View view = findViewById(p.viewId);
                    if (view != null) {
                        removeView(view);
                    }
                }
            }
        }
    }

    /**
     * Same rule for priority 2, except that a highlight slot and its plain slot count as one: p is
     * kept when resolveHighlightSlot(p) equals slot.
     */
    private void clearGroupTwoRivals(ToastHelper.ToastPosition slot, boolean removeGroupTwoViews) {
        if (slot.priority != 2) {
            return;
        }

        if (removeGroupTwoViews) {
            for (ToastHelper.ToastPosition p : slotStates.keySet()) {
                if ((p.priority == 2) && (resolveHighlightSlot(p) != slot)) {
                    slotStates.remove(p);
                    View view = findViewById(p.viewId);
                    if (view != null) {
                        removeView(view);
                    }
                }
            }
        }
    }

    /**
     * Example: if the minimum margin is 48, an overlap of 300 with helper offset 120 gives max(48,
     * 180) = 180.
     */
    private int getBottomOverlap() {
        return Math.max(getResources().getDimensionPixelSize(R.dimen.toast_portrait_bottom_margin_bottom),
                bottomOverlap - captureLayoutHelper.getOffset());
    }

    /**
     * Runs when a fade-out ends. The indexOfChild check makes it a no-op for a view already
     * removed by dismissSlotNow, a rival clear or clearAll, so a newer entry for the same slot
     * survives.
     */
    private void removeSlotView(View v) {
        ToastHelper.ToastPosition slot = findSlotById(v.getId());
        if (indexOfChild(v) < 0) {
            return;
        }

        slotStates.remove(slot);
        detachSlotView(v, slot);

        if (slot == ToastHelper.ToastPosition.INFO_CARD) {
            List<StateListener> listeners;
            synchronized (overlayListeners) {
                listeners = new ArrayList<StateListener>(overlayListeners);
            }
            for (StateListener listener : listeners) {
                listener.onStateChanged(false);
            }
        }
    }

    /**
     * Removing TOP brings back group 2 (or group 1 if group 2 has no view) and group 3. Removing
     * MAJOR_TOP brings back group 1. This reverses the hiding done in showTextNow.
     */
    private void detachSlotView(View view, ToastHelper.ToastPosition slot) {
        removeView(view);

        if (ToastHelper.ToastPosition.TOP == slot) {
            if (!setGroupTwoVisible(true)) {
                setGroupOneVisible(true);
            }

            setGroupThreeVisible(true);
        } else if (ToastHelper.ToastPosition.MAJOR_TOP == slot) {
            setGroupOneVisible(true);
        }
    }

    /**
     * Counter-rotates each child so it stays upright; every slot except the info card also gets
     * its horizontal margins reset for the new orientation.
     */
    private void rotateChildren() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            child.setRotation(-orientation);

            switch (findSlotById(child.getId())) {
                case INFO_CARD:
                    break;
                default:
                    applyHorizontalMargin(child);
                    break;
            }
        }
    }

    /**
     * Portrait orientations get the toast horizontal margin, landscape gets none. Only the params
     * change, so a layout pass must follow; setOrientation requests one, and addView does for new
     * views.
     */
    private void applyHorizontalMargin(View view) {
        LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();

        int margin = 0;

        if (orientation % 180 == 0) {
            margin = getResources().getDimensionPixelSize(R.dimen.toast_portrait_margin_horizontal);
        }

        layoutParams.leftMargin = margin;
        layoutParams.rightMargin = margin;
    }

    /**
     * Acts on the first live slot of that priority that has a view, in map iteration order, and
     * returns true if one was found. Other slots of the same priority are left as they are.
     */
    private boolean setGroupVisible(int priority, boolean visible) {
        for (ToastHelper.ToastPosition p : slotStates.keySet()) {
            if (p.priority == priority) {
                View slotView = findViewById(p.viewId);
                if (slotView != null) {
                    slotView.setVisibility(visible ? View.VISIBLE : View.GONE);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Only the four top styles have their background swapped; other views keep the background from
     * creation.
     */
    private void applyBackground(View view, ToastHelper.ToastPosition slot) {
        int drawableResId;
        if ((slot == ToastHelper.ToastPosition.TOP) || (slot == ToastHelper.ToastPosition.MAJOR_TOP)) {
            drawableResId = R.drawable.toast_round_corner_bg;
        } else if ((slot == ToastHelper.ToastPosition.TOP_HIGHLIGHT) || (slot == ToastHelper.ToastPosition.MAJOR_TOP_HIGHLIGHT)) {
            drawableResId = R.drawable.toast_round_corner_highlight_bg;
        } else {
            return;
        }

        view.setBackgroundResource(drawableResId);
    }

    private boolean setGroupTwoVisible(boolean visible) {
        return setGroupVisible(2, visible);
    }

    /**
     * -1 gives no animator, so the view stays until dismissed. -5 starts at once and fades over
     * 500 ms. Any other value waits that many seconds, then fades with the duration from the
     * fade_out resource; for example, 3 delays 3000 ms. The tag marks the view's current fade.
     */
    private Animator createFadeOutAnimator(final View view, int duration) {
        if (duration == -1) {
            return null;
        }

        Animator fadeOut = AnimatorInflater.loadAnimator(getContext(), R.animator.fade_out);

        if (duration == -5) {
            fadeOut.setDuration(500);
        } else {
            fadeOut.setStartDelay(duration * 1000L);
        }
        fadeOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A fade whose view was re-shown or cleared no longer owns the tag; its end, which
                // cancel also fires, must not remove the view.
                if (view.getTag() != animation) {
                    return;
                }
                view.setOnClickListener(null);
                removeSlotView(view);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        fadeOut.setTarget(view);
        view.setTag(fadeOut);

        return fadeOut;
    }

    private boolean setGroupThreeVisible(boolean visible) {
        return setGroupVisible(3, visible);
    }

    /**
     * The card fills the width and is exempt from rotateChildren's margin updates.
     */
    private View createBarCodeCard(BarCodeInfo barCodeInfo) {
        BarCodeCardView cardView =
                (BarCodeCardView) LayoutInflater.from(getContext()).inflate(R.layout.barcode_cardview_layout, null);

        cardView.bindBarCode(getContext(), barCodeInfo);

        cardView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        cardView.setId(ToastHelper.ToastPosition.INFO_CARD.viewId);
        cardView.setRotation(-orientation);

        return cardView;
    }

    private boolean setGroupOneVisible(boolean visible) {
        return setGroupVisible(1, visible);
    }

    /**
     * Like the other creators, it gives the view its slot's id so findViewById finds it again,
     * plus the current rotation and margins.
     */
    private View createSceneActionTips(SceneData sceneData) {
        SceneActionTipsView view =
                (SceneActionTipsView) LayoutInflater.from(getContext()).inflate(R.layout.scene_action_tips_layout, null);

        view.setSceneData(sceneData);
        view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        view.setId(ToastHelper.ToastPosition.SCENE_ACTION_TIPS.viewId);
        view.setRotation(-orientation);
        applyHorizontalMargin(view);

        return view;
    }

    private ToastHelper.ToastPosition resolveHighlightSlot(ToastHelper.ToastPosition slot) {
        if (slot == ToastHelper.ToastPosition.MAJOR_TOP_HIGHLIGHT) {
            return ToastHelper.ToastPosition.MAJOR_TOP;
        } else if (slot == ToastHelper.ToastPosition.TOP_HIGHLIGHT) {
            return ToastHelper.ToastPosition.TOP;
        }

        return slot;
    }

    private View createSceneDataView(SceneData sceneData) {
        SceneDataView view =
                (SceneDataView) LayoutInflater.from(getContext()).inflate(R.layout.scene_data_layout, null);

        view.setSceneData(sceneData);
        view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        view.setId(ToastHelper.ToastPosition.SCENE.viewId);
        view.setRotation(-orientation);
        applyHorizontalMargin(view);

        return view;
    }

    private View createSceneDebugView(SceneData sceneData) {
        SceneDebugView view =
                (SceneDebugView) LayoutInflater.from(getContext()).inflate(R.layout.scene_debug_layout, null);

        view.setSceneData(sceneData);
        view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        view.setId(ToastHelper.ToastPosition.SCENE_DEBUG.viewId);
        view.setRotation(-orientation);
        applyHorizontalMargin(view);

        return view;
    }

    /**
     * Text slots get a themed TextView styled by slot group, and INFO_LABEL is inflated from its
     * layout. The id comes from the slot as passed, so highlight slots use their own viewId.
     */
    private View createSlotView(ToastHelper.ToastPosition slot) {
        View view;

        switch (slot) {
            case STATIC_TOP: /*fall-through*/
            case MAJOR_TOP: /*fall-through*/
            case MINOR_TOP: /*fall-through*/
            case TOP: {
                view = new TextView(new ContextThemeWrapper(getContext(), R.style.Toast_Top));
                break;
            }

            case MAJOR_TOP_HIGHLIGHT:
            case TOP_HIGHLIGHT: {
                view = new TextView(new ContextThemeWrapper(getContext(), R.style.Toast_Top_Highlight));
                break;
            }

            case INFO_LABEL: {
                view = LayoutInflater.from(getContext()).inflate(R.layout.info_label_view_layout, null);
                break;
            }

            case EMPTY: {
                view = new TextView(new ContextThemeWrapper(getContext(), R.style.Toast_Empty));
                break;
            }

            default: {
                view = new TextView(new ContextThemeWrapper(getContext(), R.style.Toast));
                break;
            }
        }

        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);
        view.setId(slot.viewId);
        view.setRotation(-orientation);
        applyHorizontalMargin(view);

        return view;
    }

    /**
     * Starts from offset and adds the measured heights of visible views for live slots with
     * priority 0 up to priority - 1. Negative priorities and non-visible views add nothing. It
     * needs measurement to have run, so it is only meaningful during layout.
     */
    private int sumHeightBelowGroup(int priority, int offset) {
        for (ToastHelper.ToastPosition p : slotStates.keySet()) {
            if ((p.priority > -1) && (p.priority < priority)) {
                View view = findViewById(p.viewId);
                if (view != null) {
                    if (view.getVisibility() == View.VISIBLE) {
                        offset += view.getMeasuredHeight();
                    }
                }
            }
        }

        return offset;
    }

    /**
     * GONE children are skipped, which is how hidden groups drop out of the layout. Orientations 0
     * and 180 use portrait placement; all others use landscape.
     */
    void layoutChildren(int l, int t, int r, int b) {
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();

            if (orientation % 180 == 0) {
                layoutSlot(l, t, r, b, child, findSlotById(child.getId()), childWidth, childHeight);
            } else {
                layoutSlotLandscape(l, t, r, b, child, findSlotById(child.getId()), childWidth, childHeight);
            }
        }
    }

    /**
     * Every public show or hide method posts to the view's message queue, so callers on any thread
     * reach the *Now methods on the UI thread, in posting order.
     */
    public void showBarCodeCardAsync(final BarCodeInfo info, final int displayDuration) {
        post(() -> ToastOverlay.this.showBarCodeCard(info, displayDuration));
    }

    public void showInfoLabelAsync(final String infoText, final String infoTextEnd, final int displayDuration) {
        post(() -> ToastOverlay.this.showInfoLabelDeferred(infoText, infoTextEnd, displayDuration));
    }

    /**
     * Posts up to three updates in order: the scene shown or hidden, the debug view when debugMode
     * is set, and the action tips every time.
     */
    public void showSceneData(final SceneData sceneData, final int duration) {
        if (sceneData.sceneVisible) {
            post(() -> ToastOverlay.this.showSceneDeferred(sceneData, duration));
        } else {
            post(() -> ToastOverlay.this.hideScene());
        }

        if (sceneData.debugMode) {
            post(() -> ToastOverlay.this.showDebugScene(sceneData));
        }

        post(() -> ToastOverlay.this.showSceneActionTipsDeferred(sceneData));
    }

    /**
     * durationSeconds follows createFadeOutAnimator's convention: -1, 0, -5 or a number of
     * seconds.
     */
    public void showTextAsync(final int textResouceId, final ToastHelper.ToastPosition toastPosition, final int durationSeconds) {
        post(() -> ToastOverlay.this.showTextDeferred(textResouceId, toastPosition, durationSeconds));
    }

    /**
     * Drops all state and views at once. Each animator's listeners are stripped before cancel so
     * its end callback cannot run removeSlotView during the loop. Overlay listeners are not
     * notified.
     */
    public void clearAll() {
        slotStates.clear();
        bottomOverlaps.clear();

        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);

            Animator animator = (Animator) view.getTag();

            if (animator != null) {
                view.setTag(null);
                animator.removeAllListeners();
                animator.cancel();
            }
        }

        removeAllViews();
    }

    /**
     * Posted, so the card stays until the UI thread runs hideInfoCard; the card's close button
     * calls this.
     */
    public void closeInfoCard() {
        post(() -> ToastOverlay.this.hideInfoCard());
    }

    public void removeOverlayListener(StateListener listener) {
        synchronized (overlayListeners) {
            if (overlayListeners.contains(listener)) {
                overlayListeners.remove(listener);
            }
        }
    }

    public void hideInfoLabelAsync() {
        post(() -> ToastOverlay.this.hideInfoLabel());
    }

    /**
     * Three separate posts, run in this order.
     */
    public void hideSceneSlots() {
        post(() -> ToastOverlay.this.hideSceneView());
        post(() -> ToastOverlay.this.hideSceneActionTips());
        post(() -> ToastOverlay.this.hideSceneDebug());
    }

    public void dismissSlotAsync(final int token, final ToastHelper.ToastPosition slot) {
        post(() -> ToastOverlay.this.dismissSlotDeferred(token, slot));
    }

    /**
     * Public and not posted, and it touches views, so it must run on the UI thread. A highlight
     * slot is first mapped to its plain slot. Token 0 removes any entry; otherwise remove(key,
     * value) removes only a matching token, so dismissing an older text leaves a newer one. The
     * view is detached without cancelling its fade, and when that fade ends removeSlotView finds
     * it gone.
     */
    public void dismissSlotNow(int token, ToastHelper.ToastPosition slot) {
        slot = resolveHighlightSlot(slot);

        boolean dismiss;
        if (token != 0) {
            dismiss = slotStates.remove(slot, token);
        } else {
            dismiss = slotStates.remove(slot) != null;
        }

        if (dismiss) {
            View view = findViewById(slot.viewId);
            if (view != null) {
                view.setOnClickListener(null);
                detachSlotView(view, slot);
            }

            if (slot == ToastHelper.ToastPosition.INFO_CARD) {
                List<StateListener> listeners;
                synchronized (overlayListeners) {
                    listeners = new ArrayList<StateListener>(overlayListeners);
                }
                if (!listeners.isEmpty()) {
                    for (StateListener listener : listeners) {
                        listener.onStateChanged(false);
                    }
                }
            }
        }
    }

    /**
     * Forgets every overlap; updateBottomOverlap(0, 0) then recomputes the maximum as 0 and
     * relayouts if the value changed.
     */
    public void clearBottomOverlap() {
        bottomOverlaps.clear();
        updateBottomOverlap(0, 0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutChildren(left, top, right, bottom);
    }

    /**
     * Needs captureLayoutHelper. The offsets are refreshed on every measure so they track bar
     * changes before onLayout uses them.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        topOffset = (int) captureLayoutHelper.getTopBarRect().bottom +
                getResources().getDimensionPixelSize(R.dimen.toast_margin_top);
        bottomOffset = captureLayoutHelper.getOffset() +
                getResources().getDimensionPixelSize(R.dimen.toast_margin_bottom);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * A positive overlap stores the key's value; zero or negative removes it. bottomOverlap
     * becomes the largest remaining value, or 0. Example: keys 1→50 and 2→80 give 80, then (2, 0)
     * gives 50. Only portrait relayouts, since landscape placement ignores the overlap. Returns
     * whether any overlap remains.
     */
    public boolean updateBottomOverlap(int key, int overlap) {
        if (overlap > 0) {
            bottomOverlaps.put(key, overlap);
        } else {
            bottomOverlaps.remove(key);
        }

        boolean hasOverlaps = bottomOverlaps.size() != 0;

        int maxOverlap = hasOverlaps ? Collections.max(bottomOverlaps.entrySet(), Map.Entry.comparingByValue()).getValue() : 0;

        if (maxOverlap != bottomOverlap) {
            bottomOverlap = maxOverlap;
            if (orientation % 180 == 0) {
                requestLayout();
            }
        }

        return hasOverlaps;
    }

    public void addOverlayListener(StateListener listener) {
        synchronized (overlayListeners) {
            if (!overlayListeners.contains(listener)) {
                overlayListeners.add(listener);
            }
        }
    }

    public void setCaptureLayoutHelper(CaptureLayoutHelper captureLayoutHelper) {
        this.captureLayoutHelper = captureLayoutHelper;
    }

    /**
     * modeIndex only affects landscape centring, so portrait skips the relayout.
     */
    public void setModeIndex(int modeIndex) {
        this.modeIndex = modeIndex;
        if (orientation % 180 != 0) {
            requestLayout();
        }
    }

    public void setOnBarCodeClickListener(BarCodeClickListener barCodeListener) {
        this.barCodeListener = barCodeListener;
    }

    public void setOnSceneDataClickListener(SceneDataClickListener sceneDataListener) {
        this.sceneDataListener = sceneDataListener;
    }

    /**
     * Rotation and margins change at once; positions follow in the requested layout pass.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
        rotateChildren();
        requestLayout();
    }
}
