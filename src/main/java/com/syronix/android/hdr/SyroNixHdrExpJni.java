/*
 * Bridges Java camera code to a native HDR and multi-frame exposure library that the static block
 * loads. A lazily created singleton owns one working SyroNixHdrExpDst and one SyroNixHdrAlgoParam.
 * The no-arg process passes both to native process, and cloneParam copies them into the mCurrent*
 * snapshots that the getters return, adding the preview frame and source exposure. Capture and
 * source data enter through the plain holders SyroNixCameraCapabs, SyroNixHdrExpSrc and
 * SyroNixHdrPreviewFrame. process and cloneParam share the instance lock, and the getters return
 * null until cloneParam has run once.
 */
package com.syronix.android.hdr;

import android.graphics.ImageFormat;
import android.graphics.RectF;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Range;
import android.util.Rational;

public class SyroNixHdrExpJni {

    /**
     * Sentinel values stored in SyroNixHdrExpDst.EVs; toString treats both SKIP values as frames
     * without exposure data. SKIP2 and SCENE_MODE_HDR share the value 101, so a raw 101 cannot be
     * told apart by value alone.
     */
    public static final int AW_HDR_EXP_SKIP = 100;
    public static final int AW_HDR_EXP_SKIP2 = 101;
    public static final int AW_HDR_EXP_EV_DISABLE = -100;
    public static final int AW_HDR_EXP_SCENE_MODE_HDR = 101;
    public static final int AW_HDR_EXP_SCENE_MODE_NORMAL = 102;
    /**
     * Capacity of every per-frame array in SyroNixHdrExpDst; while the default arrays are in use,
     * frameNum must stay within it for toString to index safely.
     */
    public static final int AW_HDR_EXP_MAX_IMAGE_NUM = 20;

    public static final int AW_HDR_SCENE_OUTDOOR = 0;
    public static final int AW_HDR_SCENE_INDOOR = 1;
    public static final int AW_HDR_SCENE_NS = 2;

    /**
     * These are numbered differently from faceApi's FACE_* codes: here LEFT is 1 and RIGHT is 3,
     * the reverse of faceApi, so the two sets are not interchangeable.
     */
    private static final int AW_FACE_UP = 0;
    private static final int AW_FACE_LEFT = 1;
    private static final int AW_FACE_DOWN = 2;
    private static final int AW_FACE_RIGHT = 3;


    /**
     * Per-image metadata handed to addImage alongside the pixel data; a plain mutable holder with
     * no validation.
     */
    public static final class SyroNixHdrExpSrc {
        public long exposureTime;
        public int sensitity;
        public int dGain;
        public int aecLux;
        public int orientation;

        public SyroNixHdrExpSrc() {
            super();
        }

        public SyroNixHdrExpSrc(long exposureTime,int sensitity,int dGain,int aecLux,int orientation) {
            this.exposureTime = exposureTime;   //ns
            this.sensitity = sensitity;         //ISO
            this.dGain = dGain;
            this.aecLux = aecLux;
            this.orientation = orientation;
        }

    }

    /**
     * Sensor limits passed to init; the ranges constructor fills any null Camera2 range with a
     * fixed fallback pair.
     */
    public static final class SyroNixCameraCapabs {

        public long minExp, maxExp;
        public int minSensitivity, maxSensitivity;
        public int minEV, maxEV, evStep;
        public int minDgain, maxDgain;


        public SyroNixCameraCapabs() {
            super();
        }

        public SyroNixCameraCapabs(Range<Long> exposureTimeRange,
                                   Range<Integer> sensitityRange,
                                   Range<Integer> dGainRange,
                                   Range<Integer> evRange,
                                   Rational evStep) {

            // Each null range falls back on its own. For example, a null exposureTimeRange with a
            // present sensitivity range gives minExp 100000 and maxExp 100000000, while the
            // sensitivity bounds come from the device.
            maxExp = exposureTimeRange!=null?exposureTimeRange.getUpper():100000000;
            minExp = exposureTimeRange!=null?exposureTimeRange.getLower():100000;

            maxSensitivity = sensitityRange!=null?sensitityRange.getUpper():3200;
            minSensitivity = sensitityRange!=null?sensitityRange.getLower():100;

            maxDgain = dGainRange!=null?dGainRange.getUpper():100;
            minDgain = dGainRange!=null?dGainRange.getLower():100;

            maxEV = evRange!=null?evRange.getUpper():4;
            minEV = evRange!=null?evRange.getLower():-4;

            // Only the denominator of the step is kept, so a step of 1/3 stores 3 and 1/2 stores
            // 2; a numerator other than 1 is dropped.
            this.evStep = evStep!=null?evStep.getDenominator():2;

        }
    }

