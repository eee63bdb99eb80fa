/*
 * Wraps a native face-beautification engine for camera preview frames and GL textures. A static
 * block loads the native library once per process unless a feature flag disables it. The resulting
 * static flag makes every instance method do nothing, or return false, when the library is absent.
 * The full constructor builds the native handle from two raw model resources and fixes the preview
 * size that later frame calls use.
 */
package com.megvii.beautify;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import app.camera3.FeatureFlags;
import com.hmdglobal.app.camera.R;

public class MegviiBeautify
{
    private static final String TAG = "MeropeBeautify_JAVA";
    private volatile long mObject = 0;

    private int mPreviewWidth;
    private int mPreviewHeight;
    private int mSensorOrientation;
    
    /**
     * Static, so one load outcome serves all instances; it stays false if the flag is set or
     * loading throws.
     */
    private static boolean mIsSupported = false;
    
    static
    {
        try
        {
            if (!FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.DISABLE_PORTRAIT_BEAUTY"))
            {
                System.loadLibrary("jni_MegviiBeautify");
                Log.d(TAG, "loadLibrary jni_MegviiBeautify OK");
                mIsSupported = true;
            }
        }
        catch(UnsatisfiedLinkError e)
        {
            Log.e(TAG, "loadLibrary Fail = " + e.toString());
        }
        catch(Exception e)
        {
            Log.e(TAG, "loadLibrary Exception = " + e.toString());
        }
    }

    private long mAbilityType = 0;
    public MegviiBeautify(int avilityType)
    {
        mAbilityType = avilityType;
    }

    public MegviiBeautify(Context context, final int avilityType, int previewWidth, int previewHeight, int sensorOrientation)
    {
        if (!mIsSupported)
        {
            // Fields stay at their defaults, which no other method reads because each checks the
            // same flag first.
            return;
        }
        
        mAbilityType = avilityType;

        mPreviewWidth = previewWidth;
        mPreviewHeight = previewHeight;
        mSensorOrientation = sensorOrientation;

        nativeSetLogLevel(3);

        Log.v(TAG, "GetBeautyVersion: " + nativeGetBeautyVersion());

        // Model type is 1 only for ability type 1, else 0; a nonzero return throws, and a failed
        // resource read passes null here.
        if(nativeCreateBeautyHandle(context, previewWidth, previewHeight, sensorOrientation, (avilityType == 1 ? 1 : 0),
                MegviiUtil.getFileContent(context, R.raw.face_model), MegviiUtil.getFileContent(context, R.raw.beauty_model),
                null) != 0)
        {
            throw new RuntimeException("MegviiBeautify Native Engine initial fail.");
        }
    }

    public boolean isSupported()
    {
        return mIsSupported;
    }
    
    public void onPreviewFrame(byte[] data, int previewWidth, int previewHeight, int sensorOrientation)
    {
        if (!mIsSupported)
        {
            return;
        }
        
        // For example, a 1920x1080 frame against a 960x540 construction size gives scale factors
        // 2.0 and 2.0; format is passed as 0.
        nativeDetectFaceOrientation(data, (double) previewWidth / mPreviewWidth, (double) previewHeight / mPreviewHeight,
                previewWidth, previewHeight, 0, sensorOrientation);
    }
    
    public boolean process(byte[] yuvData, byte[] outputData, int alphaValue)
    {
        if (!mIsSupported)
        {
            return false;
        }
        
        // Codes are OR-ed, so any nonzero step gives false; every step still runs after an earlier
        // failure, and setBeautyParam's status is not counted.
        int ret = nativeShareGLContext();

        setBeautyParam(alphaValue);
        ret |= nativeProcessImageNV21(yuvData, outputData, mPreviewWidth, mPreviewHeight, true);
        ret |= nativeDoneGLContext();

        return ret == 0;
    }
    
    public void processTexture(int inputTextureId, int outputTextureId)
    {
        if (!mIsSupported)
        {
            return;
        }
        
        int ret = nativeProcessTexture(inputTextureId, outputTextureId);
        if (ret != 0)
        {
            Log.w(TAG, "processTexture() - ret: " + ret);
        }
        // Restores the default framebuffer so later GL drawing on this context does not target a
        // framebuffer bound during processing.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }
    
    public void release()
    {
        if (!mIsSupported)
        {
            return;
        }

        int ret = nativeReleaseResources();
        if (ret != 0)
        {
            Log.w(TAG, "release() - ret: " + ret);
        }
    }
    
    public void setBeautyParam(int value)
    {
        if (!mIsSupported)
        {
            return;
        }   

        // For example, value 10 gives about 3.0 for ability type 0 and 5.0 otherwise.
        float rate = value / (mAbilityType == 0 ? 3.33f : 2.0f);

        // Codes are OR-ed, so the logged value can merge several failures and does not show which
        // parameter type failed.
        int ret = nativeSetBeautyParam(3, rate);
        ret |= nativeSetBeautyParam(5, rate);
        ret |= nativeSetBeautyParam(4, rate);
        ret |= nativeSetBeautyParam(2, rate);
        ret |= nativeSetBeautyParam(1, rate);

        if (ret != 0)
        {
            Log.w(TAG, "setBeautyParam() - ret: " + ret);
        }
    }

    /**
     * Each native method locks this instance only for its own call, so the three calls in process
     * can interleave with calls from other threads.
     */
    public synchronized native int nativeProcessImageNV21(byte[] inputData, byte[] outputData, int width, int height, boolean isYuvTextureOes);

    private synchronized native int nativeSetBeautyParam(int type, float value);

    private synchronized native int nativeProcessTexture(int inputTextureId, int outputTextureId);
    private synchronized native int nativeReleaseResources();
    public synchronized native int nativeShareGLContext();
    public synchronized native int nativeDoneGLContext();
    public synchronized native int nativeReset(int screenWidth, int screenHeight, int orientation);
    public synchronized native String nativeGetBeautyVersion();

    private synchronized native int nativeCreateBeautyHandle(Context ctx, int previewWidth, int previewHeight, int sensorOrientation,
    		int modelType, byte[] faceModel, byte[] beautyModel, byte[] extraData);
    private synchronized native int nativeSetLogLevel(int level);
    private synchronized native int nativeDetectFaceOrientation(byte[] nv21Data, double sx, double sy, int width,
            int height, int format, int previewOrientation);
}
