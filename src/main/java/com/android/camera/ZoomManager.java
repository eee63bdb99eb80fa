/*
 * Keeps the camera zoom level and passes it between pinch gestures, a zoom overlay bar, other zoom
 * UIs and a state listener. The inner processor clamps each gesture step to the range set by
 * setupZoom, notifies the UIs at most about 30 times a second, and snaps the value through
 * ZoomState.normalizeZoom when the gesture ends. setupZoom must run before gestures take effect:
 * it stores the spec and the listener, applies any preset ratio once, and connects each UI to the
 * shared event listener. Locks from lockZoomUi hide the overlay, and it reappears only after the
 * last lock is closed.
 */
package com.android.camera;

import android.os.SystemClock;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.android.camera.ui.zoom.ZoomOverlay;
import com.android.camera.ui.zoom.ZoomState;
import com.hmdglobal.app.camera.R;

import app.camera3.CameraContext;
import app.camera2.CameraControl;
import logging.Log2;
import trace.TraceSession;
import trace.Tracer;
import trace.Tracer2;
import common.Releasable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ZoomManager {

    /**
     * The event listener of zoom changes.
     */
    public interface ZoomEventListener {
        void onZoomChanged(float ratio);

        /**
         * Called when the user selects a lens as zoom target, with the zoom ratio to apply.
         */
        void onZoomTargetSelected(CameraControl.LensType zoomType, float ratio);

        /**
         * Called when the user selects a lens; the zoom ratio used is 1.0.
         */
        void onZoomModeSelected(CameraControl.LensType zoomType);
    }

    /**
     * The callback for {@code ZoomProcessor} to communicate the results of a gesture.
     */
    public interface ZoomGestureCallback {
        /**
         * Called when a gesture is starting.
         *
         * @return Whether the gesture should proceed.
         */
        boolean onGestureBegin();

        /**
         * Called when a zoom gesture is in progress.
         *
         * @param factor The factor to advance the current set zoom level by.
         * @return Whether the step was handled.
         */
        boolean onGestureStep(float factor);

        /**
         * Called when a gesture is ending.
         */
        void onGestureEnd();
    }

    /**
     * Receives the start, the values and the end of zoom gestures.
     */
    public interface ZoomStateListener {
        void onZoomStart();

        /**
         * Called when a gesture scales the zoom.
         *
         * @param zoom The new current zoom.
         */
        void onZoomValue(float zoom);

        void onZoomStop();
    }

    /**
     * Internal implementation of the gesture detector for the scroll/zoom bar.
     */
    private class ZoomGestureProcessor implements ScaleGestureDetector.OnScaleGestureListener,
            ZoomGestureCallback {
        private final Log2.LogTag logger = new Log2.LogTag("ZoomProcessor");

        /**
         * The maximum level of zoom allowed.
         */
        private float maxZoom;

        /**
         * The minimum level of zoom allowed.
         */
        private float minZoom = 1f;

        /**
         * The current level of zoom.
         */
        private float currentZoom;
        /**
         * Highest zoom reached in the current gesture; set to the current zoom when a gesture
         * begins and raised by clampZoom.
         */
        private float peakZoom;
        /**
         * One-time ratio that the next setupZoom uses; null when none is pending.
         */
        private Float presetZoom;

        /**
         * Limits the value to the range [minZoom, maxZoom]. The minimum is checked first, so if
         * max is below min the max wins. With min 1 and max 8, 0.5 becomes 1 and 10 becomes 8.
         */
        private void clampZoom(float newZoom) {
            currentZoom = newZoom;
            if (currentZoom < minZoom) {
                currentZoom = minZoom;
            }
            if (currentZoom > maxZoom) {
                currentZoom = maxZoom;
            }
            if (currentZoom > peakZoom) {
                peakZoom = currentZoom;
            }
        }

        private Float getPresetValue() {
            return presetZoom;
        }

        private void storePreset(Float preset) {
            presetZoom = preset;
        }

        /**
         * Returns the zoom to minZoom, which setupZoom sets to 1.
         */
        private void resetZoom(boolean notify) {
            applyZoom(minZoom, notify);
        }

        private void applyZoom(float newZoom, boolean notify) {
            clampZoom(newZoom);
            if (notify) {
                notifyZoom(currentZoom);
            }
        }

        /**
         * Sets the range without notifying, because setupZoom passes the value to each UI itself.
         */
        private void setRangeAndZoom(float max, float min, float current) {
            maxZoom = max;
            minZoom = min;
            applyZoom(current, false);
        }

        private void notifyZoom(float zoom) {
            // Sends the value to the overlay, to the spec's listeners and to the state listener
            // while the weak reference still holds it.
            final List<ZoomUi> uis = collectZoomUis();
            for (ZoomUi ui : uis) {
                ui.setZoom(zoom);
            }
            if (callbackRef != null && callbackRef.get() != null) {
                callbackRef.get().onZoomValue(zoom);
            }
        }

        @Override
        public void onGestureEnd() {
            // Snaps the final value; the UIs are notified only when the snap changes it.
            final float normalizedZoom = ZoomState.normalizeZoom(currentZoom);
            if (normalizedZoom != currentZoom) {
                currentZoom = normalizedZoom;
                notifyZoom(normalizedZoom);
            }

            if (callbackRef != null && callbackRef.get() != null) {
                callbackRef.get().onZoomStop();
            }

            // When the spec's available flag is false, the overlay's seek bar is refreshed at both
            // the start and the end of a gesture.
            if (zoomUiSpec != null && !zoomUiSpec.available) {
                if (zoomOverlay != null) {
                    zoomOverlay.refreshSeekBarTimer();
                }
            }
        }

        @Override
        public boolean onGestureBegin() {
            // Without a live state listener the gesture is refused, and ScaleGestureDetector then
            // does not report scale events for that gesture.
            if (callbackRef == null || callbackRef.get() == null) {
                return false;
            }
            peakZoom = currentZoom;
            callbackRef.get().onZoomStart();

            if (zoomUiSpec != null && !zoomUiSpec.available) {
                if (zoomOverlay != null) {
                    zoomOverlay.updateSeekBarState();
                }
            }
            return true;
        }

        @Override
        public boolean onGestureStep(float factor) {
            if (isGestureDisabled(factor)) {
                return false;
            }
            // For example, a current zoom of 2.0 with factor 1.1 gives 2.0 * (1 + 0.07) = 2.14
            // before clamping.
            clampZoom(computeZoom(currentZoom, factor));

            final long now = SystemClock.uptimeMillis();
            // Notifies at most once every 33 ms (1000 / 30 in integer math); the steps in between
            // only update currentZoom.
            if (now > nextUpdateTime) {
                notifyZoom(currentZoom);
                nextUpdateTime = now + 1000 / 30;  // allow up to 30 update every seconds
            }
            return true;
        }

        /**
         * ScaleGestureDetector callbacks, forwarded to the gesture callback methods.
         */

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Each scale factor is relative to the previous event, so successive steps compound.
            return onGestureStep(detector.getScaleFactor());
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return onGestureBegin();
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            onGestureEnd();
        }

        /**
         * Returns true to block the step. A missing spec, or a spec whose available flag is true,
         * blocks every step. On WIDE, zooming in requests DEFAULT. On DEFAULT at exactly 1.0,
         * zooming out requests WIDE if a wide listener exists. A lens switch happens at most once
         * every 1800 ms, and MACRO and DUAL block every step.
         */
        private boolean isGestureDisabled(float factor) {
            if (zoomUiSpec == null) {
                Log2.warn(logger, "disableGestureZoom() - Can't find zoom ui spec.");
                return true;
            }

            if (zoomUiSpec == null) {
                return false;
            }

            if (zoomUiSpec.available) {
                return true;
            }

            final long now = SystemClock.uptimeMillis();
            switch (zoomUiSpec.zoomType) {
                case WIDE:
                    // WIDE never applies pinch steps; zooming in can only request the lens switch.
                    if (factor > 1f && now > nextWideSwitchTime) {
                        zoomListener.onZoomModeSelected(CameraControl.LensType.DEFAULT);
                        nextWideSwitchTime = now + 1800;
                    }
                    return true;
                case DEFAULT:
                    // For example, factor 0.9 at zoom 1.0 switches to WIDE, while at zoom 1.3 the
                    // step is applied and lowers the zoom instead.
                    if (factor < 1f && currentZoom == 1f && zoomUiSpec.wideClickListener != null
                            && now > nextWideSwitchTime) {
                        zoomListener.onZoomModeSelected(CameraControl.LensType.WIDE);
                        nextWideSwitchTime = now + 1800;
                        return true;
                    }
                    return false;
                case MACRO:
                case DUAL:
                    return true;
            }
            return false;
        }
    }

    /**
     * The common interface shared by different zoom UI implementations.
     */
    public interface ZoomUi {
        void setupZoomUi(ZoomState spec, float maxZoom, float minZoom, float newZoom);

        void reset();

        void setZoom(float value);

        void setOnZoomEventListener(ZoomEventListener listener);
    }

    private ZoomState zoomUiSpec;
    private final Log2.LogTag logger = new Log2.LogTag("ZoomManager");
    private final ZoomGestureProcessor gestureProcessor;

    /**
     * Uptime of the next allowed notify during a gesture; the initial 0 lets the first step notify
     * at once.
     */
    private long nextUpdateTime = 0;
    /**
     * Uptime before which a pinch cannot trigger another lens switch.
     */
    private long nextWideSwitchTime = 0;

    /**
     * The callback when the zoom is acted on.
     */
    private WeakReference<ZoomStateListener> callbackRef = null;
    // The zoom UI is shown again only when no handle in this list is left open.
    public List<Releasable> pendingHandles = new ArrayList<>();

    // The pointers to zoom UIs
    private ZoomOverlay zoomOverlay;

    private final Tracer perfTracker = Tracer2.getInstance().getTracer();

    public ZoomManager(CameraContext app) {
        gestureProcessor = new ZoomGestureProcessor();
    }

    /**
     * Damps the gesture factor by 0.7: factor 1.2 on zoom 2.0 gives a delta of 0.14 and a result
     * of 2.28, and factor 1.0 leaves the zoom unchanged.
     */
    public static float computeZoom(float current, float factor) {
        // slow down zoom ratio change rate by damp factor:
        final float DAMP_FACTOR = 0.7f;
        final float delta = DAMP_FACTOR * (factor - 1.f);
        return current * (1.f + delta);
    }

    /**
     * Builds a new list on each call, with the overlay first if one is bound, then the spec's
     * listeners.
     */
    private List<ZoomUi> collectZoomUis() {
        List<ZoomUi> uis = new ArrayList<>();
        if (zoomOverlay != null) {
            uis.add(zoomOverlay);
        }
        if (zoomUiSpec != null) {
            uis.addAll(zoomUiSpec.zoomListeners);
        }
        return uis;
    }

    public void setZoomOverlayVisible(boolean show) {
        if (zoomOverlay != null) {
            zoomOverlay.setLabelSuppressed(show);
        }
    }

    /**
     * Returns the pending preset, not the current zoom; it is null when nothing is stored or once
     * setupZoom has used the preset.
     */
    public Float getZoomValue() {
        return gestureProcessor.getPresetValue();
    }

    public ScaleGestureDetector.OnScaleGestureListener getScaleListener() {
        return gestureProcessor;
    }

    /**
     * Hides the overlay at once and returns a handle, or null when no overlay is bound. Closing a
     * handle removes it and shows the overlay only if no other handle remains; a second close
     * finds nothing to remove and does nothing.
     */
    public Releasable lockZoomUi() {
        if (zoomOverlay == null) {
            return null;
        }
        zoomOverlay.setVisibleState(false);
        Releasable handle = new Releasable() {
            @Override
            public void close() {
                boolean removed = pendingHandles.remove(this);
                if (removed) {
                    refreshZoomUi(ZoomManager.this);
                }
            }
        };
        pendingHandles.add(handle);
        return handle;
    }

    public boolean isZoomOverlayShowing() {
        return zoomOverlay != null && zoomOverlay.isSeekBarVisible();
    }

    /**
     * Gestures on the overlay feed the same processor as pinch gestures.
     */
    public void bindZoomOverlay(View view) {
        zoomOverlay = view.findViewById(R.id.zoom_overlay);
        zoomOverlay.setScrollScaleListener(gestureProcessor);
    }

    /** Shows the zoom UI again unless a lock still hides it. */
    public void refresh() {
        refreshZoomUi(this);
    }

    private void refreshZoomUi(ZoomManager ZoomManager) {
        // Any lock still open keeps the overlay hidden.
        int hideSize = pendingHandles.size();
        if (hideSize > 0) {
            Log2.warn(logger, "showZoomUI() - hideSize: " + hideSize);
            return;
        }
        ZoomManager.showZoomUi();
    }

    private void showZoomUi() {
        zoomOverlay.setVisibleState(true);
    }

    public boolean performZoomClick(CameraControl.LensType zoomType) {
        if (zoomUiSpec == null) {
            Log2.warn(logger, "skip performCameraClick by ZoomUISpec not ready. " + zoomType);
            return false;
        }
        View.OnClickListener listener = zoomType == CameraControl.LensType.DEFAULT
                ? zoomUiSpec.defaultClickListener
                : zoomUiSpec.wideClickListener;
        if (listener != null) {
            listener.onClick(null);
            return true;
        }
        Log2.warn(logger, "skip performCameraClick by NULL callback. " + zoomType);
        return false;
    }

    /**
     * Resets every UI and drops the locks, the spec and the listener without showing the overlay
     * again. Gestures stay blocked until the next setupZoom, and closing an old handle afterwards
     * removes nothing, so it does not show the overlay.
     */
    public void reset() {
        for (ZoomUi zoomUi : collectZoomUis()) {
            zoomUi.reset();
        }
        pendingHandles.clear();
        zoomUiSpec = null;
        if (callbackRef != null) {
            callbackRef.clear();
            callbackRef = null;
        }
    }

    public void setCameraReady(boolean readyStatus) {
        Log2.info(logger, "setCameraReady " + readyStatus);
        zoomOverlay.setCameraReady(readyStatus);
    }

    /**
     * Stored for the next setupZoom, which uses it in place of its newZoom argument.
     */
    public void setPresetZoom(float presetZoom) {
        gestureProcessor.storePreset(presetZoom);
    }

    public void resetZoom() {
        gestureProcessor.resetZoom(true);
    }

    /**
     * Clamps and notifies at once, without the gesture throttle.
     */
    public void onZoomProgress(float zoom) {
        gestureProcessor.applyZoom(zoom, true);
    }

    public void setupZoom(ZoomState spec, float maxZoom, float newZoom,
                          ZoomStateListener zoomStateListener) {
        TraceSession traceSession = perfTracker.newSession("ZoomManager.setupZoom").start();

        zoomUiSpec = spec;
        callbackRef = new WeakReference<>(zoomStateListener);

        // A pending preset replaces newZoom once and is then cleared.
        Float preset = gestureProcessor.getPresetValue();
        if (preset != null) {
            newZoom = preset;
            gestureProcessor.storePreset(null);
        }
        traceSession.mark();
        // The minimum is always 1 here.
        gestureProcessor.setRangeAndZoom(maxZoom, 1f, newZoom);
        traceSession.record("ZoomProcessor.setupZoom " + newZoom + ", preset: " + preset);

        for (ZoomUi zoomUi : collectZoomUis()) {
            traceSession.mark();
            zoomUi.setupZoomUi(spec, maxZoom, 1f, newZoom);
            // Every UI reports back through the one shared zoomListener.
            zoomUi.setOnZoomEventListener(zoomListener);
            traceSession.record("zoomUI.setupZoom");
        }
        traceSession.stop();
    }

    /**
     * Turns events from the zoom UIs into zoom changes or lens selections.
     */
    private ZoomEventListener zoomListener = new ZoomEventListener() {
        @Override
        public void onZoomChanged(float ratio) {
            onZoomProgress(ratio);
        }

        @Override
        public void onZoomTargetSelected(CameraControl.LensType zoomType, float ratio) {
            if (zoomUiSpec == null) {
                return;
            }
            ZoomState spec = ZoomManager.this.zoomUiSpec;
            if (zoomType == CameraControl.LensType.DEFAULT) {
                // Choosing DEFAULT clicks the spec's default listener and keeps the ratio as a
                // preset, so the next setupZoom starts from that ratio.
                spec.defaultClickListener.onClick(null);
                gestureProcessor.storePreset(ratio);
            } else if (zoomType == CameraControl.LensType.WIDE) {
                spec.wideClickListener.onClick(null);
            }
        }

        @Override
        public void onZoomModeSelected(CameraControl.LensType zoomType) {
            // Selecting a lens without a ratio uses 1.0, so a pinch that requests DEFAULT stores a
            // preset of 1.
            onZoomTargetSelected(zoomType, 1f);
        }
    };
}