    /**
     * Holds per-frame capture settings, indexed 0..frameNum-1, together with the source exposure
     * and preview data that cloneParam attaches.
     */
    public static final class SyroNixHdrExpDst implements Cloneable{

        @Override
        public SyroNixHdrExpDst clone() {
            // Arrays are deep-copied, so later writes to the working object do not alter a
            // snapshot, and a null array field makes clone throw NullPointerException.
            // previewFrame, previewCaptureResult and the *Src fields are not copied and stay at
            // their defaults, which is why cloneParam sets them afterwards.
            SyroNixHdrExpDst o = new SyroNixHdrExpDst();
            o.frameNum = frameNum;
            o.nr_frameNum = nr_frameNum;
            o.exposureTimes = this.exposureTimes.clone();
            o.sensititys = this.sensititys.clone();
            o.dGains = this.dGains.clone();
            o.EVs = this.EVs.clone();
            o.edgeModes = this.edgeModes.clone();
            o.noiseReductionModes = this.noiseReductionModes.clone();
            o.sharpnesss = this.sharpnesss.clone();
            o.saturations = this.saturations.clone();
            o.contrasts= this.contrasts.clone();
            o.mfnrs = this.mfnrs.clone();
            o.modes = this.modes.clone();
            return o;
        }

        public int frameNum = 1;
        public long[] exposureTimes = new long[AW_HDR_EXP_MAX_IMAGE_NUM];         //ns
        public int[] sensititys = new int[AW_HDR_EXP_MAX_IMAGE_NUM];       //ISO
        public int[] dGains = new int[AW_HDR_EXP_MAX_IMAGE_NUM];
        public int[] EVs = new int[AW_HDR_EXP_MAX_IMAGE_NUM];

        public int[] edgeModes = new int[AW_HDR_EXP_MAX_IMAGE_NUM];
        public int[] noiseReductionModes = new int[AW_HDR_EXP_MAX_IMAGE_NUM];
        public int[] sharpnesss = new int[AW_HDR_EXP_MAX_IMAGE_NUM];
        public int[] saturations = new int[AW_HDR_EXP_MAX_IMAGE_NUM];
        public int[] contrasts = new int[AW_HDR_EXP_MAX_IMAGE_NUM];
        public int[] mfnrs = new int[AW_HDR_EXP_MAX_IMAGE_NUM];
        public int[] modes = new int[AW_HDR_EXP_MAX_IMAGE_NUM];

        public int nr_frameNum = 2;
        public long exposureTimeSrc;
        public int sensitivitySrc;
        public int dGainSrc;
        /**
         * Set by cloneParam to sensitivity times digital gain over 100; not included in toString.
         */
        public int isoSrc;

        public SyroNixHdrPreviewFrame previewFrame;
        public TotalCaptureResult previewCaptureResult;

        /**
         * Each setter stores the caller's array by reference, without copying or checking length,
         * and always returns 0. An array shorter than frameNum makes toString throw
         * ArrayIndexOutOfBoundsException.
         */
        public int setExposureTimes(long[] exposureTimes) {
            this.exposureTimes = exposureTimes;
            return 0;
        }

        public int setSensititys(int[] sensititys) {
            this.sensititys = sensititys;
            return 0;
        }

        public int setDGains(int[] dGains) {
            this.dGains = dGains;
            return 0;
        }

        public int setEVs(int[] evs) {
            this.EVs = evs;
            return 0;
        }

        public int setSharpnesss(int[] sharpnesss) {
            this.sharpnesss = sharpnesss;
            return 0;
        }

        public int setSaturations(int[] saturations) {
            this.saturations = saturations;
            return 0;
        }

