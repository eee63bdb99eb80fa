/*
 * Loads what the fusion engine needs to start: it copies the bundled model asset files into the
 * app's private files directory, and reads a tuning blob and a calibration blob into static byte
 * arrays. Each blob loader first tries a file under the system preload folder and then the
 * packaged asset with the same relative path. Each loader holds its own lock, and model copying
 * holds a third. A loader runs its search once; later calls return the cached outcome. Callers
 * must run the matching loader before getTuningData or getCalibDataData, or those getters return
 * null.
 */
package com.megvii.opticalZoomFusion;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * JiiganOpticalZoomFusion Util.
 */
public class FusionConfigUtil {
    private static final String TAG = "FusionConfigUtil";

    private static final String SYSTEM_PRELOAD_FOLDER = "/system/etc";
    private static final String VENDOR_FOLDER = "merope";
    /**
     * On Android this resolves to "merope/opticalZoomFusion". It is used both as a path inside the
     * APK assets and as a subfolder of the app files directory.
     */
    private static final String MODEL_FOLDER = VENDOR_FOLDER + File.separator + "opticalZoomFusion";
    /**
     * Under SYSTEM_PRELOAD_FOLDER this becomes
     * "/system/etc/merope/opticalZoomFusion/fusion_mecp.bin".
     */
    private static final String TUNING_FILE_NAME = MODEL_FOLDER + File.separator + "fusion_mecp.bin";
    private static final String CALIB_DATA_FILE_NAME = MODEL_FOLDER + File.separator + "dualcam_cali_wide_ultra.bin";

    /**
     * Each flag records that its loader has run. The flag object is also the monitor that loader
     * synchronizes on, so concurrent first callers run one after another.
     */
    private static final AtomicBoolean mTuningDataChecked = new AtomicBoolean(false);
    private static final AtomicBoolean mCalibDataChecked = new AtomicBoolean(false);
    private static final Object mCheckModelLock = new Object();

    /**
     * This is the fixed value that getCalibType reports.
     */
    private static final WCalibDataType CALIB_TYPE = WCalibDataType.WCALIB_TYPE_W_U;

    /**
     * These cached results are written only inside the matching loader's synchronized block, and
     * they stay at these defaults until that loader runs.
     */
    private static boolean mTuningDataExist = false;
    private static boolean mCalibDataExist = false;
    private static byte[] mTuningData = null;
    private static byte[] mCalibData = null;

    /**
     * Mirrors every file listed directly under MODEL_FOLDER in the assets into getModelPath. It
     * returns false if the folder cannot be created, if a copy fails, or if listing or opening an
     * asset throws. When the asset folder lists no entries, the loop does nothing and the method
     * returns true.
     */
    public static boolean isModelExisted(final Context context) {
        synchronized (mCheckModelLock) {
            final String modelFolder = getModelPath(context);
            final File dir = new File(modelFolder);
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    Log.w(TAG, "isModelExisted() - mkdirs error");
                    return false;
                }
            }
            boolean result = false;
            final AssetManager assetManager = context.getAssets();

