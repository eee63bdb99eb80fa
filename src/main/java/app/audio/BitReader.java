package app.audio;

/**
 * Reads bits from a byte array, most significant bit first.
 */
public class BitReader
{
	private final byte[] data;

	/** Position of the next bit to read. */
	private int position;

	public BitReader(byte[] data)
	{
		this.data = data;
	}

	/** Read a single bit (0 or 1). */
	public int readBit()
	{
		int bit = (this.data[this.position >> 3] >> (7 - (this.position & 7))) & 1;
		this.position++;
		return bit;
	}

	/** Read a single bit as a flag. */
	public boolean readBool()
	{
		return this.readBit() != 0;
	}

	/** Read {@code count} bits (at most 32) as an unsigned value, first bit highest. */
	public int readBits(int count)
	{
		int value = 0;
		for (int i = 0; i < count; i++) {
			value = (value << 1) | this.readBit();
		}
		return value;
	}
}
