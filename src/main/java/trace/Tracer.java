/*
 * Makes TraceSession objects without starting them; newSession, begin and create all return
 * createSession's result, so a change there reaches every one.
 */
package trace;

/**
 * Makes named {@link TraceSession}s that the caller starts.
 */
public class Tracer {

    public TraceSession createSession(String name) {
        return new TraceSession(name);
    }

    public TraceSession newSession(String name) {
        return createSession(name);
    }

    public TraceSession begin(String name) {
        return createSession(name);
    }

    public TraceSession create(String name) {
        return createSession(name);
    }
}
