/*
 * Holds one stateless factory whose loggers each write through Log2 under the tag they were
 * created with.
 */
package logging;

/**
 * The app-wide {@link LogWriter.LoggerFactory}: each logger writes through {@link Log2}.
 */
public final class LogFactory {
    /**
     * Both getters return this same instance.
     */
    private static final LogWriter.LoggerFactory DEFAULT = new LogWriter.LoggerFactory() {
        @Override
        public LogWriter create(Log2.LogTag tag) {
            return new LogWriter(tag);
        }
    };

    private LogFactory() {
    }

    public static LogWriter.LoggerFactory getDefault() {
        return DEFAULT;
    }

    public static LogWriter.LoggerFactory instance() {
        return DEFAULT;
    }
}
