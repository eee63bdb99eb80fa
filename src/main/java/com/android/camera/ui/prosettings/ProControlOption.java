/*
 * Shows one pro-setting option as a title over either an icon or a text, inflated from an
 * overridable layout and bound by bindViews. setItemsAndValue supplies the item list and current
 * key, and setValue looks the key up to fill the views and to set the activated state from the
 * item's disabled flag. Selection and activation both drive refreshColors, which highlights the
 * title only when selected and the visible icon or text when selected or activated; enabling
 * changes only the alpha.
 */
package com.android.camera.ui.prosettings;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.camera.ui.RotatableLinearLayout;
import com.hmdglobal.app.camera.R;

import java.util.List;

import app.camera.util.ProOptionUtils;

public class ProControlOption extends RotatableLinearLayout {
    protected final float alphaEnabled;
    protected final float alphaDisabled;
    protected final int textColor;
    protected final int highlightColor;
    protected List<ProControlItem> items;
    protected String value;
    protected ImageView iconView;
    protected TextView titleView;
    protected TextView textView;

    public ProControlOption(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        // getLayoutResId and bindViews run inside the constructor, so a subclass override runs
        // before that subclass's own fields are initialised.
        View view = inflater.inflate(getLayoutResId(), this);
        bindViews(view);
        Resources resources = context.getResources();
        TypedValue typedValue = new TypedValue();
        resources.getValue(R.dimen.common_ui_alpha_when_disabled, typedValue, true);
        alphaDisabled = typedValue.getFloat();
        resources.getValue(R.dimen.common_ui_alpha_when_enabled, typedValue, true);
        alphaEnabled = typedValue.getFloat();
        textColor = resources.getColor(R.color.pro_control_item_text_color);
        highlightColor = resources.getColor(R.color.pro_control_item_highlight_color);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
    }

    /**
     * Exactly one of text and icon is tinted, chosen by whether the text view is visible, so this
     * has to follow the visibility switch in setValue.
     */
    private void refreshColors() {
        boolean selected = isSelected();
        boolean activated = isActivated();
        titleView.setTextColor(selected ? highlightColor : textColor);
        if (textView.getVisibility() == VISIBLE) {
            textView.setTextColor(selected || activated ? highlightColor : textColor);
        } else {
            if (selected || activated) {
                iconView.setColorFilter(highlightColor);
            } else {
                iconView.clearColorFilter();
            }
        }
    }

    /**
     * Override point for choosing a different icon resource per item; returning 0 makes setValue
     * show the text instead.
     */
    protected int iconResOf(ProControlItem item) {
        return item.iconRes;
    }

    protected void bindViews(View view) {
        titleView = view.findViewById(R.id.control_item_title);
        iconView = view.findViewById(R.id.control_item_icon);
        textView = view.findViewById(R.id.control_item_text);
    }

    public void setItemsAndValue(List<ProControlItem> items, String value) {
        // items is assigned first because setValue looks the key up in it.
        this.items = items;
        setValue(value);
    }

    public List<ProControlItem> getItems() {
        return items;
    }

    protected int getLayoutResId() {
        return R.layout.pro_control_item;
    }

    public String getValue() {
        return value;
    }

    @Override
    public void setActivated(boolean activated) {
        // Unchanged states return early without refreshing colours, which is why setValue calls
        // refreshColors itself.
        if (activated == isActivated()) {
            return;
        }
        super.setActivated(activated);
        refreshColors();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The alpha is applied on every call, even when the enabled state does not change.
        setAlpha(enabled ? alphaEnabled : alphaDisabled);
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    @Override
    public void setSelected(boolean selected) {
        if (selected == isSelected()) {
            return;
        }
        super.setSelected(selected);
        refreshColors();
    }

    public void setText(int resId) {
        textView.setText(resId);
    }

    public void setValue(String value) {
        this.value = value;
        // A key not in items only updates value; the views keep showing the previous item.
        ProControlItem item = ProOptionUtils.findByKey(items, value);
        if (item != null) {
            titleView.setText(item.title);
            int icon = iconResOf(item);

            // An icon is shown only when the item asks for one and its resource id is non-zero.
            boolean hasIcon = item.showIcon && icon != 0;
            if (hasIcon) {
                iconView.setImageResource(icon);
            } else if (!textView.getText().equals(item.text)) {
                textView.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
                textView.setText(item.text);
                textView.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                textView.setAutoSizeTextTypeUniformWithConfiguration(
                        getContext().getResources().getDimensionPixelSize(R.dimen.pro_control_info_text_size_min),
                        getContext().getResources().getDimensionPixelSize(R.dimen.pro_control_info_text_size_max),
                        2, TypedValue.COMPLEX_UNIT_PX);
            }
            textView.setVisibility(hasIcon ? GONE : VISIBLE);
            iconView.setVisibility(hasIcon ? VISIBLE : GONE);
            // An item that is not disabled is shown activated, which highlights its icon or text.
            setActivated(!item.disabled);
            // Needed because setActivated returns early when the state is unchanged, while the
            // switch between icon and text may still call for new colours.
            refreshColors();
        }
    }
}
