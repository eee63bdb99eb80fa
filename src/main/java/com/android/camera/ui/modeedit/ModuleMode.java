package com.android.camera.ui.modeedit;

/**
 * The container a mode item sits in while editing: the main list or the more grid.
 */
public enum ModuleMode {
    MAIN, MORE
}
