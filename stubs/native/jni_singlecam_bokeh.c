/* Stand-in for the vendor single-camera portrait library libjni_singlecam_bokeh
 * (com.arcsoft.singlecamportrait.ArcsoftSingleCamPortrait): the portrait is the input, unblurred. */
#include "stub.h"

#define F(name) Java_com_arcsoft_singlecamportrait_ArcsoftSingleCamPortrait_##name

JNIEXPORT void JNICALL F(nativeInit)(JNIEnv *env, jclass cls) {}

JNIEXPORT jboolean JNICALL F(nativeSetup)(JNIEnv *env, jobject obj, jint width, jint height) {
    return ctx_setup(env, obj, width, height);
}

JNIEXPORT void JNICALL F(nativeFinalize)(JNIEnv *env, jobject obj) { ctx_finalize(env, obj); }

JNIEXPORT jstring JNICALL F(nativeGetVersion)(JNIEnv *env, jobject obj) { return version(env); }

JNIEXPORT jboolean JNICALL F(nativeSetSpotType)(JNIEnv *env, jobject obj, jint centerX) { return JNI_TRUE; }

JNIEXPORT jboolean JNICALL F(nativeProcess)(JNIEnv *env, jobject obj, jint gapX, jint gapY, jint width, jint height,
                                            jbyteArray yuv, jbyteArray yuvOut, jobject beautyParam, jobject sfParam) {
    return copy_bytes(env, yuv, yuvOut);
}
