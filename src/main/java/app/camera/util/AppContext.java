package app.camera.util;

import android.content.Context;

/**
 * A support class to use the {@link Context} anywhere
 * Need to set the {@link Context} when the application is started.
 */
public class AppContext {
    private static AppContext instance = null;
    private final Context context;

    private AppContext(Context context) {
        this.context = context;
    }

    /**
     * Must be called when the application is being started.
     * @param context {@link Context}
     */
    public static void init(Context context) {
        // Only the first call stores a context; later calls are ignored.
        if (instance == null) instance = new AppContext(context);
    }

    /**
     * Throws until init has run, so application start-up must come first.
     */
    public static AppContext getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Android context was not initialized.");
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }
}
