/*
 * Drives the zoom controls drawn over the camera preview: a row of lens buttons (the ZoomSwitcher)
 * and an arc seek bar. ZoomManager pushes state into it through setupZoomUi and setZoom, and each
 * zoom change may show a titled toast with the zoom label and fire a haptic tick. The overlay
 * stays in step with the seek bar through onViewStateChanged, which records the bar's animation
 * state and shows or hides the switcher to match. setupZoomUi must run before most other calls do
 * anything, because zoomAvailable starts false and reset sets it false again. Preview touches pass
 * through a GestureDetector, and a gesture can hide a fully shown seek bar.
 */
package com.android.camera.ui.zoom;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.android.camera.CaptureLayoutHelper;
import com.android.camera.ZoomManager;
import com.android.camera.ui.ArcRulerView;
import com.android.camera.ui.FixedRotateLayout;
import com.android.camera.ui.OrientationSource;
import com.android.camera.ui.PanelListener2;
import com.android.camera.ui.PreviewOverlay;
import com.android.camera.ui.moresettings.MoreSettingsManager;
import com.android.camera.ui.zoom.ZoomState.ZoomType;
import com.android.camera.widget.ToastHelper;
import com.hmdglobal.app.camera.R;

import app.camera.util.HapticFeedbackHelper;