        public int setContrasts(int[] contrasts) {
            this.contrasts = contrasts;
            return 0;
        }

        public int setMfnrs(int[] mfnrs) {
            this.mfnrs = mfnrs;
            return 0;
        }

        public int setNoiseReductionModes(int[] noiseReductionModes) {
            this.noiseReductionModes= noiseReductionModes;
            return 0;
        }

        public int setEdgeModes(int[] edgeModes) {
            this.edgeModes= edgeModes;
            return 0;
        }

        public int setModes(int[] modes) {
            this.modes = modes;
            return 0;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("SyroNixHdrExpDst{");
            sb.append("\r\n");
            sb.append("frameNum:              " + frameNum);
            sb.append("\r\n");
            for (int i = 0; i < frameNum; i++) {
                sb.append("EVs_" + i + " :                " + EVs[i]);
                sb.append("\r\n");
                // For frames whose EV is a SKIP sentinel, the exposure time, sensitivity and gain
                // are omitted; otherwise each is printed only when non-zero. For example,
                // EVs[1]=100 prints just EVs_1 and the mode fields that are not -1.
                if (EVs[i]==AW_HDR_EXP_SKIP || EVs[i]==AW_HDR_EXP_SKIP2) {
                    // skipped frames carry no exposure values
                }else {
                if (exposureTimes[i] != 0) {
                    sb.append("exposureTimes_" + i + ":       " + exposureTimes[i]);
                    sb.append("\r\n");
                }
                if (sensititys[i] != 0) {
                    sb.append("sensititys_" + i + ":          " + sensititys[i]);
                    sb.append("\r\n");
                }
                if (dGains[i] != 0) {
                    sb.append("dGains_" + i + ":              " + dGains[i]);
                    sb.append("\r\n");
                }
                }
                // Mode and tuning fields use -1 as not set and are then omitted; the default
                // zero-filled arrays still print 0.
                if (edgeModes[i] != -1) {
                    sb.append("edgeModes_" + i + ":           " + edgeModes[i]);
                    sb.append("\r\n");
                }
                if (noiseReductionModes[i] != -1) {
                    sb.append("noiseReductionModes_" + i + ": " + noiseReductionModes[i]);
                    sb.append("\r\n");
                }
                if (sharpnesss[i] != -1) {
                    sb.append("sharpnesss_" + i + ":          " + sharpnesss[i]);
                    sb.append("\r\n");
                }
                if (saturations[i] != -1) {
                    sb.append("saturations_" + i + ":         " + saturations[i]);
                    sb.append("\r\n");
                }
                if (contrasts[i] != -1) {
                    sb.append("contrasts_" + i + ":           " + contrasts[i]);
                    sb.append("\r\n");
                }
                if (mfnrs[i] != -1) {
                    sb.append("mfnrs_" + i + ":               " + mfnrs[i]);
                    sb.append("\r\n");
                }
                if (modes[i] != -1) {
                    sb.append("modes_" + i + ":               " + modes[i]);
                    sb.append("\r\n");
                }
            }
            sb.append("nr_frameNum:           " + nr_frameNum).append("\r\n")
                    .append("exposureTimeSrc:       " + exposureTimeSrc).append("\r\n")
                    .append("sensitivitySrc:        " + sensitivitySrc).append("\r\n")
                    .append("dGainSrc:              " + dGainSrc).append("\r\n")
                    .append("}");
            return sb.toString();
        }


    }

    /**
     * Algorithm tuning for either the HDR path or the multi-frame noise-reduction path, chosen by
     * isHDR; toString prints only the fields of the selected path.
     */
    public static final class SyroNixHdrAlgoParam implements Cloneable{

