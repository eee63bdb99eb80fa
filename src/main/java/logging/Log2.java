/*
 * Sends logging calls tagged with a LogTag to android.util.Log, using the tag's string as the
 * Android tag. Each priority has one base method (v, d, i, w, e) that calls Log directly. Every
 * other name at that priority delegates to its base, so a change to a base method reaches all of
 * its aliases.
 */
package logging;

import android.util.Log;

/**
 * The app's logging front: every call names a {@link LogTag} and goes to android.util.Log under
 * that tag. The several names of each level (d, debug, log, ...) all write at the same priority.
 */
public class Log2 {

    /**
     * The tag that a class logs under.
     */
    public static final class LogTag {
        /**
         * The text passed to android.util.Log as the tag, kept exactly as given.
         */
        private final String value;

        public LogTag(String value) {
            this.value = value;
        }

        /**
         * Every Log2 method takes its Android tag from here, so the logged tag is exactly this
         * value.
         */
        @Override
        public String toString() {
            return value;
        }
    }

    private Log2() {
    }

    public static void v(LogTag tag, String msg) {
        Log.v(tag.toString(), msg);
    }

    public static void verbose(LogTag tag, String msg) {
        v(tag, msg);
    }

    /**
     * The debug base: debug, log, l and write all end here, so they share one priority and one tag
     * filter.
     */
    public static void d(LogTag tag, String msg) {
        Log.d(tag.toString(), msg);
    }

    public static void debug(LogTag tag, String msg) {
        d(tag, msg);
    }

    public static void log(LogTag tag, String msg) {
        d(tag, msg);
    }

    public static void l(LogTag tag, String msg) {
        d(tag, msg);
    }

    public static void write(LogTag tag, String msg) {
        d(tag, msg);
    }

    public static void i(LogTag tag, String msg) {
        Log.i(tag.toString(), msg);
    }

    /**
     * With a Throwable, Log writes the exception's stack trace after msg.
     */
    public static void i(LogTag tag, String msg, Throwable tr) {
        Log.i(tag.toString(), msg, tr);
    }

    public static void info(LogTag tag, String msg) {
        i(tag, msg);
    }

    public static void notice(LogTag tag, String msg) {
        i(tag, msg);
    }

    public static void w(LogTag tag, String msg) {
        Log.w(tag.toString(), msg);
    }

    public static void w(LogTag tag, String msg, Throwable tr) {
        Log.w(tag.toString(), msg, tr);
    }

    public static void warn(LogTag tag, String msg) {
        w(tag, msg);
    }

    public static void warn(LogTag tag, String msg, Throwable tr) {
        w(tag, msg, tr);
    }

    public static void warning(LogTag tag, String msg) {
        w(tag, msg);
    }

    /**
     * Despite the name, this logs at warning priority through w, the same as warn with a
     * Throwable.
     */
    public static void warnException(LogTag tag, String msg, Throwable tr) {
        w(tag, msg, tr);
    }

    /**
     * The error base: error, and the alias methods below that take a Throwable, delegate to e or
     * to its Throwable overload.
     */
    public static void e(LogTag tag, String msg) {
        Log.e(tag.toString(), msg);
    }

    public static void e(LogTag tag, String msg, Throwable tr) {
        Log.e(tag.toString(), msg, tr);
    }

    public static void error(LogTag tag, String msg) {
        e(tag, msg);
    }

    public static void error(LogTag tag, String msg, Throwable tr) {
        e(tag, msg, tr);
    }

    public static void errorWithCause(LogTag tag, String msg, Throwable tr) {
        e(tag, msg, tr);
    }

    public static void errorWithThrowable(LogTag tag, String msg, Throwable tr) {
        e(tag, msg, tr);
    }

    public static void errorWithException(LogTag tag, String msg, Throwable tr) {
        e(tag, msg, tr);
    }

    public static void errorException(LogTag tag, String msg, Throwable tr) {
        e(tag, msg, tr);
    }

    public static void exception(LogTag tag, String msg, Throwable tr) {
        e(tag, msg, tr);
    }

    public static void logException(LogTag tag, String msg, Throwable tr) {
        e(tag, msg, tr);
    }

    /**
     * Logs msg followed by a stack trace already turned into text.
     */
    public static void errorWithTrace(LogTag tag, String msg, String trace) {
        // The trace is joined to msg with a newline as one message, so msg "failed" with trace "at
        // X" logs "failed\nat X".
        Log.e(tag.toString(), msg + "\n" + trace);
    }
}
