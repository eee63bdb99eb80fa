/*
 * Callbacks for panel orientation, item, enabled and visibility changes.
 */
package com.android.camera.ui;

public interface PanelListener {
  void onOrientationChanged(int orientation);
  void onItemChanged(int orientation);
  void onEnabledChanged(boolean enable);
  void onShow();
  void onHide();
}
