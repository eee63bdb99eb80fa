/*
 * Wraps a native super-resolution engine in a Java object that turns into a set of no-ops when the
 * engine library cannot be loaded. A static initializer loads the library and runs a one-time
 * native init, and stores the outcome in a flag shared by every instance. Each public method
 * checks that flag first and otherwise forwards to its native counterpart. Tuning values arrive as
 * a string-keyed map, are copied by key into a parameter object, and are handed to the engine in
 * one native call. The Java side enforces no order between setup, tuning, start, adding images,
 * processing and release.
 */
package com.jalravik.superresolution;

import android.util.Log;

import java.util.HashMap;

public class MorphoSuperResolution {
    /**
     * Because it is static, one load attempt decides support for every instance. It becomes true
     * only after both the library load and nativeInit finish without throwing, and nothing resets
     * it afterwards.
     */
    private static boolean mIsSupported = false;
    private static final String TAG = "MorphoSuperResolution_JAVA";

    /* Tuning params */
    public static final String SELECT_BASE          	            = "select_base";
    /**
     * Like SELECT_BASE, each constant in this block is a map key that setTuningParams accepts and
     * names the SuperResolution2Param field it fills. The value type each key needs is fixed by
     * the cast in that method's switch.
     */
    public static final String DARK_AREA_NR_LEVEL	              = "dark_area_nr_level";
    public static final String BASE_ID				                  = "base_id";
    public static final String NOISE_LEVEL 			                = "noise_level";
    public static final String NOISE_LEVEL_4GHOST_RATIO	        = "noise_level_4ghost_ratio";
    public static final String NOISE_LEVEL_4GHOST_RATIO_SCALE   = "noise_level_4ghost_ratio_scale";
    public static final String HDSR_MODE                        = "hdsr_mode";
    public static final String NUM_NR_TIMES_Y       	          = "num_nr_times_y";
    public static final String NUM_NR_TIMES_UV      	          = "num_nr_times_uv";
    public static final String YNR_LOW_EPS		                  = "ynr_low_eps";
    public static final String YNR_HIGH_EPS			                = "ynr_high_eps";
    public static final String DIRNR				                    = "dirnr";
    public static final String C_NR_CLIP_SIGMA	                = "c_nr_clip_sigma";
    public static final String GF_EPS2			                    = "gf_eps2";
    public static final String GF_EPS2_MODE			                = "gf_eps2_mode";
    public static final String DO_UNSHARP			                  = "do_unsharp";
    public static final String UNSHARP_SIGMA2	                  = "unsharp_sigma2";
    public static final String UNSHARP_SIGMA		                = "unsharp_sigma";
    public static final String UNSHARP_NOISE_LEVEL		          = "unsharp_noise_level";
    public static final String UNSHARP_METHOD	                  = "unsharp_method";
    public static final String DO_UNSHARP_RATE_FOR_SKIN         = "do_unsharp_rate_for_skin";
    public static final String INPUT_BLUR			                  = "input_blur";
    public static final String WHITE_EDGE_LEVEL		              = "white_edge_level";
    public static final String BLACK_EDGE_LEVEL		              = "black_edge_level";
    public static final String DEBLUR_PSF			                  = "deblur_psf";
    public static final String DEBLUR_SCALE			                = "deblur_scale";
    public static final String CONTRAST_ENHANCE_BLUR_SIGMA      = "contrast_enhance_blur_sigma";
    public static final String CONTRAST_ENHANCE_EXTRA_ARG       = "contrast_enhance_extra_arg";
    public static final String STUCTURE_EPS_LOW			            = "stucture_eps_low";
    public static final String STUCTURE_EPS_HIGH  	            = "stucture_eps_high";
    public static final String STUCTURE_STRENGTH  	            = "stucture_strength";
    public static final String DEGHOST_DEG			                = "deghost_deg";
    public static final String DEGHOST_GAUSS_SIGMA0	            = "deghost_gauss_sigma0";
    public static final String DEGHOST_FACE_WEIGHT	            = "deghost_face_weight";
    public static final String DEGHOST_NOISE_LEVEL	            = "deghost_noise_level";
    public static final String DEGHOST_OFS   		                = "deghost_ofs";
    public static final String GHOST_NR_LEVEL		                = "ghost_nr_level";
    public static final String DITHER_NOISE_LEVEL               = "dither_noise_level";
    public static final String DITHER_THR                       = "dither_thr";
    public static final String DITHER_PEPPER_NOISE_LEVEL        = "dither_pepper_noise_level";
    public static final String DITHER_UV_NOISE_LEVEL            = "dither_uv_noise_level";
    public static final String NOISE_LEVEL_UV		                = "noise_level_uv";
    public static final String HWNR_SIGMA		                    = "hwnr_sigma";
    public static final String INCREMENTAL_BLEND_ENABLED      	= "incremental_blend_enabled";
    /**
     * This is the only key in the block written in camel case. String switch matching is exact and
     * case-sensitive, so a lowercase spelling of this key would match nothing and be ignored.
     */
    public static final String IS_ENABLED_CROSS_NOISE      	    = "IsEnabledCrossNoise";
    public static final String REMOVEBRIGHTNESSDIFF_IMAGE_ENABLE= "removebrightnessdiff_image_enable";
    public static final String HFE_LEVEL                        = "hfe_level";
    public static final String DARK_LIGHT_NR_ENABLE             = "dark_light_nr_enable";
    public static final String SHARPNESS_SKIP_RATIO             = "sharpness_skip_ratio";
    public static final String UV_NR_MODE                       = "uv_nr_mode";
    public static final String HIGH_FREQ_UVNR_ENABLE            = "high_freq_uvnr_enable";
    public static final String FAST_MERGE_MODE                  = "fast_merge_mode";

