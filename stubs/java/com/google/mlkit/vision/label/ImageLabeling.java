package com.google.mlkit.vision.label;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for ML Kit's ImageLabeling (com.google.mlkit:image-labeling), which no registry serves.
 * The labeling model is not on this host, so the labeler finds no label in any image: each task
 * succeeds with an empty list. A closed labeler fails its tasks, as ML Kit's does.
 */
public final class ImageLabeling {
    private ImageLabeling() {
    }

    public static ImageLabeler getClient(ImageLabelerOptions options) {
        return new ImageLabeler() {
            private volatile boolean closed;

            @Override
            public Task<List<ImageLabel>> process(InputImage image) {
                if (closed) {
                    return Tasks.forException(new IllegalStateException("This labeler is already closed"));
                }
                List<ImageLabel> labels = new ArrayList<>();
                return Tasks.forResult(labels);
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }
}
