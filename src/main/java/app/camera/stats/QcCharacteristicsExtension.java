/*
 * Reads device-specific static metadata and exposes it through the SensorRangeProvider methods.
 * The range methods query keys from QcCameraCharacteristics and bound or convert the raw arrays
 * into Range objects. They return a fallback when the key is missing, malformed or throws.
 * isRangeSupported parses the stream-based fps table into a map from preview size to allowed
 * ranges, keeps it in an instance field, and answers by exact range match.
 */
package app.camera.stats;

import android.hardware.camera2.CameraCharacteristics;
import android.util.Range;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.camera.util.ImageSize;
import app.camera.vendor.SensorRangeProvider;
import logging.Log2;

public class QcCharacteristicsExtension extends SensorRangeProvider {
    private static final Log2.LogTag log = new Log2.LogTag("QCCharacteristicsExtension");
    private static final Range<Integer> fixedFpsRange = new Range(4, 8);
    private static final Range<Integer> defaultFpsRange = new Range(0, 10);
    /**
     * Lazy cache filled by the first isRangeSupported call whose characteristics carry the table,
     * then reused for every later call whatever characteristics are passed. It stays null while
     * the key reads null, so those calls retry the read.
     */
    private Map<ImageSize, List<Range<Integer>>> streamBasedFpsTable = null;

    @Override
    public int getSensorOrientation(CameraCharacteristics characteristics) {
        // Constant result; the characteristics argument is not read.
        return 5;
    }

    @Override
    public Range<Integer> getExposureCompensationRange(CameraCharacteristics characteristics) {
        return defaultFpsRange;
    }

    @Override
    public Range<Integer> getFpsRange(CameraCharacteristics characteristics) {
        try {
            int[] manualWBColorTemperatureRange = characteristics.get(QcCameraCharacteristics.manualWbColorTemperatureRange);
            if (manualWBColorTemperatureRange == null || manualWBColorTemperatureRange.length != 2) {
                Log2.error(log, "getManualWBColorTemperatureRange fail : result = " + (manualWBColorTemperatureRange == null ? "null" : Arrays.toString(manualWBColorTemperatureRange)));
                return new Range(0, 0);
            }
            // Clamps the reported pair into 1500..9000: [1000, 10000] gives [1500, 9000], and
            // [2000, 8000] stays as is. If the lower bound exceeds 9000, e.g. [9500, 9800], Range
            // rejects lower above upper and the catch returns [0, 0].
            return new Range(Integer.valueOf(Math.max(1500, manualWBColorTemperatureRange[0])), Integer.valueOf(Math.min(9000, manualWBColorTemperatureRange[1])));
        } catch (Exception e) {
            Log2.error(log, "getManualWBColorTemperatureRange error : " + e);
            return new Range(0, 0);
        }
    }

    @Override
    public Range<Long> getExposureTimeRange(CameraCharacteristics characteristics) {
        try {
            long[] exposureTimeRange = characteristics.get(QcCameraCharacteristics.exposureTimeRange);
            if (exposureTimeRange == null || exposureTimeRange.length != 2) {
                // A missing array, or one that is not exactly a pair, gives null rather than an
                // empty range, so callers must check for null.
                return null;
            }
            return new Range(Long.valueOf(exposureTimeRange[0]), Long.valueOf(exposureTimeRange[1]));
        } catch (Exception e) {
            Log2.error(log, "getSensorExposureTimeRange error : " + e);
            return null;
        }
    }

    @Override
    public boolean isRangeSupported(CameraCharacteristics characteristics, ImageSize previewSize, Range<Integer> fpsRange) {
        if (streamBasedFpsTable == null) {
            try {
                int[] streamBasedFpsTable = characteristics.get(QcCameraCharacteristics.streamBasedFpsTable);
                if (streamBasedFpsTable != null) {
                    this.streamBasedFpsTable = new HashMap();
                    int i = 0;
                    // Counts whole entries only: a 10-element array yields 2 entries, and its last
                    // 2 values are ignored.
                    int length = streamBasedFpsTable.length / 4;
                    // each entry holds width, height, min fps and max fps
                    while (i < length && ((i * 4) + 4) - 1 < streamBasedFpsTable.length) {
                        // Entry {1920, 1080, 30, 60} maps size 1920x1080 to range [30, 60].
                        // Repeated sizes collect several ranges in one list, and lookups depend on
                        // ImageSize equality and hashing.
                        ImageSize size = new ImageSize(streamBasedFpsTable[i * 4], streamBasedFpsTable[(i * 4) + 1]);
                        if (!this.streamBasedFpsTable.containsKey(size)) {
                            this.streamBasedFpsTable.put(size, new ArrayList());
                        }
                        ((List) this.streamBasedFpsTable.get(size)).add(new Range(Integer.valueOf(streamBasedFpsTable[(i * 4) + 2]), Integer.valueOf(streamBasedFpsTable[(i * 4) + 3])));
                        i++;
                    }
                }
            } catch (Exception e) {
                Log2.errorWithCause(log, "Unable to get STREAM_BASE_FPS_TABLE: ", e);
                // Drops any partly built table, for instance after a row with min above max makes
                // Range throw, so the next call parses again from scratch.
                if (this.streamBasedFpsTable != null) {
                    this.streamBasedFpsTable.clear();
                    this.streamBasedFpsTable = null;
                }
            }
        }
        Log2.info(log, "isFpsRangeSupported: mStreamBasedFPSTable = " + this.streamBasedFpsTable);
        if (this.streamBasedFpsTable == null) {
            return false;
        }
        if (!this.streamBasedFpsTable.containsKey(previewSize)) {
            return false;
        }
        boolean res = false;
        for (Range<Integer> rangeTemp : this.streamBasedFpsTable.get(previewSize)) {
            // Both bounds must match exactly: a table range [30, 60] does not cover a request of
            // [30, 30].
            if (rangeTemp.getLower().equals(fpsRange.getLower()) && rangeTemp.getUpper().equals(fpsRange.getUpper())) {
                return true;
            }
        }
        return res;
    }
}
