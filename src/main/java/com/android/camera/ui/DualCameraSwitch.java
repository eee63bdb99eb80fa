/*
 * Lens selector built on ExpandableSwitch with four slots; index i of each parallel array gives
 * one slot's icon, text indicator, lens type, default flag and per-row view id. Slots 0 and 2 show
 * text indicators and slots 1 and 3 show drawables; slot 2 gets its indicator only when
 * CameraProvider reports a wide camera. initSwitches builds all four slots once and forwards each
 * selection to the Callback with its lens type, default flag and ignore flag. refreshItems
 * rebuilds the visible slots after filtering, and getLensIndex maps a lens type and default flag
 * back to a slot index.
 */
package com.android.camera.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.android.camera.ui.zoom.ZoomState;
import com.android.camera.widget.ExpandableSwitch;
import com.android.camera.widget.SwitchBallView;
import com.hmdglobal.app.camera.R;

import app.camera2.CameraControl;
import app.camera2.CameraException;
import app.camera2.CameraProvider;

import drawable.TextDrawable;

import logging.Log2;

import java.util.ArrayList;

public class DualCameraSwitch extends ExpandableSwitch {
    private final Log2.LogTag log = new Log2.LogTag("DualCameraSwitch");

    /**
     * Set by ignoreSelection and never reset in this class, so every report after that call
     * carries true.
     */
    private boolean selectionIgnored = false;

    private boolean hasWideLens = false;

    private Callback callback;

    public interface Callback {
        void onLensSelected(boolean ignored, CameraControl.LensType type, boolean isDefault);
    }

    /**
     * -1 means the slot has no drawable; createView then falls back to the slot's text indicator.
     */
    private final int[] lensIconIds = {
            -1,
            R.drawable.cam_front,
            -1,
            R.drawable.cam_macro
    };

    /**
     * Slots 0 and 1 share the DEFAULT type and differ only in lensDefaults.
     */
    private final CameraControl.LensType[] lensTypes = {
            CameraControl.LensType.DEFAULT,
            CameraControl.LensType.DEFAULT,
            CameraControl.LensType.WIDE,
            CameraControl.LensType.MACRO};

    private final boolean[] lensDefaults = {
            false,
            true,
            false,
            false
    };

    /**
     * Row 0 serves the instance whose id is dual_top_switch, and row 1 serves every other
     * instance; columns follow the slot order.
     */
    private final int[][] lensViewIds = {
            {
                    R.id.dual_sight_lens_top_main,
                    R.id.dual_sight_lens_top_front,
                    R.id.dual_sight_lens_top_wide,
                    R.id.dual_sight_lens_top_macro},
            {
                    R.id.dual_sight_lens_bottom_main,
                    R.id.dual_sight_lens_bottom_front,
                    R.id.dual_sight_lens_bottom_wide,
                    R.id.dual_sight_lens_bottom_macro}
    };
    /**
     * Filled in initSwitches for slot 0, and for slot 2 when a wide camera exists; the remaining
     * entries stay null.
     */
    private TextDrawable[] lensIndicators = { null, null, null, null, };
    private int indicatorMargin;

