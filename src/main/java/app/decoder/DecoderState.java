package app.decoder;

/**
 * Stream-wide decoder state: the sampling frequency index of the stream.
 */
public class DecoderState
{
	/** Highest scalefactor band that uses prediction, per sampling frequency index (96 kHz down to 8 kHz). */
	private static final int[] MAX_PRED_SFB = { 33, 33, 38, 40, 40, 40, 41, 41, 37, 37, 37, 34 };

	private final int sampleRateIndex;

	public DecoderState(int sampleRateIndex)
	{
		this.sampleRateIndex = sampleRateIndex;
	}

	/** @throws DecodeException if the sampling frequency index is not one of the defined ones */
	public void validate()
		throws DecodeException
	{
		if (this.sampleRateIndex < 0 || this.sampleRateIndex >= MAX_PRED_SFB.length) {
			throw new DecodeException("Invalid sample rate index: " + this.sampleRateIndex);
		}
	}

	public int getMaxPredSfb()
	{
		return MAX_PRED_SFB[this.sampleRateIndex];
	}
}
