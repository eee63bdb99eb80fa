/*
 * Callback that receives one long timestamp per call.
 */
package app.burst;

public interface TimestampListener {
    void onTimestamp(long timestamp);
}
