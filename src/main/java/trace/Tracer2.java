package trace;

/**
 * The app's tracer: hands out the {@link Tracer} and starts named {@link TraceSession}s.
 */
public final class Tracer2 {
    private static final Tracer2 instance = new Tracer2();

    private final Tracer tracer = new Tracer();

    private Tracer2() {
    }

    public static Tracer2 getInstance() {
        return instance;
    }

    public Tracer getTracer() {
        return tracer;
    }

    /**
     * A session without a name yet; the caller names and starts it.
     */
    public TraceSession newTrace() {
        return tracer.createSession(null);
    }

    public TraceSession startTrace(String name) {
        return tracer.createSession(name).start();
    }

    public TraceSession startSession(String name) {
        return startTrace(name);
    }

    public TraceSession begin(String name) {
        return startTrace(name);
    }

    public TraceSession start(String name) {
        return startTrace(name);
    }

    /**
     * A named session that the caller starts.
     */
    public TraceSession createSession(String name) {
        return tracer.createSession(name);
    }
}
