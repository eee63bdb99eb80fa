/*
 * Turns an exposure adjustment given in stops into a new ISO, post-raw sensitivity boost and
 * exposure time for a manual capture. A negative adjustment is spent in rounds of at most one stop
 * each, lowering the boost first, then ISO, then exposure time. A positive adjustment runs the
 * other way: exposure time first, then ISO, then boost. Each factor is scaled by two to the power
 * of the stop taken and changes only while the result stays inside its limit. The loop ends when
 * the adjustment is used up or a round moves nothing, and the input EVInfo is only read while a
 * new one is returned.
 */
package app.camera.util;

import android.util.Range;

import logging.Log2;

public class EVInfoUtils {
  private static final Log2.LogTag logger = new Log2.LogTag("EVInfoUtils");

  /**
   * A maxBoost or maxExpTime of -1 means no cap beyond the given ranges. Any part of ev_adjust
   * that could not be applied is only logged, not returned to the caller.
   */
  public static EVInfo configureManualEVForCapture(float ev_adjust, EVInfo evInfo,
                                                   Range<Integer> isoRange,
                                                   Range<Integer> sensitivityBoost, int maxBoost,
                                                   Range<Long> exposureRange, long maxExpTime) {

    Log2.debug(logger, "configureManualEVForCapture { ev_adjust = " + ev_adjust + ", Current EVInfo = " + evInfo.toString() + " }");

    // Working copies that each round scales, so the values stack across rounds.
    int targetISO = evInfo.iso;
    int targetPostRawSensitivityBoost = evInfo.postRawSensitivityBoost;
    long targetExpTime = evInfo.exposureTime;

    if (ev_adjust < 0) {
      while (ev_adjust < 0) {
        float adjExpTime, adjISO, adjPostRawSensitivityBoost;
        boolean darker = false;
        // Limits one round to at most one stop down, so an ev_adjust of -2.5 is spent as -1, -1,
        // then -0.5.
        adjPostRawSensitivityBoost = Math.max(ev_adjust, -1f);
        if (adjPostRawSensitivityBoost < 0) {
          // The int cast truncates, so a boost of 150 at -0.5 stops gives 106.
          int pendingSensitivityBoost =
              (int) (targetPostRawSensitivityBoost * Math.pow(2, adjPostRawSensitivityBoost));

          // Clamps to the range floor and recomputes the stop actually taken. For example, a boost
          // of 150 with a floor of 100 gives log2(100/150), about -0.585. When the boost already
          // sits at the floor the offset is 0, so the next check fails.
          if (pendingSensitivityBoost < sensitivityBoost.getLower()) {
            final int sensitivityBoostMin = sensitivityBoost.getLower();
            pendingSensitivityBoost = sensitivityBoostMin;
            adjPostRawSensitivityBoost =
                (float) log2((float) sensitivityBoostMin / targetPostRawSensitivityBoost);
            Log2.debug(logger, String.format("Min ISO Boost reached, adjust adjPostRawSensitivityBoost to %d, offset = %f",
                sensitivityBoostMin, adjPostRawSensitivityBoost));
          }

          if (adjPostRawSensitivityBoost < 0 &&
              pendingSensitivityBoost >= sensitivityBoost.getLower()) {
            targetPostRawSensitivityBoost = pendingSensitivityBoost;
            ev_adjust -= adjPostRawSensitivityBoost;
            darker = true;
            // Keep lowering the boost alone while EV still has to go down.
            if (ev_adjust < 0) {
              // Skips the ISO and exposure steps for this round, so ISO only moves once the boost
              // can go no lower.
              continue;
            }
          } else {
            Log2.debug(logger, String.format("Min ISO Boost reached, targetPostRawSensitivityBoost = %d", targetPostRawSensitivityBoost));
          }
        }

        // ISO is not clamped. If the halved value drops below the floor, ISO stays put, so ISO 100
        // with a floor of 100 ignores a -1 step.
        adjISO = Math.max(ev_adjust, -1f);
        if (adjISO < 0) {
          final int pendingISO =
              (int) (targetISO * Math.pow(2, adjISO));
          if (pendingISO >= isoRange.getLower()) {
            targetISO = pendingISO;
            ev_adjust -= adjISO;
            darker = true;
          } else {
            Log2.debug(logger, String.format("Min ISO reached, targetISO = %d", targetISO));
          }
        }

        // Same rule as ISO: a step that would go under the shortest allowed time is skipped, not
        // shortened.
        adjExpTime = Math.max(ev_adjust, -1f);
        if (adjExpTime < 0) {
          final long pendingExpTime =
              (long) (targetExpTime * Math.pow(2, adjExpTime));
          if (pendingExpTime >= exposureRange.getLower()) {
            targetExpTime = pendingExpTime;
            ev_adjust -= adjExpTime;
            darker = true;
          } else {
            Log2.debug(logger, String.format("Min Exposure Time reached, targetExpTime = %d", targetExpTime));
          }
        }

        // Without this break, a round that moves nothing would loop forever while ev_adjust stays
        // negative.
        if (!darker) {
          Log2.error(logger, "Unable to reduce EV futher, targetISO = " + targetISO + ", targetExpTime = " + targetExpTime + ", ev_adjust remaining = " + ev_adjust);
          break;
        }
      }
    } else if (ev_adjust > 0) {
      while (ev_adjust > 0) {
        float adjExpTime, adjISO, adjPostRawSensitivityBoost;
        boolean lighter = false;
        // Brightening starts with exposure time, the reverse of the darkening order.
        adjExpTime = Math.min(ev_adjust, 1f);
        if (adjExpTime > 0) {
          final long pendingExpTime =
              (long) ((double) targetExpTime * Math.pow(2, adjExpTime));
          long pendingBurstShutterSpeed = pendingExpTime;
          // The cap trims the stop to what fits. With a target of 20 ms, a cap of 33 ms and a full
          // stop (40 ms), the offset becomes log2(33/20), about 0.72, and the time becomes 33 ms.
          if (maxExpTime != -1 && pendingExpTime > maxExpTime) {
            adjExpTime = (float) log2((float)maxExpTime / (float) targetExpTime);
            pendingBurstShutterSpeed = maxExpTime;
            Log2.debug(logger, String.format("Max Exposure Time reached, adjust adjExpTime to %d, offset = %f",
                        pendingBurstShutterSpeed, adjExpTime));
          }

          if (adjExpTime > 0 && pendingBurstShutterSpeed <= exposureRange.getUpper()) {
            targetExpTime = pendingBurstShutterSpeed;
            ev_adjust -= adjExpTime;
            lighter = true;
            // Keep raising the exposure time alone while it stays under the cap.
            if(maxExpTime != -1 && targetExpTime < maxExpTime) {
              if(ev_adjust > 0) {
                continue;
              }
            }
          }
        }

        // ISO uses whatever exposure left of ev_adjust, again at most one stop. A step past the
        // ceiling is skipped whole.
        adjISO = Math.min(ev_adjust, 1f);
        if (adjISO > 0) {
          final int pendingISO =
              (int) ((double)targetISO * Math.pow(2, adjISO));

          if (pendingISO <= isoRange.getUpper()) {
            targetISO = pendingISO;
            ev_adjust -= adjISO;
            lighter = true;
          } else {
            Log2.debug(logger, String.format("Max ISO reached, targetISO = %d", targetISO));
          }
        }

        adjPostRawSensitivityBoost = Math.min(ev_adjust, 1f);
        if (adjPostRawSensitivityBoost > 0) {
          final int pendingSensitivityBoost =
              (int) ((double)targetPostRawSensitivityBoost * Math.pow(2, adjPostRawSensitivityBoost));

          // The boost ceiling is the smaller of maxBoost and the range top, or just the range top
          // when maxBoost is -1.
          int sensitivityBoostMax = maxBoost == -1 ? sensitivityBoost.getUpper() : Math.min(maxBoost, sensitivityBoost.getUpper());
          if (pendingSensitivityBoost <= sensitivityBoostMax) {
            targetPostRawSensitivityBoost = pendingSensitivityBoost;
            ev_adjust -= adjPostRawSensitivityBoost;
            lighter = true;
          } else {
            Log2.debug(logger, String.format("Max ISO Boost reached, targetPostRawSensitivityBoost = %d", targetPostRawSensitivityBoost));
          }
        }

        // A round where exposure, ISO and boost all hit their limits ends the loop with the
        // remainder unapplied.
        if (!lighter) {
          Log2.error(logger, "Unable to increase EV futher, targetISO = " + targetISO + ", targetExpTime = " + targetExpTime + ", ev_adjust remaining = " + ev_adjust);
          break;
        }
      }
    }

    EVInfo newEVInfo = new EVInfo(targetISO, targetPostRawSensitivityBoost, targetExpTime);

    Log2.debug(logger, "configureManualEVForCapture { ev_adjust = " + ev_adjust + ", Target EVInfo = " + newEVInfo.toString() + " }");

    return newEVInfo;
  }

  /**
   * Callers pass a new-to-current ratio, so the result is the stops taken. For example, 0.5 gives
   * -1.
   */
  private static double log2(final Float diff) {
    return diff != null ? Math.log(diff) / Math.log(2) : 0;
  }

}
