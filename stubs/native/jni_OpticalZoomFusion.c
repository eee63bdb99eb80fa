/* Stand-in for the vendor optical zoom fusion library libjni_OpticalZoomFusion
 * (com.megvii.opticalZoomFusion.JiiganOpticalZoomFusion): the fused image is the average of the
 * frames added of the first frame's size; the confidence is 0, as nothing was matched. */
#include "stub.h"

#define F(name) Java_com_megvii_opticalZoomFusion_JiiganOpticalZoomFusion_##name

JNIEXPORT void JNICALL F(nativeInit)(JNIEnv *env, jclass cls) {}

JNIEXPORT jboolean JNICALL F(nativeSetup)(JNIEnv *env, jobject obj, jobject config) { return ctx_setup(env, obj, 0, 0); }

JNIEXPORT jboolean JNICALL F(nativeAddInputImage)(JNIEnv *env, jobject obj, jbyteArray image, jint width, jint height,
                                                  jint yStride, jint uvStride, jint uvPixelStride, jint rotation,
                                                  jint useCamera, jstring moduleInfo) {
    return engine_add(env, ctx_get(env, obj), image);
}

JNIEXPORT jboolean JNICALL F(nativeProcess)(JNIEnv *env, jobject obj, jobject runParams, jbyteArray out) {
    Engine *e = ctx_get(env, obj);
    jboolean ok = engine_out(env, e, out);
    if (e) engine_clear(e);
    return ok;
}

JNIEXPORT jfloat JNICALL F(nativeGetConfidence)(JNIEnv *env, jobject obj) { return 0.0f; }

JNIEXPORT jstring JNICALL F(nativeGetApiVersion)(JNIEnv *env, jobject obj) { return version(env); }

JNIEXPORT jstring JNICALL F(nativeGetVersion)(JNIEnv *env, jobject obj) { return version(env); }

JNIEXPORT void JNICALL F(nativeFinalize)(JNIEnv *env, jobject obj) { ctx_finalize(env, obj); }
