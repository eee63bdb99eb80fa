package app.aac;

import app.audio.ChannelData;
import app.audio.ChannelInfo;
import app.audio.IcsInfo;

/**
 * Mid/Side (MS) stereo decoding.
 * Reconstructs Left and Right spectral coefficients from the Mid (Left) and Side (Right) channels.
 */
public final class MidSideStereo
{
	/**
	 * Apply Mid/Side stereo reconstruction (M/S) to the channel pair:
	 * L = M + S, R = M - S.
	 * A band is processed if its M/S flag is set and both channels use a codebook below 13.
	 */
	public static void apply(ChannelData pair, float[] leftSpec, float[] rightSpec)
	{
        ChannelInfo leftInfo = pair.getLeftInfo();
        IcsInfo ics = leftInfo.getIcsInfo();
        int[] swbOffsets = ics.getSwbOffsets();
        int numWindowGroups = ics.getWindowGroupCount();
        int numBandsPerGroup = Math.min(ics.getMaxSfb(), swbOffsets.length - 1);
		int swbGlobal = 0;
		int winOffset = 0;
		int[] leftCodebooks = leftInfo.getCodebooks();
		int[] rightCodebooks = pair.getRightInfo().getCodebooks();

		for (int group = 0; group < numWindowGroups; group++) {
			for (int band = 0; band < numBandsPerGroup; band++, swbGlobal++) {
				if (pair.isMsUsed(swbGlobal) && leftCodebooks[swbGlobal] < 13 && rightCodebooks[swbGlobal] < 13) {
					for (int win = 0; win < ics.getWindowGroupLength(group); win++) {
						int base = win * 128 + winOffset + swbOffsets[band];
						int width = Math.min(swbOffsets[band + 1] - swbOffsets[band],
							Math.min(leftSpec.length, rightSpec.length) - base);
						for (int i = 0; i < width; i++) {
							float m = leftSpec[base + i];
							float s = rightSpec[base + i];
							leftSpec[base + i] = m + s;
							rightSpec[base + i] = m - s;
						}
					}
				}
			}
			winOffset += ics.getWindowGroupLength(group) * 128;
		}
	}
}
