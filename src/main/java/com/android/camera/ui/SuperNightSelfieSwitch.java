package com.android.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.android.camera.widget.ExpandableSwitch;
import com.android.camera.widget.SwitchBallView;
import com.hmdglobal.app.camera.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Front-camera night switch of the photo mode: one ball per value of pref_camera_night_selfie_key
 * (off, on). An item's label is its preference value; setup selects the stored one.
 */
public class SuperNightSelfieSwitch extends ExpandableSwitch {
    /**
     * One icon per entry of pref_camera_night_selfie_entryvalues, in the same order.
     */
    private static final int[] ICONS = {
            R.drawable.night_mode_night_white,
            R.drawable.ic_night_mode_dark
    };

    private final String[] values;

    public SuperNightSelfieSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        values = getResources().getStringArray(R.array.pref_camera_night_selfie_entryvalues);
    }

    /**
     * Rebuilds the items with the given preference value selected; an unknown value selects the
     * first item.
     */
    public void setup(String value) {
        List<SwitchItem> items = new ArrayList<>();
        int selected = 0;
        for (int i = 0; i < values.length; i++) {
            items.add(new ValueItem(values[i], ICONS[i]));
            if (values[i].equals(value)) {
                selected = i;
            }
        }
        setItems(items, selected);
    }

    private class ValueItem extends SwitchItem {
        private final String value;
        private final int icon;

        ValueItem(String value, int icon) {
            this.value = value;
            this.icon = icon;
        }

        @Override
        public View createView() {
            ImageView view = new SwitchBallView(getContext());
            view.setImageResource(icon);
            return view;
        }

        @Override
        public String getLabel() {
            return value;
        }

        @Override
        public int getId() {
            return -1;
        }
    }
}
