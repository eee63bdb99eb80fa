/* Stand-in for the vendor multi-frame single-camera portrait library libjni_singlecam_mf_bokeh
 * (com.arcsoft.singlecamportrait.ArcsoftSingleCamMfPortrait): the merged image and the portrait
 * are both the average of the frames added (the given image when none was added). */
#include "stub.h"

#define F(name) Java_com_arcsoft_singlecamportrait_ArcsoftSingleCamMfPortrait_##name

JNIEXPORT void JNICALL F(nativeInit)(JNIEnv *env, jclass cls) {}

JNIEXPORT jboolean JNICALL F(nativeSetup)(JNIEnv *env, jobject obj, jint width, jint height) {
    return ctx_setup(env, obj, width, height);
}

JNIEXPORT void JNICALL F(nativeFinalize)(JNIEnv *env, jobject obj) { ctx_finalize(env, obj); }

JNIEXPORT jstring JNICALL F(nativeGetVersion)(JNIEnv *env, jobject obj) { return version(env); }

JNIEXPORT jboolean JNICALL F(nativeAddInputImage)(JNIEnv *env, jobject obj, jbyteArray image, jint index, jint width,
                                                  jint height, jint cameraId, jint hdrType) {
    return engine_add(env, ctx_get(env, obj), image);
}

JNIEXPORT jboolean JNICALL F(nativeSetSpotType)(JNIEnv *env, jobject obj, jint centerX) { return JNI_TRUE; }

JNIEXPORT jboolean JNICALL F(nativeProcess)(JNIEnv *env, jobject obj, jbyteArray yuv, jbyteArray yuvOut,
                                            jobject beautyParam, jobject mfParam) {
    Engine *e = ctx_get(env, obj);
    engine_out(env, e, yuv);
    jboolean ok = copy_bytes(env, yuv, yuvOut);
    if (e) engine_clear(e);
    return ok;
}
