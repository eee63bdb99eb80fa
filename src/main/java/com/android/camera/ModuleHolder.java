/*
 * Declares an empty final class that has no members and no behaviour.
 */
package com.android.camera;

public final class ModuleHolder {
}
