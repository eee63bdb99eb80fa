/* Stand-in for the vendor image refiner library libjni_image_refiner
 * (com.jalravik.imagerefiner.MorphoImageRefiner): the refined image is the average of the frames
 * added of the first frame's size; faces and tuning values are taken and not used. */
#include "stub.h"

#define F(name) Java_com_jalravik_imagerefiner_MorphoImageRefiner_##name
#define SET(name, type) JNIEXPORT void JNICALL F(name)(JNIEnv *env, jobject obj, type value) {}

JNIEXPORT void JNICALL F(nativeInit)(JNIEnv *env, jclass cls) {}

JNIEXPORT jboolean JNICALL F(nativeSetup)(JNIEnv *env, jobject obj, jint images, jint faces, jint width, jint height,
                                          jint burstWidth, jint burstHeight, jint rotation, jint mirror) {
    return ctx_setup(env, obj, width, height);
}

JNIEXPORT void JNICALL F(nativeFinalize)(JNIEnv *env, jobject obj) { ctx_finalize(env, obj); }

JNIEXPORT jstring JNICALL F(nativeGetVersion)(JNIEnv *env, jobject obj) { return version(env); }

JNIEXPORT jboolean JNICALL F(nativeStart)(JNIEnv *env, jobject obj) {
    Engine *e = ctx_get(env, obj);
    if (e) engine_clear(e);
    return e != NULL;
}

JNIEXPORT void JNICALL F(nativeAddFace)(JNIEnv *env, jobject obj, jint centerX, jint centerY, jint distance, jint roll) {}

JNIEXPORT jboolean JNICALL F(nativeAddInputImage)(JNIEnv *env, jobject obj, jbyteArray input, jint width, jint height,
                                                  jint stride, jint format, jlong timestamp, jint rotation,
                                                  jint useGsensor) {
    return engine_add(env, ctx_get(env, obj), input);
}

JNIEXPORT jboolean JNICALL F(nativeProcess)(JNIEnv *env, jobject obj, jbyteArray output) {
    Engine *e = ctx_get(env, obj);
    jboolean ok = engine_out(env, e, output);
    if (e) engine_clear(e);
    return ok;
}

SET(nativeSetExposureFusionFaceCareEnabled, jint)
SET(nativeSetGhostMapSharingEnabled, jint)
SET(nativeSetChromaNoiseReductionIteration, jint)
SET(nativeSetChromaNoiseReductionCoeff, jfloat)
SET(nativeSetCameraMotionThreshold, jdouble)
SET(nativeSetGhostRemovalStrength, jdouble)
SET(nativeSetGhostRateThreshold, jdouble)
SET(nativeSetMfnrMaxNumMergedImages, jint)
SET(nativeSetLumaNoiseReductionCoeff, jfloat)
SET(nativeSetSyntheticEvStop, jfloat)
SET(nativeSetSharpnessSortingEnabled, jint)
SET(nativeSetIncrementalBlendEnabled, jint)
SET(nativeSetGhostRemovalFaceCareEnabled, jint)
SET(nativeSetMfnrFaceCareEnabled, jint)
SET(nativeSetMfnrGhostRemovalStrengthForFace, jdouble)
SET(nativeSetMfnrGhostRemovalStrength, jdouble)
SET(nativeSetMfnrTexturePreservationLevel, jint)
SET(nativeSetMfnrSaturationCompensationLevel, jint)
SET(nativeSetMfnrLuminanceGain, jdouble)
SET(nativeSetMfnrColorGamma, jdouble)
SET(nativeSetMfnrContrastStrength, jint)
SET(nativeSetSharpnessEnhancementLevel, jint)
SET(nativeSetBrighterHdrEnabled, jint)
SET(nativeSetEvFilteringEnabled, jint)

JNIEXPORT void JNICALL F(nativeSetLumaNoiseReductionTable)(JNIEnv *env, jobject obj, jfloatArray table, jint size) {}

JNIEXPORT void JNICALL F(nativeSetColorEnhancementLevels)(JNIEnv *env, jobject obj, jdouble min, jdouble max) {}

JNIEXPORT void JNICALL F(nativeSetCoreSetting)(JNIEnv *env, jobject obj, jint filter, jint noiseLevel) {}

JNIEXPORT void JNICALL F(nativeSetMfnrMaxNumMergedImagesList)(JNIEnv *env, jobject obj, jintArray list, jint size) {}

JNIEXPORT void JNICALL F(nativeSetLumaNoiseReductionTables)(JNIEnv *env, jobject obj, jobjectArray tables,
                                                           jintArray sizes, jint depth) {}

JNIEXPORT void JNICALL F(nativeSetChromaNoiseReductionTable)(JNIEnv *env, jobject obj, jintArray table, jint size) {}

JNIEXPORT void JNICALL F(nativeSetExposureFusionParameters)(JNIEnv *env, jobject obj, jdouble value,
                                                           jdouble direction) {}
