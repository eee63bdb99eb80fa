package app.aac;

import app.audio.BitReader;
import app.audio.ChannelInfo;
import app.audio.IcsInfo;
import app.decoder.DecodeException;
import app.decoder.DecoderState;

/**
 * Decoder for Temporal Noise Shaping (TNS) data.
 */
public class TnsDecoder
	implements TnsTables
{
	/** Number of TNS filters per window. */
	private int[] filterCounts;

	/** Start value read for each filter. */
	private int[][] filterStarts;

	/** Direction flag of each filter. */
	private boolean[][] filterDirections;

	/** Filter order (number of TNS coefficients) for each filter. */
	private int[][] filterOrders;

	/** TNS coefficients for each filter, taken from the coefficient tables. */
	private float[][][] filterCoefs;

	/** Bit widths for reading long frame TNS data (filter count, start, order). */
	private static final int[] LONG_WIDTHS  = { 1, 4, 3 };

	/** Bit widths for reading other TNS data (filter count, start, order). */
	private static final int[] SHORT_WIDTHS = { 2, 6, 5 };

	/**
	 * Create a TNS decoder instance.
	 */
	public TnsDecoder()
	{
		this.filterCounts     = new int[8];
		this.filterStarts     = new int[8][4];
		this.filterDirections = new boolean[8][4];
		this.filterOrders     = new int[8][4];
		this.filterCoefs      = new float[8][4][20];
	}

	/**
	 * Decode TNS (Temporal Noise Shaping) data from the bit stream.
	 *
	 * @param reader the bit stream reader, positioned at the start of the TNS field
	 * @param ics the {@code ics_info()} element
	 * @throws DecodeException if a filter order is greater than 20
	 */
	public void decode(BitReader reader, IcsInfo ics)
		throws DecodeException
	{
		int numWindows = ics.getWindowCount();
		boolean longFrame = ics.isLongFrame();
		int[] widths = longFrame ? LONG_WIDTHS : SHORT_WIDTHS;

		for (int w = 0; w < numWindows; w++) {
			this.filterCounts[w] = reader.readBits(widths[0]);

			if (this.filterCounts[w] != 0) {
				int coefRes =  reader.readBit();

				for (int f = 0; f < this.filterCounts[w]; f++) {
					this.filterStarts[w][f] = reader.readBits(widths[1]);

					this.filterOrders[w][f] = reader.readBits(widths[2]);
					if (this.filterOrders[w][f] > 20) {
						throw new DecodeException("TNS filter out of range: " + this.filterOrders[w][f]);
					}

					if (this.filterOrders[w][f] != 0) {
						this.filterDirections[w][f] = reader.readBool();

						int compress = reader.readBit();
						int coefLen = coefRes + 3 - compress;
						int table   = compress * 2 + coefRes;

						for (int i = 0; i < this.filterOrders[w][f]; i++) {
							this.filterCoefs[w][f][i] = coefTables[table][reader.readBits(coefLen)];
						}
					}

				}

			}


		}
	}


	/**
	 * Apply TNS (Temporal Noise Shaping) filtering to the spectral coefficients.
	 * The spectral data is currently left unchanged.
	 */
	public void applyFilter(ChannelInfo ch, float[] spec, DecoderState state, boolean fb)
	{

	}
}
