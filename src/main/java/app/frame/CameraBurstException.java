package app.frame;

/** Thrown when a capture session call fails with an IllegalStateException. */
public class CameraBurstException extends Exception {
  /**
   * The original IllegalStateException stays available as the cause.
   */
  public CameraBurstException(Throwable exception) {
    super(exception);
  }
}
