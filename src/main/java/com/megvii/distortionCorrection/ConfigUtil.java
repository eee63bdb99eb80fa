/*
 * Prepares the inputs for distortion correction: copies the bundled files from the assets
 * distortionCorrection folder into the app's files directory, checks whether those copies match
 * the assets by size, and loads a tuning binary into one shared WUndistortConfig. The tuning
 * lookup runs once and caches its outcome in two flags. getExternalModuleParams returns the loaded
 * config only after isExternalModuleParamsExisted has succeeded, and null before that or after a
 * failed lookup.
 */
package com.megvii.distortionCorrection;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 加载外部配置文件
 *
 */
public class ConfigUtil {
    /**
     * Set once the tuning lookup has finished, whether it succeeded or not; later calls return the
     * cached result instead of searching again.
     */
    private final static AtomicBoolean mTuningDataChecked = new AtomicBoolean(false);
    /**
     * Cached outcome of the tuning lookup, meaningful only once mTuningDataChecked is true.
     */
    private final static AtomicBoolean mTuningDataExist = new AtomicBoolean(false);
    /**
     * Shared config filled by doCopyExternalModuleParams; stays null until a non-empty tuning file
     * has been read.
     */
    private static WUndistortConfig mWUndistortConfig = null;

    private static final String MODEL_FOLDER = "distortionCorrection";

    private static final String SYSTEM_PRELOAD_FOLDER = "/system/etc";
    /**
     * Relative path distortionCorrection/intsense_config_undistort_SW.bin, looked up under
     * /system/etc first and then in the assets.
     */
    private static final String TUNING_FILE_NAME = MODEL_FOLDER
            + File.separator + "intsense_config_undistort_SW.bin";

    private static final String TAG = "ConfigUtil";


