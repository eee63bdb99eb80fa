/* Stand-in for the vendor night library libjni_supernight (com.arcsoft.supernight.ArcsoftSuperNight):
 * the night image is the average of the frames added. */
#include "stub.h"

#define F(name) Java_com_arcsoft_supernight_ArcsoftSuperNight_##name

JNIEXPORT void JNICALL F(nativeInit)(JNIEnv *env, jclass cls) {}

JNIEXPORT jboolean JNICALL F(nativeSetup)(JNIEnv *env, jobject obj, jint width, jint height, jint camid) {
    return ctx_setup(env, obj, width, height);
}

JNIEXPORT void JNICALL F(nativeFinalize)(JNIEnv *env, jobject obj) { ctx_finalize(env, obj); }

JNIEXPORT jboolean JNICALL F(nativeAddInputImage)(JNIEnv *env, jobject obj, jbyteArray nv21, jint width, jint height,
                                                  jint bit, jint bright, jfloat evScale) {
    return engine_add(env, ctx_get(env, obj), nv21);
}

JNIEXPORT jboolean JNICALL F(nativeProcess)(JNIEnv *env, jobject obj, jbyteArray out, jobject param) {
    Engine *e = ctx_get(env, obj);
    jboolean ok = engine_out(env, e, out);
    if (e) engine_clear(e);
    return ok;
}

JNIEXPORT jstring JNICALL F(nativeGetVersion)(JNIEnv *env, jobject obj) { return version(env); }