        @Override
        public SyroNixHdrAlgoParam clone() {
            SyroNixHdrAlgoParam o = new SyroNixHdrAlgoParam();
            o.hasFace = hasFace;
            o.faceCareEnabled = faceCareEnabled;
            o.isHDR = isHDR;
            o.hdr_mode = hdr_mode;
            o.hdr_sceneType = hdr_sceneType;
            o.hdr_frameNum = hdr_frameNum;
            o.hdr_baseIndex = hdr_baseIndex;
            o.hdr_motionThreshold = hdr_motionThreshold;
            o.hdr_mfnr_chromaNrEnable =hdr_mfnr_chromaNrEnable;
            o.hdr_mfnr_deghostStrength = hdr_mfnr_deghostStrength;
            o.hdr_deghostStrength = hdr_deghostStrength;
            o.hdr_sharpness = hdr_sharpness;
            o.hdr_saturation = hdr_saturation;
            o.hdr_contrast = hdr_contrast;
            o.hdr_chromaNrStrength = hdr_chromaNrStrength;
            o.hdr_lumaNrStrength = hdr_lumaNrStrength;
            o.hdr_tmoStrength = hdr_tmoStrength;
            o.hdr_autoEnhancement = hdr_autoEnhancement;
            // The two auto-enhancement sub-flags are derived, not copied. preProcess follows
            // hdr_autoEnhancement, and contrast follows it unless hasFace is true, in which case
            // it is false. For example, hdr_autoEnhancement true with hasFace true gives
            // preProcess true and contrast false.
            o.hdr_autoEnhancement_preProcessEnable = hdr_autoEnhancement;
            o.hdr_autoEnhancement_contrastEnable = hasFace?false:hdr_autoEnhancement;

            o.mfnr_frameNum = mfnr_frameNum;
            o.mfnr_chromaNrEnable = mfnr_chromaNrEnable;
            o.mfnr_deghostStrength = mfnr_deghostStrength;
            o.mfnr_sharpness = mfnr_sharpness;
            o.mfnr_saturation = mfnr_saturation;
            o.mfnr_contrast = mfnr_contrast;
            o.mfnr_chromaNrStrength = mfnr_chromaNrStrength;
            o.mfnr_lumaNrStrength = mfnr_lumaNrStrength;
            o.version = version;

            return o;
        }

        public boolean hasFace = false;
        public boolean faceCareEnabled = false;

        public boolean isHDR = true;

        public int hdr_sceneType = AW_HDR_SCENE_OUTDOOR; // 0:outdoor 1:indoor 2:ns
        public int hdr_frameNum = 1;
        public int hdr_baseIndex = 0;
        public int hdr_mode = 0;
        public float hdr_motionThreshold = 0.6f;
        public boolean hdr_mfnr_chromaNrEnable = false;
        public float hdr_mfnr_deghostStrength = 0.2f;
        public float hdr_deghostStrength = 0.7f;
        public float hdr_sharpness = 0.0f;
        public float hdr_saturation = 1.0f;
        public float hdr_contrast = 0.0f;
        public float hdr_chromaNrStrength = 0.0f;
        public float hdr_lumaNrStrength = 0.0f;
        public float hdr_tmoStrength = 0.0f;
        public boolean hdr_autoEnhancement = false;
        public boolean hdr_autoEnhancement_preProcessEnable = false;
        public boolean hdr_autoEnhancement_contrastEnable = false;


