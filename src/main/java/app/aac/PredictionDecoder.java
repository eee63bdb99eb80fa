package app.aac;

import org.jcodec.common.logging.Logger;

import app.audio.BitReader;
import app.audio.ChannelInfo;
import app.audio.IcsInfo;
import app.decoder.DecodeException;
import app.decoder.DecoderState;

/**
 * Decoder for prediction data.
 * <p>
 * Reads the prediction flags from the bit stream and applies backward-adaptive
 * prediction to the spectral coefficients, keeping one predictor state per coefficient.
 */
public class PredictionDecoder
{
	/** Number of predictor states. */
	private static final int MAX_PREDICTORS = 672;

	private boolean predictionEnabled;
	private int resetGroup;
	private boolean[] predictionUsed;

	/** Scale of the estimate before it is added to a coefficient (1/1024). */
	private static final float ESTIMATE_SCALE = 0.0009765625f;

	/** Alpha parameter for the tracking-based prediction coefficient estimation algorithm. */
	private static final float ALPHA = 0.90625f;

	/** Beta parameter for the tracking-based prediction coefficient estimation algorithm. */
	private static final float BETA  = 0.953125f;

	/** The per-coefficient predictor state. */
	private PredictorState[] predictors = new PredictorState[MAX_PREDICTORS];

	public PredictionDecoder() {
		this.reset();
	}

	/**
	 * Round a float to the upper 16 bits of its bit pattern, using the lowest bit
	 * of the pattern when adding the rounding offset.
	 */
	private float roundToBfloat16(float value) {
		int bits = Float.floatToIntBits(value);
		bits = bits + 0x7FFF + (bits & 1);
		bits = bits & 0xFFFF0000;
		return Float.intBitsToFloat(bits);
	}

	/**
	 * Per-coefficient predictor state.
	 */
	private static final class PredictorState
	{
		float prev1 = 0.0f;
		float prev2 = 0.0f;
		float cov0  = 0.0f;
		float cov1  = 0.0f;
		float gain  = 1.0f;
		float gain2 = 1.0f;
	}

	/**
	 * Update the predictor state for a single spectral coefficient.
	 * <ul>
	 * <li>Step 1: Estimate the coefficient value {@code est} from the stored state.</li>
	 * <li>Step 2: If {@code predictionUsed} is true, update the current coefficient by adding
	 *             the scaled estimation.</li>
	 * <li>Step 3: Update the stored state using the current coefficient value.</li>
	 * </ul>
	 *
	 * @param data           the full spectral data array being updated
	 * @param coeffIndex     the coefficient index
	 * @param predictionUsed whether the estimation is added to the coefficient
	 */
	private void updatePredictor(float[] data, int coeffIndex, boolean predictionUsed)
	{
		if (this.predictors[coeffIndex] == null) {
			this.predictors[coeffIndex] = new PredictorState();
		}
		PredictorState p = this.predictors[coeffIndex];

		float prev1    = p.gain;
		float prev2    = p.gain2;
		float last_q1  = p.prev1;
		float last_q2  = p.prev2;
		float cov0     = p.cov0;
		float cov1     = p.cov1;

		float est1;
		if (cov0 > 1.0f) {
			est1 = (BETA / cov0);
			est1 = this.roundToBfloat16(est1) * last_q1;
		}
		else {
			est1 = 0.0f;
		}

		float est2;
		if (cov1 > 1.0f) {
			est2 = (BETA / cov1);
			est2 = this.roundToBfloat16(est2) * last_q2;
		}
		else {
			est2 = 0.0f;
		}

		float est_temp = (prev1 * est1) + (prev2 * est2);
		float est = this.roundHalfUp(est_temp);

		if (predictionUsed) {
			data[coeffIndex] = data[coeffIndex] + (est * -ESTIMATE_SCALE);
		}

		float q_val = data[coeffIndex] * -1024.0f;

		float val2 = q_val - (prev1 * est1);
		p.prev2 = this.truncateMantissa(last_q2 * ALPHA + prev2 * val2);

		p.cov1 = this.truncateMantissa(cov1 * ALPHA + (prev2 * prev2 + val2 * val2) * 0.5f);

		p.prev1 = this.truncateMantissa(last_q1 * ALPHA + prev1 * q_val);

		p.cov0 = this.truncateMantissa(cov0 * ALPHA + (prev1 * prev1 + q_val * q_val) * 0.5f);

		p.gain2 = this.truncateMantissa((prev1 - est1 * q_val) * BETA);

		p.gain = this.truncateMantissa(q_val * BETA);
	}

