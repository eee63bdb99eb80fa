package gms.client;

/**
 * An action held until the user answers a dialog, then run once by execute().
 */
abstract class PendingAction {
    public abstract void execute();
}
