/*
 * Keeps camera control views in step with stored preferences. bindViews finds one view per
 * ButtonItem and ActionButton in a container, bindScopedViews registers extra views under
 * ScopedKey, and getEntry picks the map by the key's type. The toggle bind methods restore a
 * view's state from SettingsStore, write user changes back by index and notify listeners, while
 * onPreferenceChanged pushes stored changes into the views. Show, hide, dim and enable calls
 * manage visibility, enabled state and alpha, and each open dim handle blocks re-enabling.
 * bindViews must run before calls that reach modeOptions, such as updateModeState, resetMainBar
 * and onItemSelected.
 */
package com.android.camera;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.android.camera.ui.RadioOptions;
import com.android.camera.ui.SelectionListener;
import com.android.camera.ui.ViewTransitioner;
import com.android.camera.widget.ModeOptions;
import com.hmdglobal.app.camera.R;

import logging.Log2;
import app.camera.defaults.SettingsStore;
import app.camera3.CameraContext;
import common.Releasable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The manager is itself the SettingsStore listener, registered in the constructor, and the
 * SelectionListener whose onItemSelected passes orientation on to the bound views.
 */
public class ButtonManager implements SettingsStore.PreferenceListener, SelectionListener {
    private final CameraContext context;
    /**
     * Names the settings scope that a ButtonItem or ScopedKey is stored under; resolveScopeKey
     * turns it into the scope string handed to SettingsStore.
     */
    public enum ButtonScope {
        CAMERA, MODULE, GLOBAL,
    }
    public interface IndexListener {
        void onIndexChanged(int index);
    }
    /**
     * The single policy passed to a ClickListener; the toggle bind methods forward the
     * button-click callback of MultiToggleImageButton as CLICK_WHEN_DISABLED.
     */
    public enum ClickPolicy {
        CLICK_WHEN_DISABLED,
    }
    public interface ClickListener {
        void onClick(ClickPolicy policy);
    }
    /**
     * Forwards the new index to a non-null listener without writing any setting;
     * bindToggleButton's buttons report changes this way.
     */
    private static void notifyIndexChanged(IndexListener listener, View widget, int index) {
        if (listener != null) {
            listener.onIndexChanged(index);
        }
    }
    /**
     * Each constant ties a view id to an optional scope and preference key, plus icon and
     * description array resources where -1 means none. Several constants share one view id, such
     * as the four countdown items or the back and front flash items, so they share one view after
     * bindViews; the tag set at bind time records which item currently owns that view.
     */
    public enum ButtonItem {
        /**
         * Items with no scope or key cannot be bound as toggles, because resolveScopeKey would
         * switch on a null scope and throw NullPointerException; bindClickListener is the bind
         * method that fits them.
         */
        SETTINGS(R.id.settings_button, null, null, R.drawable.settings, -1),
        MORE_SETTINGS(R.id.more_settings_button, null, null, R.array.camera_settings_icons, -1),
        CAMERA(R.id.camera_toggle_button, ButtonScope.GLOBAL, "pref_camera_id_key", -1, -1),
        CAMERA_INTENT(R.id.camera_toggle_button, ButtonScope.GLOBAL, "pref_intent_camera_id_key", -1, -1),
        /**
         * stateToIndex maps a toggle state to the index updateItemState tests: 1 counts as having
         * sub-options, 2 counts only while the button is selected, and anything else counts as
         * none. Here state 1 gives 2, states 2 and 3 give 1, and state 0 gives 0.
         */
        FLASH_BACK(R.id.flash_toggle_button, ButtonScope.GLOBAL, "pref_camera_flashmode_back_key",
                R.array.camera_flashmode_icons, R.array.camera_flash_descriptions, new int[] {
                    0, 2, 1, 1
                }),
        FLASH_FRONT(R.id.flash_toggle_button, ButtonScope.GLOBAL, "pref_camera_flashmode_front_key",
                R.array.camera_front_flashmode_icons, R.array.camera_front_flash_descriptions, new int[] {
                    0, 2, 1
                }),
        TORCH(R.id.torch_toggle_button, ButtonScope.GLOBAL, "pref_camera_video_flashmode_key",
                R.array.video_flashmode_icons, R.array.video_flash_descriptions, new int[] {
                    1, 0
                }),
        PHOTO_TORCH(R.id.torch_toggle_button, ButtonScope.GLOBAL, "pref_photo_video_flashmode_key",
                R.array.video_flashmode_icons, R.array.video_flash_descriptions, new int[] {
                    1, 0
                }),
        COUNTDOWN_BACK(R.id.countdown_toggle_button, ButtonScope.GLOBAL, "pref_camera_countdown_duration_back_key",
                -1, -1, new int[] {
                    0, 1, 1,
                }),
        COUNTDOWN_FRONT(R.id.countdown_toggle_button, ButtonScope.GLOBAL, "pref_camera_countdown_duration_front_key",
                -1, -1, new int[] {
                    0, 1, 1,
                }),
        COUNTDOWN_INTENT_BACK(R.id.countdown_toggle_button, ButtonScope.GLOBAL, "pref_camera_countdown_duration_intent_back_key",
                -1, -1, new int[] {
                    0, 1, 1,
                }),
        COUNTDOWN_INTENT_FRONT(R.id.countdown_toggle_button, ButtonScope.GLOBAL, "pref_camera_countdown_duration_intent_front_key",
                -1, -1, new int[] {
                    0, 1, 1,
                }),
        PHOTO_BACK_RATIO(R.id.photo_ratio_button, ButtonScope.GLOBAL, "pref_camera_picture_ratio_back_key",
                R.array.photo_ratio_back_48m_icons, -1),
        PHOTO_FRONT_RATIO(R.id.photo_ratio_button, ButtonScope.GLOBAL, "pref_camera_picture_ratio_front_key",
                R.array.photo_ratio_front_16m_icons, -1),
        GOOGLE_LENS(R.id.google_lens_button, null, null, R.drawable.ic_google_lens, -1),
        MOTION(R.id.motion_toggle_button, ButtonScope.GLOBAL, "pref_camera_motion",
                -1, -1, new int[] {
                    0, 1,
                }),
        RAW(R.id.raw_button, ButtonScope.GLOBAL, "pref_pro_raw", -1, -1),
        HIGH_RESOLUTION(R.id.high_resolution_button, ButtonScope.GLOBAL, "pref_pro_high_resolution",
                R.array.camera_high_resolution_64m_icons, -1),
        VIDEO_WIND_NOISE(R.id.video_wind_noise_toggle_button, ButtonScope.GLOBAL, "pref_video_wind_noise_key",
                -1, -1, new int[] {
                    0, 1,
                }),
        VIDEO_NIGHT(R.id.video_night_button, ButtonScope.GLOBAL, "pref_video_night_key", -1, -1),
        NIGHT_MODE(R.id.night_mode_button, ButtonScope.GLOBAL, "pref_camera_night_mode_key",
                R.array.camera_night_mode_icons, R.array.camera_night_mode_description),
        PIP(R.id.pip_button, ButtonScope.GLOBAL, "pref_dual_cam_pip_key", -1, -1),
        AI_PORTRAIT(R.id.ai_portrait_button, ButtonScope.GLOBAL, "pref_ai_super_portrait", -1, -1,
                new int[] {0, 1}),
        /**
         * For HDR, state 0 maps to 2, so it counts as having sub-options only while selected;
         * state 3 maps to 0, so in video mode it takes the slide coloring.
         */
        HDR(R.id.hdr_toggle_button, ButtonScope.GLOBAL, "pref_camera_hdr_button_key",
                R.array.hdr_icons, R.array.hdr_descriptions, new int[] {
                    2, 1, 1, 0,
                }),
        EIS(R.id.eis_toggle_button, ButtonScope.GLOBAL, "pref_video_stabilization_key", -1, -1,
                new int[] {
                        0, 1,
                }),
        SUPER_EIS(R.id.super_eis_toggle_button, ButtonScope.GLOBAL, "pref_action_super_eis_key", -1, -1,
                new int[] {
                        0, 1, 1,
                }),
        LOCKED_FOLDER(R.id.locke_folder_toggle_button, ButtonScope.GLOBAL, "pref_redirect_locked_folder_key", -1 , -1,
                new int[] {0, 1}),
        AI_PORTRAIT_FRONT(R.id.ai_portrait_front_button, ButtonScope.GLOBAL, "pref_ai_super_portrait_front", -1, -1,
                new int[] {0, 1});


