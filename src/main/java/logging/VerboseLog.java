/*
 * Static helper that logs messages at FINEST through a java.util.logging logger, only when that
 * level is enabled.
 */
package logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class VerboseLog {
  private static final Logger logger = Logger.getLogger(VerboseLog.class.getName());

  private VerboseLog() {
  }

  public static void logFinest(String msg) {
    if (logger.isLoggable(Level.FINEST)) {
      logger.finest(msg);
    }
  }
}
