/*
 * Shows a scene icon and label for a SceneData, resolving iconName and labelName as drawable and
 * string resources of the app package, both before and after inflation. A close button hides the
 * whole view. The label is shown only for a while: a hide is posted 3000 ms after the view becomes
 * visible, and again whenever setSceneData brings back a hidden label, so the icon stays while the
 * text goes.
 */
package com.android.camera.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hmdglobal.app.camera.R;

import logging.Log2;

import scene.SceneData;

public class SceneDataView extends LinearLayout {

    private static final Log2.LogTag logTag = new Log2.LogTag("SceneDataView");

    private ImageView iconView;
    private TextView labelView;
    private SceneData sceneData;
    private ImageView closeButton;

    public SceneDataView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SceneDataView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Data stored before inflation is applied here, and each lookup's failure is logged on its
        // own.
        iconView = (ImageView) findViewById(R.id.toast_scene_icon);
        labelView = (TextView) findViewById(R.id.toast_scene_label);

        if (sceneData != null) {
            try {
                iconView.setImageResource(getContext().getResources().getIdentifier(sceneData.iconName,
                        "drawable", getContext().getPackageName()));
            } catch (Resources.NotFoundException e) {
                Log2.e(logTag, "Resources.NotFoundException: res_name = " + sceneData.iconName + ", error = " + e);
            }
            try {
                labelView.setText(getContext().getResources().getIdentifier(sceneData.labelName,
                        "string", getContext().getPackageName()));
            } catch (Resources.NotFoundException e) {
                Log2.e(logTag, "Resources.NotFoundException: res_name = " + sceneData.labelName + ", error = " + e);
            }
        }

        // The close button must be in the inflated layout, as it is used without a null check.
        // Closing sets the whole view GONE and leaves the label as it was.
        closeButton = (ImageView) findViewById(R.id.toast_scene_close_btn);

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setVisibility(GONE);
            }
        });
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Also called when an ancestor's visibility changes. The label is not shown again here, so
        // once hidden it stays hidden until setSceneData reshows it.
        if (visibility == VISIBLE) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (labelView != null) {
                        labelView.setVisibility(GONE);
                    }
                }
            }, 3000L);
        }
    }

    /**
     * Once the views are bound, sceneData must not be null, since its names are read directly.
     */
    public void setSceneData(SceneData sceneData) {
        this.sceneData = sceneData;
        if (iconView != null) {
            try {
                iconView.setImageResource(getContext().getResources().getIdentifier(this.sceneData.iconName,
                        "drawable", getContext().getPackageName()));
            } catch (Resources.NotFoundException e) {
                Log2.e(logTag, "Resources.NotFoundException: res_name = " + sceneData.iconName + ", error = " + e);
            }
        }
        if (labelView != null) {
            try {
                labelView.setText(getContext().getResources().getIdentifier(this.sceneData.labelName,
                        "string", getContext().getPackageName()));
                // Only a hidden label is reshown, with its own 3000 ms hide. A hide posted earlier
                // still runs at its time: if the view became visible at 0 s and new data came at 2
                // s, the new text goes at 3 s, one second after it was set.
                if (labelView.getVisibility() == GONE) {
                    labelView.setVisibility(VISIBLE);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (labelView != null) {
                                labelView.setVisibility(GONE);
                            }
                        }
                    }, 3000L);
                }
            } catch (Resources.NotFoundException e) {
                Log2.e(logTag, "Resources.NotFoundException: res_name = " + sceneData.labelName + ", error = " + e);
            }
        }
        invalidate();
    }
}
