/*
 * Imitates the low-light exposure solver: addImage writes the frame's exposure time and ISO into a
 * pending one-frame plan, process always returns 102, and init and release set or clear a pending
 * valid flag. The getters return only the snapshot taken by the last cloneParam call, so they see
 * none of these changes until cloneParam runs.
 */
package com.syronix.android.lowlight;

import java.util.Arrays;

/**
 * Stand-in for the vendor's low-light exposure solver: it finds no low-light scene (102, no
 * multi-frame noise reduction), so its plan is one frame at the exposure of the last preview frame
 * added.
 */
public class SyroNixNsExpJni {
    private static final int SCENE_MODE_NORMAL = 102;

    public static final class SyroNixNsExpSrc {
        public long exposureTime;
        public int iso;
        public int awbMode;
        public int faceCount;
        public int hasFlash;
        public int faceOrientation;

        public SyroNixNsExpSrc(long exposureTime, int iso, int awbMode, int faceCount, int hasFlash,
                               int faceOrientation) {
            this.exposureTime = exposureTime;
            this.iso = iso;
            this.awbMode = awbMode;
            this.faceCount = faceCount;
            this.hasFlash = hasFlash;
            this.faceOrientation = faceOrientation;
        }
    }

    public static final class SyroNixNsExpDst {
        public boolean isValid;
        public int frameNum = 1;
        public long[] exposureTimes = new long[1];
        public int[] sensititys = new int[1];
        public int[] dGains = {100};
        public int[] EVs = new int[1];

        SyroNixNsExpDst copy() {
            SyroNixNsExpDst o = new SyroNixNsExpDst();
            o.isValid = isValid;
            o.frameNum = frameNum;
            o.exposureTimes = exposureTimes.clone();
            o.sensititys = sensititys.clone();
            o.dGains = dGains.clone();
            o.EVs = EVs.clone();
            return o;
        }

        @Override
        public String toString() {
            return "SyroNixNsExpDst{isValid=" + isValid + ", frameNum=" + frameNum + ", exposureTimes="
                    + Arrays.toString(exposureTimes) + ", sensititys=" + Arrays.toString(sensititys) + ", dGains="
                    + Arrays.toString(dGains) + ", EVs=" + Arrays.toString(EVs) + "}";
        }
    }

    public static final class SyroNixNsAlgoParam {
        public boolean isValid;

        @Override
        public String toString() {
            return "SyroNixNsAlgoParam{isValid=" + isValid + "}";
        }
    }

    private static final SyroNixNsExpJni INSTANCE = new SyroNixNsExpJni();

    private final SyroNixNsExpDst expDst = new SyroNixNsExpDst();
    private final SyroNixNsAlgoParam algoParam = new SyroNixNsAlgoParam();
    private SyroNixNsExpDst currentExpDst = expDst.copy();
    private SyroNixNsAlgoParam currentAlgoParam = new SyroNixNsAlgoParam();

    public static SyroNixNsExpJni getInstance() {
        return INSTANCE;
    }

    /** 0 up, 1 left, 2 down, 3 right for 0, 90, 180 and 270 degrees. */
    public static int getFaceOrientation(int degree) {
        switch (degree % 360) {
            case 90:
                return 1;
            case 180:
                return 2;
            case 270:
                return 3;
        }
        return 0;
    }

    public synchronized int init(String xmlPath, String modelPath, int level) {
        algoParam.isValid = true;
        return 0;
    }

    public synchronized int addImage(byte[] data, int width, int height, int rowStride, SyroNixNsExpSrc src) {
        expDst.exposureTimes[0] = src.exposureTime;
        expDst.sensititys[0] = src.iso;
        expDst.isValid = true;
        return 0;
    }

    public synchronized int process() {
        return SCENE_MODE_NORMAL;
    }

    public synchronized void cloneParam() {
        currentExpDst = expDst.copy();
        currentAlgoParam = new SyroNixNsAlgoParam();
        currentAlgoParam.isValid = algoParam.isValid;
    }

    public synchronized SyroNixNsExpDst getSyroNixNsExpDst() {
        return currentExpDst;
    }

    public synchronized SyroNixNsAlgoParam getSyroNixNsAlgoParam() {
        return currentAlgoParam;
    }

    public synchronized void release() {
        algoParam.isValid = false;
    }
}