public class ZoomOverlay extends FixedRotateLayout
        implements PreviewOverlay.PreviewOverlayListener, OrientationSource.LayoutListener, PanelListener2, ZoomManager.ZoomUi {
    /**
     * Fed only from onPreviewTouch; a scroll, long press or single tap on the preview each end up
     * in notifyGesture.
     */
    private final GestureDetector gestureDetector;
    private ZoomSwitcher zoomSwitcher;
    private ZoomArcSeekBar zoomSeekBar;
    private CaptureLayoutHelper captureLayoutHelper;
    private PanelListener2 viewStateListener;
    private PanelListener2 zoomStateListener;
    private MoreSettingsManager.MoreSettingsItemListener moreSettingsListener;
    /**
     * Mirrors the seek bar's last reported animation state and starts as HIDED. onViewStateChanged
     * updates it only while zoomSwitcher is non-null, so without a switcher it stays HIDED.
     */
    private ViewState viewState;
    private final int bottomMargin;
    /**
     * Last value passed to setVisibleState (true after construction and after reset); setupZoomUi
     * combines it with zoomAvailable to pick the overlay's visibility.
     */
    private boolean visibleRequested = true;
    private boolean touchIgnored;
    private boolean multiTouch;
    private boolean zoomAvailable = false;
    /**
     * True when populateViews left at most one button; it then keeps the switcher GONE in
     * hideZoomViews, setupZoomUi and the HIDED state.
     */
    private boolean singleZoomType = false;
    /**
     * Null until the first label is built; setupZoomUi never sets it back to null, so the
     * default-zoom suppression in isDefaultZoom only works before the first label exists.
     */
    private String zoomLabel;
    /**
     * Zoom value rounded to one decimal, recorded only while the seek bar is visible; used to fire
     * the haptic tick once per whole step rather than on every update at that step.
     */
    private float currentZoom;
    private boolean zoomValueVisible = true;
    private boolean labelSuppressed = false;

    public ZoomOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        captureLayoutHelper = null;
        viewStateListener = null;
        zoomStateListener = null;
        moreSettingsListener = null;
        viewState = ViewState.HIDED;
        touchIgnored = false;
        multiTouch = false;
        bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.zoom_overlay_switcher_margin_bottom);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                ZoomOverlay.this.notifyGesture();
                return super.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                ZoomOverlay.this.notifyGesture();
                super.onLongPress(e);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                ZoomOverlay.this.notifyGesture();
                return super.onSingleTapUp(e);
            }
        });
    }

    // -1 keeps the zoom value shown, 3 shows it briefly
    private int getZoomValueVisibleLength() {
        // ZoomSwitcher.isSelected is true when any button is selected, so -1 applies only when no
        // lens button matches, e.g. at 1.5x on the default lens neither the 1x nor the 2x button
        // is selected and the label stays up.
        return zoomValueVisible && (zoomSwitcher == null || !zoomSwitcher.isSelected()) ? -1 : 3;
    }

    private void notifyGesture() {
        showSeekBarIfIdle();
    }

    /**
     * A null type (no switcher or no selected button) falls through to the numeric label, e.g.
     * DEFAULT at 2.0 gives "2x" and at 1.5 gives "1.5x".
     */
    private String buildZoomLabel(ZoomType zoomType, float zoomValue) {
        String label;
        if (zoomType == ZoomType.MACRO) {
            label = getResources().getString(R.string.pref_macro_lens_title);
        } else if (zoomType == ZoomType.WIDE) {
            label = getResources().getString(R.string.pref_camera_focusmode_label_wide);
        } else if (zoomType == ZoomType.DUAL) {
            label = getResources().getString(R.string.pref_dualsight_lens_title);
        } else {
            label = ZoomState.formatZoom(zoomValue);
        }
        return label;
    }

    private void showSeekBarIfIdle() {
        // A preview gesture calls hide(true) on the seek bar, and only when the bar is fully shown
        // and the current touch has never had a second pointer, so a pinch leaves it alone.
        if (zoomSeekBar != null && !multiTouch && viewState == ViewState.SHOWED) {
            zoomSeekBar.hide(true);
        }
    }

    private boolean onZoomLongClick(View v) {
        // Installed as ZoomState.longClickListener by setupZoomUi. It shows the seek bar and
        // starts its hide timer at once, and returns true so the long click counts as handled.
        if (zoomSeekBar != null) {
            zoomSeekBar.show(false);
            zoomSeekBar.scheduleHide();
        }
        return true;
    }

    private void hideZoomViews() {
        if (zoomSwitcher != null) {
            // The switcher is left VISIBLE here unless only one button exists; only the seek bar
            // is always hidden.
            zoomSwitcher.setVisibility(this.singleZoomType ? View.GONE : View.VISIBLE);
        }
        if (zoomSeekBar != null) {
            zoomSeekBar.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds zoomLabel from the selected lens type and value, shows it as a toast when it
     * changed, and tracks whole-step crossings for haptics. fromIncrement is true only from
     * setZoom, so setupZoomUi never vibrates.
     */
    private void updateZoomLabel(float zoomValue, boolean fromIncrement) {
        if (zoomAvailable) {
            String oldLabel;
            ZoomType selectedZoomType;
            if (zoomSwitcher != null) {
                selectedZoomType = zoomSwitcher.getSelectedZoomType();
            } else {
                selectedZoomType = null;
            }
            // Skips both the toast and the haptic tracking for the untouched starting state:
            // default lens at exactly 1.0 before any label was built.
            boolean suppressToast = isDefaultZoom(selectedZoomType, zoomValue);
            oldLabel = zoomLabel;
            zoomLabel = buildZoomLabel(selectedZoomType, zoomValue);
            if (!suppressToast) {
                // A toast appears only when the text differs from the previous label and
                // setLabelSuppressed(true) is not in effect, so repeated setZoom calls at the same
                // value show nothing new.
                if (!zoomLabel.equals(oldLabel) && !labelSuppressed) {
                    int length;
                    // When the overlay itself is hidden the label is only shown briefly, whatever
                    // zoomValueVisible says.
                    if (getVisibility() == View.VISIBLE) {
                        length = getZoomValueVisibleLength();
                    } else {
                        length = 3;
                    }
                    ToastHelper.showTitled(zoomLabel, null, length);
                }
                // zoomSeekBar is read without a null check here, so this path assumes the seek bar
                // was found in onFinishInflate.
                if (zoomSeekBar.getVisibility() == View.VISIBLE) {
                    // Rounds to one decimal through double, e.g. 1.96 becomes 2.0 and 2.04 becomes
                    // 2.0 as well.
                    float newZoom = (float) (((double) Math.round(10.0f * zoomValue)) / 10.0d);
                    // Haptic tick when a whole zoom step is crossed
                    if (fromIncrement && ((float) Math.round(newZoom)) == newZoom && currentZoom != newZoom) {
                        HapticFeedbackHelper.getInstance().vibrate();
                    }
                    currentZoom = newZoom;
                }
            }
        }
    }

    private boolean isDefaultZoom(ZoomType zoomType, float zoomValue) {
        // Needs all three conditions; once zoomLabel is non-null this is always false.
        return zoomType == ZoomType.DEFAULT && zoomValue == 1.0f && zoomLabel == null;
    }

    @Override
    public void onPreviewTouch(MotionEvent e) {
        // Whether touches are ignored is fixed at the first touch-down and holds until the next
        // one.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Touches are dropped while the switcher is on screen or while a seek bar exists and
            // is disabled, so preview gestures cannot hide the bar in those states.
            touchIgnored = (zoomSwitcher != null && zoomSwitcher.getVisibility() == View.VISIBLE) || (zoomSeekBar != null && !zoomSeekBar.isEnabled());
            // Cleared on each new first touch, so only a second pointer within the same gesture
            // blocks notifyGesture.
            multiTouch = false;
        } else if (e.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            multiTouch = true;
        }
        if (getVisibility() == View.VISIBLE && !touchIgnored) {
            // The detector only sees events while the overlay is VISIBLE; a hidden overlay
            // therefore never reacts to preview gestures.
            gestureDetector.onTouchEvent(e);
        }
    }

    @Override
    public void onPreviewRectChanged(RectF previewRect) {
        // captureLayoutHelper is dereferenced without a check, so setCaptureLayoutHelper must be
        // called before the first preview-rect change.
        int offset = bottomMargin + captureLayoutHelper.getOffset();
        if (zoomSwitcher != null) {
            FrameLayout.LayoutParams parms = (FrameLayout.LayoutParams) zoomSwitcher.getLayoutParams();
            // The switcher sits bottomMargin pixels above the capture layout offset and moves with
            // it whenever the preview rect changes.
            parms.bottomMargin = offset;
            zoomSwitcher.setLayoutParams(parms);
        }
    }

    @Override
    public void setupZoomUi(ZoomState zoomState, float max, float min, float current) {
        boolean supported;
        if (zoomState == null || !zoomState.supported) {
            supported = false;
        } else {
            supported = true;
        }
        // zoomAvailable gates almost every public method; a null or unsupported state turns them
        // all into no-ops until the next supported setup.
        zoomAvailable = supported;
        int visibility;
        if (zoomAvailable && visibleRequested) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        setVisibility(visibility);
        // Replacing an existing label with a blank one makes the next built label count as
        // changed, so the new lens setup gets its toast, while keeping it non-null so
        // isDefaultZoom stays false.
        if (zoomLabel != null) {
            zoomLabel = "";
        }
        if (zoomAvailable) {
            // Set before populateViews because ZoomSwitcher only enables drag scaling when this
            // listener is present.
            zoomState.longClickListener = view -> onZoomLongClick(view);
            if (zoomSwitcher != null) {
                boolean single;
                zoomSwitcher.populateViews(zoomState, current);
                // populateViews always adds the 1x button, so a count of one means no other lens
                // button was offered.
                if (zoomSwitcher.getChildCount() <= 1) {
                    single = true;
                } else {
                    single = false;
                }
                singleZoomType = single;
                // The switcher stays hidden while the seek bar is up; onViewStateChanged shows it
                // again once the bar reports HIDED.
                if (singleZoomType || zoomSeekBar.getVisibility() == View.VISIBLE) {
                    visibility = View.GONE;
                } else {
                    visibility = View.VISIBLE;
                }
                zoomSwitcher.setVisibility(visibility);
            }
            updateZoomLabel(current, false);
            if (zoomSeekBar != null) {
                // Labels and range go to the seek bar after the switcher is populated and the
                // label is built.
                zoomSeekBar.setZoomLabels(zoomState, min, max, current);
                return;
            }
            return;
        }
        // Unsupported zoom clears every toast and hides the seek bar; zoomSeekBar is used without
        // a null check on this path.
        ToastHelper.hideAll();
        zoomSeekBar.hide(false);
    }

    public View getAnimatedView() {
        // Returns the first child from the inflated layout, or null if the overlay has no
        // children.
        return getChildAt(0);
    }

    public void setZoomValueVisible(boolean visible) {
        // Acts only on a real change. Turning it on while the overlay is visible re-shows the
        // label with no time limit, but only when no lens button is selected; turning it off does
        // not remove a toast already shown.
        if (zoomValueVisible != visible) {
            zoomValueVisible = visible;
            if (zoomValueVisible && getVisibility() == View.VISIBLE) {
                int zoomValueVisibleLength = getZoomValueVisibleLength();
                if (zoomValueVisibleLength == -1) {
                    ToastHelper.showTitled(zoomLabel, null, zoomValueVisibleLength);
                }
            }
        }
    }

    public void setLabelSuppressed(boolean labelSuppressed) {
        this.labelSuppressed = labelSuppressed;
    }

    public void hideSeekBarIfShown() {
        // Same as showSeekBarIfIdle but ignores multiTouch, so callers can hide the bar during a
        // pinch.
        if (zoomSeekBar != null && viewState == ViewState.SHOWED) {
            zoomSeekBar.hide(true);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (zoomSeekBar != null) {
            // The overlay registers itself as the seek bar's state listener while attached, which
            // is what drives onViewStateChanged.
            zoomSeekBar.setViewStateListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (zoomSeekBar != null) {
            zoomSeekBar.setViewStateListener(null);
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Either child may be missing from the layout, which is why most methods null-check them
        // before use.
        zoomSwitcher = (ZoomSwitcher) findViewById(R.id.zoom_switcher);
        zoomSeekBar = (ZoomArcSeekBar) findViewById(R.id.zoom_seekbar);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public boolean isSeekBarVisible() {
        return zoomSeekBar != null && zoomSeekBar.getVisibility() == View.VISIBLE;
    }

    public void updateSeekBarState() {
        // Toggles the seek bar: it is hidden when fully shown, shown when hidden or hiding, and
        // left alone while its show animation runs. The more-settings panel is closed first even
        // if no toggle happens.
        if (zoomAvailable) {
            if (moreSettingsListener != null) {
                moreSettingsListener.onPanelClose();
            }
            if (zoomSeekBar != null && viewState != ViewState.SHOWING) {
                boolean notShowed;
                if (viewState != ViewState.SHOWED) {
                    notShowed = true;
                } else {
                    notShowed = false;
                }
                if (notShowed) {
                    zoomSeekBar.show(false);
                } else {
                    zoomSeekBar.hide(true);
                }
            }
        }
    }

    @Override
    public void reset() {
        // Returns to the not-yet-set-up state; setupZoomUi must be called again before zoom
        // controls respond, and the seek bar's zoom listener must be re-attached through
        // setOnZoomEventListener.
        visibleRequested = true;
        zoomAvailable = false;
        hideZoomViews();
        if (zoomSeekBar != null) {
            zoomSeekBar.setOnZoomEventListener(null);
        }
    }

    public void refreshSeekBarTimer() {
        // Restarts the seek bar's auto-hide timer, for example while the user is still adjusting.
        if (zoomAvailable && zoomSeekBar != null) {
            zoomSeekBar.scheduleHide();
        }
    }

    public void setCameraReady(boolean ready) {
        // Ignored when zoom is unavailable, so a ready state sent before setupZoomUi does not
        // reach either control.
        if (zoomAvailable) {
            if (zoomSeekBar != null) {
                zoomSeekBar.setCameraReady(ready);
            }
            if (zoomSwitcher != null) {
                zoomSwitcher.setEnabled(ready);
            }
        }
    }

    public void setCaptureLayoutHelper(CaptureLayoutHelper helper) {
        captureLayoutHelper = helper;
    }

    public void setMoreSettingsListener(MoreSettingsManager.MoreSettingsItemListener listener) {
        moreSettingsListener = listener;
    }

    @Override
    public void setOnZoomEventListener(ZoomManager.ZoomEventListener listener) {
        // Zoom events come only from the seek bar; the switcher's drag gestures go through
        // setScrollScaleListener.
        if (zoomSeekBar != null) {
            zoomSeekBar.setOnZoomEventListener(listener);
        }
    }

    public void setScrollScaleListener(ZoomManager.ZoomGestureCallback callback) {
        if (zoomSwitcher != null) {
            // Must be set before setupZoomUi, since populateViews reads this listener to decide
            // whether drag scaling is enabled.
            zoomSwitcher.setScaleGestureListener(callback);
        }
    }

    public void setViewStateListener(PanelListener2 viewStateListener) {
        this.viewStateListener = viewStateListener;
    }

    public void setVisibleState(boolean visible) {
        // Recorded even when zoom is unavailable, so the next setupZoomUi honours it.
        visibleRequested = visible;
        if (zoomAvailable) {
            if (visible) {
                int zoomValueVisibleLength = getZoomValueVisibleLength();
                if (zoomValueVisibleLength == -1) {
                    ToastHelper.showTitled(zoomLabel, null, zoomValueVisibleLength);
                }
                setVisibility(View.VISIBLE);
            } else {
                // Clears the zoom toast before the overlay and its children are hidden.
                ToastHelper.showTitled(null, null, 0);
                setVisibility(View.GONE);
                hideZoomViews();
            }
            return;
        }
        setVisibility(View.GONE);
    }

    @Override
    public void setZoom(float value) {
        if (zoomSwitcher != null) {
            zoomSwitcher.setZoom(value);
        }
        updateZoomLabel(value, true);
        if (zoomSeekBar != null) {
            zoomSeekBar.setZoom(value);
        }
    }

    public void setZoomStateListener(PanelListener2 listener) {
        zoomStateListener = listener;
    }

    @Override
    public void onViewStateChanged(ArcRulerView menu, ViewState viewState) {
        // Both external listeners hear every state change before the overlay acts on it, and they
        // are notified even when there is no switcher.
        boolean showSwitcher = true;
        if (this.viewStateListener != null) {
            this.viewStateListener.onViewStateChanged(menu, viewState);
        }
        if (this.zoomStateListener != null) {
            this.zoomStateListener.onViewStateChanged(menu, viewState);
        }
        if (zoomSwitcher != null) {
            int visibility;
            switch (viewState) {
                case SHOWING:
                    // The switcher hides as soon as the seek bar starts to appear; SHOWED and
                    // HIDING only record the state.
                    this.viewState = ViewState.SHOWING;
                    zoomSwitcher.setVisibility(View.GONE);
                    return;
                case SHOWED:
                    this.viewState = ViewState.SHOWED;
                    return;
                case HIDING:
                    this.viewState = ViewState.HIDING;
                    return;
                case HIDED:
                    this.viewState = ViewState.HIDED;
                    // When the seek bar has fully hidden, the switcher comes back unless it holds
                    // only one button.
                    if (singleZoomType) {
                        showSwitcher = false;
                    }
                    if (showSwitcher) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.GONE;
                    }
                    zoomSwitcher.setVisibility(visibility);
                    return;
                default:
                    return;
            }
        }
    }
}