        public int viewId;
        public ButtonScope scope;
        public String prefKey;
        public int iconArrayRes;
        public int descriptionArrayRes;
        public int[] stateToIndex;
        /**
         * Neither constructor sets extraMap or skipIndices, so both stay null unless assigned
         * directly; because enum constants are shared, such an assignment affects every later
         * binding of that item.
         */
        public HashMap<Integer, Integer> extraMap;
        /**
         * bindItemToggleButton compares these values against the toggle's image ids, not against
         * positions.
         */
        public int[] skipIndices;

        ButtonItem(int id, ButtonScope scope, String key, int iconArray, int descriptionArray) {
            this.viewId = id;
            this.scope = scope;
            this.prefKey = key;
            this.iconArrayRes = iconArray;
            this.descriptionArrayRes = descriptionArray;
        }

        /**
         * updateItemState reads stateToIndex only for the items in its first switch group, and
         * each of those items passes an array here.
         */
        ButtonItem(int id, ButtonScope scope, String key, int iconArray, int descriptionArray, int[] stateToIndex) {
            this.viewId = id;
            this.scope = scope;
            this.prefKey = key;
            this.iconArrayRes = iconArray;
            this.descriptionArrayRes = descriptionArray;
            this.stateToIndex = stateToIndex;
        }
    }
    /**
     * Read from dimension resources in the constructor; dimmed buttons take disabledAlpha and
     * re-enabled ones enabledAlpha.
     */
    private final float disabledAlpha;
    private final float enabledAlpha;
    /**
     * Last mode state given to updateModeState, reused by refreshItemState, onPreferenceChanged
     * and the front-flash case of bindItemToggleButton. Until the first call it is -1 and not
     * video.
     */
    private int modeIndex = -1;
    private boolean videoMode = false;
    /**
     * Rebuilt by bindViews; an entry's view is null when the container has no view with that id.
     */
    private Map<ButtonItem, ButtonEntry> buttonsByItem = new HashMap<>();
    private Map<ActionButton, ButtonEntry> buttonsByAction = new HashMap<>();
    /**
     * Filled by bindScopedViews and walked under this object's lock in onPreferenceChanged.
     */
    private Map<ScopedKey, ButtonEntry> buttonsByScopedKey = new HashMap<>();
    private final SettingsStore settings;
    private final Log2.LogTag logTag = new Log2.LogTag("ButtonManager");
    /**
     * When null, visibility changes happen at once and their end actions run synchronously.
     */
    private ViewTransitioner animator;
    /**
     * Set by bindViews; the main bar and the expanded child options are reached through it.
     */
    private ModeOptions modeOptions;

