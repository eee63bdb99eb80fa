package com.android.camera;

import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.camera.ui.OrientationSource;
import com.android.camera.ui.PreviewOverlay;
import com.android.camera.ui.debug.DebugView;
import com.hmdglobal.app.camera.R;

import app.camera3.FeatureFlags;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import observable.Settings2;
import events.CameraEvents;

/**
 * Base class of a module's UI. It inflates the module layout and holds the
 * preview overlay and, when IQ debugging is enabled, the debug view.
 */
public abstract class ModuleBase
        implements OrientationSource.LayoutListener, Settings2.SettingsListener {
    private final DebugView debugView;

    protected final WeakReference<CameraActivity> activityRef;
    protected final View rootView;
    protected final PreviewOverlay previewOverlay;

    protected ViewGroup moduleLayout;

    protected AtomicBoolean active;

    /**
     * The activity is held weakly so this view does not keep it alive; anything that needs it must
     * call activityRef.get() and handle null.
     */
    public ModuleBase(CameraActivity activity, View rootView) {
        this.activityRef = new WeakReference<>(activity);
        this.rootView = rootView;

        moduleLayout = rootView.findViewById(R.id.module_layout);
        CameraEvents.mark(29);
        LayoutInflater inflater = activity.getLayoutInflater();
        // Attaches the module layout's views under module_layout, so subclasses can find them
        // through moduleLayout once this constructor returns.
        inflater.inflate(getLayoutRes(), moduleLayout, true);
        CameraEvents.mark(30);

        previewOverlay = rootView.findViewById(R.id.preview_overlay);

        // The debug view is only looked up when IQ debugging is enabled
        debugView = FeatureFlags.getInstance().isEnabled(
                "com.hmdglobal.camera.ENABLE_IQ_DEBUG") ? (DebugView) rootView
                .findViewById(R.id.debug_view) : null;

        active = new AtomicBoolean(true);
    }

    /**
     * This is called from the base constructor, before any subclass field is set, so it must
     * return a constant resource and not read subclass state.
     */
    abstract protected int getLayoutRes();

    public boolean isShowing() {
        return false;
    }

    public void onInit() {
    }

    public void onEnabledChanged(boolean enabled) {
    }

    public void setControlsEnabled(boolean controlsEnabled) {
    }

    /** Called when the more-settings panel is shown or hidden, with a View visibility value. */
    public void onMoreSettingsVisibilityChanged(int visibility) {
    }

    /**
     * Passes the IQ debug data to the debug view, if there is one.
     *
     * @param requestContext the IQ debugging data
     */
    public void updateIqDebugData(HashMap<String, Object> requestContext) {
        // debugView is null unless the IQ debug flag was on at construction, so every debug call
        // here is a no-op when the flag is off.
        if (debugView == null) {
            return;
        }

        debugView.setIQDebugData(requestContext);
    }

    /**
     * @param newState new panel state
     */
    public void onPanelStateChanged(int newState) {

    }

    @Override
    public void onItemChanged(int menuId, boolean isAdd) {
    }

    @Override
    public void onPreviewRectChanged(RectF bounds) {
    }

    /**
     * Pauses the module UI and the debug view.
     */
    public void pause() {
        synchronized (active) {
            active.set(true);
        }
        if (debugView != null) {
            debugView.pause();
        }
    }

    /**
     * Resumes the module UI and the debug view.
     */
    public void resume() {
        synchronized (active) {
            active.set(false);
        }
        if (debugView != null) {
            debugView.resume();
        }
    }

    /**
     * Clears the IQ debug stats view
     */
    public void clearDebugStats() {
        if (debugView != null) {
            debugView.clearStats();
        }
    }

    /**
     * Called when the device orientation changes, to rotate the UI.
     */
    public void onOrientationChanged(int orientation, boolean animate) {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onSettingChanged(String key) {
    }

    public void onZoomStart() {
    }

    public void onZoomStop() {
    }

    public void setExposureControlAvailable(boolean available) {
    }

    /** Shows a line of focus-scan statistics; only the IQ debug build shows it. */
    public void showDebugInfo(String info) {
    }

    public void onPreviewVisibilityChanged(int visibility) {
    }

    public void onPreviewStarted() {
    }

    /** Whether a tap on the preview is taken by this UI rather than focusing. */
    public boolean isTouchBlocked() {
        return false;
    }

    /** Called once when the module is destroyed, to let go of views and listeners. */
    public void destroy() {
    }
}
