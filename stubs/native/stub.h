/*
 * Shared helpers of the native stand-ins in this folder (each .c says which vendor library it
 * stands in for). An engine keeps the frames handed to it and gives back their per-byte average;
 * with one frame that is the frame itself.
 */
#ifndef STUB_H
#define STUB_H

#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define STUB_VERSION "stand-in 1.0"

typedef struct {
    int width, height;   /* size given at set-up */
    jsize len;           /* byte length of the first frame; frames of another length are left out */
    int count;           /* frames summed */
    unsigned int *sum;   /* per-byte sum of the frames */
} Engine;

static inline Engine *engine_new(int width, int height) {
    Engine *e = calloc(1, sizeof(Engine));
    e->width = width;
    e->height = height;
    return e;
}

static inline void engine_clear(Engine *e) {
    free(e->sum);
    e->sum = NULL;
    e->len = 0;
    e->count = 0;
}

static inline void engine_free(Engine *e) {
    if (e) {
        engine_clear(e);
        free(e);
    }
}

/* The engine of an object is kept in its long field mNativeContext. */
static inline jfieldID ctx_field(JNIEnv *env, jobject obj) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "mNativeContext", "J");
}

static inline Engine *ctx_get(JNIEnv *env, jobject obj) {
    return (Engine *) (intptr_t) (*env)->GetLongField(env, obj, ctx_field(env, obj));
}

static inline void ctx_set(JNIEnv *env, jobject obj, Engine *e) {
    (*env)->SetLongField(env, obj, ctx_field(env, obj), (jlong) (intptr_t) e);
}

static inline jboolean ctx_setup(JNIEnv *env, jobject obj, int width, int height) {
    engine_free(ctx_get(env, obj));
    ctx_set(env, obj, engine_new(width, height));
    return JNI_TRUE;
}

static inline void ctx_finalize(JNIEnv *env, jobject obj) {
    engine_free(ctx_get(env, obj));
    ctx_set(env, obj, NULL);
}

static inline jboolean engine_add(JNIEnv *env, Engine *e, jbyteArray frame) {
    if (!e || !frame) return JNI_FALSE;
    jsize n = (*env)->GetArrayLength(env, frame);
    if (e->count == 0) {
        engine_clear(e);
        e->sum = calloc(n, sizeof(unsigned int));
        e->len = n;
    } else if (n != e->len) {
        return JNI_TRUE;
    }
    jbyte *p = (*env)->GetByteArrayElements(env, frame, NULL);
    for (jsize i = 0; i < n; i++) e->sum[i] += (unsigned char) p[i];
    (*env)->ReleaseByteArrayElements(env, frame, p, JNI_ABORT);
    e->count++;
    return JNI_TRUE;
}

/* Writes the average of the frames kept into out; false when no frame was added. */
static inline jboolean engine_out(JNIEnv *env, Engine *e, jbyteArray out) {
    if (!e || !out || e->count == 0) return JNI_FALSE;
    jsize n = (*env)->GetArrayLength(env, out);
    if (n > e->len) n = e->len;
    jbyte *p = (*env)->GetByteArrayElements(env, out, NULL);
    for (jsize i = 0; i < n; i++) p[i] = (jbyte) ((e->sum[i] + e->count / 2) / e->count);
    (*env)->ReleaseByteArrayElements(env, out, p, 0);
    return JNI_TRUE;
}

/* Copies in to out, as far as both reach. */
static inline jboolean copy_bytes(JNIEnv *env, jbyteArray in, jbyteArray out) {
    if (!in || !out) return JNI_FALSE;
    if (in == out || (*env)->IsSameObject(env, in, out)) return JNI_TRUE;
    jsize n = (*env)->GetArrayLength(env, in);
    jsize m = (*env)->GetArrayLength(env, out);
    jbyte *p = (*env)->GetByteArrayElements(env, in, NULL);
    (*env)->SetByteArrayRegion(env, out, 0, n < m ? n : m, p);
    (*env)->ReleaseByteArrayElements(env, in, p, JNI_ABORT);
    return JNI_TRUE;
}

static inline jstring version(JNIEnv *env) {
    return (*env)->NewStringUTF(env, STUB_VERSION);
}

static inline jobjectArray no_objects(JNIEnv *env, const char *cls) {
    return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, cls), NULL);
}

#endif
