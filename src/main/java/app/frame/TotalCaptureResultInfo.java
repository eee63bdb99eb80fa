package app.frame;

/**
 * Interface for {@link android.hardware.camera2.TotalCaptureResult}.
 *
 * @see TotalCaptureResultImpl
 */
public interface TotalCaptureResultInfo extends CaptureResultInfo {}
