/* Stand-in for the vendor HDR exposure library libaw_hdr_exp (com.syronix.android.hdr.SyroNixHdrExpJni):
 * no high dynamic range is found, so the plan is one frame at the exposure of the last image added. */
#include "stub.h"

#define F(name) Java_com_syronix_android_hdr_SyroNixHdrExpJni_##name

static jlong exposureTime;
static jint sensitivity, dGain;

static jint field_int(JNIEnv *env, jobject obj, const char *name) {
    return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I"));
}

static void set_first(JNIEnv *env, jobject obj, const char *name, const char *sig, jlong value) {
    jobject array = (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig));
    if (!array || (*env)->GetArrayLength(env, array) < 1) return;
    if (sig[1] == 'J') {
        (*env)->SetLongArrayRegion(env, array, 0, 1, &value);
    } else {
        jint v = (jint) value;
        (*env)->SetIntArrayRegion(env, array, 0, 1, &v);
    }
}

JNIEXPORT jint JNICALL F(process)(JNIEnv *env, jobject obj, jobject dst, jobject algoParam) {
    if (!dst) return -1;
    (*env)->SetIntField(env, dst, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, dst), "frameNum", "I"), 1);
    set_first(env, dst, "exposureTimes", "[J", exposureTime);
    set_first(env, dst, "sensititys", "[I", sensitivity);
    set_first(env, dst, "dGains", "[I", dGain);
    set_first(env, dst, "EVs", "[I", 0);
    return 0;
}

JNIEXPORT jint JNICALL F(addImage)(JNIEnv *env, jobject obj, jbyteArray data, jint width, jint height, jint format,
                                   jobject src, jobjectArray faces) {
    if (!src) return -1;
    exposureTime = (*env)->GetLongField(env, src, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, src), "exposureTime", "J"));
    sensitivity = field_int(env, src, "sensitity");
    dGain = field_int(env, src, "dGain");
    return 0;
}

JNIEXPORT jint JNICALL F(init)(JNIEnv *env, jobject obj, jstring xml, jstring sensor, jint id, jobject capabs) { return 0; }

JNIEXPORT jint JNICALL F(initExtraXml)(JNIEnv *env, jobject obj, jstring xml, jint useOtp, jint usePrm) { return 0; }

JNIEXPORT void JNICALL F(release)(JNIEnv *env, jobject obj) {}

JNIEXPORT void JNICALL F(dump)(JNIEnv *env, jobject obj, jstring dir) {}

JNIEXPORT void JNICALL F(useXml)(JNIEnv *env, jobject obj, jint xmlId) {}

JNIEXPORT void JNICALL F(setLogable)(JNIEnv *env, jobject obj, jboolean enable) {}
