/*
 * Event with a final SurfaceTexture field supplied at construction and exposed through getTexture.
 */
package app.model;

import android.graphics.SurfaceTexture;
import app.event.Event;

public class TextureEvent implements Event {
    private final SurfaceTexture texture;

    public TextureEvent(SurfaceTexture texture) {
        this.texture = texture;
    }

    public SurfaceTexture getTexture() {
        return texture;
    }
}
