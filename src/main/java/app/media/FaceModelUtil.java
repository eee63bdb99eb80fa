package app.media;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The face detection and eye blink models: shipped in the assets folder face_model and copied to
 * the app's files folder, where the engines read them.
 */
public class FaceModelUtil {
    private static final String TAG = "FaceModelUtil";
    private static final String MODEL_FOLDER = "face_model";
    /** The face detection model; the folder counts as loaded once this file is there. */
    private static final String FACE_MODEL = "FD_J_o_v1.tl";

    public static String getModelPath(Context context) {
        return context.getFilesDir().getPath() + File.separator + MODEL_FOLDER;
    }

    public static boolean modelExists(Context context) {
        return new File(getModelPath(context), FACE_MODEL).isFile();
    }

    /** Copies every model file of the assets folder that is missing or differs in size. */
    public void load(Context context) {
        File modelDir = new File(getModelPath(context));
        if (!modelDir.exists() && !modelDir.mkdirs()) {
            Log.w(TAG, "load() - mkdirs error: " + modelDir);
            return;
        }
        AssetManager assets = context.getAssets();
        try {
            String[] names = assets.list(MODEL_FOLDER);
            if (names == null) {
                return;
            }
            for (String name : names) {
                File modelFile = new File(modelDir, name);
                try (InputStream in = assets.open(MODEL_FOLDER + File.separator + name)) {
                    if (!modelFile.exists() || in.available() != modelFile.length()) {
                        try (OutputStream out = new FileOutputStream(modelFile)) {
                            byte[] buffer = new byte[8192];
                            int read;
                            while ((read = in.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "load() - copy model error: " + e);
        }
    }
}
