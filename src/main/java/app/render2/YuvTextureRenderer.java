package app.render2;

import app.render.CurveFilter;
import logging.Logger2;

/**
 * CurveFilter for the SurfaceTexture path: the source is the RGBA framebuffer texture that the
 * source pass drew the camera frame into, given through onInputSizeChanged, not textures[0].
 */
public class YuvTextureRenderer extends CurveFilter {

    @Override
    public void onInputSizeChanged(int fboTexture) {
        Logger2.debug("YuvTextureRenderer", "setFBOTexture:: " + fboTexture);
        pendingFlags = fboTexture;
    }

    @Override
    public void draw(int[] textures, int index) {
        int[] input = textures.clone();
        input[0] = pendingFlags;
        super.draw(input, index);
    }
}
