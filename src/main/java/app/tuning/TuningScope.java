/*
 * Lists the tuning scopes; the controller below reports only HMD_UI to its listeners.
 */
package app.tuning;

public enum TuningScope {
    MAIA,
    ALCYONE,
    MEROPE,
    STEROPE,
    AURA,
    HMD_UI
}
