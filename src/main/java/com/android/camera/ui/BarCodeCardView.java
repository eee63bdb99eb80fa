package com.android.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hmdglobal.app.camera.R;

import app.camera.util.BarCodeLabelUtils;
import app.photo.BarCodeInfo;
import barcode.BarCode;

/**
 * The info card of a found code: the code type's icon, the decoded text and a close button.
 */
public class BarCodeCardView extends LinearLayout {
    private final ImageView iconView;
    private final TextView textView;
    private final ImageView closeView;

    public BarCodeCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        iconView = new ImageView(context);
        textView = new TextView(context);
        closeView = new ImageView(context);
        closeView.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        addView(iconView);
        addView(textView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(closeView);
    }

    public void bindBarCode(Context context, BarCodeInfo info) {
        BarCode barCode = info.barCode;
        int type = barCode.typeOverride != -1 || barCode.parsed == null
                ? barCode.typeOverride : barCode.parsed.getType();
        iconView.setImageResource(BarCodeLabelUtils.getIconResId(type));
        textView.setText(barCode.parsed != null
                ? BarCodeLabelUtils.getDisplayText(context, barCode.parsed) : barCode.text);
    }

    public void setCloseListener(OnClickListener listener) {
        closeView.setOnClickListener(listener);
    }
}
