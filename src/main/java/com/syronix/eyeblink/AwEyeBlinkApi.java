package com.syronix.eyeblink;

import android.graphics.Bitmap;

import app.camera.util.ResourceResolver;

public class AwEyeBlinkApi {
    static {
        if(ResourceResolver.getInstance() != null){
            ResourceResolver.getInstance().loadLibrary(ResourceResolver.eyeBlinkLibrary);
        }else{
            System.loadLibrary("aw_eyeblink");
        }
    }
    /**
     * Rotation codes are indices 0 to 3 rather than degrees, so 90 degrees is passed as 1.
     */
    public static final int ROTATE_0 = 0;
    public static final int ROTATE_90 = 1;
    public static final int ROTATE_180 = 2;
    public static final int ROTATE_270 = 3;

    /**
     * Format codes passed as the format argument of detectSharpness and predictEyeBlink.
     */
    public static final int PIX_FMT_GRAY8 = 0;
    public static final int PIX_FMT_YUV420P = 1;
    public static final int PIX_FMT_YUVI420 = 2;
    public static final int PIX_FMT_NV12 = 3;
    public static final int PIX_FMT_NV21 = 4;
    public static final int PIX_FMT_YUV422P = 5;
    public static final int PIX_FMT_BGRA8888 = 6;
    public static final int PIX_FMT_BGR888 = 7;
    public static final int PIX_FMT_RGBA8888 = 8;

    /*
    * init
    * @param model_root                            //模型所在的路径
    */
    public static native int init(String model_root);


    /*
    * release
    */
    public static native void release();

    /*
    * detectSharpness
    * @param data                                   //图像数据
    * @param width                                  //图像宽度
    * @param height                                 //图像高度
    * @param format                                 //图像格式
    *@return score result
    */
    public static native double detectSharpness(byte[] data, int width, int height, int format);

    /*
    * predictOneEye
    * @param bitmap                                    //input bitmap
    * @return predict label
    */
    public static native int predictOneEye(Bitmap bitmap);

    /*
    * predictDoubleEye
    * @param bitmap1                                   //input bitmap
    * @param bitmap2                                   //input bitmap
    * @return predict label
    */
    public static native int predictDoubleEye(Bitmap bitmap1,Bitmap bitmap2);

    /*
    * predictEyeBlink
    * @param data                                      //图像数据
    * @param width                                     //图像宽度
    * @param height                                    //图像高度
    * @param format                                    //图像格式
    * @param rotation                                  //图像转向
    * @param score                                     //检测分数
    * @return predict label
    */
    public static native int predictEyeBlink(byte[] data, int width, int height, int format, int rotation, float[] score);

}
