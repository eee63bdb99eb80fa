/*
 * Shows a label and a sublabel in two TextViews found by id once inflation finishes.
 */
package com.android.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hmdglobal.app.camera.R;

public class InfoLabelView extends LinearLayout {
    private TextView labelText;
    private TextView sublabelText;

    public InfoLabelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InfoLabelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Works only after onFinishInflate has looked up both views; before that both fields are null.
     */
    public void setLabels(String label, String sublabel) {
        labelText.setText(label);
        sublabelText.setText(sublabel);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        labelText = findViewById(R.id.label_text);
        sublabelText = findViewById(R.id.sublabel_text);
    }
}
