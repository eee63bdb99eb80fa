/*
 * Turns vendor camera statistics from capture results into debug text and images. The static block
 * fixes once the set of keys the class handles: the white-balance and exposure values always, and
 * histogram and two families of colour-grid statistics behind feature flags. parseResult filters
 * each incoming key through that set and turns scalars into formatted strings while keeping arrays
 * and grid numbers raw. The map-taking methods then look those values up by key name and cast them
 * to the types parseResult produced. getPreviewSize and getPictureSize paint the red, green and
 * blue grids into an ARGB pixel buffer, one solid block per grid cell.
 */
package app.camera.stats;

import android.graphics.Color;
import android.hardware.camera2.CaptureResult;
import android.util.Pair;
import android.util.Size;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import app.camera3.FeatureFlags;

import app.camera.vendor.CaptureResultParser;
import app.frame.TotalCaptureResultInfo;

/**
 * Holds no instance state; all instances share the three static key sets, so they filter and
 * report the same way.
 */
public class IqStatsFormatter extends CaptureResultParser {
    /**
     * Keys this class accepts; parseResult and every map-taking getter return null for a key
     * outside it.
     */
    private static final Set<CaptureResult.Key> enabledKeys;
    private static final Set<CaptureResult.Key> awbKeys;
    private static final Set<CaptureResult.Key> aecKeys;

