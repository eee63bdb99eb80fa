/* Stand-in for the vendor lens distortion correction library libjni_DistortionCorrection
 * (com.megvii.distortionCorrection.JiiganLDC): the corrected image is the image added, as it came. */
#include "stub.h"

#define F(name) Java_com_megvii_distortionCorrection_JiiganLDC_##name

JNIEXPORT void JNICALL F(nativeInit)(JNIEnv *env, jclass cls) {}

JNIEXPORT jboolean JNICALL F(nativeSetup)(JNIEnv *env, jobject obj, jobject config) { return ctx_setup(env, obj, 0, 0); }

JNIEXPORT jboolean JNICALL F(nativeAddInputImage)(JNIEnv *env, jobject obj, jbyteArray nv21, jint width, jint height,
                                                  jint stride, jint rotation, jint cameraId, jstring logFolder) {
    Engine *e = ctx_get(env, obj);
    if (e) engine_clear(e);
    return engine_add(env, e, nv21);
}

JNIEXPORT jboolean JNICALL F(nativeProcess)(JNIEnv *env, jobject obj, jbyteArray out) {
    return engine_out(env, ctx_get(env, obj), out);
}

JNIEXPORT jstring JNICALL F(nativeGetVersion)(JNIEnv *env, jobject obj) { return version(env); }

JNIEXPORT jstring JNICALL F(nativeGetApiVersion)(JNIEnv *env, jobject obj) { return version(env); }

JNIEXPORT jboolean JNICALL F(nativeSetCropRect)(JNIEnv *env, jobject obj, jobject size, jobject rect) { return JNI_TRUE; }

JNIEXPORT jboolean JNICALL F(nativeSetFaces)(JNIEnv *env, jobject obj, jobjectArray faces) { return JNI_TRUE; }

JNIEXPORT void JNICALL F(nativeFinalize)(JNIEnv *env, jobject obj) { ctx_finalize(env, obj); }
