/* Stand-in for the vendor eye blink library libaw_eyeblink (com.syronix.eyeblink.AwEyeBlinkApi):
 * set-up succeeds, no closed eye is found (0, scores left as given) and sharpness is the mean
 * absolute difference of neighbouring luma pixels. */
#include "stub.h"

#define F(name) Java_com_syronix_eyeblink_AwEyeBlinkApi_##name

JNIEXPORT jint JNICALL F(init)(JNIEnv *env, jclass cls, jstring modelRoot) { return 0; }

JNIEXPORT void JNICALL F(release)(JNIEnv *env, jclass cls) {}

JNIEXPORT jdouble JNICALL F(detectSharpness)(JNIEnv *env, jclass cls, jbyteArray data, jint width, jint height,
                                             jint format) {
    if (!data || width < 2 || height < 2 || (*env)->GetArrayLength(env, data) < width * height) return 0;
    jbyte *p = (*env)->GetByteArrayElements(env, data, NULL);
    double sum = 0;
    for (int y = 0; y < height - 1; y++)
        for (int x = 0; x < width - 1; x++) {
            int v = (unsigned char) p[y * width + x];
            sum += abs(v - (unsigned char) p[y * width + x + 1]) + abs(v - (unsigned char) p[(y + 1) * width + x]);
        }
    (*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
    return sum / (2.0 * (width - 1) * (height - 1));
}

JNIEXPORT jint JNICALL F(predictOneEye)(JNIEnv *env, jclass cls, jobject bitmap) { return 0; }

JNIEXPORT jint JNICALL F(predictDoubleEye)(JNIEnv *env, jclass cls, jobject left, jobject right) { return 0; }

JNIEXPORT jint JNICALL F(predictEyeBlink)(JNIEnv *env, jclass cls, jbyteArray data, jint width, jint height,
                                          jint format, jint rotation, jfloatArray score) {
    return 0;
}
