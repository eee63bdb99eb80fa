/*
 * Eight named processing stages; the enum carries no fields or behavior beyond its constants'
 * names and order.
 */
package app.camera.process;

public enum ProcessingStage {
    CREATE_EARLY_FILMSTRIP_PREVIEW,
    COMPRESS_AND_WRITE_TO_DISK,
    COMPRESS_JPEG_TO_XMP_AND_WRITE_TO_DISK,
    COMPRESS_BOKEH_TO_XMP_AND_WRITE_TO_DISK,
    CONVERT_TO_RGB_PREVIEW,
    CONVERT_TO_YUV_BUFFER,
    BLOCK_UNTIL_ALL_TASKS_RELEASE,
    CLOSE_ON_ALL_TASKS_RELEASE
}
