/*
 * Wraps a native multi-frame image refinement engine in a Java object. A static initializer loads
 * the JNI library only when a prerequisite loader check succeeds, and records the result in a flag
 * shared by every instance; each public method checks that flag first and returns false, null or
 * nothing when it is clear. The constructor creates the native engine through nativeSetup and then
 * fills a per-instance map from tuning key to a command object. setTuningParams and
 * getTuningParams walk a caller's key-to-value map through those commands, either pushing typed
 * values into native setters or rendering them as "key=value" lines. release finalizes the native
 * side and empties the map.
 */
package com.jalravik.imagerefiner;

import android.util.Log;

import java.util.HashMap;

import app.arcsoft.ArcsoftLibraryLoader;

public class MorphoImageRefiner {
    private static final String TAG = "MorphoImageRefiner_JAVA";

    /**
     * Static, so it is shared by all instances and set at most once per class load. It becomes
     * true only after the loader check, the library load and nativeInit have all succeeded; any
     * failure leaves it false.
     */
    private static boolean mIsSupported = false;

    static{
        try {
            // When the loader check returns false, nothing is loaded and no exception is raised,
            // so the flag simply stays false.
            if(ArcsoftLibraryLoader.loadForType(ArcsoftLibraryLoader.TYPE_NIGHT_ALT)) {
                System.loadLibrary("jni_image_refiner");
                // nativeInit runs before the flag is set, so an exception or link error thrown
                // here also leaves the class reporting itself as unsupported.
                nativeInit();
                mIsSupported = true;
            }
            Log.d(TAG, "loadLibrary jni_image_refiner OK");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "loadLibrary Fail = " + e.toString());
        } catch (Exception e) {
            Log.e(TAG, "loadLibrary Exception = " + e.toString());
        }
    }

    private long                        mNativeContext; // accessed by native methods
    public final static int            MORPHO_IMAGE_REFINER_MAX_NUM_FACES              = 5;
    /**
     * There are sixteen keys, and setupMethodMap registers exactly one command for each of them.
     * Callers use them as keys in the maps passed to setTuningParams and getTuningParams.
     */
    public final static String KEY_CAMERA_MOTION_THRESHOLD = "camera_motion_threshold";
    public final static String KEY_GHOST_REMOVAL_STRENGTH = "ghost_removal_strength";
    public final static String KEY_GHOST_RATE_THRESHOLD = "ghost_rate_threshold";
    public final static String KEY_COLOR_ENHANCEMENT = "color_enhancement";
    public final static String KEY_MFNR_GHOST_REMOVAL_STRENGTH = "mfnr_ghost_removal_strength";
    public final static String KEY_MFNR_TEXTURE_PRESERVATION_LEVEL = "mfnr_texture_preservation_level";
    public final static String KEY_MFNR_SATURATION_COMPENSATION_LEVEL = "mfnr_saturation_compensation_level";
    public final static String KEY_MFNR_LUMINANCE_GAIN = "mfnr_luminance_gain";
    public final static String KEY_MFNR_COLOR_GAMMA = "mfnr_color_gamma";
    public final static String KEY_MFNR_CONTRAST_STRENGTH = "mfnr_contrast_strength";
    public final static String KEY_SHARPNESS_ENHANCEMENT_LEVEL = "sharpness_enhancement_level";
    public final static String KEY_YNR_TABLE = "ynr_table";
    public final static String KEY_CNR_TABLE = "cnr_table";
    public final static String KEY_EXPOSURE_FUSION_PARAMETERS = "exposure_fusion_parameters";
    public final static String KEY_BRIGHTER_HDR_ENABLED = "brighter_hdr_enabled";
    public final static String KEY_EV_FILTERING_ENABLED = "ev_filtering_enabled";

    /**
     * Commands take varargs so one shape fits every key. From setTuningParams, values[0] is the
     * caller's value and values[1] is the boxed size. From getTuningParams only values[0] is
     * passed.
     */
    private interface MfnrCaptureCommand {

        void applyValue(Object... values);

        String formatValue(Object... values);
    }

    /**
     * Per instance and filled only by the constructor after native setup succeeds. When the class
     * is unsupported, the map stays empty, but every public method returns before touching it.
     */
    private final HashMap<String, MfnrCaptureCommand> mMethodMap =
            new HashMap<String, MfnrCaptureCommand>();

    public static boolean isSupported() {
        return mIsSupported;
    }

    /**
     * When unsupported, the constructor returns without creating a native engine, and the object
     * exists with every method acting as a no-op. When nativeSetup reports failure, it throws
     * instead, so no half-initialized instance is handed back.
     */
    public MorphoImageRefiner(int numberOfInputImages, int faceNum, int width, int height, int burstWidth, int burstHeight, int rotation, int mirror)  {
        if (!mIsSupported){
            return;
        }

        boolean success = nativeSetup(numberOfInputImages, faceNum, width, height, burstWidth, burstHeight, rotation, mirror);
        if(!success)
        {
            throw new RuntimeException("MorphoImageRefiner Native Engine initial fail.");
        }

        // The commands are registered only after a native engine exists, so every map entry refers
        // to a live native context.
        setupMethodMap();
    }

    native private boolean nativeSetup(int numberOfInputImages, int faceNum, int width, int height, int burstWidth, int burstHeight, int rotation, int mirror);

    private static native void nativeInit();

    /**
     * Every command follows the same pattern: cast values[0] (and, for tables, values[1]) to the
     * expected boxed type and call one native setter. A wrong type (ClassCastException), a null
     * unboxed value (NullPointerException) or a missing element (ArrayIndexOutOfBoundsException)
     * is caught and logged. One bad entry therefore never stops the loop over the other keys.
     * Formatters return null on failure, which getTuningParams then prints as "key=null".
     */
    private void setupMethodMap() {
        mMethodMap.put(KEY_CAMERA_MOTION_THRESHOLD, new MfnrCaptureCommand() {
            public void applyValue(Object... values) {
                try {
                    // The value must be boxed as Double. Passing an Integer such as 1 throws
                    // ClassCastException here, which is logged, and the native setter is not
                    // called.
                    Double value = (Double) values[0];
                    nativeSetCameraMotionThreshold(value);
                } catch (Exception e) {
                    Log.e(TAG, "invoke set method from MethodMap error: " + KEY_CAMERA_MOTION_THRESHOLD + ", error: " + e);
                }
            }

            public String formatValue(Object... values) {
                try {
                    Double value = (Double) values[0];
                    // "%f" always prints six decimals, so 0.5 becomes "0.500000". String.format
                    // with no locale uses the default format locale, so the decimal separator can
                    // differ between devices.
                    return String.format("%f", value);
                } catch (Exception e) {
                    Log.e(TAG, "invoke getValueString method from MethodMap error: " + KEY_CAMERA_MOTION_THRESHOLD + ", error: " + e);
                }
                return null;
            }
        });

        mMethodMap.put(KEY_GHOST_REMOVAL_STRENGTH, new MfnrCaptureCommand() {
            public void applyValue(Object... values) {
                try {
                    Double value = (Double) values[0];
                    nativeSetGhostRemovalStrength(value);
                } catch (Exception e) {
                    Log.e(TAG, "invoke set method from MethodMap error: " + KEY_GHOST_REMOVAL_STRENGTH + ", error: " + e);
                }
            }

            public String formatValue(Object... values) {
                try {
                    Double value = (Double) values[0];
                    return String.format("%f", value);
                } catch (Exception e) {
                    Log.e(TAG, "invoke getValueString method from MethodMap error: " + KEY_GHOST_REMOVAL_STRENGTH + ", error: " + e);
                }
                return null;
            }
        });

        mMethodMap.put(KEY_GHOST_RATE_THRESHOLD, new MfnrCaptureCommand() {
            public void applyValue(Object... values) {
                try {
                    Double value = (Double) values[0];
                    nativeSetGhostRateThreshold(value);
                } catch (Exception e) {
                    Log.e(TAG, "invoke set method from MethodMap error: " + KEY_GHOST_RATE_THRESHOLD + ", error: " + e);
                }
            }

            public String formatValue(Object... values) {
                try {
                    Double value = (Double) values[0];
                    return String.format("%f", value);
                } catch (Exception e) {
                    Log.e(TAG, "invoke getValueString method from MethodMap error: " + KEY_GHOST_RATE_THRESHOLD + ", error: " + e);
                }
                return null;
            }
        });

        mMethodMap.put(KEY_COLOR_ENHANCEMENT, new MfnrCaptureCommand() {
            public void applyValue(Object... values) {
                try {
                    // Expects a Double[] of at least two elements, each unboxed into a primitive
                    // copy. Only the first two are passed on, so {0.2, 0.8} calls the native
                    // setter with (0.2, 0.8), and extra elements are ignored. A shorter array is
                    // caught as an index error.
                    Double[] valuecasts = (Double[])values[0];
                    double[] newValueCast = new double[valuecasts.length];
                    for(int i = 0; i < valuecasts.length; i++) {
                        newValueCast[i] = (double) valuecasts[i];
                    }
                    nativeSetColorEnhancementLevels(newValueCast[0], newValueCast[1]);
                } catch (Exception e) {
                    Log.e(TAG, "invoke set method from MethodMap error: " + KEY_COLOR_ENHANCEMENT + ", error: " + e);
                }
            }

            public String formatValue(Object... values) {
                try {
                    // Array values are joined with commas and no trailing separator using
                    // Double.toString, unlike the "%f" used for single values. {0.2, 0.8} gives
                    // "0.2,0.8", and an empty array gives "".
                    StringBuilder stringBuilder = new StringBuilder();
                    Double[] valuecasts = (Double[])values[0];
                    for (int i = 0; i < valuecasts.length; i++) {
                        stringBuilder.append(valuecasts[i]);
                        if (i < valuecasts.length - 1) {
                            stringBuilder.append(",");
                        }
                    }
                    return stringBuilder.toString();
                } catch (Exception e) {
                    Log.e(TAG, "invoke getValueString method from MethodMap error: " + KEY_COLOR_ENHANCEMENT + ", error: " + e);
                }
                return null;
            }
        });

        mMethodMap.put(KEY_MFNR_GHOST_REMOVAL_STRENGTH, new MfnrCaptureCommand() {
            public void applyValue(Object... values) {
                try {
                    Double value = (Double) values[0];
                    nativeSetMfnrGhostRemovalStrength(value);
                } catch (Exception e) {
                    Log.e(TAG, "invoke set method from MethodMap error: " + KEY_MFNR_GHOST_REMOVAL_STRENGTH + ", error: " + e);
                }
            }

            public String formatValue(Object... values) {
                try {
                    Double value = (Double) values[0];
                    return String.format("%f", value);
                } catch (Exception e) {
                    Log.e(TAG, "invoke getValueString method from MethodMap error: " + KEY_MFNR_GHOST_REMOVAL_STRENGTH + ", error: " + e);
                }
                return null;
            }
        });

        mMethodMap.put(KEY_MFNR_TEXTURE_PRESERVATION_LEVEL, new MfnrCaptureCommand() {
            public void applyValue(Object... values) {
                try {
                    // The value must be boxed as Integer. A Double like 2.0 fails the cast and is
                    // logged rather than truncated.
                    Integer value = (Integer) values[0];
                    nativeSetMfnrTexturePreservationLevel(value);
                } catch (Exception e) {
                    Log.e(TAG, "invoke set method from MethodMap error: " + KEY_MFNR_TEXTURE_PRESERVATION_LEVEL + ", error: " + e);
                }
            }

            public String formatValue(Object... values) {
                try {
                    Integer value = (Integer) values[0];
                    // "%d" prints the plain integer, so 3 becomes "3".
                    return String.format("%d", value);
                } catch (Exception e) {
                    Log.e(TAG, "invoke getValueString method from MethodMap error: " + KEY_MFNR_TEXTURE_PRESERVATION_LEVEL + ", error: " + e);
                }
                return null;
            }
        });

        mMethodMap.put(KEY_MFNR_SATURATION_COMPENSATION_LEVEL, new MfnrCaptureCommand() {
            public void applyValue(Object... values) {
                try {
                    Integer value = (Integer) values[0];
                    nativeSetMfnrSaturationCompensationLevel(value);
                } catch (Exception e) {
                    Log.e(TAG, "invoke set method from MethodMap error: " + KEY_MFNR_SATURATION_COMPENSATION_LEVEL + ", error: " + e);
                }
            }

            public String formatValue(Object... values) {
                try {
                    Integer value = (Integer) values[0];
                    return String.format("%d", value);
                } catch (Exception e) {
                    Log.e(TAG, "invoke getValueString method from MethodMap error: " + KEY_MFNR_SATURATION_COMPENSATION_LEVEL + ", error: " + e);
                }
                return null;
            }
        });

        mMethodMap.put(KEY_MFNR_LUMINANCE_GAIN, new MfnrCaptureCommand() {
            public void applyValue(Object... values) {
                try {
                    Double value = (Double) values[0];
                    nativeSetMfnrLuminanceGain(value);
                } catch (Exception e) {
                    Log.e(TAG, "invoke set method from MethodMap error: " + KEY_MFNR_LUMINANCE_GAIN + ", error: " + e);
                }
            }

            public String formatValue(Object... values) {
                try {
                    Double value = (Double) values[0];
                    return String.format("%f", value);
                } catch (Exception e) {
                    Log.e(TAG, "invoke getValueString method from MethodMap error: " + KEY_MFNR_LUMINANCE_GAIN + ", error: " + e);
                }
                return null;
            }
        });

        mMethodMap.put(KEY_MFNR_COLOR_GAMMA, new MfnrCaptureCommand() {
            public void applyValue(Object... values) {
                try {
                    Double value = (Double) values[0];
                    nativeSetMfnrColorGamma(value);
                } catch (Exception e) {
                    Log.e(TAG, "invoke set method from MethodMap error: " + KEY_MFNR_COLOR_GAMMA + ", error: " + e);
                }
            }

            public String formatValue(Object... values) {
                try {
                    Double value = (Double) values[0];
                    return String.format("%f", value);
                } catch (Exception e) {
                    Log.e(TAG, "invoke getValueString method from MethodMap error: " + KEY_MFNR_COLOR_GAMMA + ", error: " + e);
                }
                return null;
            }
        });

        mMethodMap.put(KEY_MFNR_CONTRAST_STRENGTH, new MfnrCaptureCommand() {
            public void applyValue(Object... values) {
                try {
                    Integer value = (Integer) values[0];
                    nativeSetMfnrContrastStrength(value);
                } catch (Exception e) {
                    Log.e(TAG, "invoke set method from MethodMap error: " + KEY_MFNR_CONTRAST_STRENGTH + ", error: " + e);
                }
            }

            public String formatValue(Object... values) {
                try {
                    Integer value = (Integer) values[0];
                    return String.format("%d", value);
                } catch (Exception e) {
                    Log.e(TAG, "invoke getValueString method from MethodMap error: " + KEY_MFNR_CONTRAST_STRENGTH + ", error: " + e);
                }
                return null;
            }
        });

        mMethodMap.put(KEY_SHARPNESS_ENHANCEMENT_LEVEL, new MfnrCaptureCommand() {
            public void applyValue(Object... values) {
                try {
                    Integer value = (Integer) values[0];
                    nativeSetSharpnessEnhancementLevel(value);
                } catch (Exception e) {
                    Log.e(TAG, "invoke set method from MethodMap error: " + KEY_SHARPNESS_ENHANCEMENT_LEVEL + ", error: " + e);
                }
            }

            public String formatValue(Object... values) {
                try {
                    Integer value = (Integer) values[0];
                    return String.format("%d", value);
                } catch (Exception e) {
                    Log.e(TAG, "invoke getValueString method from MethodMap error: " + KEY_SHARPNESS_ENHANCEMENT_LEVEL + ", error: " + e);
                }
                return null;
            }
        });

        mMethodMap.put(KEY_YNR_TABLE, new MfnrCaptureCommand() {
            public void applyValue(Object... values) {
                try {
                    // The YNR table arrives as Float[] in values[0] and is unboxed into a float[].
                    // A null element fails here, and the whole table is skipped.
                    Float[] valuecasts = (Float[])values[0];
                    float[] newValueCast = new float[valuecasts.length];
                    for(int i = 0; i < valuecasts.length; i++) {
                        newValueCast[i] = (float) valuecasts[i];
                    }
                    // values[1] is the size that setTuningParams appends. It is passed through
                    // unchanged and is not compared with the array length, so the caller must keep
                    // the two consistent. A call with only one argument fails here on the index
                    // and is logged.
                    Integer size = (Integer) values[1];
                    nativeSetLumaNoiseReductionTable(newValueCast, size);
                } catch (Exception e) {
                    Log.e(TAG, "invoke set method from MethodMap error: " + KEY_YNR_TABLE + ", error: " + e);
                }
            }

            public String formatValue(Object... values) {
                try {
                    StringBuilder stringBuilder = new StringBuilder();
                    Float[] valuecasts = (Float[])values[0];
                    for (int i = 0; i < valuecasts.length; i++) {
                        // Float.toString keeps the fraction, so the text matches what is
                        // applied, e.g. 2.7 prints as "2.7" and -1.5 as "-1.5".
                        stringBuilder.append(valuecasts[i]);
                        if (i < valuecasts.length - 1) {
                            stringBuilder.append(",");
                        }
                    }
                    return stringBuilder.toString();
                } catch (Exception e) {
                    Log.e(TAG, "invoke getValueString method from MethodMap error: " + KEY_YNR_TABLE + ", error: " + e);
                }
                return null;
            }
        });

        mMethodMap.put(KEY_CNR_TABLE, new MfnrCaptureCommand() {
            public void applyValue(Object... values) {
                try {
                    // The CNR table arrives as Integer[] and is unboxed element by element into
                    // the int[] handed to native code, together with the size from values[1].
                    Integer[] valuecasts = (Integer[])values[0];
                    int[] newValueCast = new int[valuecasts.length];
                    for(int i = 0; i < valuecasts.length; i++) {
                        newValueCast[i] = valuecasts[i];
                    }
                    Integer size = (Integer) values[1];
                    nativeSetChromaNoiseReductionTable(newValueCast, size);
                } catch (Exception e) {
                    Log.e(TAG, "invoke set method from MethodMap error: " + KEY_CNR_TABLE + ", error: " + e);
                }
            }

            public String formatValue(Object... values) {
                try {
                    StringBuilder stringBuilder = new StringBuilder();
                    Integer[] valuecasts = (Integer[])values[0];
                    for (int i = 0; i < valuecasts.length; i++) {
                        stringBuilder.append(valuecasts[i]);
                        if (i < valuecasts.length - 1) {
                            stringBuilder.append(",");
                        }
                    }
                    return stringBuilder.toString();
                } catch (Exception e) {
                    Log.e(TAG, "invoke getValueString method from MethodMap error: " + KEY_CNR_TABLE + ", error: " + e);
                }
                return null;
            }
        });

        mMethodMap.put(KEY_EXPOSURE_FUSION_PARAMETERS, new MfnrCaptureCommand() {
            public void applyValue(Object... values) {
                try {
                    // Same two-element rule as color enhancement: {a, b} becomes
                    // nativeSetExposureFusionParameters(a, b), with anything past index 1 dropped.
                    Double[] valuecasts = (Double[])values[0];
                    double[] newValueCast = new double[valuecasts.length];
                    for(int i = 0; i < valuecasts.length; i++) {
                        newValueCast[i] = (double) valuecasts[i];
                    }
                    nativeSetExposureFusionParameters(newValueCast[0], newValueCast[1]);
                } catch (Exception e) {
                    Log.e(TAG, "invoke set method from MethodMap error: " + KEY_EXPOSURE_FUSION_PARAMETERS + ", error: " + e);
                }
            }

            public String formatValue(Object... values) {
                try {
                    StringBuilder stringBuilder = new StringBuilder();
                    Double[] valuecasts = (Double[])values[0];
                    for (int i = 0; i < valuecasts.length; i++) {
                        stringBuilder.append(valuecasts[i]);
                        if (i < valuecasts.length - 1) {
                            stringBuilder.append(",");
                        }
                    }
                    return stringBuilder.toString();
                } catch (Exception e) {
                    Log.e(TAG, "invoke getValueString method from MethodMap error: " + KEY_EXPOSURE_FUSION_PARAMETERS + ", error: " + e);
                }
                return null;
            }
        });

        mMethodMap.put(KEY_BRIGHTER_HDR_ENABLED, new MfnrCaptureCommand() {
            public void applyValue(Object... values) {
                try {
                    Boolean value = (Boolean) values[0];
                    // The native setter takes an int flag, so true maps to 1 and false to 0. A
                    // null Boolean throws on unboxing and is logged.
                    nativeSetBrighterHdrEnabled(value ? 1 : 0);
                } catch (Exception e) {
                    Log.e(TAG, "invoke set method from MethodMap error: " + KEY_BRIGHTER_HDR_ENABLED + ", error: " + e);
                }
            }

            public String formatValue(Object... values) {
                try {
                    Boolean value = (Boolean) values[0];
                    // Prints the same 1/0 flag that applyValue sends, rather than "true" or
                    // "false".
                    return String.format("%d", value ? 1 : 0);
                } catch (Exception e) {
                    Log.e(TAG, "invoke getValueString method from MethodMap error: " + KEY_BRIGHTER_HDR_ENABLED + ", error: " + e);
                }
                return null;
            }
        });

        mMethodMap.put(KEY_EV_FILTERING_ENABLED, new MfnrCaptureCommand() {
            public void applyValue(Object... values) {
                try {
                    Boolean value = (Boolean) values[0];
                    nativeSetEvFilteringEnabled(value ? 1 : 0);
                } catch (Exception e) {
                    Log.e(TAG, "invoke set method from MethodMap error: " + KEY_EV_FILTERING_ENABLED + ", error: " + e);
                }
            }

            public String formatValue(Object... values) {
                try {
                    Boolean value = (Boolean) values[0];
                    return String.format("%d", value ? 1 : 0);
                } catch (Exception e) {
                    Log.e(TAG, "invoke getValueString method from MethodMap error: " + KEY_EV_FILTERING_ENABLED + ", error: " + e);
                }
                return null;
            }
        });
    }

    //--------------------------------------------------------------------------
    // Functions exported by interfaces
    //--------------------------------------------------------------------------

    public void addFace(int centerX, int centerY, int distance, int roll){
        if (!mIsSupported){
            return;
        }
        nativeAddFace(centerX, centerY, distance, roll);
    }

    /**
     * The boolean G-sensor option is converted to 1 or 0 for the native call. When unsupported, it
     * returns false, the same as a native rejection.
     */
    public boolean addInputImage(byte[] input, int width, int height, int stride, int enumPixelFormat, long timestamp, int rotation, boolean useGsensor){
        if (!mIsSupported){
            return false;
        }
        return nativeAddInputImage(input, width, height, stride, enumPixelFormat, timestamp, rotation, useGsensor ? 1 : 0);
    }

    /**
     * For each key in density, it appends one "key=value" line, with the value rendered by that
     * key's formatter. For example, {camera_motion_threshold=1.5} appends
     * "camera_motion_threshold=1.500000\n". Line order follows HashMap iteration and is not fixed.
     * A null outBuffer returns silently, while a null density throws when keySet is called.
     */
    public void getTuningParams(HashMap<String, Object> density, StringBuilder outBuffer){
        if (!mIsSupported){
            return;
        }
        if (outBuffer == null){
            return;
        }

        for (String key : density.keySet()) {
            // Unknown keys are logged and skipped. After release empties the map, every key takes
            // this path.
            if (!mMethodMap.keySet().contains(key)) {
                Log.e(TAG, "No method map for: " + key);
                continue;
            }
            // density.get returns the static type Object, so the compiler wraps it in a
            // one-element varargs array. An array value such as Double[] therefore reaches the
            // command intact as values[0] rather than being spread out.
            String value = mMethodMap.get(key).formatValue(density.get(key));
            String s =
                    String.format("%s=%s", key, value);
            outBuffer.append(s);
            outBuffer.append("\n");
        }
    }

    /**
     * Returns null when the class is unsupported, so callers must handle a null version.
     */
    public String getVersion(){
        if (!mIsSupported){
            return null;
        }
        return nativeGetVersion();
    }

    /**
     * The native engine writes its result into the caller-supplied output array, and the return
     * value reports whether processing succeeded. When unsupported, it returns false and leaves
     * output untouched.
     */
    public boolean process(byte[] output){
        if (!mIsSupported){
            return false;
        }
        return nativeProcess(output);
    }

    /**
     * The native engine is finalized before the map is cleared. Once cleared, tuning calls on this
     * instance only log unknown keys.
     */
    public void release(){
        if (!mIsSupported){
            return;
        }

        nativeFinalize();
        mMethodMap.clear();
    }

    public void setExposureFusionFaceCareEnabled(boolean enabled){
        if (!mIsSupported){
            return;
        }

        // Converts the boolean to the 1/0 int form the native setter takes.
        nativeSetExposureFusionFaceCareEnabled(enabled? 1 : 0);
    }

    /**
     * Every command receives size as a boxed Integer in values[1], but only the YNR and CNR table
     * commands read it; the others use values[0] alone. Keys missing from the map are logged and
     * skipped.
     */
    public void setTuningParams(HashMap<String, Object> density, int size){
        if (!mIsSupported){
            return;
        }

        for (String key : density.keySet()) {
            if (!mMethodMap.keySet().contains(key)) {
                Log.e(TAG, "No method map for: " + key);
                continue;
            }
            // Each key is applied independently, so a failed cast for one key is logged inside its
            // command and the loop goes on to the next key.
            mMethodMap.get(key).applyValue(density.get(key), size);
        }
    }

    /**
     * Returns false when unsupported, and otherwise whatever result the native engine reports.
     */
    public boolean start(){
        if (!mIsSupported){
            return false;
        }
        return nativeStart();
    }

    //--------------------------------------------------------------------------
    // Native Functions (Private)
    //--------------------------------------------------------------------------

    native private void nativeAddFace(int centerX, int centerY, int distance, int roll);

    /**
     * useGsensor arrives here as the 1/0 int produced by addInputImage.
     */
    native private boolean nativeAddInputImage(byte[] input, int width, int height, int stride, int enumPixelFormat, long timestamp, int rotation, int useGsensor);

    private native String nativeGetVersion();

    private native boolean nativeProcess(byte[] output);

    private native void nativeFinalize();

    private native void nativeSetExposureFusionFaceCareEnabled(int enabled);

    private native void nativeSetGhostMapSharingEnabled(int enabled);

    private native void nativeSetChromaNoiseReductionIteration(int iteration);

    private native void nativeSetChromaNoiseReductionCoeff(float coeff);

    /**
     * Called by the KEY_YNR_TABLE command with the unboxed table and the caller's size passed
     * separately.
     */
    private native void nativeSetLumaNoiseReductionTable(float[] table, int size);

    private native void nativeSetCameraMotionThreshold(double threshold);

    private native void nativeSetGhostRemovalStrength(double miss);

    private native void nativeSetGhostRateThreshold(double rate);

    private native void nativeSetMfnrMaxNumMergedImages(int size);

    private native void nativeSetLumaNoiseReductionCoeff(float coeff);

    private native void nativeSetSyntheticEvStop(float evstop);

    private native void nativeSetSharpnessSortingEnabled(int sharpnessIndex);

    private native void nativeSetIncrementalBlendEnabled(int yuvIndex);

    private native void nativeSetGhostRemovalFaceCareEnabled(int faceIndex);

    private native void nativeSetMfnrFaceCareEnabled(int faceIndex);

    /**
     * Receives the first two elements of the KEY_COLOR_ENHANCEMENT array, in order.
     */
    private native void nativeSetColorEnhancementLevels(double chromaBandMin, double chromaBandMax);

    private native void nativeSetMfnrGhostRemovalStrengthForFace(double sensibilityIndex);

    private native boolean nativeStart();

    private native void nativeSetCoreSetting(int filterIndex, int noiseLevel);

    private native void nativeSetMfnrMaxNumMergedImagesList(int sourceExps[], int size);

    private native void nativeSetMfnrGhostRemovalStrength(double removalNormal);

    private native void nativeSetMfnrTexturePreservationLevel(int textureStrong);

    private native void nativeSetMfnrSaturationCompensationLevel(int saturationNormal);

    private native void nativeSetMfnrLuminanceGain(double gain);

    private native void nativeSetMfnrColorGamma(double value);

    private native void nativeSetMfnrContrastStrength(int contrastNormal);

    private native void nativeSetSharpnessEnhancementLevel(int sharpness);

    private native void nativeSetLumaNoiseReductionTables(float[][] table, int[] sizes, int depth);

    /**
     * Called by the KEY_CNR_TABLE command with the unboxed int table and the caller's size.
     */
    private native void nativeSetChromaNoiseReductionTable(int[] table, int size);

    /**
     * Receives elements 0 and 1 of the KEY_EXPOSURE_FUSION_PARAMETERS array, in that order.
     */
    private native void nativeSetExposureFusionParameters(double value, double direction);

    /**
     * Receives 1 or 0 from the KEY_BRIGHTER_HDR_ENABLED command.
     */
    private native void nativeSetBrighterHdrEnabled(int appMode);

    /**
     * Receives 1 or 0 from the KEY_EV_FILTERING_ENABLED command, despite the parameter name
     * thresholdB.
     */
    private native void nativeSetEvFilteringEnabled(int thresholdB);
}
