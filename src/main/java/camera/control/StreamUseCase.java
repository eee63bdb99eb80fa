/*
 * Lists eight stream uses, from preview and video output to raw capture.
 */
package camera.control;

public enum StreamUseCase {
    PREVIEW_TEXTURE,
    PREVIEW_IMAGE_READER,
    VIDEO_OUTPUT,
    SINGLE_CAPTURE,
    LOGICAL_MAIN_CAPTURE,
    LOGICAL_AUX_CAPTURE,
    BURST_CAPTURE,
    RAW_CAPTURE
}
