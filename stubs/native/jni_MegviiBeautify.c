/* Stand-in for the vendor beautify library libjni_MegviiBeautify (com.megvii.beautify.MegviiBeautify):
 * every call succeeds (0), an NV21 image comes out as it went in and textures are left as they are. */
#include "stub.h"

#define F(name) Java_com_megvii_beautify_MegviiBeautify_##name

JNIEXPORT jint JNICALL F(nativeProcessImageNV21)(JNIEnv *env, jobject obj, jbyteArray in, jbyteArray out, jint width,
                                                 jint height, jboolean isYuvTextureOes) {
    return copy_bytes(env, in, out) ? 0 : -1;
}

JNIEXPORT jint JNICALL F(nativeSetBeautyParam)(JNIEnv *env, jobject obj, jint type, jfloat value) { return 0; }

JNIEXPORT jint JNICALL F(nativeProcessTexture)(JNIEnv *env, jobject obj, jint inTexture, jint outTexture) { return 0; }

JNIEXPORT jint JNICALL F(nativeReleaseResources)(JNIEnv *env, jobject obj) { return 0; }

JNIEXPORT jint JNICALL F(nativeShareGLContext)(JNIEnv *env, jobject obj) { return 0; }

JNIEXPORT jint JNICALL F(nativeDoneGLContext)(JNIEnv *env, jobject obj) { return 0; }

JNIEXPORT jint JNICALL F(nativeReset)(JNIEnv *env, jobject obj, jint width, jint height, jint orientation) { return 0; }

JNIEXPORT jstring JNICALL F(nativeGetBeautyVersion)(JNIEnv *env, jobject obj) { return version(env); }

JNIEXPORT jint JNICALL F(nativeCreateBeautyHandle)(JNIEnv *env, jobject obj, jobject context, jint width, jint height,
                                                   jint orientation, jint modelType, jbyteArray faceModel,
                                                   jbyteArray beautyModel, jbyteArray extraData) {
    return 0;
}

JNIEXPORT jint JNICALL F(nativeSetLogLevel)(JNIEnv *env, jobject obj, jint level) { return 0; }

JNIEXPORT jint JNICALL F(nativeDetectFaceOrientation)(JNIEnv *env, jobject obj, jbyteArray nv21, jdouble sx, jdouble sy,
                                                      jint width, jint height, jint format, jint orientation) {
    return 0;
}
