/*
 * Generic contract with one method, getCount, returning an int count.
 */
package com.android.camera.widget;

public interface CountProvider<T> {
    int getCount();
}
