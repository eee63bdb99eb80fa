/*
 * Wraps one watermark art view with an inflated check icon and a background, and records the
 * WatermarkStyle it stands for. setArt inserts the art view at child index 0, which is the slot
 * getArtContent reads, so updateMessage and updateContent only reach the art after setArt has run
 * with a non-null view. Selection shows or hides the check icon.
 */
package com.android.camera.watermark.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.hmdglobal.app.camera.R;

import app.watermark2.WatermarkStyle;

/**
 * A frame layout which holds a Watermark Art View and a check icon
 */
public class WatermarkArtItemView extends FrameLayout {

    private WatermarkStyle artType;

    private View checkIcon;

    public WatermarkArtItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.watermark_art_item, this);
        checkIcon = findViewById(R.id.check_icon);
        setBackgroundResource(R.drawable.watermark_bg);
    }

    /**
     * A null art view leaves both the children and artType untouched; hasText and matchesType
     * dereference artType, so they need an earlier call with a non-null view.
     */
    public void setArt(WatermarkArtView directArt, WatermarkStyle type) {
        if (directArt != null) {
            // Index 0 puts the art beneath the inflated children and in the slot getArtContent
            // reads.
            addView(directArt, 0);
            this.artType = type;
        }
    }

    public boolean hasText() {
        return artType.alternateId != null;
    }

    public boolean matchesType(int artStyleId) {
        return artType.styleId == artStyleId;
    }

    public void updateMessage(String message, boolean fromUser) {
        WatermarkArtView view = getArtContent();
        if(view != null) {
            view.setMessage(message, fromUser);
        }
    }

    public void updateContent(boolean hasArtPrefix, boolean fromUser,
                              String userMessage, int watermarkFlag, String name) {
        WatermarkArtView view = getArtContent();
        if (view != null) {
            view.updateContent(hasArtPrefix, fromUser, userMessage, watermarkFlag, name);
        }
    }

    public WatermarkArtView getArtContent() {
        View child = getChildAt(0);
        if(child instanceof WatermarkArtView) {
            return (WatermarkArtView) child;
        }
        return null;
    }

    public WatermarkStyle getType() {return artType; }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // GONE rather than INVISIBLE, so the icon takes no layout space while unselected.
        checkIcon.setVisibility(selected ? VISIBLE : GONE);
    }
}