    public ButtonManager(CameraContext context) {
        this.context = context;
        settings = context.getSettingsManager();
        // Registering here means preference changes can arrive before bindViews; the maps are
        // still empty then, so onPreferenceChanged does nothing.
        settings.addListener(this);
        Resources res = context.getAndroidContext().getResources();
        // One TypedValue is reused for both reads; resolving references lets each dimension be
        // read as a float.
        TypedValue tv = new TypedValue();
        res.getValue(R.dimen.common_ui_alpha_when_disabled, tv, true);
        disabledAlpha = tv.getFloat();
        res.getValue(R.dimen.common_ui_alpha_when_enabled, tv, true);
        enabledAlpha = tv.getFloat();
    }

    /**
     * Called from a dim handle's close; it goes through enableButton, so any other open handle
     * still keeps the button disabled.
     */
    static void enableFromClose(ButtonManager manager, Object o) {
        manager.enableButton(o);
    }

    /**
     * Looked up by view id in bindViews like ButtonItem views, but kept in their own map, which
     * getEntry chooses by type.
     */
    public enum ActionButton {
        DONE(R.id.done_button),
        RETAKE(R.id.retake_button);

        public int viewId;

        ActionButton(int id) {
            this.viewId = id;
        }
    }
    /**
     * Keys views registered at runtime through bindScopedViews. It defines no equals or hashCode,
     * so a map lookup succeeds only with the same instance that was registered.
     */
    public static class ScopedKey {
        public ButtonScope scope;
        public String key;
        public ScopedKey(ButtonScope scope, String key) {
            this.scope = scope;
            this.key = key;
        }
    }
    /**
     * One per registered key; restorers lists the open dim handles, and while it is non-empty
     * enableButton refuses to re-enable the view.
     */
    public class ButtonEntry {
        public View view;
        public List<Releasable> restorers = new ArrayList<>();
    }

    /**
     * GLOBAL always maps to a fixed scope name, while CAMERA and MODULE ask the context, so one
     * key can address different stored values as the camera or module changes. A null scope throws
     * NullPointerException at the switch.
     */
    private String resolveScopeKey(ButtonScope scope) {
        switch (scope) {
            case CAMERA:
                return context.getCameraScope();
            case MODULE:
                return context.getModuleScope();
            case GLOBAL:
                return "default_scope";
        }
        return null;
    }

    /**
     * Hides only a view that is currently visible, by fading it or setting GONE. With hold true it
     * returns a handle that shows the item again; otherwise, or when nothing was hidden, it
     * returns null, so a button that was already hidden gets no restore handle.
     */
    public Releasable hideButtonAndGetRestore(final Object item, boolean hold) {
        ButtonEntry entry = getEntry(item);
        if (entry == null) {
            return null;
        }
        final View button = entry.view;
        if (button == null) {
            return null;
        }
        if (button.getVisibility() == View.VISIBLE) {
            // With an animator the end action runs after the fade; without one it runs right away.
            Runnable endAction = () -> onHideFinished(entry);
            if (animator != null) {
                animator.fadeOut(button, endAction);
            } else {
                button.setVisibility(View.GONE);
                endAction.run();
            }
            if (hold) {
                // The handle looks the item up again when closed, since the entry may have been
                // replaced or removed by then.
                return () -> restoreButtonVisibility(item);
            }
        }
        return null;
    }

    public void hideButton(final Object item) {
        hideButtonAndGetRestore(item, false);
    }

    /**
     * Covers ButtonItem entries only; action buttons are hidden by hideActionButtons.
     */
    public void hideAllItems() {
        Set<ButtonItem> itemKeys = buttonsByItem.keySet();
        for (ButtonItem item: itemKeys) {
            hideButton(item);
        }
    }

    private void onHideFinished(ButtonEntry entry) {
    }

    private void restoreButtonVisibility(Object item) {
        // This lookup protects showButton, which dereferences the entry without a check: once
        // releaseScopedButtons has run, a scoped entry is gone.
        if (getEntry(item) == null) {
            return;
        }
        showButton(item);
    }

    private void onItemIndexChanged(ButtonItem item, IndexListener listener, View widget, int index) {
        // The setting is written before the listener is told about the change.
        settings.setValueByIndex(resolveScopeKey(item.scope), item.prefKey, index);
        if (listener != null) {
            listener.onIndexChanged(index);
        }
    }

    private static void notifyItemClickWhenDisabled(ClickListener listener) {
        if (listener != null) {
            listener.onClick(ClickPolicy.CLICK_WHEN_DISABLED);
        }
    }

    private void onScopedIndexChanged(ScopedKey key, IndexListener listener, View widget, int index) {
        // Same order as onItemIndexChanged: store the index under the key's resolved scope, then
        // notify.
        settings.setValueByIndex(resolveScopeKey(key.scope), key.key, index);
        if (listener != null) {
            listener.onIndexChanged(index);
        }
    }

