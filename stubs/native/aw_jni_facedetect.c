/* Stand-in for the vendor face detection library libaw_jni_facedetect (com.syronix.android.faceApi):
 * set-up succeeds and no face is found. */
#include "stub.h"

#define F(name) Java_com_syronix_android_faceApi_##name
#define FACE_INFO "com/syronix/android/util/FaceInfo"

JNIEXPORT void JNICALL F(setLogable)(JNIEnv *env, jclass cls, jboolean enable) {}

JNIEXPORT jstring JNICALL F(getVersion)(JNIEnv *env, jclass cls) { return version(env); }

JNIEXPORT jint JNICALL F(faceDetectInit)(JNIEnv *env, jclass cls, jstring path, jint confidence) { return 0; }

JNIEXPORT void JNICALL F(faceDetectDestroy)(JNIEnv *env, jclass cls) {}

JNIEXPORT jobjectArray JNICALL F(faceDetectData)(JNIEnv *env, jclass cls, jbyteArray data, jint width, jint height,
                                                 jint orientation, jint format) {
    return no_objects(env, FACE_INFO);
}

JNIEXPORT jobjectArray JNICALL F(faceDetectData2)(JNIEnv *env, jclass cls, jbyteArray data, jint width, jint height,
                                                  jint orientation, jint ratio, jint format) {
    return no_objects(env, FACE_INFO);
}

JNIEXPORT jobjectArray JNICALL F(faceDetectBitmap)(JNIEnv *env, jclass cls, jobject bitmap, jint ratio, jint orientation) {
    return no_objects(env, FACE_INFO);
}

JNIEXPORT jint JNICALL F(setFaceAttr)(JNIEnv *env, jclass cls, jstring attr, jint type, jboolean value) { return 0; }
