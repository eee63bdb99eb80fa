package app.audio;

/**
 * The {@code ics_info()} element of a channel: window layout and scalefactor bands.
 */
public class IcsInfo
{
	private final int maxSfb;
	private final int[] swbOffsets;
	private final int[] windowGroupLengths;

	/**
	 * @param maxSfb             number of transmitted scalefactor bands
	 * @param swbOffsets         start of each scalefactor band within a window, plus the window end
	 * @param windowGroupLengths number of windows in each window group (one group of one window for a long frame)
	 */
	public IcsInfo(int maxSfb, int[] swbOffsets, int[] windowGroupLengths)
	{
		this.maxSfb = maxSfb;
		this.swbOffsets = swbOffsets;
		this.windowGroupLengths = windowGroupLengths;
	}

	public int getMaxSfb()
	{
		return this.maxSfb;
	}

	public int[] getSwbOffsets()
	{
		return this.swbOffsets;
	}

	public int getWindowGroupCount()
	{
		return this.windowGroupLengths.length;
	}

	public int getWindowGroupLength(int group)
	{
		return this.windowGroupLengths[group];
	}

	/** Total number of windows: 1 for a long frame, 8 for eight short windows. */
	public int getWindowCount()
	{
		int count = 0;
		for (int length : this.windowGroupLengths) {
			count += length;
		}
		return count;
	}

	public boolean isLongFrame()
	{
		return this.getWindowCount() == 1;
	}
}
