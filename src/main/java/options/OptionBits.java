/*
 * Abstract base that stores option flags in one int. Subclasses supply validMask and may override
 * validate. The int constructor and setBits both reject bits outside the mask, with code 103, and
 * then run validate. setBit and hasBit change or test bits with no check at all.
 */
package options;

import java.util.Map;

import app.text.TransformException;

public abstract class OptionBits {

    private int bits = 0;
    private Map extras = null;

    public OptionBits() {
    }

    /**
     * Runs validMask and validate during construction, so subclass overrides must not rely on the
     * subclass's own fields.
     */
    public OptionBits(int bits) throws TransformException {
        checkBits(bits);
        setBits(bits);
    }

    private void checkBits(int bits) throws TransformException {
        // Example: mask 0x1E00 and bits 0x2600 give 0x2000, so the message names 0x2000.
        int invalidBits = (~validMask() & bits);
        if (invalidBits != 0) {
            throw new TransformException("The option bit(s) 0x" + Integer.toHexString(invalidBits) + " are invalid!",
                    103);
        }
        validate(bits);
    }

    public void setBit(int bit, boolean flag) {
        // Sets or clears the given bits without any mask check or validate.
        this.bits = flag ? bit | this.bits : ~bit & this.bits;
    }

    protected boolean hasBit(int bit) {
        return (this.bits & bit) != 0;
    }

    protected abstract int validMask();

    public void setBits(int bits) throws TransformException {
        checkBits(bits);
        this.bits = bits;
    }

    public int getBits() {
        return bits;
    }

    /**
     * @Description validate bits, most of time there is no extra conditions need to be validated,
     * if there are special condition, overwrite it in sub-class
     */
    protected void validate(int bits) throws TransformException{
    }

    @Override
    public boolean equals (Object other) {
        // Compares bits only, so different subclasses that hold the same value are equal.
        return other instanceof OptionBits && getBits() == ((OptionBits) other).getBits();
    }

    @Override
    public int hashCode() {
        return getBits();
    }

    @Override
    public String toString() {
        return "0x" + Integer.toHexString(this.bits);
    }
}
