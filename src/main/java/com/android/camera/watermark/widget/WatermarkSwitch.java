/*
 * A composite settings row pairing a switch with a title and an optional summary, read from XML
 * attributes and inflated from a layout into this LinearLayout. By default, tapping the text area
 * toggles the switch. Installing a separate text click handler replaces that and shows the
 * divider. Checked changes are forwarded with this view's id to a SwitchCheckedListener. The
 * children's saved state is kept inside this view's own Bundle instead of the window's shared
 * state array.
 */
package com.android.camera.watermark.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;


import com.hmdglobal.app.camera.R;

public class WatermarkSwitch extends LinearLayout implements View.OnClickListener {
    private SwitchCompat switchView;
    private TextView summaryView;
    private View divider;
    private View textContainer;
    /**
     * Optional; checked changes are dropped while it is null.
     */
    private SwitchCheckedListener listener;

    public void onClick(View v) {
        // This is the text container's default click handler. performClick toggles the switch and
        // so goes through the checked-change path.
        this.switchView.performClick();
    }

    public WatermarkSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read from the theme with no default style; the array is recycled in
        // finally even if reading fails.
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.WatermarkSwitch, 0, 0);
        String title;
        String summary;
        try {
            // Index 1 is the title and 0 the summary; both depend on the attribute order in
            // R.styleable.WatermarkSwitch.
            title = array.getString(1);
            summary = array.getString(0);
        } finally {
            array.recycle();
        }

        LayoutInflater.from(context).inflate(R.layout.watermark_switch, this);
        this.switchView = findViewById(R.id.watermark_switch);
        this.textContainer = findViewById(R.id.watermark_text);
        this.divider = findViewById(R.id.divider);
        ((TextView) findViewById(R.id.title)).setText(title);
        this.summaryView = (TextView) findViewById(R.id.message);
        setSummary(summary);
        // Fires for user taps and also for setChecked calls that change the state, including state
        // restore, so a listener set beforehand receives those too.
        this.switchView.setOnCheckedChangeListener((buttonView, isChecked) -> this.notifyCheckedChanged(buttonView, isChecked));
        // Installs the default: a tap on the text toggles the switch, and the divider is hidden.
        this.setOnTextClickListener(null);
    }

    private void notifyCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (this.listener != null) {
            this.listener.onCheckedChanged(this.getId(), isChecked);
        }
    }

    private void restoreChildStates(SparseArray<Parcelable> array) {
        for (int i = 0; i < this.getChildCount(); ++i) {
            View child = this.getChildAt(i);
            child.restoreHierarchyState(array);
        }
    }

    private SparseArray<Parcelable> saveChildStates() {
        // Each child writes its own subtree into one fresh array keyed by view id.
        SparseArray<Parcelable> array = new SparseArray<>();
        for (int i = 0; i < this.getChildCount(); ++i) {
            View child = this.getChildAt(i);
            child.saveHierarchyState(array);
        }
        return array;
    }

    public boolean isChecked() {
        return this.switchView.isChecked();
    }

    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> array) {
        // Restores only this view's own state, so the framework does not restore the children from
        // the shared array; onRestoreInstanceState restores them from the Bundle instead.
        this.dispatchThawSelfOnly(array);
    }

    protected void dispatchSaveInstanceState(SparseArray<Parcelable> array) {
        // Freezes only this view, so child state never goes into the shared array. Each instance
        // inflates the same layout with the same child ids, so several instances would overwrite
        // one another there.
        this.dispatchFreezeSelfOnly(array);
    }

    protected void onRestoreInstanceState(Parcelable in) {
        Parcelable parcelable = in;
        // A state that is not a Bundle goes straight to the superclass without restoring any
        // children.
        if (in instanceof Bundle) {
            Bundle bundle = (Bundle) in;
            this.restoreChildStates(bundle.getSparseParcelableArray("childState"));
            parcelable = bundle.getParcelable("restoreState");
        }

        super.onRestoreInstanceState(parcelable);
    }

    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // These keys must match the ones read in onRestoreInstanceState.
        bundle.putParcelable("restoreState", super.onSaveInstanceState());
        bundle.putSparseParcelableArray("childState", this.saveChildStates());
        return bundle;
    }

    public void setChecked(boolean checked) {
        this.switchView.setChecked(checked);
    }

    public void setOnCheckedChangeListener(SwitchCheckedListener listener) {
        this.listener = listener;
    }

    public void setOnTextClickListener(OnClickListener listener) {
        // Passing null restores the default, where a tap on the text toggles the switch; INVISIBLE
        // hides the divider but keeps its space in the row.
        if (listener == null) {
            this.textContainer.setOnClickListener(this);
            this.divider.setVisibility(INVISIBLE);
        } else {
            this.textContainer.setOnClickListener(listener);
            this.divider.setVisibility(VISIBLE);
        }

    }

    public void setSummary(String summary) {
        // A null or empty summary is hidden with GONE, so it takes no space.
        if (TextUtils.isEmpty(summary)) {
            this.summaryView.setVisibility(GONE);
        } else {
            this.summaryView.setText(summary);
            this.summaryView.setVisibility(VISIBLE);
        }

    }

    public interface SwitchCheckedListener {
        /**
         * The id passed is this view's own, so one listener can serve several switches.
         */
        void onCheckedChanged(int id, boolean isChecked);
    }
}