    static {
        enabledKeys = new HashSet<>();
        enabledKeys.add(StatsKeys.awbRGain);
        enabledKeys.add(StatsKeys.awbGGain);
        enabledKeys.add(StatsKeys.awbBGain);
        enabledKeys.add(StatsKeys.awbCct);
        enabledKeys.add(StatsKeys.aecExposureTime);
        enabledKeys.add(StatsKeys.aecLinearGain);
        enabledKeys.add(StatsKeys.aecSensitivity);
        enabledKeys.add(StatsKeys.aecLuxIndex);

        // The static block runs once when the class loads, so a flag changed later leaves these
        // sets as they were.
        if(FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_IQ_HISTOGRAM_DEBUG"))
            enabledKeys.add(StatsKeys.histogramStats);

        // Both grid families add the width, height and bit-depth keys; the HashSet drops
        // duplicates when both flags are on, and either flag alone enables those three.
        if(FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_IQ_BG_DEBUG")) {
            enabledKeys.add(StatsKeys.statsWidth);
            enabledKeys.add(StatsKeys.statsHeight);

            enabledKeys.add(StatsKeys.bayerExposureBitDepth);
            enabledKeys.add(StatsKeys.bayerGridRStats);
            enabledKeys.add(StatsKeys.bayerGridGStats);
            enabledKeys.add(StatsKeys.bayerGridBStats);
            enabledKeys.add(StatsKeys.bayerGridWidth);
            enabledKeys.add(StatsKeys.bayerGridHeight);
        }

        if(FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_IQ_BE_DEBUG")) {
            enabledKeys.add(StatsKeys.statsWidth);
            enabledKeys.add(StatsKeys.statsHeight);

            enabledKeys.add(StatsKeys.bayerExposureBitDepth);
            enabledKeys.add(StatsKeys.bayerExposureRStats);
            enabledKeys.add(StatsKeys.bayerExposureGStats);
            enabledKeys.add(StatsKeys.bayerExposureBStats);
            enabledKeys.add(StatsKeys.bayerExposureWidth);
            enabledKeys.add(StatsKeys.bayerExposureHeight);
            enabledKeys.add(StatsKeys.bayerExposureRoiBeX);
            enabledKeys.add(StatsKeys.bayerExposureRoiBeY);
            enabledKeys.add(StatsKeys.bayerExposureRoiBeWidth);
            enabledKeys.add(StatsKeys.bayerExposureRoiBeHeight);
        }


        // Returned to callers as the required and optional sets; they differ from enabledKeys.
        awbKeys = new HashSet<CaptureResult.Key>();
        aecKeys = new HashSet<CaptureResult.Key>();
        awbKeys.add(StatsKeys.awbRGain);
        awbKeys.add(StatsKeys.awbGGain);
        awbKeys.add(StatsKeys.awbBGain);
        awbKeys.add(StatsKeys.awbCct);
        // This key is in the optional set but not in enabledKeys, so parseResult returns null for
        // it.
        awbKeys.add(StatsKeys.awbDecisionAfterTc);

        aecKeys.add(StatsKeys.aecSensitivity);
        aecKeys.add(StatsKeys.aecLuxIndex);
    }

    /**
     * Gives the right shift that brings a raw grid sample down to 8 bits: bit depth minus 8, so 14
     * bits gives 6 and a raw 16383 becomes 255. Falls back to 6 when the bit-depth key is disabled
     * or missing from the map. The (int) cast expects the Integer that parseResult keeps for this
     * key.
     */
    private int bitShift(HashMap<String, Object> captureResult) {
        if(!enabledKeys.contains(StatsKeys.bayerExposureBitDepth))
            return 8 - 2;
        if(!captureResult.keySet().contains(StatsKeys.bayerExposureBitDepth.getName()))
            return 8 - 2;

        return (int)captureResult.get(StatsKeys.bayerExposureBitDepth.getName()) - 8;
    }

    /**
     * Number of grid rows for both image builders; 64 unless the key is enabled and present in the
     * map.
     */
    private int statsHeight(HashMap<String, Object> captureResult) {
        if(!enabledKeys.contains(StatsKeys.statsHeight))
            return 64;
        if(!captureResult.keySet().contains(StatsKeys.statsHeight.getName()))
            return 64;

        return (int)captureResult.get(StatsKeys.statsHeight.getName());
    }

    /**
     * Number of grid columns; 48 unless the key is enabled and present. The per-family width and
     * height keys are not read for this.
     */
    private int statsWidth(HashMap<String, Object> captureResult) {
        if(!enabledKeys.contains(StatsKeys.statsWidth))
            return 48;
        if(!captureResult.keySet().contains(StatsKeys.statsWidth.getName()))
            return 48;

        return (int)captureResult.get(StatsKeys.statsWidth.getName());
    }

    /**
     * Every key in enabledKeys has a branch below, so an enabled key always yields a non-null pair
     * named by key.getName(). Values shown as text become strings: %f gives six decimals in the
     * default locale (1.5 becomes "1.500000"), %d a plain integer, and arrays the Arrays.toString
     * form such as "[33000000]". Values the image builders read back (grid arrays, the stats width
     * and height, bit depth, ROI floats) stay as boxed numbers or int arrays. A value of another
     * type makes its cast throw ClassCastException.
     */
    @Override
    public Pair<String, Object> parseResult(CaptureResult.Key key, Object value) {
        if(!enabledKeys.contains(key))
            return null;

        String keys = key.getName();
        Pair<String, Object> res = null;
        if(StatsKeys.awbRGain.getName().equals(keys)) {
            res = new Pair<>(keys, String.format("%f", (float)value));
        }
        else if(StatsKeys.awbGGain.getName().equals(keys)) {
            res = new Pair<>(keys, String.format("%f", (float)value));
        }
        else if(StatsKeys.awbBGain.getName().equals(keys)) {
            res = new Pair<>(keys, String.format("%f", (float)value));
        }
        else if(StatsKeys.awbCct.getName().equals(keys)) {
            res = new Pair<>(keys, String.format("%d", (int)value));
        }
        else if(StatsKeys.aecExposureTime.getName().equals(keys)) {
            res = new Pair<>(keys, Arrays.toString((long[])value));
        }
        else if(StatsKeys.aecLinearGain.getName().equals(keys)) {
            res = new Pair<>(keys, Arrays.toString((float[])value));
        }
        else if(StatsKeys.aecSensitivity.getName().equals(keys)) {
            res = new Pair<>(keys, Arrays.toString((float[])value));
        }
        else if(StatsKeys.aecLuxIndex.getName().equals(keys)) {
            res = new Pair<>(keys, String.format("%f", (float)value));
        }
        else if(StatsKeys.histogramStats.getName().equals(keys)) {
            // Kept as int[] because getCropRegion casts it straight back.
            res = new Pair<>(keys, (int[]) value);
        }
        else if(StatsKeys.statsWidth.getName().equals(keys)) {
            // Kept as an int because statsWidth() casts it back to int.
            res = new Pair<>(keys, (int)value);
        }
        else if(StatsKeys.statsHeight.getName().equals(keys)) {
            res = new Pair<>(keys, (int)value);
        }
        else if(StatsKeys.bayerExposureBitDepth.getName().equals(keys)) {
            res = new Pair<>(keys, (int)value);
        }
        else if(StatsKeys.bayerGridRStats.getName().equals(keys)) {
            res = new Pair<>(keys, (int[]) value);
        }
        else if(StatsKeys.bayerGridGStats.getName().equals(keys)) {
            res = new Pair<>(keys, (int[]) value);
        }
        else if(StatsKeys.bayerGridBStats.getName().equals(keys)) {
            res = new Pair<>(keys, (int[]) value);
        }
        else if(StatsKeys.bayerGridWidth.getName().equals(keys)) {
            // Grid width and height become text; the image builders take their sizes from
            // statsWidth and statsHeight instead.
            res = new Pair<>(keys, String.format("%d", (int)value));
        }
        else if(StatsKeys.bayerGridHeight.getName().equals(keys)) {
            res = new Pair<>(keys, String.format("%d", (int)value));
        }
        else if(StatsKeys.bayerExposureRStats.getName().equals(keys)) {
            res = new Pair<>(keys, (int[]) value);
        }
        else if(StatsKeys.bayerExposureGStats.getName().equals(keys)) {
            res = new Pair<>(keys, (int[]) value);
        }
        else if(StatsKeys.bayerExposureBStats.getName().equals(keys)) {
            res = new Pair<>(keys, (int[]) value);
        }
        else if(StatsKeys.bayerExposureWidth.getName().equals(keys)) {
            res = new Pair<>(keys, String.format("%d", (int)value));
        }
        else if(StatsKeys.bayerExposureHeight.getName().equals(keys)) {
            res = new Pair<>(keys, String.format("%d", (int)value));
        }
        else if(StatsKeys.bayerExposureRoiBeX.getName().equals(keys)) {
            // ROI values stay floats because getPreviewSize unboxes them as float.
            res = new Pair<>(keys, (float)value);
        }
        else if(StatsKeys.bayerExposureRoiBeY.getName().equals(keys)) {
            res = new Pair<>(keys, (float)value);
        }
        else if(StatsKeys.bayerExposureRoiBeWidth.getName().equals(keys)) {
            res = new Pair<>(keys, (float)value);
        }
        else if(StatsKeys.bayerExposureRoiBeHeight.getName().equals(keys)) {
            res = new Pair<>(keys, (float)value);
        }

        return res;
    }

    /**
     * Returns the shared static set itself, holding only sensitivity and lux index.
     */
    @Override
    public Set<CaptureResult.Key> getRequiredKeys() {
        return aecKeys;
    }

    /**
     * Returns the shared static set of the three gains, CCT and the decision key.
     */
    @Override
    public Set<CaptureResult.Key> getOptionalKeys() {
        return awbKeys;
    }

    /**
     * Builds the exposure-statistics image. All seven R, G, B and ROI keys must be enabled and
     * present and the image size non-zero, or it returns null. Each cell becomes a block of
     * imageWidth/gridWidth by imageHeight/gridHeight pixels with integer division, so the result
     * is the largest grid multiple that fits: a 1000x700 image on the default 48x64 grid gives
     * 20x10 blocks and a 960x640 result. An image narrower than the grid gives zero-width blocks
     * and an empty buffer.
     */
    @Override
    public Pair<Size, int[]> getPreviewSize(HashMap<String, Object> captureResult, Size imageSize) {
        if(!enabledKeys.contains(StatsKeys.bayerExposureRStats))
            return null;
        if(!captureResult.keySet().contains(StatsKeys.bayerExposureRStats.getName()))
            return null;

        if(!enabledKeys.contains(StatsKeys.bayerExposureGStats))
            return null;
        if(!captureResult.keySet().contains(StatsKeys.bayerExposureGStats.getName()))
            return null;

        if(!enabledKeys.contains(StatsKeys.bayerExposureBStats))
            return null;
        if(!captureResult.keySet().contains(StatsKeys.bayerExposureBStats.getName()))
            return null;

        if(!enabledKeys.contains(StatsKeys.bayerExposureRoiBeX))
            return null;
        if(!captureResult.keySet().contains(StatsKeys.bayerExposureRoiBeX.getName()))
            return null;

        if(!enabledKeys.contains(StatsKeys.bayerExposureRoiBeY))
            return null;
        if(!captureResult.keySet().contains(StatsKeys.bayerExposureRoiBeY.getName()))
            return null;

        if(!enabledKeys.contains(StatsKeys.bayerExposureRoiBeWidth))
            return null;
        if(!captureResult.keySet().contains(StatsKeys.bayerExposureRoiBeWidth.getName()))
            return null;

        if(!enabledKeys.contains(StatsKeys.bayerExposureRoiBeHeight))
            return null;
        if(!captureResult.keySet().contains(StatsKeys.bayerExposureRoiBeHeight.getName()))
            return null;

        if(imageSize.getWidth() == 0 || imageSize.getHeight() == 0)
            return null;

        int GRID_WIDTH = statsWidth(captureResult);
        int GRID_HEIGHT = statsHeight(captureResult);
        int BIT_SHIFT = bitShift(captureResult);

        int GRID_SIZE = GRID_WIDTH * GRID_HEIGHT;

        int sizePerGridX = imageSize.getWidth() / GRID_WIDTH;
        int sizePerGridY = imageSize.getHeight() / GRID_HEIGHT;

        int nbXReqGrid = GRID_WIDTH * sizePerGridX;
        int nbYReqGrid = GRID_HEIGHT * sizePerGridY;

        int[] res = new int[nbXReqGrid * nbYReqGrid];

        int[] rGrid = (int[])captureResult.get(StatsKeys.bayerExposureRStats.getName());
        // A key that is present but mapped to null still ends the method with null.
        if (rGrid == null) return null;

        int[] r = new int[GRID_SIZE];
        // A shorter array leaves its trailing cells at 0, drawn black. Entries beyond
        // GRID_SIZE are ignored.
        System.arraycopy(rGrid, 0, r, 0, Math.min(rGrid.length, GRID_SIZE));

        int[] gGrid = (int[])captureResult.get(StatsKeys.bayerExposureGStats.getName());
        if (gGrid == null) return null;

        int[] g = new int[GRID_SIZE];
        System.arraycopy(gGrid, 0, g, 0, Math.min(gGrid.length, GRID_SIZE));

        int[] bGrid = (int[])captureResult.get(StatsKeys.bayerExposureBStats.getName());
        if (bGrid == null) return null;

        int[] b = new int[GRID_SIZE];
        System.arraycopy(bGrid, 0, b, 0, Math.min(bGrid.length, GRID_SIZE));

        // Unboxed from the Float values parseResult keeps for the ROI keys.
        float regionX = (float)captureResult.get(StatsKeys.bayerExposureRoiBeX.getName());
        float regionY = (float)captureResult.get(StatsKeys.bayerExposureRoiBeY.getName());
        float regionWidth = (float)captureResult.get(StatsKeys.bayerExposureRoiBeWidth.getName());
        float regionHeight = (float)captureResult.get(StatsKeys.bayerExposureRoiBeHeight.getName());

        // The stat arrays are read column by column: entry i sits in column i / GRID_HEIGHT and
        // row i % GRID_HEIGHT, so with 64 rows entry 65 is column 1, row 1.
        for (int i = 0; i < GRID_SIZE; ++i) {
            // The shift scales each sample into the 0..255 channel range Color.argb expects, given
            // samples that fit the reported bit depth.
            int rv = r[i] >> BIT_SHIFT;
            int gv = g[i] >> BIT_SHIFT;
            int bv = b[i] >> BIT_SHIFT;

            for (int sY = 0; sY < sizePerGridY; ++sY) {
                for (int sX = 0; sX < sizePerGridX; ++sX) {
                    int xIndex = i / GRID_HEIGHT;
                    int yIndex = i % GRID_HEIGHT;

                    int xOffset = sX;
                    int yOffset = sY;
                    // Row-major index of pixel (xIndex*sizePerGridX + sX, yIndex*sizePerGridY +
                    // sY) in an image nbXReqGrid wide. With 20x10 blocks and width 960, column 1,
                    // row 1, sX 3, sY 2 gives 20 + 1920 + 9600 + 3 = 11543, which is y 12, x 23.
                    int idx = xIndex * sizePerGridX + (yOffset * nbXReqGrid) + (yIndex * nbXReqGrid * sizePerGridY) + xOffset;

                    res[idx] = Color.argb(255, rv, gv, bv);

                    // send back some indication of ROI from IQ
                    if(regionWidth > 0 && regionHeight > 0) {
                        // The four ROI values are compared as cell indices: rows equal to regionX
                        // or regionWidth are painted across columns regionY to regionHeight, and
                        // columns equal to regionY or regionHeight across rows regionX to
                        // regionWidth. With x 2, y 5, width 10, height 20, rows 2 and 10 turn red
                        // for columns 5 to 20, and columns 5 and 20 for rows 2 to 10. Float
                        // equality matches only whole values, and the whole cell block is
                        // repainted.
                        if ((yIndex == regionX && xIndex >= regionY && xIndex <= regionHeight) ||
                                (yIndex == regionWidth && xIndex >= regionY && xIndex <= regionHeight) ||
                                (xIndex == regionY && yIndex >= regionX && yIndex <= regionWidth) ||
                                (xIndex == regionHeight && yIndex >= regionX && yIndex <= regionWidth)) {
                            res[idx] = Color.argb(255, 255, 0, 0); // red roi for bayer exposure ie (ae)
                        }
                    }
                }
            }
        }

        // The buffer length is the product of the returned width and height.
        return new Pair<>(new Size(nbXReqGrid, nbYReqGrid), res);
    }

    /**
     * Builds the same kind of image from the grid statistics, with no ROI outline. Only the R, G
     * and B keys are required; grid size and bit depth fall back to 48x64 and a shift of 6.
     */
    @Override
    public Pair<Size, int[]> getPictureSize(HashMap<String, Object> captureResult, Size imageSize) {
        if(!enabledKeys.contains(StatsKeys.bayerGridRStats))
            return null;
        if(!captureResult.keySet().contains(StatsKeys.bayerGridRStats.getName()))
            return null;

        if(!enabledKeys.contains(StatsKeys.bayerGridGStats))
            return null;
        if(!captureResult.keySet().contains(StatsKeys.bayerGridGStats.getName()))
            return null;

        if(!enabledKeys.contains(StatsKeys.bayerGridBStats))
            return null;
        if(!captureResult.keySet().contains(StatsKeys.bayerGridBStats.getName()))
            return null;

        if(imageSize.getWidth() == 0 || imageSize.getHeight() == 0)
            return null;

        int GRID_WIDTH = statsWidth(captureResult);
        int GRID_HEIGHT = statsHeight(captureResult);
        int BIT_SHIFT = bitShift(captureResult);

        int GRID_SIZE = GRID_WIDTH * GRID_HEIGHT;

        int sizePerGridX = imageSize.getWidth() / GRID_WIDTH;
        int sizePerGridY = imageSize.getHeight() / GRID_HEIGHT;

        int nbXReqGrid = GRID_WIDTH * sizePerGridX;
        int nbYReqGrid = GRID_HEIGHT * sizePerGridY;

        int[] res = new int[nbXReqGrid * nbYReqGrid];

        // Unlike the exposure path, nothing is padded: a null array or any length other than
        // GRID_SIZE returns null, so with the defaults each array needs exactly 3072 entries.
        int[] r = (int[])captureResult.get(StatsKeys.bayerGridRStats.getName());
        if (r == null || r.length != GRID_SIZE) return null;
        int[] g = (int[])captureResult.get(StatsKeys.bayerGridGStats.getName());
        if (g == null || g.length != GRID_SIZE) return null;
        int[] b = (int[])captureResult.get(StatsKeys.bayerGridBStats.getName());
        if (b == null || b.length != GRID_SIZE) return null;

        for (int i = 0; i < GRID_SIZE; ++i) {
            int rv = r[i] >> BIT_SHIFT;
            int gv = g[i] >> BIT_SHIFT;
            int bv = b[i] >> BIT_SHIFT;

            for (int sY = 0; sY < sizePerGridY; ++sY) {
                for (int sX = 0; sX < sizePerGridX; ++sX) {
                    int xIndex = i / GRID_HEIGHT;
                    int yIndex = i % GRID_HEIGHT;

                    int xOffset = sX;
                    int yOffset = sY;
                    // Same row-major block index as in getPreviewSize.
                    int idx = xIndex * sizePerGridX + yOffset * nbXReqGrid + (yIndex * nbXReqGrid * sizePerGridY) + xOffset;
                    res[idx] = Color.argb(255, rv, gv, bv);
                }
            }
        }

        return new Pair<>(new Size(nbXReqGrid, nbYReqGrid), res);
    }

    /**
     * Labels the B gain text; the String cast relies on parseResult having formatted this key with
     * %f. Null when the key is disabled or absent, as in the getters below.
     */
    @Override
    public String getSceneMode(HashMap<String, Object> captureResult) {
        if(!enabledKeys.contains(StatsKeys.awbBGain))
            return null;
        if(!captureResult.keySet().contains(StatsKeys.awbBGain.getName()))
            return null;

        return "B gain: " + (String) captureResult.get(StatsKeys.awbBGain.getName());
    }

    /**
     * Labels the CCT, which parseResult stores as a %d string such as "5000".
     */
    @Override
    public String getWhiteBalance(HashMap<String, Object> captureResult) {
        if(!enabledKeys.contains(StatsKeys.awbCct))
            return null;
        if(!captureResult.keySet().contains(StatsKeys.awbCct.getName()))
            return null;

        return "CCT: " + (String) captureResult.get(StatsKeys.awbCct.getName());
    }

    // tag 2561 reads the lux index, tag 2562 the colour temperature
    @Override
    public Object getMetadataValue(short tag, TotalCaptureResultInfo captureResult) {
        // Any exception from the lookup is swallowed and reported as null, the same result as an
        // unknown tag.
        try {
            if(tag == 2561) {
                return captureResult.get(StatsKeys.aecLuxIndex);
            }
            else if(tag == 2562) {
                return captureResult.get(StatsKeys.awbCct);
            }
        }
        catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Labels the exposure time, which parseResult formats as an array, giving "Exp Time:
     * [33000000]".
     */
    @Override
    public String getAfMode(HashMap<String, Object> captureResult) {
        if(!enabledKeys.contains(StatsKeys.aecExposureTime))
            return null;
        if(!captureResult.keySet().contains(StatsKeys.aecExposureTime.getName()))
            return null;

        return "Exp Time: " + (String) captureResult.get(StatsKeys.aecExposureTime.getName());
    }

    /**
     * Labels the G gain string.
     */
    @Override
    public String getAeMode(HashMap<String, Object> captureResult) {
        if(!enabledKeys.contains(StatsKeys.awbGGain))
            return null;
        if(!captureResult.keySet().contains(StatsKeys.awbGGain.getName()))
            return null;

        return "G gain: " + (String) captureResult.get(StatsKeys.awbGGain.getName());
    }

    /**
     * Fixed value; the ranges below are fixed too and read no capture result.
     */
    @Override
    public int getVersion() {
        return 768;
    }

    /**
     * Hands back the raw histogram array that parseResult keeps as int[].
     */
    @Override
    public int[] getCropRegion(HashMap<String, Object> captureResult) {
        if(!enabledKeys.contains(StatsKeys.histogramStats))
            return null;
        if(!captureResult.keySet().contains(StatsKeys.histogramStats.getName()))
            return null;

        return (int[])captureResult.get(StatsKeys.histogramStats.getName());
    }

    @Override
    public Pair<Integer, Integer> getZoomRange() {
        return new Pair<>(512, 768);
    }

    @Override
    public Pair<Integer, Integer> getExposureRange() {
        return new Pair<>(256, 512);
    }

    /**
     * 16 << 4 evaluates to 256, so the range is 0 to 256.
     */
    @Override
    public Pair<Integer, Integer> getIsoRange() {
        return new Pair<>(0, 16 << 4);
    }

    /**
     * Returns the static enabledKeys set itself, so a caller that changes it changes the filtering
     * for every instance.
     */
    @Override
    public Set<CaptureResult.Key> getSupportedKeys() {
        return enabledKeys;
    }


    /**
     * Labels the linear gain, an Arrays.toString string.
     */
    @Override
    public String getFocusMode(HashMap<String, Object> captureResult) {
        if(!enabledKeys.contains(StatsKeys.aecLinearGain))
            return null;
        if(!captureResult.keySet().contains(StatsKeys.aecLinearGain.getName()))
            return null;

        return "Gain: " + (String) captureResult.get(StatsKeys.aecLinearGain.getName());
    }

    /**
     * Labels the lux index, a %f string.
     */
    @Override
    public String getColorMode(HashMap<String, Object> captureResult) {
        if(!enabledKeys.contains(StatsKeys.aecLuxIndex))
            return null;
        if(!captureResult.keySet().contains(StatsKeys.aecLuxIndex.getName()))
            return null;

        return "Lux: " + (String) captureResult.get(StatsKeys.aecLuxIndex.getName());
    }

    /**
     * Labels the R gain, a %f string.
     */
    @Override
    public String getNoiseMode(HashMap<String, Object> captureResult) {
        if(!enabledKeys.contains(StatsKeys.awbRGain))
            return null;
        if(!captureResult.keySet().contains(StatsKeys.awbRGain.getName()))
            return null;

        return "R gain: " + (String) captureResult.get(StatsKeys.awbRGain.getName());
    }

    /**
     * Labels the sensitivity, an Arrays.toString string.
     */
    @Override
    public String getHdrMode(HashMap<String, Object> captureResult) {
        if(!enabledKeys.contains(StatsKeys.aecSensitivity))
            return null;
        if(!captureResult.keySet().contains(StatsKeys.aecSensitivity.getName()))
            return null;

        return "Sensitivity: " + (String) captureResult.get(StatsKeys.aecSensitivity.getName());
    }

}
