/* Stand-in for the vendor dynamic range checker library libjni_dr_checker
 * (com.jalravik.drchecker.MorphoDRChecker): measures the luma plane as four shares, in thousandths
 * of the pixels: very dark (< 16), dark (< 48), bright (> 208) and very bright (> 240). */
#include "stub.h"

#define F(name) Java_com_jalravik_drchecker_MorphoDRChecker_##name

JNIEXPORT void JNICALL F(nativeInit)(JNIEnv *env, jclass cls) {}

JNIEXPORT jboolean JNICALL F(nativeSetup)(JNIEnv *env, jobject obj, jint width, jint height, jint orientation,
                                          jint format) {
    return ctx_setup(env, obj, width, height);
}

JNIEXPORT void JNICALL F(nativeFinalize)(JNIEnv *env, jobject obj) { ctx_finalize(env, obj); }

JNIEXPORT jintArray JNICALL F(nativeMeasure)(JNIEnv *env, jobject obj, jbyteArray data, jint width, jint height,
                                             jint previewMode, jint detailLevel) {
    jint share[4] = {0, 0, 0, 0};
    jsize n = data ? (*env)->GetArrayLength(env, data) : 0;
    if (width > 0 && height > 0 && (jsize) width * height < n) n = width * height;
    if (n > 0) {
        long count[4] = {0, 0, 0, 0};
        jbyte *p = (*env)->GetByteArrayElements(env, data, NULL);
        for (jsize i = 0; i < n; i++) {
            int y = (unsigned char) p[i];
            count[0] += y < 16;
            count[1] += y < 48;
            count[2] += y > 208;
            count[3] += y > 240;
        }
        (*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
        for (int i = 0; i < 4; i++) share[i] = (jint) (count[i] * 1000 / n);
    }
    jintArray result = (*env)->NewIntArray(env, 4);
    (*env)->SetIntArrayRegion(env, result, 0, 4, share);
    return result;
}
