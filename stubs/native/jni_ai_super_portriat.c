/* Stand-in for the vendor AI portrait library libjni_ai_super_portriat
 * (com.arcsoft.aisuperportrait.ArcsoftAISuperPortrait): the image is processed in place, so it is
 * left as it came. */
#include "stub.h"

#define F(name) Java_com_arcsoft_aisuperportrait_ArcsoftAISuperPortrait_##name

JNIEXPORT void JNICALL F(nativeInit)(JNIEnv *env, jclass cls) {}

JNIEXPORT jboolean JNICALL F(nativeSetup)(JNIEnv *env, jobject obj, jint width, jint height) {
    return ctx_setup(env, obj, width, height);
}

JNIEXPORT void JNICALL F(nativeFinalize)(JNIEnv *env, jobject obj) { ctx_finalize(env, obj); }

JNIEXPORT jboolean JNICALL F(nativeProcess)(JNIEnv *env, jobject obj, jint format, jint width, jint height,
                                            jint cameraType, jint mode, jbyteArray data) {
    return data != NULL;
}

JNIEXPORT jstring JNICALL F(nativeGetVersion)(JNIEnv *env, jobject obj) { return version(env); }
