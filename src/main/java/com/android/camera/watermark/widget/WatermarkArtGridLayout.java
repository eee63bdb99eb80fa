/*
 * Shows one tile per watermark style in a grid, tracks the selected tile, and can move tiles into
 * a different order. populateItems creates a WatermarkArtItemView for each style, inflates its
 * WatermarkArtView content, and registers this grid as the click handler. A click marks the
 * matching tile as selected and then notifies the listener. selectedIndex caches the child
 * position of the selection so findArtContent can check it first. reorderItems pulls out the tiles
 * that have text and re-inserts them at the positions given by getInsertIndex, and it hides the
 * other tiles while the grid is in ordered mode.
 */
package com.android.camera.watermark.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import app.camera3.FeatureFlags;
import app.watermark2.WatermarkStyle;

import com.hmdglobal.app.camera.R;

import java.util.ArrayList;
import java.util.Comparator;

import android.widget.GridLayout;

public class WatermarkArtGridLayout extends GridLayout
        implements View.OnClickListener {

    /**
     * Read once in the constructor. It decides both the list of styles and which insert-index rule
     * is used.
     */
    private final boolean newStylesEnabled;
    private OnItemClickListener listener;
    /**
     * Starts at -1 and holds the child index of the last tile that matched a selection.
     */
    private int selectedIndex;
    /**
     * The current order mode. reorderItems does nothing when asked for the mode that is already in
     * effect.
     */
    private boolean ordered;

    public interface OnItemClickListener {
        void onItemClick(WatermarkArtView view, int id);
    }

    @Override
    public void onClick(View v) {
        // Only tiles whose first child is a WatermarkArtView react to clicks.
        if (v instanceof WatermarkArtItemView) {
            WatermarkArtItemView item = (WatermarkArtItemView) v;
            View view = item.getChildAt(0);
            if (view instanceof WatermarkArtView) {
                WatermarkArtView content = (WatermarkArtView) view;
                int id = item.getType().styleId;
                // The selection is updated before the listener runs, so the listener already sees
                // the new selected state.
                setWatermarkSelectionId(id);
                if (listener != null) listener.onItemClick(content, id);
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        listener = l;
    }

    /**
     * Every tile that matches is marked selected. If several tiles match, selectedIndex ends on
     * the last one.
     */
    public void setWatermarkSelectionId(int id) {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof WatermarkArtItemView) {
                WatermarkArtItemView item = (WatermarkArtItemView) view;
                boolean selected = item.matchesType(id);
                view.setSelected(selected);
                if (selected) {
                    selectedIndex = i;
                }
            }
        }
    }

    public WatermarkArtGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        newStylesEnabled = FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.ENABLE_NEW_WATERMARK_STYLES", 1001);
        selectedIndex = -1;
        ordered = false;
    }

    /**
     * Uses the style's own layout id when new styles are enabled or the grid is ordered. Otherwise
     * it applies a fixed shift: ids up to 2 add 13, ids 3–8 add 5, ids 9–16 subtract 9, and larger
     * ids are unchanged. For example, 1 → 14, 5 → 10, 12 → 3.
     */
    private Integer getInsertIndex(WatermarkArtItemView item, boolean ordered) {
        if (newStylesEnabled || ordered) {
            return item.getType().resolveLayoutId(ordered);
        }
        int styleId = item.getType().styleId;
        if (styleId <= 2) {
            return styleId + 13;
        } else if (styleId <= 8) {
            return styleId + 5;
        } else if (styleId <= 16) {
            return styleId - 9;
        } else {
            return styleId;
        }
    }

    private boolean isValidChildIndex(int index) {
        return index >= 0 && index < getChildCount();
    }

    /**
     * The sort key equals the insert index, so tiles are re-added in ascending target position.
     * This way each earlier insertion sits before the later ones.
     */
    private Integer getSortKey(boolean ordered, WatermarkArtItemView item) {
        return getInsertIndex(item, ordered);
    }

    public WatermarkArtView findArtContent(int styleId) {
        // Tries the cached selection first. If the tile at that index no longer matches, for
        // example after children have moved, it falls back to the full scan.
        if (isValidChildIndex(selectedIndex)) {
            View view = getChildAt(selectedIndex);
            if (view instanceof WatermarkArtItemView) {
                WatermarkArtItemView item = (WatermarkArtItemView) view;
                if (item.matchesType(styleId)) {
                    return item.getArtContent();
                }
            }
        }
        // Returns the first matching tile that has content, or null if no tile matches.
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof WatermarkArtItemView) {
                WatermarkArtItemView item = (WatermarkArtItemView) view;
                WatermarkArtView content = item.getArtContent();
                if (content != null && item.matchesType(styleId)) {
                    return content;
                }
            }
        }
        return null;
    }

    /**
     * Adds tiles to the existing children without removing any that are already there.
     */
    public void populateItems() {
        int margin = getResources().getDimensionPixelSize(
                R.dimen.word_art_margin);
        WatermarkStyle[] styles;
        if (newStylesEnabled) {
            styles = WatermarkStyle.values();
        } else {
            styles = new WatermarkStyle[] {
                    WatermarkStyle.GIRAFFEY_TEXT,
                    WatermarkStyle.GIRAFFEY_ART_TEXT,
                    WatermarkStyle.ROZHA_ONE_TEXT,
                    WatermarkStyle.ROZHA_ONE_ART_TEXT,
                    WatermarkStyle.MESSENGER_TEXT,
                    WatermarkStyle.MESSENGER_ART_TEXT,
                    WatermarkStyle.TELUGU_TEXT,
                    WatermarkStyle.TELUGU_ART_TEXT,
                    WatermarkStyle.LOBSTER_TEXT,
                    WatermarkStyle.LOBSTER_ART_TEXT,
                    WatermarkStyle.QUENTIN_TEXT,
                    WatermarkStyle.QUENTIN_ART_TEXT,
                    WatermarkStyle.SHELLA_TEXT,
                    WatermarkStyle.SHELLA_ART_TEXT,
                    WatermarkStyle.DEFAULT_TEXT,
                    WatermarkStyle.DEFAULT_ART_TEXT
            };
        }
        // Computes the ceiling of styles divided by columns. For example, 16 styles in 3 columns
        // gives 15 / 3 + 1 = 6 rows.
        setRowCount(((styles.length - 1) / getColumnCount()) + 1);
        for (WatermarkStyle style: styles) {
            WatermarkArtItemView item = new WatermarkArtItemView(getContext());
            LayoutParams params = new LayoutParams();
            // A width of 0 together with the column weight of 1 makes all columns share the
            // available width equally.
            params.width = 0;
            params.height = getResources().getDimensionPixelSize(
                    R.dimen.word_art_height);
            // Column spec with weight 1.
            params.columnSpec = spec(
                    Integer.MIN_VALUE, FILL, 1f);
            params.setMargins(margin, margin, margin, margin);
            item.setLayoutParams(params);
            addView(item);
            WatermarkArtView content = (WatermarkArtView) LayoutInflater
                    .from(getContext()).inflate(style.layoutRes, null);
            item.setArt(content, style);
            item.setOnClickListener(this);
        }
    }

    /**
     * Forwards the new message to every tile, including tiles that are currently hidden.
     */
    public void updateMessage(String newMsg, boolean onlyVisible) {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof WatermarkArtItemView) {
                WatermarkArtItemView item = (WatermarkArtItemView) view;
                item.updateMessage(newMsg, onlyVisible);
            }
        }
    }

    /**
     * Forwards the time and tag settings to every tile so their previews stay in step.
     */
    public void applyStyle(boolean isTimeChecked, boolean isTimeFirstBorn,String tag, int tagLocation,String tagLetterSpacing) {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof WatermarkArtItemView) {
                WatermarkArtItemView item = (WatermarkArtItemView) view;
                item.updateContent(isTimeChecked, isTimeFirstBorn, tag, tagLocation, tagLetterSpacing);
            }
        }
    }

    public void reorderItems(boolean ordered) {
        if (this.ordered == ordered) return;
        this.ordered = ordered;
        ArrayList<WatermarkArtItemView> items =
                new ArrayList<>();
        // Walks backwards so that removeViewAt does not shift the indexes still to be visited.
        // Tiles without text stay in place and only toggle visibility.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View view = getChildAt(i);
            if (view instanceof WatermarkArtItemView) {
                WatermarkArtItemView item = (WatermarkArtItemView) view;
                if (item.hasText()) {
                    items.add(item);
                    removeViewAt(i);
                } else {
                    view.setVisibility(ordered ? View.GONE : View.VISIBLE);
                }
            }
        }
        WatermarkArtGridLayout container = this;
        // Sorting by target index before inserting makes each addView land at its computed
        // position.
        items.sort(Comparator.comparing(
                (WatermarkArtItemView item) -> container.getSortKey(ordered, item)));
        for (WatermarkArtItemView item : items) {
            // ViewGroup.addView throws if the index exceeds the current child count, so the
            // computed indexes must fit within the children that remain.
            addView(item, getInsertIndex(item, ordered));
        }
    }

}