            try {
                // AssetManager.list returns only the immediate entries of the folder, so nested
                // subfolders are not copied.
                String[] nnTypes = assetManager.list(MODEL_FOLDER);
                Log.w(TAG, "models: " + Arrays.toString(nnTypes));
                // Models that are already present with the same size count as available
                boolean copyOK = true;
                for (int i = 0; i < nnTypes.length; i++) {
                    String modelName = nnTypes[i];
                    File modelFile = new File(modelFolder + File.separator + modelName);
                    try (InputStream assetsInputStream = assetManager.open(MODEL_FOLDER + File.separator + modelName)) {
                        // Only the size is compared, not the content. For example, a 4096-byte
                        // asset next to a 4096-byte file on disk is skipped, while a 4000-byte
                        // file on disk is overwritten.
                        if (modelFile.exists() && assetsInputStream.available() == modelFile.length())
                            continue;
                        copyOK = copyFile(assetsInputStream, modelFile);
                        if (copyOK) {
                            Log.v(TAG, "copyFile OK: " + modelName);
                        } else {
                            Log.e(TAG, "copyFile error: " + modelName);
                            // Copying stops at the first failure and the method returns false.
                            // Files copied before the failure stay on disk.
                            break;
                        }
                    }
                }
                result = copyOK;
            } catch (java.io.IOException e) {
                Log.w(TAG, "isModelExisted() Exception: " + e);
            }
            return result;
        }
    }

    /**
     * Writes the stream to a sibling "<name>.tmp" file. If that file ends up non-empty, it deletes
     * the target and renames the temp file onto it. Success depends only on the temp file holding
     * at least one byte.
     */
    private static boolean copyFile(InputStream in, File file) {
        boolean ret = false;
        File temp = new File(file.getPath() + ".tmp");

        try (FileOutputStream out = new FileOutputStream(temp)) {
            byte[] buffer = new byte[1024];
            int read;
            // The loop ends when read returns -1 at end of stream. With a 1024-byte buffer, read
            // does not return 0.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Deleting the temp file after a write error makes the length check below fail, so the
            // method returns false.
            Log.w(TAG, "copyFile() - delete tmp file : " + temp.delete());
        }

        // A zero-length copy also counts as a failure.
        if (temp.exists() && temp.length() > 0) {
            if (file.exists()) {
                Log.v(TAG, "copyFile() - delete input file : " + file.delete());
            } else {
                Log.w(TAG, "copyFile() - the input file is not existed.");
            }
            Log.d(TAG, "copyFile() - rename " + temp.getName() + " to input file : " + temp.renameTo(file));
            Log.d(TAG, "copyFile() - set " + file.getName() + " to readable : " + file.setReadable(true));
            ret = true;
        }
        return ret;
    }

    /**
     * Sizes mTuningData from available() and fills it with readFully. readFully throws
     * EOFException if the stream ends early, and that path returns false. An empty stream yields a
     * zero-length array and returns false, because only a non-empty array sets true.
     */
    private static boolean doCopyExternalModuleParams(final InputStream inputs) {
        boolean returnStatus = false;
        try {
            Log.v(TAG, "doCopyExternalModuleParams E");
            int size = inputs.available();
            mTuningData = new byte[size];
            new DataInputStream(inputs).readFully(mTuningData);
            if (mTuningData == null) {
                returnStatus = false;
            } else if (mTuningData.length > 0) {
                returnStatus = true;
            }
        } catch (IOException e) {
            returnStatus = false;
            Log.e(TAG, "Exception: " + e);
        } finally {
            Log.v(TAG, "doCopyExternalModuleParams X");
        }
        return returnStatus;
    }

    /**
     * Works the same way as doCopyExternalModuleParams but fills mCalibData, so the two blobs
     * never share a buffer.
     */
    private static boolean doCopyExternalCalibData(final InputStream inputs) {
        boolean returnStatus = false;
        try {
            Log.v(TAG, "doCopyExternalCalibData E");
            int size = inputs.available();
            mCalibData = new byte[size];
            new DataInputStream(inputs).readFully(mCalibData);
            if (mCalibData == null) {
                returnStatus = false;
            } else if (mCalibData.length > 0) {
                returnStatus = true;
            }
        } catch (IOException e) {
            returnStatus = false;
            Log.e(TAG, "Exception: " + e);
        } finally {
            Log.v(TAG, "doCopyExternalCalibData X");
        }
        return returnStatus;
    }

    /**
     * If getFilesDir() is "/data/user/0/app/files", for example, this returns
     * "/data/user/0/app/files/merope/opticalZoomFusion".
     */
    public static String getModelPath(final Context context) {
        return context.getFilesDir().getPath() + File.separator + MODEL_FOLDER;
    }

    /**
     * On the first call it finds, reads and caches the tuning blob, then returns whether that
     * succeeded. Later calls return the cached flag without any file I/O.
     */
    public static boolean isExternalModuleParamsExisted(final Context context) {
        synchronized (mTuningDataChecked) {

            if (mTuningDataChecked.get()) {
                Log.v(TAG, "tuningData checked before: mTuningDataExist = " + mTuningDataExist);
                return mTuningDataExist;
            }

            InputStream is = null;
            boolean copyOK = false;
            try {
                // There is one candidate folder here. The loop stops at the first one whose file
                // exists and opens.
                final String[] tuningfilePaths = {SYSTEM_PRELOAD_FOLDER};
                final int defaultTuningFilePathIndex = 0;

                for (int i = defaultTuningFilePathIndex; i < tuningfilePaths.length; i++) {
                    File tuningFile = new File(tuningfilePaths[i] + File.separator + TUNING_FILE_NAME);
                    if (tuningFile.exists()) {
                        Log.v(TAG, "External tuning file available: " + tuningFile.getAbsolutePath());
                        try {
                            is = new FileInputStream(tuningFile);
                            break;
                        } catch (Exception e) {
                            Log.e(TAG, "Exception = " + e);
                        }
                    }
                }

                // If no system file could be opened, it falls back to the packaged asset at the
                // same relative path.
                if (is == null) {
                    try {
                        AssetManager as = context.getAssets();
                        is = as.open(TUNING_FILE_NAME);
                        Log.v(TAG, "Asset tuning file available: " + TUNING_FILE_NAME);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception = " + e);
                    }
                }

                if (is == null) {
                    copyOK = false;
                    Log.v(TAG, "No Tuning data found.");
                } else {

                    copyOK = doCopyExternalModuleParams(is);

                    if (!copyOK) {
                        Log.e(TAG, "Copy Tuning data fail.");
                    } else {
                        Log.v(TAG, "Copy Tuning data success.");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e);
                e.printStackTrace();
            } finally {
                // The finally block records the result and sets the flag even after an exception,
                // so a failed load is cached as false and not retried.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                mTuningDataExist = copyOK;
                mTuningDataChecked.set(true);
            }
            return mTuningDataExist;
        }
    }

    /**
     * This is the calibration counterpart of isExternalModuleParamsExisted, with the same search
     * order, caching and lock-per-flag rules, but it fills mCalibData.
     */
    public static boolean isExternalCalibrationDataExisted(final Context context) {
        synchronized (mCalibDataChecked) {

            if (mCalibDataChecked.get()) {
                Log.v(TAG, "calibData checked before: mCalibDataExist = " + mCalibDataExist);
                return mCalibDataExist;
            }

            InputStream is = null;
            boolean copyOK = false;
            try {
                final String[] calibfilePaths = {SYSTEM_PRELOAD_FOLDER};
                final int defaultCalibFilePathIndex = 0;

                for (int i = defaultCalibFilePathIndex; i < calibfilePaths.length; i++) {
                    File tuningFile = new File(calibfilePaths[i] + File.separator + CALIB_DATA_FILE_NAME);
                    if (tuningFile.exists()) {
                        Log.v(TAG, "External calibration file available: " + tuningFile.getAbsolutePath());
                        try {
                            is = new FileInputStream(tuningFile);
                            break;
                        } catch (Exception e) {
                            Log.e(TAG, "Exception = " + e);
                        }
                    }
                }

                if (is == null) {
                    try {
                        AssetManager as = context.getAssets();
                        is = as.open(CALIB_DATA_FILE_NAME);
                        Log.v(TAG, "Asset calibration file available: " + CALIB_DATA_FILE_NAME);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception = " + e);
                    }
                }

                if (is == null) {
                    copyOK = false;
                    Log.v(TAG, "No calibration data found.");
                } else {

                    copyOK = doCopyExternalCalibData(is);

                    if (!copyOK) {
                        Log.e(TAG, "Copy calibration data fail.");
                    } else {
                        Log.v(TAG, "Copy calibration data success.");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e);
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                mCalibDataExist = copyOK;
                mCalibDataChecked.set(true);
            }
            return mCalibDataExist;
        }
    }

    public static WCalibDataType getCalibType() {
        return CALIB_TYPE;
    }

    /**
     * Returns null until isExternalModuleParamsExisted has run.
     */
    public static byte[] getTuningData() {
        return mTuningData;
    }

    /**
     * Returns null until isExternalCalibrationDataExisted has run.
     */
    public static byte[] getCalibDataData() {
        return mCalibData;
    }
}