    private static void notifyScopedClickWhenDisabled(ClickListener listener) {
        if (listener != null) {
            listener.onClick(ClickPolicy.CLICK_WHEN_DISABLED);
        }
    }

    /**
     * Binds a ButtonItem or ScopedKey toggle without reading settings: it forces state 1 and
     * reports changes only to the listener, writing nothing back. Returns null for any other key
     * type, an unregistered key or a view that is not a MultiToggleImageButton.
     */
    public MultiToggleImageButton bindToggleButton(Object key, final IndexListener listener) {
        Map<?, ButtonEntry> map;
        if (key instanceof ButtonItem) {
            map = buttonsByItem;
        } else if (key instanceof ScopedKey) {
            map = buttonsByScopedKey;
        } else {
            return null;
        }
        ButtonEntry entry = map.get(key);
        if (entry == null) {
            return null;
        }
        View view = entry.view;
        if (!(view instanceof MultiToggleImageButton)) {
            return null;
        }
        MultiToggleImageButton button = (MultiToggleImageButton) view;
        // The tag marks which key now owns a view that may be shared; updateItemState checks it
        // before restyling.
        button.setTag(R.id.button_manager_mode_option_key, key);
        button.applyState(1, false, true);
        button.setOnStateChangeListener((button1, index) -> notifyIndexChanged(listener, button1, index));
        showButton(key);
        enableButton(key);
        return button;
    }

    /**
     * Restores the stored index, falling back to state 0 when the index is negative, then wires
     * changes back to settings. Returns silently when the key is unknown or its view is not a
     * toggle.
     */
    public void bindScopedToggleButton(ScopedKey item, IndexListener changeListener,
                                       IndexListener preChangeListener, ClickListener intentListener) {
        ButtonEntry entry = buttonsByScopedKey.get(item);
        if (entry == null) {
            return;
        }
        View view = entry.view;
        if (!(view instanceof MultiToggleImageButton)) {
            return;
        }
        MultiToggleImageButton button = (MultiToggleImageButton) view;
        button.setTag(R.id.button_manager_mode_option_key, item);
        int index = settings.getIndexOfCurrentValue(resolveScopeKey(item.scope), item.key);
        button.changeState(index < 0 ? 0 : index, false);
        // The initial state is applied before the new listeners are installed, so restoring it
        // does not reach this binding's change listener.
        bindPreChangeListener(button, preChangeListener);
        button.setOnStateChangeListener((button1, newIndex) -> onScopedIndexChanged(item, changeListener, button1, newIndex));
        button.setOnButtonClickListener(() -> notifyScopedClickWhenDisabled(intentListener));
        showButton(item);
        enableButton(item);
    }

    /**
     * Strict form of the toggle binding: it throws IllegalArgumentException where the scoped
     * variant returns quietly. Icons and descriptions load from the item's arrays unless those are
     * -1, and the stored index is restored with the skip adjustment below.
     */
    public void bindItemToggleButton(final ButtonItem item, final IndexListener changeListener,
                                     IndexListener preChangeListener, final ClickListener intentListener) {
        ButtonEntry entry = buttonsByItem.get(item);
        if (entry == null) {
            throw new IllegalArgumentException("Can't find item [" + item + "].");
        }
        View view = entry.view;
        if (!(view instanceof MultiToggleImageButton)) {
            throw new IllegalArgumentException("Item [" + item + "] is not toggle button.");
        }
        MultiToggleImageButton button = (MultiToggleImageButton) view;
        button.setTag(R.id.button_manager_mode_option_key, item);
        if (item.iconArrayRes != -1) {
            button.loadImageIds(item.iconArrayRes, item.extraMap);
        }
        if (item.descriptionArrayRes != -1) {
            button.loadContentDescriptions(item.descriptionArrayRes);
        }
        button.onImageIdsSet(item.skipIndices);
        int index = settings.getIndexOfCurrentValue(resolveScopeKey(item.scope), item.prefKey);
        // If the stored index points at a skipped image, step back to the previous one and store it.
        if (item.skipIndices != null && item.skipIndices.length > 0) {
            int[] imageIds = button.getImageIds();
            if (index < imageIds.length) {
                // The image id at the stored position is compared with the skip values, so
                // skipIndices must hold image ids.
                int id = imageIds[index];
                for (int skip: item.skipIndices) {
                    if (id == skip) {
                        index --;
                        // The step wraps around: with four images and index 0, index becomes -1,
                        // then (-1 + 4) % 4 = 3. Only one step is taken, and the new position is
                        // not checked against the skip values again.
                        index = (index + imageIds.length) % imageIds.length;
                        settings.setValueByIndex(resolveScopeKey(item.scope), item.prefKey, index);
                        break;
                    }
                }
            }
        }
        button.changeState(index < 0 ? 0 : index, false);
        // The front flash in video mode is recolored at once with the stored mode state, because
        // its tag was only just set and an earlier updateModeState may have skipped this view.
        if (item == ButtonItem.FLASH_FRONT && videoMode) {
            updateItemState(item, button, modeIndex, videoMode);
        }
        bindPreChangeListener(button, preChangeListener);
        button.setOnStateChangeListener((button1, newIndex) -> onItemIndexChanged(item, changeListener, button1, newIndex));
        button.setOnButtonClickListener(() -> notifyItemClickWhenDisabled(intentListener));
        showButton(item);
        enableButton(item);
    }

