/*
 * Declares an empty final class with no members or behavior.
 */
package com.android.camera;

public final class CameraPlaceholder {
}
