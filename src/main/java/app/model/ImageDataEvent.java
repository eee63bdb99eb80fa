/*
 * Event carrying image bytes with a rotation; the array is kept and returned by reference, so the
 * sender and the handlers share it.
 */
package app.model;

import app.event.Event;

public class ImageDataEvent implements Event {
    private final byte[] data;
    private final int rotation;

    public ImageDataEvent(byte[] data, int rotation) {
        this.data = data;
        this.rotation = rotation;
    }

    public byte[] getData() {
        return data;
    }

    public int getRotation() {
        return rotation;
    }
}
