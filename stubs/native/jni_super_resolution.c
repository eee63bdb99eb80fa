/* Stand-in for the vendor super resolution library libjni_super_resolution
 * (com.jalravik.superresolution.MorphoSuperResolution): the frames added are averaged and, when the
 * output holds k*k times an NV21 frame of the set-up size, enlarged k times by repeating pixels. */
#include "stub.h"

#define F(name) Java_com_jalravik_superresolution_MorphoSuperResolution_##name

JNIEXPORT void JNICALL F(nativeInit)(JNIEnv *env, jclass cls) {}

JNIEXPORT jboolean JNICALL F(nativeSetup)(JNIEnv *env, jobject obj, jint width, jint height, jint ySize, jint uvSize,
                                          jfloat scale, jint imageNum, jint flags) {
    return ctx_setup(env, obj, width, height);
}

JNIEXPORT void JNICALL F(nativeFinalize)(JNIEnv *env, jobject obj) { ctx_finalize(env, obj); }

JNIEXPORT jstring JNICALL F(nativeGetVersion)(JNIEnv *env, jobject obj) { return version(env); }

JNIEXPORT jboolean JNICALL F(nativeStart)(JNIEnv *env, jobject obj) {
    Engine *e = ctx_get(env, obj);
    if (e) engine_clear(e);
    return e != NULL;
}

JNIEXPORT jboolean JNICALL F(nativeAddInputImage)(JNIEnv *env, jobject obj, jbyteArray image, jint i, jint cropWidth,
                                                  jint cropHeight, jint rotateDegrees) {
    return engine_add(env, ctx_get(env, obj), image);
}

static jboolean enlarge(JNIEnv *env, Engine *e, jbyteArray out) {
    jsize n = (*env)->GetArrayLength(env, out);
    int w = e->width, h = e->height, k = 1;
    while ((jsize) (k + 1) * (k + 1) * e->len <= n) k++;
    if (k == 1 || (jsize) w * h * 3 / 2 != e->len || (jsize) k * k * e->len != n) return engine_out(env, e, out);
    unsigned char *src = malloc(e->len);
    for (jsize i = 0; i < e->len; i++) src[i] = (e->sum[i] + e->count / 2) / e->count;
    jbyte *p = (*env)->GetByteArrayElements(env, out, NULL);
    int W = w * k, H = h * k;
    for (int y = 0; y < H; y++)
        for (int x = 0; x < W; x++) p[y * W + x] = src[(y / k) * w + x / k];
    for (int y = 0; y < H / 2; y++)
        for (int x = 0; x < W / 2; x++) {
            int s = w * h + (y / k) * w + (x / k) * 2, d = W * H + y * W + x * 2;
            p[d] = src[s];
            p[d + 1] = src[s + 1];
        }
    (*env)->ReleaseByteArrayElements(env, out, p, 0);
    free(src);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL F(nativeProcess)(JNIEnv *env, jobject obj, jbyteArray image) {
    Engine *e = ctx_get(env, obj);
    if (!e || !image || e->count == 0) return JNI_FALSE;
    jboolean ok = enlarge(env, e, image);
    engine_clear(e);
    return ok;
}

JNIEXPORT jboolean JNICALL F(nativeSetSuperResolution2Param)(JNIEnv *env, jobject obj, jobject param) { return JNI_TRUE; }