    /**
     * Passes no pre-change listener; the null still replaces any earlier one, as
     * bindPreChangeListener always installs a wrapper.
     */
    public void bindItemToggleButton(final ButtonItem item, final IndexListener changeListener, final ClickListener intentListener) {
        bindItemToggleButton(item, changeListener, null, intentListener);
    }

    /**
     * ButtonItem keys use their own icon and description resources; ActionButton and ScopedKey
     * keys pass -1, so the image and description stay as they are.
     */
    public void bindClickListener(Object item, View.OnClickListener clickListener) {
        if (item instanceof ButtonItem) {
            ButtonItem buttonItem = (ButtonItem) item;
            bindImageButton(item, clickListener, buttonItem.iconArrayRes, buttonItem.descriptionArrayRes);
        } else {
            bindImageButton(item, clickListener, -1, -1);
        }
    }
    /**
     * Throws IllegalArgumentException for an unknown key or a view that is not an ImageView.
     * iconArrayRes is set as a single image resource and descArrayRes is read as one string, each
     * only when it is not -1. The closing enableButton has no effect while dim handles are open.
     */
    public void bindImageButton(Object item, View.OnClickListener clickListener, int iconArrayRes, int descArrayRes) {
        ButtonEntry entry = getEntry(item);
        if (entry == null) {
            throw new IllegalArgumentException("Can't find item [" + item + "].");
        }
        View view = entry.view;
        if (!(view instanceof ImageView)) {
            throw new IllegalArgumentException("Item [" + item + "] is not image view.");
        }
        ImageView button = (ImageView) view;
        button.setTag(R.id.button_manager_mode_option_key, item);
        button.setOnClickListener(clickListener);
        if (iconArrayRes != -1) {
            button.setImageResource(iconArrayRes);
        }
        if (descArrayRes != -1) {
            button.setContentDescription(context.getAndroidContext().getResources().getString(descArrayRes));
        }
        showButton(item);
        enableButton(item);
    }

    /**
     * Uses INVISIBLE, which keeps the layout space, unlike the GONE used by hideButton. The key
     * must be registered, since the entry is dereferenced without a check.
     */
    public void makeButtonInvisible(final Object item) {
        ButtonEntry entry = getEntry(item);
        View button = entry.view;
        if (button == null || button.getVisibility() == View.INVISIBLE) {
            return;
        }
        Runnable endAction = () -> onInvisibleFinished(entry);
        if (animator != null) {
            animator.hide(button, endAction);
        } else {
            button.setVisibility(View.INVISIBLE);
            endAction.run();
        }
    }
    /**
     * Same registration requirement as makeButtonInvisible; a missing view reads as not selected.
     */
    public boolean isButtonSelected(final Object item) {
        ButtonEntry entry = getEntry(item);
        View button = entry.view;
        return button != null && button.isSelected();
    }
    public void bindViews(View container) {
        bindButtons(container);
    }

    /**
     * Each call builds fresh entries and drops the old restorers lists. A dim handle from before
     * the rebind still closes: it removes itself from its old entry and then enables the new entry
     * through enableButton. Scoped entries are not touched here.
     */
    private void bindButtons(View container) {
        modeOptions = container.findViewById(R.id.mode_options);
        buttonsByItem.clear();
        for (ButtonItem key: ButtonItem.values()) {
            ButtonEntry entry = new ButtonEntry();
            entry.view = container.findViewById(key.viewId);
            buttonsByItem.put(key, entry);
        }
        buttonsByAction.clear();
        for (ActionButton key: ActionButton.values()) {
            ButtonEntry entry = new ButtonEntry();
            entry.view = container.findViewById(key.viewId);
            buttonsByAction.put(key, entry);
        }
    }

    public void hideSettingsButton(boolean showMoreSettings, boolean groupFolded) {
        // SETTINGS is chosen only when showMoreSettings is true and the group is not folded; the
        // other three cases pick MORE_SETTINGS, so true with folded true hides MORE_SETTINGS.
        ButtonItem targetButton = showMoreSettings && !groupFolded ? ButtonItem.SETTINGS : ButtonItem.MORE_SETTINGS;
        ButtonEntry entry = getEntry(targetButton);
        if (entry == null) {
            return;
        }
        View view = entry.view;
        // A view that is already GONE is left alone, while an INVISIBLE one is also made GONE.
        if (view == null || (view.getVisibility() != View.VISIBLE && view.getVisibility() != View.INVISIBLE)) {
            return;
        }
        Runnable endAction = () -> onGoneFinished(entry);
        if (animator != null) {
            animator.fadeOut(view, endAction);
        } else {
            view.setVisibility(View.GONE);
            endAction.run();
        }
    }
    /**
     * Recolors the two camera-switch items, which updateModeState and onPreferenceChanged skip.
     * The mode values apply to this call only and are not stored. A missing CAMERA entry returns
     * before CAMERA_INTENT is checked, so nothing happens before bindViews. Both items share one
     * view, and the tag check in updateItemState restyles it only for the item it is bound to.
     */
    public void updateCameraToggles(int modeIds, boolean videoMode) {
        for (ButtonItem item: new ButtonItem[]{ButtonItem.CAMERA, ButtonItem.CAMERA_INTENT}) {
            ButtonEntry entry = buttonsByItem.get(item);
            if (entry == null) {
                return;
            }
            View view = entry.view;
            if (view instanceof ImageView) {
                ImageView button = (ImageView) view;
                updateItemState(item, button, modeIds, videoMode);
            }
        }
    }

