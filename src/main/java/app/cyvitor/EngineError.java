package app.cyvitor;

/**
 * Errors of the recording engines; code is what the ErrorCallback is told.
 */
public enum EngineError {
    ERROR_NONE(0),
    ERROR_FORMAT_CHANGE_TWICE(1),
    ERROR_OUTPUT_BUFFER_MISSING(2),
    ERROR_MUXER_START_FAIL(3),
    ERROR_MUXER_STOP_FAIL(4),
    ERROR_AUDIO_START_FAIL(5),
    ERROR_READ_AUDIO_FAIL(6),
    ERROR_NO_FRAME(7),
    ERROR_MULTIPLE_MUXER_INIT_FAIL(8),
    ERROR_MULTIPLE_MUXER_START_FAIL(9),
    ERROR_FINAL_WRAPPER_NOT_AVAILABLE(10),
    ERROR_CLONE_FINAL_VIDEO(11);

    public final int code;

    EngineError(int code) {
        this.code = code;
    }
}
