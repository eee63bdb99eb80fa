package com.google.mlkit.vision.common;

import java.nio.ByteBuffer;

/**
 * Stands in for ML Kit's InputImage (com.google.mlkit:vision-common), which no registry serves.
 * It holds a camera frame given as bytes, with its size, rotation and ImageFormat.
 */
public class InputImage {
    private final byte[] data;
    private final int width;
    private final int height;
    private final int rotationDegrees;
    private final int format;

    private InputImage(byte[] data, int width, int height, int rotationDegrees, int format) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
        this.format = format;
    }

    public static InputImage fromByteArray(byte[] byteArray, int width, int height, int rotationDegrees, int format) {
        return new InputImage(byteArray, width, height, rotationDegrees, format);
    }

    public ByteBuffer getByteBuffer() {
        return ByteBuffer.wrap(data);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }

    public int getFormat() {
        return format;
    }
}
