package app.audio;

/**
 * Decoded side information of one channel: its {@code ics_info()} and, per scalefactor band
 * (counted over all window groups), the section codebook, the end band of its section and the scale factor.
 */
public class ChannelInfo
{
	private final IcsInfo icsInfo;
	private final int[] codebooks;
	private final int[] sectionEnds;
	private final float[] scaleFactors;

	public ChannelInfo(IcsInfo icsInfo, int[] codebooks, int[] sectionEnds, float[] scaleFactors)
	{
		this.icsInfo = icsInfo;
		this.codebooks = codebooks;
		this.sectionEnds = sectionEnds;
		this.scaleFactors = scaleFactors;
	}

	public IcsInfo getIcsInfo()
	{
		return this.icsInfo;
	}

	public int[] getCodebooks()
	{
		return this.codebooks;
	}

	public int[] getSectionEnds()
	{
		return this.sectionEnds;
	}

	public float[] getScaleFactors()
	{
		return this.scaleFactors;
	}
}
