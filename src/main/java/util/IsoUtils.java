package util;

/**
 * ISO values as the pro mode labels show them.
 */
public class IsoUtils {
    /** The third-stop ISO series that sensitivity labels use. */
    private static final int[] STANDARD_ISO = {50, 64, 80, 100, 125, 160, 200, 250, 320, 400, 500,
            640, 800, 1000, 1250, 1600, 2000, 2500, 3200, 4000, 5000, 6400, 8000, 10000, 12800};

    /**
     * Rounds a sensitivity reported by the camera to the nearest value of the series; a tie goes
     * to the lower one. For example, 112 gives 100 and 290 gives 320.
     */
    public static int roundIso(int iso) {
        int nearest = STANDARD_ISO[0];
        for (int value : STANDARD_ISO) {
            if (Math.abs(value - iso) < Math.abs(nearest - iso)) {
                nearest = value;
            }
        }
        return nearest;
    }
}
