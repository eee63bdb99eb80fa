package app.burst;

/**
 * Receives the recorder's audio amplitude in dB while a recording runs.
 */
public interface IntListener {
    void onAmplitudeChanged(int amplitudeDb);
}
