/*
 * Shows the debugInfo text of a SceneData; data given before inflation is applied in
 * onFinishInflate.
 */
package com.android.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hmdglobal.app.camera.R;

import logging.Log2;

import scene.SceneData;

public class SceneDebugView extends LinearLayout {

    private static final Log2.LogTag logTag = new Log2.LogTag("SceneDebugView");

    private TextView debugText;
    private SceneData sceneData;

    public SceneDebugView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SceneDebugView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        debugText = (TextView) findViewById(R.id.debug_text);

        if (sceneData != null) {
            debugText.setText(sceneData.debugInfo);
        }
    }

    /**
     * Must be called after inflation, since debugText is used without a null check. A null
     * sceneData is stored but leaves the old text showing.
     */
    public void setSceneData(SceneData sceneData) {
        this.sceneData = sceneData;
        if (sceneData != null) {
            debugText.setText(this.sceneData.debugInfo);
        }
        invalidate();
    }
}
