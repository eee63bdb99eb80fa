/*
 * Bundles one GL texture, a SurfaceTexture bound to it, and a Surface that producers render into.
 * updateFrame latches the newest image and refreshes the timestamp and the 4x4 transform matrix
 * that shaders use to sample it. close releases all three objects and can be called more than
 * once.
 */
package app.render4;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import render.TextureUtil;
import common.Releasable;

public class TextureSurface implements Releasable {
    private int textureId;
    private SurfaceTexture texture;
    private Surface surface;
    private float[] transformMatrix;
    private long timestamp = 0;

    public TextureSurface(int width, int height){
        // Reused for every frame, so callers holding the array see it overwritten by each
        // updateFrame.
        transformMatrix = new float[16];
        textureId = TextureUtil.generateTextures(1)[0];
        TextureUtil.setupTexture(textureId);
        texture = new SurfaceTexture(textureId);
        texture.setDefaultBufferSize(width,height);
        surface = new Surface(texture);
    }
    public SurfaceTexture getTexture() {
        return texture;
    }

    @Override
    public void close() {
        if(texture != null){
            texture.setOnFrameAvailableListener(null);
            texture.release();
            texture = null;
        }
        if(surface != null){
            surface.release();
            surface = null;
        }
        // textureId is set to -1 after deletion, so a second close skips deleting it again.
        if(textureId >= 0){
            TextureUtil.deleteTextures(new int[]{textureId});
            textureId = -1;
        }
    }

    public int getTextureId() {
        return textureId;
    }

    public Surface getSurface() {
        return surface;
    }

    public float[] getTransformMatrix(){
        return transformMatrix;
    }

    /**
     * With a null handler, the listener can be invoked on an arbitrary thread.
     */
    public void setFrameListener(SurfaceTexture.OnFrameAvailableListener listener){
        if(texture != null) {
            texture.setOnFrameAvailableListener(listener, null);
        }
    }
    /**
     * updateTexImage needs the GL context that owns the texture to be current on the calling
     * thread; the matrix is read after the latch so it matches the new frame.
     */
    public void updateFrame() {
        if(texture != null) {
            texture.updateTexImage();
            timestamp = texture.getTimestamp();
            texture.getTransformMatrix(transformMatrix);
        }
    }
}
