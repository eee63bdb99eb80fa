/*
 * Binds a list of MoreSettingsItem entries to recycler rows, choosing a row layout from each
 * item's mode and forwarding taps and long presses to a MoreSettingsManager listener.
 * getItemViewType returns the mode's value, and onCreateViewHolder maps that value to one of four
 * layouts. onBindViewHolder then fills the icon and label according to the same mode. The list is
 * held by reference: updateItems replaces it, setItemAt patches one entry, and release drops it
 * along with the listener, after which the count reads zero.
 */
package com.android.camera.ui.moresettings;

import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.hmdglobal.app.camera.R;

import java.util.List;

public class MoreSettingsAdapter extends RecyclerView.Adapter<MoreSettingsAdapter.ItemViewHolder> {

    /**
     * Held without copying; null after release.
     */
    private List<MoreSettingsItem> items;
    private MoreSettingsManager.MoreSettingsItemListener listener;

    public MoreSettingsAdapter(List<MoreSettingsItem> items, MoreSettingsManager.MoreSettingsItemListener itemListener) {
        this.items = items;
        this.listener = itemListener;
    }

    private void onItemClick(int i, MoreSettingsItem item, ItemViewHolder holder, View v) {
        // Hands the holder's container, label and icon to the listener along with the bound
        // position.
        listener.onItemClick(i, item, holder.container, holder.label, holder.icon);
    }

    private boolean onItemLongClick(MoreSettingsItem item, View v) {
        return listener.onItemLongClick(v, item);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int i) {
        MoreSettingsItem item = items.get(i);
        MoreSettingsType mode = item.getMode();
        // MORE, TIMER and RATIO rows draw an icon; any other mode skips the icon but keeps
        // showText true, so it still gets a label.
        boolean shouldUseImage = true;
        int iconRes = 0;
        boolean showText = true;
        switch (mode) {
            case MORE:
                iconRes = item.getSetting().getIconRes();
                showText = true;
                break;
            case TIMER:
                iconRes = item.getSetting().getIconRes();
                showText = false;
                break;
            case RATIO:
                // Ratio rows take their icon from MoreSettingsUtils instead of the setting's own
                // icon resource.
                iconRes = MoreSettingsUtils.getRatioIcon(item.getSetting());
                showText = false;
                break;
            default:
                shouldUseImage = false;
                break;
        }
        if (shouldUseImage) {
            holder.icon.setBackgroundResource(iconRes);
            // Enabled items clear any filter; disabled ones get an SRC_ATOP colour filter built
            // from the item's index value.
            holder.icon.getBackground().setColorFilter(item.isEnabled() ? null : new BlendModeColorFilter(item.getIndex(), BlendMode.SRC_ATOP));
        }
        if (showText) {
            // HD has no title resource (-1 in SettingItem), so its label comes from the item's
            // subtitle instead.
            if (item.getSetting() == SettingItem.HD) {
                holder.label.setText(item.getSubtitle());
            } else {
                holder.label.setText(item.getSetting().getTitleRes());
            }
            // The expression reduces to not enabled and selected, so the label is enabled only for
            // a selected item whose enabled flag is false.
            holder.label.setEnabled(!(item.isEnabled() || !item.isSelected()));
        }
        // Listeners are rebuilt on every bind so they capture the current item and position.
        holder.container.setOnClickListener(v -> onItemClick(i, item, holder, v));
        holder.container.setOnLongClickListener(v -> onItemLongClick(item, v));
        holder.container.setActivated(item.isEnabled());
        holder.container.setSelected(item.isSelected());
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        if (viewType == MoreSettingsType.MORE.getValue()) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_more_settings, parent, false);
        } else if (viewType == MoreSettingsType.CINEMA_FPS.getValue()) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_more_settings_cinema, parent, false);
        } else if (viewType == MoreSettingsType.TIMER.getValue() || viewType == MoreSettingsType.RATIO.getValue()) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_more_settings_image, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_more_settings_content, parent, false);
        }
        return new ItemViewHolder(itemView);
    }

    public void release() {
        listener = null;
        items = null;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public void updateItems(List<MoreSettingsItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * The index must lie within the list and the list must support set; only that row is rebound.
     */
    public void setItemAt(int i, MoreSettingsItem item) {
        items.set(i, item);
        notifyItemChanged(i);
    }

    @Override
    public int getItemViewType(int i) {
        return items.get(i).getMode().value;
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView label;
        ImageView icon;
        RelativeLayout container;

        public ItemViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.txt_list_more_settings);
            icon = itemView.findViewById(R.id.img_list_more_settings);
            container = itemView.findViewById(R.id.layout_list_more_settings);
        }
    }
}