        public int mfnr_frameNum = 2;
        public boolean mfnr_chromaNrEnable = false;
        public float mfnr_deghostStrength = 0.2f;
        public float mfnr_sharpness = 0.0f;
        public float mfnr_saturation = 1.0f;
        public float mfnr_contrast = 0.0f;
        public float mfnr_chromaNrStrength = 0.0f;
        public float mfnr_lumaNrStrength = 0.0f;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("SyroNixHdrAlgoParam{");
            sb.append("\r\n");
            sb.append("version:               " + version);
            sb.append("\r\n");
            sb.append("hasFace:               " + hasFace);
            sb.append("\r\n");
            sb.append("faceCareEnabled:       " + faceCareEnabled);
            sb.append("\r\n");
            sb.append("isHDR:                 " + isHDR);
            sb.append("\r\n");
            if(isHDR) {
                sb.append("hdr_sceneType:         " + hdr_sceneType);
                sb.append("\r\n");
                sb.append("hdr_frameNum:          " + hdr_frameNum);
                sb.append("\r\n");
                sb.append("hdr_baseIndex:         " + hdr_baseIndex);
                sb.append("\r\n");
                sb.append("hdr_mode:              " + hdr_mode);
                sb.append("\r\n");
                sb.append("hdr_motionThreshold:   " + hdr_motionThreshold);
                sb.append("\r\n");
                sb.append("hdr_mfnr_chromaNrEnable:    " + hdr_mfnr_chromaNrEnable);
                sb.append("\r\n");
                sb.append("hdr_mfnr_deghostStrength:   " + hdr_mfnr_deghostStrength);
                sb.append("\r\n");
                sb.append("hdr_deghostStrength:   " + hdr_deghostStrength);
                sb.append("\r\n");
                // Tuning floats are printed only when they differ from their defaults: 0 for
                // sharpness, contrast and the strengths, and 1 for saturation. The comparison is
                // exact, so a saturation of 1.0000001 is printed.
                if (hdr_sharpness != 0) {
                    sb.append("hdr_sharpness:         " + hdr_sharpness);
                    sb.append("\r\n");
                }
                if (hdr_saturation != 1) {
                    sb.append("hdr_saturation:        " + hdr_saturation);
                    sb.append("\r\n");
                }
                if (hdr_contrast != 0) {
                    sb.append("hdr_contrast:          " + hdr_contrast);
                    sb.append("\r\n");
                }
                if (hdr_chromaNrStrength != 0) {
                    sb.append("hdr_chromaNrStrength:  " + hdr_chromaNrStrength);
                    sb.append("\r\n");
                }
                if (hdr_lumaNrStrength != 0) {
                    sb.append("hdr_lumaNrStrength:    " + hdr_lumaNrStrength);
                    sb.append("\r\n");
                }
                if (hdr_tmoStrength != 0) {
                    sb.append("hdr_tmoStrength:       " + hdr_tmoStrength);
                    sb.append("\r\n");
                }
                sb.append("hdr_autoEnhancement:   " + hdr_autoEnhancement);
                sb.append("\r\n");
                sb.append("hdr_autoEnhancement_preProcessEnable:      " + hdr_autoEnhancement_preProcessEnable);
                sb.append("\r\n");
                sb.append("hdr_autoEnhancement_contrastEnable:        " + hdr_autoEnhancement_contrastEnable);
                sb.append("\r\n");
            }else{
                sb.append("mfnr_frameNum:         " + mfnr_frameNum);
                sb.append("\r\n");
                sb.append("mfnr_chromaNrEnable:   " + mfnr_chromaNrEnable);
                sb.append("\r\n");
                sb.append("mfnr_deghostStrength:  " + mfnr_deghostStrength);
                sb.append("\r\n");
                if (mfnr_sharpness != 0) {
                    sb.append("mfnr_sharpness:        " + mfnr_sharpness);
                    sb.append("\r\n");
                }
                if (mfnr_saturation != 1) {
                    sb.append("mfnr_saturation:       " + mfnr_saturation);
                    sb.append("\r\n");
                }
                if (mfnr_contrast != 0) {
                    sb.append("mfnr_contrast:       " + mfnr_contrast);
                    sb.append("\r\n");
                }
                if (mfnr_chromaNrStrength != 0) {
                    sb.append("mfnr_chromaNrStrength: " + mfnr_chromaNrStrength);
                    sb.append("\r\n");
                }
                if (mfnr_lumaNrStrength != 0) {
                    sb.append("mfnr_lumaNrStrength:   " + mfnr_lumaNrStrength);
                    sb.append("\r\n");
                }
            }

            sb.append("}");
            return sb.toString();
        }