    /**
     * Writes the stream to a sibling .tmp file first, so a failed copy leaves the existing target
     * untouched; only a non-empty temp file replaces the target, which is then made readable.
     */
    private static void copyFile(InputStream modelIn, File toFile) {
        File tmpFile = new File(toFile.getPath() + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
            int len;
            byte[] buf = new byte[1024];

            while ((len = modelIn.read(buf)) > 0) {
                fos.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // On a read or write error the partial temp file is deleted, so the replace step below
            // is skipped.
            Log.w(TAG, "copyFile() - delete tmp file : " + tmpFile.delete());
        }

        if (tmpFile.exists() && tmpFile.length() > 0) {
            if (toFile.exists()) {
                Log.v(TAG, "copyFile() - delete input file : " + toFile.delete());
            } else {
                Log.w(TAG, "copyFile() - the input file is not existed.");
            }

            Log.d(TAG, "copyFile() - rename " + tmpFile.getName() + " to input file : "
                    + tmpFile.renameTo(toFile));

            Log.d(TAG, "copyFile() - set " + toFile.getName() + " to readable : " +
                    toFile.setReadable(true));
        }
    }

    /**
     * Reads the whole stream into memory, sized by available(), and on success replaces the shared
     * config with one holding those bytes and their count. Returns false, keeping the old config,
     * when nothing was read or an IOException occurred.
     */
    private static boolean doCopyExternalModuleParams(InputStream inputStream) {
        boolean ret = false;
        try {
            Log.v(TAG, "doCopyExternalModuleParams E");
            int length = inputStream.available();
            byte[] tuning_data = new byte[length];
            int offset = 0;
            int n;
            // Loops because one read may return fewer bytes than asked; it stops at the expected
            // length or at end of stream.
            while (offset < length
                    && (n = inputStream.read(tuning_data, offset, length - offset)) > 0) {
                offset += n;
            }
            // Trims the buffer when the stream ended early: if available() reported 4096 but only
            // 3000 bytes arrived, both the array and the length become 3000.
            if (offset < length) {
                tuning_data = Arrays.copyOf(tuning_data, offset);
                length = offset;
            }

            if (length > 0) {
                mWUndistortConfig = new WUndistortConfig();
                mWUndistortConfig.tuning_data = tuning_data;
                mWUndistortConfig.tuning_data_length = length;
                ret = true;
            }
        } catch (IOException e) {
            Log.e(TAG, "Exception: " + e);
        } finally {
            Log.v(TAG, "doCopyExternalModuleParams X");
        }
        return ret;
    }

    /**
     * 从assets中复制模型到应用files目录下的模型文件夹(distortionCorrection/)
     *
     * @param context: 上下文
     */
    public static void doCopyModel(Context context) {
        Log.v(TAG, "doCopyModel() - start");

        // Target directory is the files directory plus distortionCorrection; a failed mkdirs is
        // only logged, and the copies below then fail and are logged inside copyFile.
        String modelPath = getModelPath(context);
        File destFile = new File(modelPath);
        if (!destFile.exists()) {
            boolean mkdirs = destFile.mkdirs();
            if (!mkdirs) {
                Log.w(TAG, "doCopyModel() - mkdirs error");
            }
        }

        AssetManager am = context.getAssets();
        try {
            String[] assets = am.list(MODEL_FOLDER);
            // 遍历Assets/distortionCorrection目录
            for (String assetName : assets) {
                File modelfile = new File(modelPath + File.separator + assetName);

                try (InputStream modelIn = am.open(MODEL_FOLDER + File.separator + assetName)) {
                    // Copies an asset only when its file is missing or its size differs, using
                    // available() on the asset stream as the size; matching files are left as they
                    // are.
                    if (!modelfile.exists() || modelIn.available() != modelfile.length()) {
                        copyFile(modelIn, modelfile);
                    }
                }

            }
        } catch (IOException e) {
            // An IOException while listing or opening assets stops the remaining copies; files
            // already copied stay in place.
            e.printStackTrace();
        }
        Log.v(TAG, "doCopyModel() - end");
    }

    /**
     * Returns the config loaded by isExternalModuleParamsExisted, or null while none has been
     * loaded.
     */
    public static WUndistortConfig getExternalModuleParams() {
        return mWUndistortConfig;
    }

    private static String getModelPath(Context context) {
        String modelPath = context.getFilesDir().getPath() + File.separator + MODEL_FOLDER;
        return modelPath;
    }

    /**
     * 判断外部配置文件是否存在
     *
     * @param context 上下文
     * @return 是否存在
     */
    public static boolean isExternalModuleParamsExisted(Context context) {
        // Fast path: once a lookup has finished, its cached result is returned without touching
        // the file system.
        synchronized (mTuningDataChecked) {
            if (mTuningDataChecked.get()) {
                synchronized (mTuningDataExist) {
                    Log.v(TAG, "tuningData checked before: tuningDataExist = " + mTuningDataExist.get());
                    return mTuningDataExist.get();
                }
            }
        }

        boolean res = false;
        InputStream inputStream = null;
        try {
            // Preload directories searched in order; the first one holding an openable tuning file
            // wins.
            String[] Path = new String[]{SYSTEM_PRELOAD_FOLDER};

            for (int i = 0; i < Path.length; ++i) {
                File file = new File(Path[i] + File.separator + TUNING_FILE_NAME);
                if (file.exists()) {
                    Log.v(TAG, "External tuning file available: " + file.getAbsolutePath());
                    try {
                        inputStream = new FileInputStream(file);
                        break;
                    } catch (Exception e) {
                        Log.e(TAG, "Exception = " + e);
                    }
                }
            }

            // Falls back to the asset with the same relative path when no preload file could be
            // opened.
            if (inputStream == null) {
                try {
                    inputStream = context.getAssets().open(TUNING_FILE_NAME);
                    Log.v(TAG, "Asset tuning file available: " + TUNING_FILE_NAME);
                } catch (Exception e) {
                    Log.e(TAG, "Exception = " + e);
                }
            }

            if (inputStream == null) {
                Log.v(TAG, "No Tuning data found.");
                res = false;
            } else {
                res = doCopyExternalModuleParams(inputStream);
                if (res) {
                    Log.v(TAG, "Copy Tuning data success.");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
            e.printStackTrace();
        } finally {
            // The stream is closed here whichever source it came from, since
            // doCopyExternalModuleParams does not close it.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Recorded in finally so the lookup counts as done even after an exception, caching
            // whatever res holds, and is not repeated.
            synchronized (mTuningDataChecked) {
                mTuningDataChecked.set(true);
            }
            synchronized (mTuningDataExist) {
                mTuningDataExist.set(res);
            }
        }
        return res;
    }

    /**
     * 判断模型是否存在，assets中模型文件大小和已存在的模型文件大小一致即认为模型存在
     *
     * @param context 上下文
     * @return 模型路径或null
     */
    public static String isModelExisted(Context context) {
        AssetManager am = context.getAssets();
        String modelPath = getModelPath(context);

        try {
            // An empty asset folder leaves nothing to compare, so the model path is returned.
            String[] assets = am.list(MODEL_FOLDER);
            // 遍历Assets/distortionCorrection目录
            for (String assetName : assets) {
                File modelfile = new File(modelPath + File.separator + assetName);
                try (InputStream modelIn = am.open(MODEL_FOLDER + File.separator + assetName)) {
                    long size = modelIn.available();
                    // A missing file has length 0, so it fails this check unless the asset itself
                    // is empty.
                    if (size != modelfile.length()) {
                        return null;
                    }
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "isModelExisted() Exception: " + e);
            // Any IOException, such as an asset that cannot be opened, is treated as the model
            // being absent.
            return null;
        }
        return modelPath;
    }

}
