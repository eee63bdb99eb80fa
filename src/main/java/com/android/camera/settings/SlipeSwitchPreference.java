package com.android.camera.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import androidx.preference.PreferenceViewHolder;

/**
 * A managed switch whose row and switch act apart: flipping the switch reports the new state,
 * and tapping the rest of the row reports a click (for example to open the setting's editor).
 */
public class SlipeSwitchPreference extends ManagedSwitchPreference {

    public interface CheckedListener {
        void onCheckedChanged(CompoundButton button, boolean isChecked);

        void onClick(View widget);
    }

    private CheckedListener checkedListener;
    private View rowView;

    public SlipeSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(CheckedListener listener) {
        checkedListener = listener;
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        rowView = holder.itemView;
        View widget = holder.findViewById(androidx.preference.R.id.switchWidget);
        if (widget instanceof CompoundButton) {
            // The row's layout hands a tap on the switch to the row; here the switch takes its own taps.
            widget.setClickable(true);
            ((CompoundButton) widget).setOnCheckedChangeListener((button, checked) -> {
                if (checkedListener != null) {
                    checkedListener.onCheckedChanged(button, checked);
                }
                // The stored value follows the switch as the listener leaves it (it may turn it
                // back) unless a change listener refuses it.
                if (button.isChecked() != isChecked() && callChangeListener(button.isChecked())) {
                    setChecked(button.isChecked());
                }
            });
        }
    }

    @Override
    protected void onClick() {
        // Without a listener a row tap flips the switch, as on any switch preference.
        if (checkedListener != null && rowView != null) {
            checkedListener.onClick(rowView);
        } else {
            super.onClick();
        }
    }
}
