/*
 * Callback for an item key being selected, optionally immediately.
 */
package com.android.camera.ui;

public interface SelectionListener {
  void onItemSelected(int key, boolean immediate);
}