    static {
        // The library must load before nativeInit can be bound to native code. If either step
        // throws, the flag stays false and the class still loads, which leaves every instance
        // inert.
        try {
            System.loadLibrary("jni_super_resolution");
            nativeInit();
            mIsSupported = true;
            Log.d(TAG, "loadLibrary jni_super_resolution OK");
        } catch (UnsatisfiedLinkError ule) {
            // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch. It
            // covers both a library that cannot be found and a native method that has no matching
            // symbol.
            Log.e(TAG, "loadLibrary Fail = " + ule.toString());
        } catch (Exception e) {
            // Catches checked and runtime exceptions raised by the load or the native init. Any
            // other Error type is not caught here and would abort initialization of the class.
            Log.e(TAG, "loadLibrary Exception = " + e.toString());
        }
    }

    /**
     * When the engine is unavailable, the constructor returns silently and yields an object whose
     * methods all report failure or do nothing. When the engine is available, a false result from
     * nativeSetup becomes a RuntimeException, so the caller never receives the instance.
     */
    public MorphoSuperResolution(int width, int height, int ySize, int uvSize, float scale, int image_num, int flags) {
        if (!mIsSupported) {
            return;
        }
        if (!nativeSetup(width, height, ySize, uvSize, scale, image_num, flags)) {
            throw new RuntimeException("MorphoSuperResolution Native Engine initial fail.");
        }
    }

    /**
     * Lets callers check the static load outcome before constructing an instance; it says nothing
     * about whether a given instance's nativeSetup succeeded.
     */
    public static boolean isSupported() { return mIsSupported; }

    private native static void nativeInit();
    private native boolean nativeSetup(int width, int height, int ySize, int uvSize, float scale, int image_num, int flags);
    private native void nativeFinalize();
    private native String nativeGetVersion();
    private native boolean nativeStart();
    private native boolean nativeAddInputImage(byte[] image, int i, int sensorCropWidth, int sensorCropHeight, int rotateDegrees);
    private native boolean nativeProcess(byte[] image);
    private native boolean nativeSetSuperResolution2Param(SuperResolution2Param param);

    private long mNativeContext;      // accessed by native methods

    /**
     * Returns false without reaching native code when unsupported; otherwise the native result is
     * returned unchanged. The index and the crop and rotation arguments pass through with no range
     * check in Java.
     */
    public boolean addInputImage(byte[] image, int i, int sensorCropWidth, int sensorCropHeight, int rotateDegrees) {
        if (!mIsSupported) {
            return false;
        }
        return nativeAddInputImage(image, i, sensorCropWidth, sensorCropHeight, rotateDegrees);
    }

