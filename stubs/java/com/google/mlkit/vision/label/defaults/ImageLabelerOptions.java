package com.google.mlkit.vision.label.defaults;

/**
 * Stands in for ML Kit's default-model labeler options (com.google.mlkit:image-labeling), which
 * no registry serves. Only the default options are used.
 */
public final class ImageLabelerOptions {
    public static final ImageLabelerOptions DEFAULT_OPTIONS = new ImageLabelerOptions();

    private ImageLabelerOptions() {
    }
}
