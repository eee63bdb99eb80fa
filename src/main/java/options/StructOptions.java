/*
 * Option set allowing the bits in 0x80001FF2. It rejects 0x100 together with 0x200, and 0x02
 * together with either of them. The builders and queries each work on one flag bit, and
 * isStructOrArray tests 0x100 or 0x200.
 */
package options;

import app.text.TransformException;

public final class StructOptions extends OptionBits {
    public StructOptions() {}

    public StructOptions(int options) throws TransformException {
        super(options);
    }

    @Override
    protected int validMask() {
        return 0x80001FF2;
    }

    @Override
    public void validate(int bits) throws TransformException {
        // Example: 0x300 fails here. 0x202 passes this check, then fails the next one because 0x02
        // is set and 0x202 & 0x300 is 0x200.
        if ((bits & 0x100) > 0 && (bits & 0x200) > 0) {
            throw new TransformException("IsStruct and IsArray options are mutually exclusive",
                    103);
        } else if ((bits & 0x02) > 0 && (bits & 0x300) > 0) {
            throw new TransformException("Structs and arrays can't have \"value\" options",
                    103);
        }
    }
 
    /**
     * These builders go through setBit, which runs neither the mask check nor validate.
     */
    public StructOptions withStructFlag(boolean val) {
        setBit(0x200, val);
        return this;
    }

    public boolean hasValueFlag() {
        return hasBit(0x400);
    }

    public StructOptions withValueFlag(boolean val) {
        setBit(0x400, val);
        return this;
    }

    public StructOptions withArrayFlag(boolean val) {
        setBit(0x800, val);
        return this;
    }

    public boolean hasArrayFlag() {
        return hasBit(0x800);
    }

    public boolean hasPointerFlag() {
        return hasBit(0x1000);
    }

    public boolean isStructOrArray() {
        // True when 0x100, 0x200 or both are set.
        return (getBits() & 0x300) > 0;
    }
 }
