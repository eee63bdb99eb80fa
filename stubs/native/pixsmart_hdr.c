/* Stand-in for the vendor smart HDR library libpixsmart_hdr (com.rensabex.lib.PixSmartHdrJni). The
 * real library checks a licence at init: a stand-in holds no licence, so init refuses (handle 0)
 * and setLicensePath fails; every call on a 0 handle fails in turn. Given a handle, the engine's
 * result would be the average of the frames added since the burst's first frame. */
#include "stub.h"

#define F(name) Java_com_rensabex_lib_PixSmartHdrJni_native_1##name
#define SET(name, type) JNIEXPORT jint JNICALL F(name)(JNIEnv *env, jobject obj, jlong handle, type value) { return 0; }

JNIEXPORT jlong JNICALL F(init)(JNIEnv *env, jobject obj, jstring licenseFilePath, jboolean printLog,
                                jboolean printProfile) {
    return 0;
}

JNIEXPORT jstring JNICALL F(getVersion)(JNIEnv *env, jobject obj) { return version(env); }

JNIEXPORT jint JNICALL F(setLicensePath)(JNIEnv *env, jobject obj, jlong handle, jstring dir) { return -1; }

JNIEXPORT jint JNICALL F(start)(JNIEnv *env, jobject obj, jlong handle, jint width, jint height, jboolean fullProcess,
                                jint processor, jboolean reference) {
    Engine *e = (Engine *) (intptr_t) handle;
    if (!e) return -1;
    engine_clear(e);
    e->width = width;
    e->height = height;
    return 0;
}

JNIEXPORT jint JNICALL F(addImage)(JNIEnv *env, jobject obj, jlong handle, jbyteArray frame, jint width, jint height,
                                   jint index, jint autoIso, jboolean burstFirstFrame) {
    Engine *e = (Engine *) (intptr_t) handle;
    if (e && burstFirstFrame) engine_clear(e);
    return engine_add(env, e, frame) ? 0 : -1;
}

JNIEXPORT jint JNICALL F(process)(JNIEnv *env, jobject obj, jlong handle, jbyteArray frame, jint outputFormat) {
    Engine *e = (Engine *) (intptr_t) handle;
    jboolean ok = engine_out(env, e, frame);
    if (e) engine_clear(e);
    return ok ? 0 : -1;
}

JNIEXPORT void JNICALL F(freeMemory)(JNIEnv *env, jobject obj, jlong handle) {
    if (handle) engine_clear((Engine *) (intptr_t) handle);
}

JNIEXPORT void JNICALL F(release)(JNIEnv *env, jobject obj, jlong handle) { engine_free((Engine *) (intptr_t) handle); }

/* All frames are merged into one group. */
JNIEXPORT jint JNICALL F(getMaxMfnrGroups)(JNIEnv *env, jobject obj, jlong handle) { return 1; }

JNIEXPORT jint JNICALL F(getMaxMergedImagesNum)(JNIEnv *env, jobject obj, jlong handle) { return 16; }

SET(setHdrMode, jint)
SET(setMfnrChromaNrEnable, jboolean)
SET(setMfnrDeghostStrength, jfloat)
SET(setHdrDeghostStrength, jfloat)
SET(setCameraMotionThreshold, jfloat)
SET(setSaturationStrength, jfloat)
SET(setContrastStrength, jfloat)
SET(setSharpnessStrength, jfloat)
SET(setChromaNoiseReductionStrength, jfloat)
SET(setTmoStrength, jfloat)
SET(setFaceCareEnabled, jboolean)

JNIEXPORT jint JNICALL F(setAutoEnhancement)(JNIEnv *env, jobject obj, jlong handle, jboolean enable, jboolean darkNight) {
    return 0;
}

JNIEXPORT jint JNICALL F(setParameter)(JNIEnv *env, jobject obj, jlong handle, jint id, jint param) { return 0; }
