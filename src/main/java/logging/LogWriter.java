package logging;

/**
 * A logger bound to one {@link Log2.LogTag}, handed out by a {@link LoggerFactory}.
 */
public class LogWriter {

    /**
     * Makes the logger of a tag.
     */
    public interface LoggerFactory {
        LogWriter create(Log2.LogTag tag);
    }

    private final Log2.LogTag tag;

    public LogWriter(Log2.LogTag tag) {
        this.tag = tag;
    }

    public void debug(String msg) {
        Log2.d(tag, msg);
    }

    public void write(String msg) {
        Log2.d(tag, msg);
    }

    public void i(String msg) {
        Log2.i(tag, msg);
    }

    public void info(String msg) {
        Log2.i(tag, msg);
    }

    public void warn(String msg) {
        Log2.w(tag, msg);
    }
}
