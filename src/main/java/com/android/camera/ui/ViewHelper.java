package com.android.camera.ui;

/**
 * Final class with no members; it adds no behavior.
 */
public final class ViewHelper {}