    /**
     * Returns null, not an empty string, when the engine is unavailable, so callers must
     * null-check the result.
     */
    public String getVersion() {
        if (!mIsSupported) {
            return null;
        }
        return nativeGetVersion();
    }

    /**
     * The buffer goes straight to native code. A false return can mean the engine is unavailable
     * or native processing failed, and the caller cannot tell which.
     */
    public boolean process(byte[] image) {
        if (!mIsSupported) {
            return false;
        }
        return nativeProcess(image);
    }

    public void release() {
        if (!mIsSupported) {
            return;
        }
        nativeFinalize();
    }

    /**
     * A null map or an unsupported engine returns before anything is built. Each key present is
     * matched by exact string, and unknown keys are ignored because the switch has no default.
     * Keys absent from the map leave their field at the -1 default.
     */
    public void setTuningParams(HashMap<String, Object> map) {
        if (!mIsSupported) {
            return;
        }
        if (map == null) {
            return;
        }
        // A fresh object is built on every call, so values from an earlier call do not carry over
        // and any key missing now is sent to native as -1 again.
        SuperResolution2Param param = new SuperResolution2Param();
        // HashMap iteration order is unspecified, but each key writes a distinct field, so order
        // does not change the result. For example, {"noise_level": 2.5, "hdsr_mode": 1} sets those
        // two fields and leaves the rest at -1.
        for (String s : map.keySet()) {
          switch (s) {
            case SELECT_BASE:
                // Integer-typed keys cast the boxed value to int, which requires an Integer.
                // Passing 1.0 (a Double) throws ClassCastException, and a null value throws
                // NullPointerException on unboxing.
                param.select_base = (int)map.get(s);
                break;
            case DARK_AREA_NR_LEVEL:
                // Double-typed keys likewise require a boxed Double, because an Integer is not
                // widened. So {"dark_area_nr_level": 1.0} works, but {"dark_area_nr_level": 1}
                // throws ClassCastException.
                param.dark_area_nr_level = (double) map.get(s);
                break;
            case BASE_ID:
                param.base_id = (int)map.get(s);
                break;
            case NOISE_LEVEL:
                param.noise_level = (double) map.get(s);
                break;
            case NOISE_LEVEL_4GHOST_RATIO:
                param.noise_level_4ghost_ratio = (double) map.get(s);
                break;
            case NOISE_LEVEL_4GHOST_RATIO_SCALE:
                param.noise_level_4ghost_ratio_scale = (double) map.get(s);
                break;
            case HDSR_MODE:
                param.hdsr_mode = (int)map.get(s);
                break;
            case NUM_NR_TIMES_Y:
                param.num_nr_times_y = (int)map.get(s);
                break;
            case NUM_NR_TIMES_UV:
                param.num_nr_times_uv = (int)map.get(s);
                break;
            case YNR_LOW_EPS:
                param.ynr_low_eps = (double) map.get(s);
                break;
            case YNR_HIGH_EPS:
                param.ynr_high_eps = (double) map.get(s);
                break;
            case DIRNR:
                param.dirnr = (double) map.get(s);
                break;
            case C_NR_CLIP_SIGMA:
                // The other sigma-named keys in this switch are read as Double, but
                // c_nr_clip_sigma must be supplied as an Integer.
                param.c_nr_clip_sigma = (int)map.get(s);
                break;
            case GF_EPS2:
                param.gf_eps2 = (double) map.get(s);
                break;
            case GF_EPS2_MODE:
                param.gf_eps2_mode = (int)map.get(s);
                break;
            case DO_UNSHARP:
                param.do_unsharp = (int)map.get(s);
                break;
            case UNSHARP_SIGMA2:
                param.unsharp_sigma2 = (double) map.get(s);
                break;
            case UNSHARP_SIGMA:
                param.unsharp_sigma = (double) map.get(s);
                break;
            case UNSHARP_NOISE_LEVEL:
                param.unsharp_noise_level = (double) map.get(s);
                break;
            case UNSHARP_METHOD:
                param.unsharp_method = (int)map.get(s);
                break;
            case DO_UNSHARP_RATE_FOR_SKIN:
                param.do_unsharp_rate_for_skin = (double) map.get(s);
                break;
            case INPUT_BLUR:
                param.input_blur = (double) map.get(s);
                break;
            case WHITE_EDGE_LEVEL:
                param.white_edge_level = (double) map.get(s);
                break;
            case BLACK_EDGE_LEVEL:
                param.black_edge_level = (double) map.get(s);
                break;
            case DEBLUR_PSF:
                param.deblur_psf = (double) map.get(s);
                break;
            case DEBLUR_SCALE:
                param.deblur_scale = (double) map.get(s);
                break;
            case CONTRAST_ENHANCE_BLUR_SIGMA:
                param.contrast_enhance_blur_sigma = (double) map.get(s);
                break;
            case CONTRAST_ENHANCE_EXTRA_ARG:
                param.contrast_enhance_extra_arg = (int)map.get(s);
                break;
            case STUCTURE_EPS_LOW:
                param.stucture_eps_low = (double) map.get(s);
                break;
            case STUCTURE_EPS_HIGH:
                param.stucture_eps_high = (double) map.get(s);
                break;
            case STUCTURE_STRENGTH:
                // stucture_strength is read as an Integer even though its eps neighbours are
                // Double, so check each key's type here rather than guessing it from its group.
                param.stucture_strength = (int)map.get(s);
                break;
            case DEGHOST_DEG:
                param.deghost_deg = (double) map.get(s);
                break;
            case DEGHOST_GAUSS_SIGMA0:
                param.deghost_gauss_sigma0 = (double) map.get(s);
                break;
            case DEGHOST_FACE_WEIGHT:
                param.deghost_face_weight = (int)map.get(s);
                break;
            case DEGHOST_NOISE_LEVEL:
                param.deghost_noise_level = (double) map.get(s);
                break;
            case DEGHOST_OFS:
                param.deghost_ofs = (double) map.get(s);
                break;
            case GHOST_NR_LEVEL:
                param.ghost_nr_level = (double) map.get(s);
                break;
            case DITHER_NOISE_LEVEL:
                param.dither_noise_level = (double) map.get(s);
                break;
            case DITHER_THR:
                param.dither_thr = (int)map.get(s);
                break;
            case DITHER_PEPPER_NOISE_LEVEL:
                param.dither_pepper_noise_level = (double) map.get(s);
                break;
            case DITHER_UV_NOISE_LEVEL:
                param.dither_uv_noise_level = (double) map.get(s);
                break;
            case NOISE_LEVEL_UV:
                param.noise_level_uv = (double) map.get(s);
                break;
            case HWNR_SIGMA:
                param.hwnr_sigma = (double) map.get(s);
                break;
            case INCREMENTAL_BLEND_ENABLED:
                param.incremental_blend_enabled = (int)map.get(s);
                break;
            case IS_ENABLED_CROSS_NOISE:
                param.IsEnabledCrossNoise = (int)map.get(s);
                break;
            case REMOVEBRIGHTNESSDIFF_IMAGE_ENABLE:
                param.removebrightnessdiff_image_enable = (int)map.get(s);
                break;
            case HFE_LEVEL:
                param.hfe_level = (int)map.get(s);
                break;
            case DARK_LIGHT_NR_ENABLE:
                param.dark_light_nr_enable = (int)map.get(s);
                break;
            case SHARPNESS_SKIP_RATIO:
                param.sharpness_skip_ratio = (double) map.get(s);
                break;
            case UV_NR_MODE:
                param.uv_nr_mode = (int)map.get(s);
                break;
            case HIGH_FREQ_UVNR_ENABLE:
                param.high_freq_uvnr_enable = (int)map.get(s);
                break;
            case FAST_MERGE_MODE:
                param.fast_merge_mode = (int)map.get(s);
                break;
          }
        }
        // Reached only after the whole map has been copied. If any cast above throws, this call
        // never happens and none of the map's values are applied.
        nativeSetSuperResolution2Param(param);
    }

    /**
     * Returns false when unsupported; otherwise the native start result is returned unchanged.
     */
    public boolean start() {
        if (!mIsSupported) {
            return false;
        }
        return nativeStart();
    }
}
