/* Stand-in for the vendor dual-camera portrait library libjni_dualcam_bokeh
 * (com.arcsoft.dualcamportrait.ArcsoftDualCamPortrait): the merged image is the average of the
 * frames added of the first frame's size; the subject is the middle half of the frame (in each
 * direction), near in the depth map (255; a quarter of the frame's width and height) and sharp in
 * the portrait, while the rest is far (0) and its brightness is box-blurred in the portrait by the
 * blur strength. There is no extra info. */
#include "stub.h"

#define F(name) Java_com_arcsoft_dualcamportrait_ArcsoftDualCamPortrait_##name
/* The depth map's size: a quarter of the frame's, rounded up. */
#define DEPTH_SCALE 4
#define DEPTH_SIZE(n) (((n) + DEPTH_SCALE - 1) / DEPTH_SCALE)

static int is_near(Engine *e, int x, int y) {
    return x >= e->width / 4 && x < e->width * 3 / 4 && y >= e->height / 4 && y < e->height * 3 / 4;
}

/* Each of n samples step apart becomes the mean of those within r of it. */
static void box_line(unsigned char *p, int step, int n, int r, unsigned char *line) {
    int sum = 0, count = 0;
    for (int i = 0; i < n; i++) line[i] = p[i * step];
    for (int i = -r; i < n; i++) {
        if (i + r < n) { sum += line[i + r]; count++; }
        if (i - r - 1 >= 0) { sum -= line[i - r - 1]; count--; }
        if (i >= 0) p[i * step] = (unsigned char) (sum / count);
    }
}

/* Blurs the luma plane of the NV21 image out where the depth map is far. */
static void blur_far(JNIEnv *env, Engine *e, jbyteArray image, int r) {
    int w = e->width, h = e->height, stride = e->len * 2 / 3 / h;
    if (r <= 0 || w <= 0 || stride < w) return;
    unsigned char *p = (unsigned char *) (*env)->GetByteArrayElements(env, image, NULL);
    unsigned char *blur = malloc((size_t) stride * h), *line = malloc(w > h ? w : h);
    memcpy(blur, p, (size_t) stride * h);
    for (int y = 0; y < h; y++) box_line(blur + y * stride, 1, w, r, line);
    for (int x = 0; x < w; x++) box_line(blur + x, stride, h, r, line);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++)
            if (!is_near(e, x, y)) p[y * stride + x] = blur[y * stride + x];
    free(blur);
    free(line);
    (*env)->ReleaseByteArrayElements(env, image, (jbyte *) p, 0);
}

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
    if (ok && beautyParam) {
        jfieldID strength = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, beautyParam), "iBlurStrength", "I");
        blur_far(env, e, yuvOut, (*env)->GetIntField(env, beautyParam, strength) * e->width / 4000);
    }
    if (e) engine_clear(e);
    return ok;
}

JNIEXPORT jint JNICALL F(nativeGetDepthDataWidth)(JNIEnv *env, jobject obj) {
    Engine *e = ctx_get(env, obj);
    return e ? DEPTH_SIZE(e->width) : 0;
}

JNIEXPORT jint JNICALL F(nativeGetDepthDataHeight)(JNIEnv *env, jobject obj) {
    Engine *e = ctx_get(env, obj);
    return e ? DEPTH_SIZE(e->height) : 0;
}

JNIEXPORT jboolean JNICALL F(nativeGetDepthData)(JNIEnv *env, jobject obj, jbyteArray depth) {
    Engine *e = ctx_get(env, obj);
    if (!depth || !e) return JNI_FALSE;
    jsize n = (*env)->GetArrayLength(env, depth);
    jbyte *p = (*env)->GetByteArrayElements(env, depth, NULL);
    int w = DEPTH_SIZE(e->width);
    for (jsize i = 0; i < n; i++) p[i] = is_near(e, i % w * DEPTH_SCALE, i / w * DEPTH_SCALE) ? (jbyte) 0xff : 0;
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
