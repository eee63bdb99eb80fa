/*
 * Callback told when a tuning load finishes, with its scope.
 */
package app.tuning;

public interface TuningListener {
    public void onTuningReady(TuningScope tuningScope);
}
