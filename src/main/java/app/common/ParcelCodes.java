package app.common;

/**
 * Maps a parcelled index back to its 1-based code. An index below 0 gives the first code, so a
 * value read from a parcel always yields a valid code.
 */
final class ParcelCodes {
    private ParcelCodes() {
    }

    static int toCode(int index) {
        return index >= 0 ? index + 1 : 1;
    }
}