    /**
     * Recolors one item with the mode state last stored by updateModeState.
     */
    public void refreshItemState(ButtonItem item) {
        ButtonEntry entry = buttonsByItem.get(item);
        if (entry == null) {
            return;
        }
        View view = entry.view;
        if (view instanceof ImageView) {
            ImageView button = (ImageView) view;
            updateItemState(item, button, modeIndex, videoMode);
        }
    }

    public void resetMainBar() {
        // modeOptions is set in bindViews, so that must have run first.
        modeOptions.setMainBar(0);
    }

    /**
     * Stores the mode state for later refreshes, recolors the view of every item except the camera
     * switches through updateItemState, then passes the state on to the expanded child options if
     * there are any.
     */
    public void updateModeState(int modeIndex, boolean videoMode) {
        this.modeIndex = modeIndex;
        this.videoMode = videoMode;
        for (Map.Entry<ButtonItem, ButtonEntry> entry: buttonsByItem.entrySet()) {
            ButtonItem item = entry.getKey();
            if (item == ButtonItem.CAMERA || item == ButtonItem.CAMERA_INTENT) {
                continue;
            }
            View view = entry.getValue().view;
            if (view instanceof ImageView) {
                ImageView button = (ImageView) view;
                updateItemState(item, button, modeIndex, videoMode);
            }
        }

        RadioOptions childOptions = modeOptions.getModeOptionsExpand();
        if (childOptions != null) {
            childOptions.updateModeState(modeIndex, videoMode);
        }
    }
    public void setAnimator(ViewTransitioner animator) {
        this.animator = animator;
    }

    /**
     * Returns at once if the view is missing or already visible. The key must be registered, since
     * the entry is not checked for null.
     */
    public void showButton(final Object item) {
        ButtonEntry entry = getEntry(item);
        View button = entry.view;
        if (button == null || button.getVisibility() == View.VISIBLE) {
            return;
        }

        Runnable endAction = () -> onShownFinished(entry);
        if (animator != null) {
            animator.fadeIn(button, endAction);
        } else {
            button.setVisibility(View.VISIBLE);
            endAction.run();
        }
    }

    /**
     * Forwards the orientation to each item view that implements SelectionListener, except the
     * more-settings button, then to action views and the expanded options. A view shared by
     * several items is called once for each item that maps to it.
     */
    @Override
    public void onItemSelected(int orientation, boolean withAnimation) {
        Log2.i(logTag, "setOrientation: " + orientation +  ", animation = " + withAnimation);
        for (ButtonEntry entry: buttonsByItem.values()) {
            View view = entry.view;
            if (view instanceof SelectionListener && view.getId() != R.id.more_settings_button) {
                ((SelectionListener) view).onItemSelected(orientation, withAnimation);
            }
        }
        for (ButtonEntry entry: buttonsByAction.values()) {
            View view = entry.view;
            if (view instanceof SelectionListener) {
                ((SelectionListener) view).onItemSelected(orientation, withAnimation);
            }
        }
        RadioOptions cameraChildItemView = modeOptions.getModeOptionsExpand();
        if (cameraChildItemView != null) {
            cameraChildItemView.onItemSelected(orientation, withAnimation);
        }
    }
    /**
     * A wrapper is always installed, so passing null replaces any earlier pre-change callback with
     * one that does nothing.
     */
    private void bindPreChangeListener(MultiToggleImageButton button, final IndexListener preChangeListener) {
        button.setOnPreChangeListener((view, index) -> {
            if (preChangeListener != null) {
                preChangeListener.onIndexChanged(index);
            }
        });
    }

    /**
     * Applies ColorBallHelper coloring for the mode. For the listed toggles the slide style is
     * used only in video mode and when the current state maps to no sub-options: HDR in state 3
     * maps to 0 and slides in video mode, while state 1 maps to 1 and does not. Other items slide
     * whenever videoMode is true.
     */
    private void updateItemState(ButtonItem item, ImageView widget, int modeIndex, boolean videoMode) {
        Object tagKey = widget.getTag(R.id.button_manager_mode_option_key);
        // Only restyle a view that is currently bound to this item.
        if (item != tagKey) {
            return;
        }
        switch (item) {
            case VIDEO_WIND_NOISE:
            case FLASH_FRONT:
            case FLASH_BACK:
            case TORCH:
            case PHOTO_TORCH:
            case MOTION:
            case COUNTDOWN_FRONT:
            case COUNTDOWN_BACK:
            case COUNTDOWN_INTENT_FRONT:
            case COUNTDOWN_INTENT_BACK:
            case AI_PORTRAIT:
            case AI_PORTRAIT_FRONT:
            case HDR:
                if (widget instanceof MultiToggleImageButton) {
                    MultiToggleImageButton button = (MultiToggleImageButton) widget;
                    int state = button.getState();
                    // The state must be below stateToIndex.length, or this throws
                    // ArrayIndexOutOfBoundsException.
                    int indexFromState = item.stateToIndex[state];
                    // && binds tighter than ||: this is true for index 1, and for index 2 only
                    // while the button is selected.
                    boolean maybeHasSub = indexFromState == 1 || indexFromState == 2 && button.isSelected();
                    boolean useSlide = videoMode && !maybeHasSub;
                    ColorBallHelper.updateColor(widget, modeIndex, useSlide);
                }
                break;
            default:
                ColorBallHelper.updateColor(widget, modeIndex, videoMode);
                break;
        }
    }

