package logging;

import android.util.Log;

/**
 * Logs a step of a traced method: the tag, the method name and what happened there.
 */
public final class TraceLogger {
    private TraceLogger() {
    }

    public static void log(String tag, String method, String msg) {
        Log.d(tag, method + " " + msg);
    }
}
