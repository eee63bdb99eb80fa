package com.android.camera.ui;

/**
 * Hears the show, hide and touch states of an arc panel.
 */
public interface PanelListener2 {
    enum ViewState {SHOWING, SHOWED, HIDING, HIDED, TOUCHED}

    void onViewStateChanged(ArcRulerView view, ViewState state);
}