	/** Reset all prediction tracking state for all coefficients. */
	private void reset() {
		for (int i = 0; i < predictors.length; i++){
			this.resetBand(i);
		}
	}

	private void resetBand(int coeffIndex) {
		if (this.predictors[coeffIndex] == null) {
			this.predictors[coeffIndex] = new PredictorState();
		}
		PredictorState p = this.predictors[coeffIndex];

		p.gain  = 0.0f;
		p.gain2 = 0.0f;
		p.prev1 = 0.0f;
		p.prev2 = 0.0f;

		p.cov0 = 16256.0f;
		p.cov1 = 16256.0f;
	}

	/** Resets every 30th predictor, starting at index {@code resetGroup - 1}. */
	private void resetFrom(int resetGroup) {
		int baseIdx = resetGroup -1;
		for (int i = baseIdx; i < predictors.length; i += 30) {
			this.resetBand(i);
		}
	}

	/**
	 * Round a float to the nearest value whose lower 16 bits are zero,
	 * rounding halfway cases away from zero.
	 */
	private float roundHalfUp(float value) {
		int bits = Float.floatToIntBits(value);
		bits += 0x8000;
		bits &= 0xFFFF0000;
		return Float.intBitsToFloat(bits);
	}

	/**
	 * Truncate a float to keep sign + exponent + top 7 mantissa bits (bfloat16 format),
	 * without rounding.
	 */
	private float truncateMantissa(float value) {
		int bits = Float.floatToIntBits(value);
		bits &= 0xFFFF0000;
		return Float.intBitsToFloat(bits);
	}

	/**
	 * Decode the prediction data from the bitstream.
	 * <p>
	 * Reads the reset flag, the reset group index if the flag is set, and one
	 * prediction flag per band.
	 *
	 * @param reader   the bitstream reader, positioned at the prediction data.
	 * @param maxSfb   the maximum scalefactor band for this channel.
	 * @param state    the current decoder state (to obtain the maximum prediction band).
	 * @throws DecodeException if the bitstream data is invalid.
	 */
	public void decode(BitReader reader, int maxSfb, DecoderState state)
		throws DecodeException
	{
        state.validate();
        boolean predictionPresent = reader.readBool();
        this.predictionEnabled = predictionPresent;
        if (predictionPresent) {
            this.resetGroup = reader.readBits(5);
            if (this.resetGroup == 0) {
                throw new DecodeException("Prediction reset group out of range: " + this.resetGroup);
            }
        }

        int maxPredSfb = state.getMaxPredSfb();
        // Flags are read for the smaller of the two band counts
        int numPredSfb = Math.min(maxSfb, maxPredSfb);

        this.predictionUsed = new boolean[numPredSfb];
        for (int index = 0; index < numPredSfb; index++) {
            this.predictionUsed[index] = reader.readBool();
        }

        Logger.warn("ICPrediction: maxSFB={0}, maxPredSFB={1}", new Object[]{new int[]{ maxSfb, maxPredSfb }});
	}

	/**
	 * Apply prediction to the spectral data.
	 * <p>
	 * For a long frame all predictors are reset. Otherwise every coefficient of the
	 * prediction bands updates its predictor, and the estimation is added where the
	 * band's prediction flag is set; afterwards the reset group is applied if present.
	 *
	 * @param ics          the channel data.
	 * @param spectra      the decoded spectral data of the channel.
	 * @param decoderState the current decoder state (for the maximum prediction band).
	 */
	public void predict(ChannelInfo ics, float[] spectra, DecoderState decoderState)
	{
        IcsInfo icsInfo = ics.getIcsInfo();
		if (icsInfo.isLongFrame()) {
			this.reset();
		}
		else {
			int[] swbOffsets = icsInfo.getSwbOffsets();
			int numPredSfb = Math.min(decoderState.getMaxPredSfb(), icsInfo.getMaxSfb());
			numPredSfb = Math.min(numPredSfb, Math.min(this.predictionUsed.length, swbOffsets.length - 1));
			int coeffLimit = Math.min(spectra.length, this.predictors.length);

			for (int sfb = 0; sfb < numPredSfb; sfb++) {
				int groupStartOffset = Math.max(swbOffsets[sfb], 0);
				int groupEndOffset   = Math.min(swbOffsets[sfb + 1], coeffLimit);
				for (int coeff = groupStartOffset; coeff < groupEndOffset; coeff++) {

					boolean used = this.predictionUsed[sfb];
					this.updatePredictor(spectra, coeff, used);
				}
			}

			if (this.predictionEnabled) {
				int resetGroup = this.resetGroup;
				this.resetFrom(resetGroup);
			}
		}
	}
}
