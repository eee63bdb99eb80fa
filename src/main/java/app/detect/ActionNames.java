/*
 * Maps the action codes 1 to 5 to their names, and any other code to a fallback name; for example,
 * 9 gives "UNKNOWN(9)".
 */
package app.detect;

/**
 * Names of the ImageDetector actions, for logs.
 */
final class ActionNames {
    private ActionNames() {
    }

    static String name(int action) {
        switch (action) {
            case 1:
                return "INIT_DETECTOR";
            case 2:
                return "RELEASE_DETECTOR";
            case 3:
                return "START_DETECTOR";
            case 4:
                return "STOP_DETECTOR";
            case 5:
                return "INPUT_IMAGE";
            default:
                return "UNKNOWN(" + action + ")";
        }
    }
}
