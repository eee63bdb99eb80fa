package appcore;

import android.content.Context;

import com.google.android.apps.photos.api.specialtype.ProcessingManager;

import app.tuning.MorphoTuningController;
import app.tuning.TuningController;
import app.tuning.TuningController2;
import app.tuning.TuningController3;
import logging.Log2;

/**
 * The application's startup work, run off the main thread when the process starts: the
 * processing media table is set up, which drops the thumbnails left by media that an earlier
 * process was still processing, and the tuning data starts loading (the modes and checkers that
 * need it listen to its controllers).
 */
public final class Initializer {
    private static final Log2.LogTag TAG = new Log2.LogTag("Initializer");
    private static final Initializer instance = new Initializer();

    private Initializer() {
    }

    public static Initializer getInstance() {
        return instance;
    }

    public void init(Context context) {
        ProcessingManager.getInstance();
        TuningController.getInstance().loadTuning(context,
                () -> Log2.i(TAG, "sterope tuning loaded: " + TuningController.getInstance().isLoaded()));
        TuningController2.getInstance().loadAsync(context,
                () -> Log2.i(TAG, "alcyone tuning loaded: " + TuningController2.getInstance().isLoaded()));
        TuningController3.getInstance().load(context,
                () -> Log2.i(TAG, "merope tuning loaded: " + TuningController3.getInstance().isReady()));
        MorphoTuningController.getInstance().loadTuningData(context,
                () -> Log2.i(TAG, "maia tuning loaded: " + MorphoTuningController.getInstance().isReady()));
        Log2.i(TAG, "init done for " + context.getPackageName());
    }
}