    public DualCameraSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSwitches();
    }

    private void initSwitches() {
        Resources res = getResources();

        indicatorMargin = res.getDimensionPixelSize(R.dimen.zoom_overlay_cursor_margin);
        TextDrawable mainText = new TextDrawable(res.getColor(R.color.lens_indicator_color), res.getDimensionPixelSize(R.dimen.lens_indicator_text_size), indicatorMargin);
        mainText.setText(ZoomState.formatZoom(1.0f));
        lensIndicators[0] = mainText;

        try {
            // A CameraException is only printed, which leaves hasWideLens false so no wide
            // indicator is created.
            hasWideLens = CameraProvider.getInstance().findCameraByLensType(CameraControl.LensType.WIDE) != null;
        } catch (CameraException e) {
            e.printStackTrace();
        }

        if (hasWideLens) {
            TextDrawable wideText = new TextDrawable(res.getColor(R.color.lens_indicator_color), res.getDimensionPixelSize(R.dimen.lens_indicator_text_size), indicatorMargin);
            wideText.setText(".6x");
            lensIndicators[2] = wideText;
        }

        ArrayList<SwitchItem> items = new ArrayList<>();
        // The row is chosen from the id at construction time; a later markAsTop call affects only
        // refreshItems.
        int rowIndex = getId() == R.id.dual_top_switch ? 0 : 1;
        for (int i = 0; i < lensIconIds.length; i++) {
            items.add(new LensItem(
                    lensIconIds[i],
                    lensIndicators[i],
                    lensTypes[i],
                    lensDefaults[i],
                    lensViewIds[rowIndex][i]));
        }
        // The initial list holds all four slots, including wide and macro, whether or not the
        // device has them, with slot 0 selected.
        setItems(items, 0);

        setOnSelectionChangeListener(new OnSelectionChangeListener() {
            @Override
            public void onItemSelected(SwitchItem item) {
                // The cast holds because every item this class passes to setItems is a LensItem.
                LensItem lensItem = (LensItem) item;
                if (callback != null) {
                    callback.onLensSelected(selectionIgnored, lensItem.lensType, lensItem.isDefault);
                }
            }
        });
    }

    public class LensItem extends SwitchItem {
        final int icon;
        final TextDrawable indicator;
        public final CameraControl.LensType lensType;
        public final boolean isDefault;
        /**
         * Holds the view id passed in, not a slot position, and is returned as the item id.
         */
        public final int index;

        public LensItem(int icon, TextDrawable indicator, CameraControl.LensType type, boolean isDefault, int viewId) {
            this.icon = icon;
            this.indicator = indicator;
            this.lensType = type;
            this.isDefault = isDefault;
            this.index = viewId;
        }

        @Override
        public int getId() {
            return index;
        }

        @Override
        public String getLabel() {
            return null;
        }

        /**
         * Instantiate a view using the LensItem information
         *
         * @return a switch view
         */
        @Override
        public View createView() {
            // Uses the drawable when one is set, otherwise the text indicator; with neither, the
            // ball view is returned without an image.
            ImageView iv = new SwitchBallView(DualCameraSwitch.this.getContext());
            if (icon != -1) {
                iv.setImageResource(icon);
            } else {
                if (indicator != null) {
                    iv.setImageDrawable(indicator);
                }
            }
            return iv;
        }
    }

    /**
     * Helper method to map lens type and lens default into single switch index
     *
     * @param type      lens type represented by the index
     * @param isDefault true if lens config is the default for this lens type
     * @return index in the switch, -1 if not found
     */
    public static int getLensIndex(CameraControl.LensType type, boolean isDefault) {
        // The default flag is checked first, so any type paired with true maps to slot 1, while
        // (WIDE, false) gives 2.
        if (isDefault) {
            return 1;
        }
        switch (type) {
            case DEFAULT:
                return 0;
            case WIDE:
                return 2;
            case MACRO:
                return 3;
            default:
                return -1;
        }
    }

    /**
     * Marks later selections as ignored when they are reported to the callback.
     */
    public void ignoreSelection() {
        selectionIgnored = true;
    }

    /**
     * Reconfigures the items in the switch.
     *
     * @param selectedIdx index of the selected item
     * @param excludedIdx index of the excluded item
     */
    public void refreshItems(int selectedIdx, int excludedIdx) {
        ArrayList<SwitchItem> items = new ArrayList<>();
        // Position of the selected slot within the filtered list, not within the four slots; it
        // stays 0 when selectedIdx is filtered out.
        int newSelected = 0;
        int itemIndex = 0;
        int rowIndex = getId() == R.id.dual_top_switch ? 0 : 1;
        for (int i = 0; i < lensIconIds.length; i++) {
            if (i == excludedIdx) {
                continue;
            }

            // skip wide if not supported
            if (i == 2 && !hasWideLens) {
                continue;
            }
            // skip macro if not supported
            if (i == 3) {
                // The macro camera is looked up on every refresh, and its absence or a
                // CameraException drops the slot.
                try {
                    if (CameraProvider.getInstance().findCameraByLensType(CameraControl.LensType.MACRO)
                            == null) {
                        continue;
                    }
                } catch (CameraException e) {
                    continue;
                }
            }

            // macro only while front is excluded, only front while macro is excluded
            if (i == 3 && excludedIdx != 1 || (i != 1 && excludedIdx == 3)) {
                continue;
            }

            // For example, excluding slot 1 while slot 3 is selected and both wide and macro
            // cameras are present keeps slots 0, 2 and 3, so the selection lands at position 2.
            if (i == selectedIdx) {
                newSelected = itemIndex;
            }
            itemIndex++;

            items.add(new LensItem(
                    lensIconIds[i],
                    lensIndicators[i],
                    lensTypes[i],
                    lensDefaults[i],
                    lensViewIds[rowIndex][i]));
        }
        setItems(items, newSelected);
    }

    /**
     * Marks this instance as the top switch, whose items take the row 0 view ids.
     */
    public void markAsTop() {
        // Only the id changes; items already built keep their view ids until refreshItems runs
        // again.
        setId(R.id.dual_top_switch);
    }

    /**
     * Null is allowed, in which case selections are not reported.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
