/*
 * Shows the current value of one pro setting, looked up by key in a list of ProControlItem objects
 * supplied through setItems. showValue finds the item by exact or approximate key and shows either
 * its extra text or its value passed through the format string. The highlight color is used only
 * when the item is not disabled and the view is activated. setFormat affects only later showValue
 * calls.
 */
package com.android.camera.ui.cinema;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.android.camera.ui.prosettings.ProControlItem;
import com.hmdglobal.app.camera.R;

import java.util.List;
import java.util.Locale;

import app.camera.util.ProOptionUtils;

public class ProTextView extends TextView {
    private final int textColor;
    private final int highlightColor;
    private String format;
    private List<ProControlItem> items;

    public ProTextView(Context context, AttributeSet attr) {
	super(context, attr);

	Resources res = context.getResources();
	textColor = res.getColor(R.color.cinema_module_information_area_text_color);
	highlightColor = res.getColor(R.color.cinema_module_information_area_text_highlight_color);
    }

    public boolean isValueEnabled(String key) {
	if (items != null) {
	    ProControlItem item = ProOptionUtils.findByKey(items, key);
	    return item.disabled;
	}
	return true;
    }

    public void showValue(String key, boolean approximate) {
	ProControlItem item = null;
	if (approximate) {
	    item = ProOptionUtils.findApproximated(items, key);
	} else {
	    item = ProOptionUtils.findByKey(items, key);
	}
	// When no item matches the key, the previous text and color stay as they are.
	if (item != null) {
	    // Formatting uses Locale.US so digits and separators do not follow the device locale.
	    setText(TextUtils.isEmpty(format) ? item.extra : String.format(Locale.US, format, item.value));
	    setTextColor(!item.disabled && isActivated() ? highlightColor : textColor);
	}
    }

    /**
     * The list is kept by reference, and defaultKey is shown at once, so setFormat must come first
     * for the format to apply to that first display.
     */
    public void setItems(List<ProControlItem> items, String defaultKey) {
	this.items = items;
	setValue(defaultKey);
    }

    public void setFormat(String format) {
	this.format = format;
    }

    public void setValue(String key) {
	showValue(key, false);
    }
}
