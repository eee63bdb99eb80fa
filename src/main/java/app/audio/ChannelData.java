package app.audio;

/**
 * A channel pair element: the left and right channel and the M/S stereo flags.
 */
public class ChannelData
{
	private final ChannelInfo leftInfo;
	private final ChannelInfo rightInfo;
	private final boolean msMaskPresent;

	/** M/S flag per scalefactor band, counted over all window groups. */
	private final boolean[] msUsed;

	public ChannelData(ChannelInfo leftInfo, ChannelInfo rightInfo, boolean msMaskPresent, boolean[] msUsed)
	{
		this.leftInfo = leftInfo;
		this.rightInfo = rightInfo;
		this.msMaskPresent = msMaskPresent;
		this.msUsed = msUsed;
	}

	public ChannelInfo getLeftInfo()
	{
		return this.leftInfo;
	}

	public ChannelInfo getRightInfo()
	{
		return this.rightInfo;
	}

	public boolean isMsMaskPresent()
	{
		return this.msMaskPresent;
	}

	public boolean isMsUsed(int band)
	{
		return this.msUsed[band];
	}
}
