package com.android.camera.ui;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the ruler at five times the resolution of its levels. Each outer level spans five internal
 * steps, and the listener hears only outer-level changes.
 */
public class ScaledLevelView extends ArcRulerView implements ArcRulerView.LevelListener {

    private LevelListener listener;
    private int currentIndex = 0;

    public ScaledLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int toInternalLevel(int level) {
        // Maps to the middle of the level's five-step band, e.g. 3 becomes 17 within 15..19.
        return level * 5 + 2;
    }

    private int toDrawLevel(int level) {
        return (level / 5) * 5 + 2;
    }

    @Override
    public void setRange(int start, int end, int initLevel) {
        // The internal range covers whole bands, e.g. start 1 and end 4 give 5..24.
        super.setRange(start * 5, ((end - start) + 1) * 5 + (start * 5) - 1, initLevel * 5);
    }

    @Override
    public void onLevelChanged(int level) {
        // Integer division picks the band; notification happens only when the band changes.
        int jgLevel = level / 5;
        if (jgLevel == this.currentIndex) {
            return;
        }
        this.currentIndex = jgLevel;
        if (this.listener != null) {
            this.listener.onLevelChanged(jgLevel);
        }
    }

    @Override
    public int getCurrentDrawLevel() {
        return toDrawLevel(super.getCurrentDrawLevel());
    }

    @Override
    public int getLevel() {
        return fromInternalLevel(super.getLevel());
    }

    public int fromInternalLevel(int level) {
        return level / 5;
    }

    @Override
    public void setLabelList(List<Integer> labels) {
        List<Integer> newLabels = new ArrayList();
        for (int i = 0; i < labels.size(); i++) {
            newLabels.add(toInternalLevel(labels.get(i)));
        }
        super.setLabelList(newLabels);
    }

    @Override
    public void setLevel(int level) {
        super.setLevel(toInternalLevel(level));
        // currentIndex follows the set level, so later internal changes within that band are not
        // reported.
        this.currentIndex = level;
    }

    @Override
    public void setListener(LevelListener listener) {
        this.listener = listener;
        // This view is registered with the ruler only while an outer listener exists.
        super.setListener(listener == null ? null : this);
    }

    @Override
    public void onViewStateChanged(ArcRulerView ruler, PanelListener2.ViewState newSelection) {
        PanelListener2 panelListener = this.listener;
        if (panelListener != null) {
            panelListener.onViewStateChanged(ruler, newSelection);
        }
    }
}