        /**
         * Copied by clone and printed first by toString; null until assigned.
         */
        public String version;
    }

    /**
     * Preview image holder that cloneParam attaches to the exposure snapshot; data is kept by
     * reference, and format defaults to ImageFormat.NV21.
     */
    public static final class SyroNixHdrPreviewFrame {
        public int width,height;
        public int format = ImageFormat.NV21;
        public byte[] data;
    }

    static {
        // Runs on first use of this class, before getInstance or any native method; a missing
        // library raises UnsatisfiedLinkError at that point.
        System.loadLibrary("aw_hdr_exp");
    }

    /**
     * Created lazily by getInstance and never cleared.
     */
    private static SyroNixHdrExpJni mInstance = null;

    /**
     * Working objects that the no-arg process hands to native code; they are never replaced, only
     * copied by cloneParam.
     */
    private final SyroNixHdrExpDst mExpDst = new SyroNixHdrExpDst();
    private final SyroNixHdrAlgoParam mAlgoParam = new SyroNixHdrAlgoParam();

    /**
     * Snapshots published by cloneParam and returned to callers; null until the first cloneParam
     * call.
     */
    private SyroNixHdrExpDst mCurrentExpDst;
    private SyroNixHdrAlgoParam mCurrentAlgoParam;

    private SyroNixHdrExpJni() {
    }

    /**
     * Maps a rotation in degrees to an AW_FACE_* code after reducing it mod 360. For example, 450
     * becomes 90 and maps to AW_FACE_LEFT. Java's % keeps the sign, so -90 stays -90, matches no
     * case and, like 45, falls back to AW_FACE_UP.
     */
    public static int getFaceOrientation(int degree) {
        degree = degree % 360;
        switch (degree) {
            case 0:
                return AW_FACE_UP;
            case 90:
                return AW_FACE_LEFT;
            case 180:
                return AW_FACE_DOWN;
            case 270:
                return AW_FACE_RIGHT;
        }
        return AW_FACE_UP;
    }

    /**
     * The second null check inside the lock stops two threads that both passed the outer check
     * from creating separate instances.
     */
    public static SyroNixHdrExpJni getInstance() {
        if (mInstance == null) {
            synchronized (SyroNixHdrExpJni.class) {
                if (mInstance == null) {

                    mInstance = new SyroNixHdrExpJni();
                }
            }
        }
        return mInstance;
    }

    /**
     * Each call replaces both snapshots with fresh copies, so objects that the getters returned
     * earlier are left unchanged. Holding the instance lock keeps the copy from interleaving with
     * the no-arg process.
     */
    public void cloneParam(SyroNixHdrPreviewFrame previewFrame,
                                          TotalCaptureResult previewCaptureResult,
                                          long exposureTime, int iso, int dGain){

        synchronized (this) {
            mCurrentExpDst = mExpDst.clone();
            mCurrentAlgoParam = mAlgoParam.clone();

            mCurrentExpDst.previewFrame = previewFrame;
            mCurrentExpDst.previewCaptureResult = previewCaptureResult;
            mCurrentExpDst.exposureTimeSrc = exposureTime;
            mCurrentExpDst.sensitivitySrc = iso;
            mCurrentExpDst.dGainSrc = dGain;
            // Scales sensitivity by digital gain in hundredths using integer division: iso 400
            // with dGain 150 gives 600, and iso 333 with dGain 101 gives 336 after truncation.
            // Large products can overflow int.
            mCurrentExpDst.isoSrc = (iso * dGain) / 100;
        }
    }

    public int process() {
        synchronized (this) {
            // Runs native process on the working objects rather than the snapshots, so any changes
            // it makes reach the getters only after a later cloneParam.
            return process(mExpDst, mAlgoParam);
        }
    }

    /**
     * Not synchronized; returns whatever snapshot cloneParam last published, which may be null.
     */
    public SyroNixHdrExpDst getSyroNixHdrExpDst() {
        return mCurrentExpDst;
    }

    public SyroNixHdrAlgoParam getSyroNixHdrAlgoParam() {
        return mCurrentAlgoParam;
    }

    /**
     * Called without a Java lock; the no-arg process is the locked route for the working objects.
     */
    public native int process(SyroNixHdrExpDst expDst, SyroNixHdrAlgoParam algoParam);

    /**
     * faceInfos carries face rectangles as RectF, and param supplies the per-image exposure from
     * SyroNixHdrExpSrc.
     */
    public native int addImage(byte[] data, int width, int height, int format,
                                  SyroNixHdrExpSrc param, RectF[] faceInfos);

    /**
     * param passes the sensor limits built by SyroNixCameraCapabs, including its null-range
     * fallbacks.
     */
    public native int init(String xmlFileName, String sensorName,
                                 int id, SyroNixCameraCapabs param);

    public native int initExtraXml(String xmlFileName, int use_OTP, int use_PRM);

    public native void release();

    public native void dump(String dir);

    public native void useXml(int xml_id);

    public native void setLogable(boolean enable);
}
