package app.aac;

import app.audio.ChannelData;
import app.audio.ChannelInfo;
import app.audio.IcsInfo;

/**
 * Intensity Stereo (IS) decoding.
 */
public final class IntensityStereo
{
	/**
	 * Apply Intensity Stereo (IS) scaling to the right channel.
	 * Bands coded with codebook 15 copy the left channel with its sign, bands coded with
	 * codebook 14 with inverted sign; a set M/S flag inverts the sign once more.
	 */
	public static void apply(ChannelData pair, float[] leftSpec, float[] rightSpec)
	{
        ChannelInfo rightInfo = pair.getRightInfo();
        IcsInfo ics = rightInfo.getIcsInfo();
        int[] swbOffsets = ics.getSwbOffsets();
        int numWindowGroups = ics.getWindowGroupCount();
        int numBandsPerGroup = Math.min(ics.getMaxSfb(), swbOffsets.length - 1);
		int swbGlobal = 0;
		int winOffset = 0;
		int[] rightCodebooks = rightInfo.getCodebooks();
		int[] rightBandEnds = rightInfo.getSectionEnds();
		float[] rightScaleFactors = rightInfo.getScaleFactors();

		for (int group = 0; group < numWindowGroups; group++) {
			int band = 0;
			while (band < numBandsPerGroup) {
				int codebook = rightCodebooks[swbGlobal];
				if (codebook != 15 && codebook != 14) {
					// Skip the whole section
					int sectionEnd = rightBandEnds[swbGlobal];
					swbGlobal += sectionEnd - band;
					band = sectionEnd;
				} else {
					int sectionEnd = Math.min(rightBandEnds[swbGlobal], numBandsPerGroup);
					while (band < sectionEnd) {
						int cb = rightCodebooks[swbGlobal];
						int polarity = (cb == 15) ? 1 : -1;

						if (pair.isMsMaskPresent()) {
							int msPolarity = pair.isMsUsed(swbGlobal) ? -1 : 1;
							polarity *= msPolarity;
						}

						float scale = polarity * rightScaleFactors[swbGlobal];

						for (int win = 0; win < ics.getWindowGroupLength(group); win++) {
							int base = win * 128 + winOffset + swbOffsets[band];
							int width = Math.min(swbOffsets[band + 1] - swbOffsets[band],
								Math.min(leftSpec.length, rightSpec.length) - base);
							for (int i = 0; i < width; i++) {
								rightSpec[base + i] = leftSpec[base + i] * scale;
							}
						}
                        band++;
                        swbGlobal++;
					}
				}
			}
			winOffset += ics.getWindowGroupLength(group) * 128;
		}
	}
}
