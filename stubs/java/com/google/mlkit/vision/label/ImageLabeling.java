package com.google.mlkit.vision.label;

import android.graphics.ImageFormat;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for ML Kit's ImageLabeling (com.google.mlkit:image-labeling), which no registry serves.
 * The labeling model is not on this host, so the labeler labels an NV21 frame by plain rules on
 * its pixels: "Sky" (index 1) for bright blue ones, "Plant" (2) for green ones and "Night" (3) for
 * dark ones, each whose share of the frame is at least MIN_SHARE, with that share as its
 * confidence, the most confident first. A closed labeler fails its tasks, as ML Kit's does.
 */
public final class ImageLabeling {
    private static final String[] LABELS = {"Sky", "Plant", "Night"};
    private static final float MIN_SHARE = 0.2f;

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
                return Tasks.forResult(label(image));
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }

    private static List<ImageLabel> label(InputImage image) {
        List<ImageLabel> labels = new ArrayList<>();
        ByteBuffer data = image.getByteBuffer();
        int w = image.getWidth();
        int h = image.getHeight();
        if (image.getFormat() != ImageFormat.NV21 || data.remaining() < w * h * 3 / 2) {
            return labels;
        }
        int[] found = new int[LABELS.length];
        int samples = 0;
        for (int y = 0; y < h; y += 4) {
            for (int x = 0; x < w; x += 4) {
                int luma = data.get(y * w + x) & 0xff;
                int chroma = w * h + y / 2 * w + (x & ~1);
                int v = data.get(chroma) & 0xff;
                int u = data.get(chroma + 1) & 0xff;
                found[0] += luma >= 80 && u >= 140 && v < 128 ? 1 : 0;
                found[1] += u < 118 && v < 118 ? 1 : 0;
                found[2] += luma < 40 ? 1 : 0;
                samples++;
            }
        }
        for (int i = 0; i < LABELS.length; i++) {
            float share = (float) found[i] / samples;
            if (share >= MIN_SHARE) {
                labels.add(new ImageLabel(LABELS[i], share, i + 1));
            }
        }
        labels.sort((a, b) -> Float.compare(b.getConfidence(), a.getConfidence()));
        return labels;
    }
}
