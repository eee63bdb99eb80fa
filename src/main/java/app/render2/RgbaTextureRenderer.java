package app.render2;

import app.render.LookupFilter;
import logging.Logger2;

/**
 * LookupFilter for the SurfaceTexture path: the source is the RGBA framebuffer texture that the
 * source pass drew the camera frame into, given through setFboTexture, not textures[0].
 */
public class RgbaTextureRenderer extends LookupFilter {

    @Override
    public void setFboTexture(int fboTexture) {
        Logger2.debug("RgbaTextureRenderer", "setFBOTexture:: " + fboTexture);
        this.fboTexture = fboTexture;
    }

    @Override
    public void draw(int[] textures, int index) {
        int[] input = textures.clone();
        input[0] = fboTexture;
        super.draw(input, index);
    }
}