    /**
     * Replaces all scoped registrations with the given views, keyed by their ScopedKey; if two
     * views carry the same key instance, the later one in iteration order wins. The returned
     * handle clears every scoped entry present when it is closed, including entries from a later
     * bindScopedViews call.
     */
    public Releasable bindScopedViews(HashMap<View, ScopedKey> targets) {
        clearScopedButtons();
        // This lock matches the one onPreferenceChanged holds while walking the same map.
        synchronized (this) {
            for (Map.Entry<View, ScopedKey> entry: targets.entrySet()) {
                ButtonEntry buttonEntry = new ButtonEntry();
                buttonEntry.view = entry.getKey();
                buttonsByScopedKey.put(entry.getValue(), buttonEntry);
            }
        }
        return this::releaseScopedButtons;
    }

    private void releaseScopedButtons() {
        clearScopedButtons();
    }

    private void clearScopedButtons() {
        synchronized (this) {
            buttonsByScopedKey.clear();
        }
    }

    /**
     * Simulates a tap on a registered, visible view and reports whether it did; missing, null or
     * hidden views are logged and skipped.
     */
    public boolean clickButton(Object item) {
        ButtonEntry entry = getEntry(item);
        if (entry == null) {
            Log2.w(logTag, "skip clickButton by NOT found " + item);
            return false;
        }
        View view = entry.view;
        if (view == null || view.getVisibility() != View.VISIBLE) {
            Log2.w(logTag, "skip clickButton by NULL or NOT visible view: " + item);
            return false;
        }
        view.performClick();
        return true;
    }
    /**
     * Dims with the disabled alpha; the returned handle must be closed before the button can be
     * enabled again.
     */
    public Releasable dimButton(Object item) {
        return dimButtonAndGetRestore(item, true);
    }

    /**
     * Disables the view, through click-enabled on toggles or setEnabled on other views, and
     * returns a restore handle; it returns null when the key or view is missing, and then there is
     * nothing to close. With setAlpha false the view is disabled but keeps its alpha until
     * enableButton resets it.
     */
    public Releasable dimButtonAndGetRestore(final Object item, boolean setAlpha) {
        ButtonEntry entry = getEntry(item);
        if (entry == null) {
            return null;
        }
        View view = entry.view;
        if (view == null) {
            return null;
        }
        boolean isToggle = view instanceof MultiToggleImageButton;
        if (isToggle) {
            // Collapse the expanded options if they belong to this button.
            if (view instanceof ExpandMultiToggleImageButton) {
                View childView = modeOptions.getModeOptionsExpand();
                if (childView != null && childView.getVisibility() == View.VISIBLE) {
                    // The expanded options carry the owning button's id as an Integer tag; only a
                    // dim of that button collapses them through resetMainBar.
                    Object tag = childView.getTag();
                    if (tag instanceof Integer && (Integer) tag == view.getId()) {
                        resetMainBar();
                    }
                }
            }
            MultiToggleImageButton button = (MultiToggleImageButton) view;
            if (button.isClickEnabled()) {
                button.setClickEnabled(false);
            }
        } else if (view.isEnabled()) {
            view.setEnabled(false);
        }
        // Each handle stands for one open dim on this entry. It removes itself before re-enabling
        // because enableButton refuses while any restorer remains. With two dims open, the button
        // comes back only when the second one closes, and closing a handle twice just repeats an
        // enable that returns early.
        Releasable releasable = new Releasable() {
            @Override
            public void close() {
                // An anonymous class is needed here rather than a lambda: inside a lambda, this
                // would be the ButtonManager, and remove would not find the handle.
                entry.restorers.remove(this);
                enableFromClose(ButtonManager.this, item);
            }
        };
        entry.restorers.add(releasable);
        if (setAlpha) {
            if (isToggle) {
                MultiToggleImageButton button = (MultiToggleImageButton) view;
                button.setAlphaScale(disabledAlpha);
            } else {
                view.setAlpha(disabledAlpha);
            }
        }
        return releasable;
    }

    /**
     * Re-enables a view only when no dim handle is open on its entry; otherwise it logs the count
     * and leaves the view disabled. After two dims and one close, restorers still holds one
     * element, so this returns early.
     */
    public void enableButton(Object item) {
        ButtonEntry entry = getEntry(item);
        if (entry == null) {
            return;
        }
        View view = entry.view;
        int restorers = entry.restorers.size();
        if (restorers > 0) {
            Log2.w(logTag, "enableButton() - item: " + item + ", disableSize: " + restorers);
            return;
        }
        if (view == null) {
            return;
        }
        boolean isToggle = view instanceof MultiToggleImageButton;
        // A view that is already enabled returns before the alpha step, so its current alpha is
        // kept.
        if (isToggle) {
            MultiToggleImageButton button = (MultiToggleImageButton) view;
            if (button.isClickEnabled()) {
                return;
            } else {
                button.setClickEnabled(true);
            }
        } else if (view.isEnabled()) {
            return;
        } else {
            view.setEnabled(true);
        }
        // The alpha is reset only when the enabled state actually flipped above.
        if (isToggle) {
            MultiToggleImageButton button = (MultiToggleImageButton) view;
            button.setAlphaScale(enabledAlpha);
        } else {
            view.setAlpha(enabledAlpha);
        }
    }

