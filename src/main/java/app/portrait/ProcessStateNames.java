/*
 * Turns a numeric processor state into a label, mapping 1 through 7 to fixed names and any other
 * value to UNKNOWN with the number.
 */
package app.portrait;

public class ProcessStateNames {
    public static String nameOf(int state) {
        return (state == 1) ? "INIT_PROCESSOR" :
                (state == 2) ? "RELEASE_PROCESSOR" :
                        (state == 3) ? "START_PROCESSOR" :
                                (state == 4) ? "READY_FOR_IMAGE" :
                                        (state == 5) ? "ABORT_PROCESSOR" :
                                                (state == 6) ? "INPUT_IMAGE" :
                                                        (state == 7) ? "PROCESS_RESULT_IMAGE" :
                                                                "UNKNOWN(" + state + ")";
    }
}
