/*
 * Option set whose allowed bits are 0x1E00. The builder methods switch groups of those bits, and
 * toStructOptions rebuilds the same bit value as a StructOptions.
 */
package options;

import app.text.TransformException;

public final class CompactOptions extends OptionBits {
    public CompactOptions() {}

    public CompactOptions(int options) throws TransformException{
        super(options);
    }

    @Override
    protected int validMask() {
        return 0x1E00;
    }

    public CompactOptions withBitsLow(boolean enabled) {
        setBit(0x600, enabled);
        return this;
    }

    /**
     * Bits lying only within 0x1E00 pass the StructOptions mask, and they include neither 0x100
     * nor 0x02, so its exclusivity checks pass too.
     */
    public StructOptions toStructOptions() throws TransformException {
        return new StructOptions(getBits());
    }

    public CompactOptions withBitsHigh(boolean enabled) {
        setBit(0x1E00, enabled);
        return this;
    }
}