    /**
     * Chooses the map by the key's runtime type; any other type, null included, yields null, which
     * callers with a null check treat as nothing to do.
     */
    private ButtonEntry getEntry(Object item) {
        Map<?, ButtonEntry> map;
        if (item instanceof ButtonItem) {
            map = buttonsByItem;
        } else if (item instanceof ActionButton) {
            map = buttonsByAction;
        } else if (item instanceof ScopedKey) {
            map = buttonsByScopedKey;
        } else {
            return null;
        }
        return map.get(item);
    }

    /**
     * Unlike enableButton, this ignores open dim handles, so it can re-enable a button that a
     * caller still holds dimmed. That handle's later close still runs an enable, which then
     * returns early.
     */
    public void enableButtonWithoutLog(Object item) {
        ButtonEntry entry = getEntry(item);
        if (entry == null) {
            return;
        }
        View view = entry.view;
        if (view == null) {
            return;
        }
        // From here on it matches enableButton: the enabled flag is flipped first, and the alpha
        // is reset only when that flip happened.
        boolean isToggle = view instanceof MultiToggleImageButton;
        if (isToggle) {
            MultiToggleImageButton button = (MultiToggleImageButton) view;
            if (button.isClickEnabled()) {
                return;
            } else {
                button.setClickEnabled(true);
            }
        } else if (view.isEnabled()) {
            return;
        } else {
            view.setEnabled(true);
        }
        if (isToggle) {
            MultiToggleImageButton button = (MultiToggleImageButton) view;
            button.setAlphaScale(enabledAlpha);
        } else {
            view.setAlpha(enabledAlpha);
        }
    }

    /**
     * Tints the mode option buttons of the top bar, as under a front screen flash.
     */
    public void setTopColor(int color, boolean animating) {
        // Only ImageView entries are tinted; a view shared by several items gets the same color
        // once per item.
        tintButtons(buttonsByItem.values(), color);
    }

    /**
     * Tints the action buttons, as under a front screen flash.
     */
    public void setBottomColor(int color, boolean animating) {
        tintButtons(buttonsByAction.values(), color);
    }

    /**
     * instanceof is false for null, so entries whose view was not found in the container are
     * skipped.
     */
    private static void tintButtons(Collection<ButtonEntry> entries, int color) {
        for (ButtonEntry entry: entries) {
            if (entry.view instanceof ImageView) {
                ((ImageView) entry.view).setColorFilter(color);
            }
        }
    }

    /**
     * Hides DONE and RETAKE through the same path as hideButton, without restore handles.
     */
    public void hideActionButtons() {
        Set<ActionButton> itemKeys = buttonsByAction.keySet();
        for (ActionButton item: itemKeys) {
            hideButton(item);
        }
    }

    private void onInvisibleFinished(ButtonEntry entry) {
    }

    private void onGoneFinished(ButtonEntry entry) {
    }

    private void onShownFinished(ButtonEntry entry) {
    }

    @Override
    public void onPreferenceChanged(SettingsStore preferences, String key) {
        // While the context is paused this listener returns, so changes made then are not pushed
        // into the views here.
        if (context != null && context.isPaused()) {
            return;
        }
        for (Map.Entry<ButtonItem, ButtonEntry> pair: buttonsByItem.entrySet()) {
            ButtonItem button = pair.getKey();
            ButtonEntry entry = pair.getValue();
            // A null key matches nothing, and items with no preference key never match either.
            if (key == null || !key.equals(button.prefKey)) {
                continue;
            }
            View view = entry.view;
            if (!(view instanceof MultiToggleImageButton)) {
                continue;
            }
            MultiToggleImageButton button1 = (MultiToggleImageButton) view;
            int index = settings.getIndexOfCurrentValue(resolveScopeKey(button.scope), button.prefKey);
            // A view already in the stored state is left alone; a negative index, meaning no
            // stored value was found, is shown as state 0.
            if (button1 != null && button1.getState() != index) {
                button1.applyState(Math.max(index, 0), false, !context.isPaused());
            }
            // Camera-switch items are left to updateCameraToggles here, as in updateModeState.
            if (button != ButtonItem.CAMERA && button != ButtonItem.CAMERA_INTENT) {
                updateItemState(button, button1, modeIndex, videoMode);
            }
        }
        // Scoped toggles get the same state sync, under the lock used by bindScopedViews and
        // clearScopedButtons, but no recolor.
        synchronized (this) {
            for (Map.Entry<ScopedKey, ButtonEntry> pair: buttonsByScopedKey.entrySet()) {
                ScopedKey button = pair.getKey();
                ButtonEntry entry = pair.getValue();
                if (key == null || !key.equals(button.key)) {
                    continue;
                }
                View view = entry.view;
                if (!(view instanceof MultiToggleImageButton)) {
                    continue;
                }
                MultiToggleImageButton button1 = (MultiToggleImageButton) view;
                int index = settings.getIndexOfCurrentValue(resolveScopeKey(button.scope), button.key);
                if (button1 != null && button1.getState() != index) {
                    button1.applyState(Math.max(index, 0), false, !context.isPaused());
                }
            }
        }
    }
}
