/*
 * Shows a tips icon and label for a SceneData, looking up its tipsIconName and tipsLabelName by
 * name as drawable and string resources of the app package. Data may arrive before or after
 * inflation: setSceneData applies it at once when the views exist, and onFinishInflate applies
 * data stored earlier. A failed lookup is logged and not rethrown.
 */
package com.android.camera.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hmdglobal.app.camera.R;

import logging.Log2;

import scene.SceneData;

public class SceneActionTipsView extends LinearLayout {

    private static final Log2.LogTag logTag = new Log2.LogTag("SceneActionTipsView");

    private ImageView iconView;
    private TextView labelView;
    /**
     * Kept so that data set before inflation finishes can be applied in onFinishInflate.
     */
    private SceneData sceneData;

    public SceneActionTipsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SceneActionTipsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        iconView = (ImageView) findViewById(R.id.toast_scene_action_tips_icon);
        labelView = (TextView) findViewById(R.id.toast_scene_action_tips_label);

        // Icon and label are tried separately, so a missing icon does not stop the label being
        // set.
        if (sceneData != null) {
            try {
                iconView.setImageResource(getContext().getResources().getIdentifier(sceneData.tipsIconName,
                        "drawable", getContext().getPackageName()));
            } catch (Resources.NotFoundException e) {
                Log2.e(logTag, "Resources.NotFoundException: res_name = " + sceneData.tipsIconName + ", error = " + e);
            }
            try {
                labelView.setText(getContext().getResources().getIdentifier(sceneData.tipsLabelName,
                        "string", getContext().getPackageName()));
            } catch (Resources.NotFoundException e) {
                Log2.e(logTag, "Resources.NotFoundException: res_name = " + sceneData.tipsLabelName + ", error = " + e);
            }
        }
    }

    /**
     * Before inflation the data is only stored. Once the views are bound, sceneData must not be
     * null, since its names are read directly.
     */
    public void setSceneData(SceneData sceneData) {
        this.sceneData = sceneData;
        if (iconView != null) {
            try {
                iconView.setImageResource(getContext().getResources().getIdentifier(this.sceneData.tipsIconName,
                        "drawable", getContext().getPackageName()));
            } catch (Resources.NotFoundException e) {
                Log2.e(logTag, "Resources.NotFoundException: res_name = " + sceneData.tipsIconName + ", error = " + e);
            }
        }
        if (labelView != null) {
            try {
                labelView.setText(getContext().getResources().getIdentifier(this.sceneData.tipsLabelName,
                        "string", getContext().getPackageName()));
            } catch (Resources.NotFoundException e) {
                Log2.e(logTag, "Resources.NotFoundException: res_name = " + sceneData.tipsLabelName + ", error = " + e);
            }
        }
        invalidate();
    }
}
