package com.google.android.gms.internal.mlkit_vision_barcode_bundled;

/**
 * Stands in for a message type internal to ML Kit's bundled barcode scanner, whose name is
 * obfuscated in the library itself. config.DetectorConfig only declares a field of this type and
 * uses no member of it.
 */
public final class q6_2 {
}
