/* Stand-in for the vendor dual-camera portrait library libjni_dualcam_bokeh
 * (com.arcsoft.dualcamportrait.ArcsoftDualCamPortrait): the merged image and the portrait are both the
 * average of the frames added of the first frame's size, the depth map is one plane at the first
 * frame's size (everything in focus) and there is no extra info. */
#include "stub.h"

#define F(name) Java_com_arcsoft_dualcamportrait_ArcsoftDualCamPortrait_##name

JNIEXPORT void JNICALL F(nativeInit)(JNIEnv *env, jclass cls) {}

JNIEXPORT jboolean JNICALL F(nativeSetup)(JNIEnv *env, jobject obj, jint cameraType, jint mode) {
    return ctx_setup(env, obj, 0, 0);
}

JNIEXPORT void JNICALL F(nativeFinalize)(JNIEnv *env, jobject obj) { ctx_finalize(env, obj); }

JNIEXPORT jstring JNICALL F(nativeGetVersion)(JNIEnv *env, jobject obj) { return version(env); }

JNIEXPORT jboolean JNICALL F(nativeProcess)(JNIEnv *env, jobject obj, jbyteArray yuv, jbyteArray yuvOut, jobject metaData,
                                            jobject refocusParam, jobject beautyParam, jobject sfParam) {
    Engine *e = ctx_get(env, obj);
    jboolean ok = engine_out(env, e, yuv) && copy_bytes(env, yuv, yuvOut);
    if (e) engine_clear(e);
    return ok;
}

JNIEXPORT jint JNICALL F(nativeGetDepthDataWidth)(JNIEnv *env, jobject obj) {
    Engine *e = ctx_get(env, obj);
    return e ? e->width : 0;
}

JNIEXPORT jint JNICALL F(nativeGetDepthDataHeight)(JNIEnv *env, jobject obj) {
    Engine *e = ctx_get(env, obj);
    return e ? e->height : 0;
}

JNIEXPORT jboolean JNICALL F(nativeGetDepthData)(JNIEnv *env, jobject obj, jbyteArray depth) {
    if (!depth) return JNI_FALSE;
    jsize n = (*env)->GetArrayLength(env, depth);
    jbyte *p = (*env)->GetByteArrayElements(env, depth, NULL);
    memset(p, 0xff, n);
    (*env)->ReleaseByteArrayElements(env, depth, p, 0);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL F(nativeSetCameraParam)(JNIEnv *env, jobject obj, jbyteArray data, jobject imageParam) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL F(nativeSetSpotType)(JNIEnv *env, jobject obj, jint centerX, jobject effectParam) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL F(nativeAddInputImage)(JNIEnv *env, jobject obj, jbyteArray image, jint width, jint height,
                                                  jint stride, jint cameraId, jint cameraIndex) {
    Engine *e = ctx_get(env, obj);
    if (e && e->count == 0) {
        e->width = width;
        e->height = height;
    }
    return engine_add(env, e, image);
}

JNIEXPORT jboolean JNICALL F(nativeGetExtraInfo)(JNIEnv *env, jobject obj, jbyteArray data) { return JNI_TRUE; }

JNIEXPORT jint JNICALL F(nativeGetExtraInfoLength)(JNIEnv *env, jobject obj) { return 0; }
