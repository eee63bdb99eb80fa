package com.android.camera.ui.modeedit;

import java.util.List;

/**
 * A container of mode items that reports its modes in display order.
 */
public interface ModeListProvider {
    List<Integer> getModeList();
}
