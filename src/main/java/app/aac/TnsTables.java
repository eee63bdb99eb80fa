package app.aac;

/**
 * Coefficient tables for Temporal Noise Shaping (TNS) decoding.
 */
interface TnsTables
{
	/** 4-entry table, selected by index 2. */
	float[] sine4 = new float[] {
		 0.0f,
		-0.43388373f,
		 0.6427876f,
		 0.34202015f
	};

	/** 8-entry table, selected by index 0. */
	float[] sine8 = new float[] {
		 0.0f,
		-0.43388373f,
		-0.7818315f,
		-0.9749279f,
		 0.9848077f,
		 0.8660254f,
		 0.6427876f,
		 0.34202015f
	};

	/** 8-entry table, selected by index 3. */
	float[] cosine8 = new float[] {
		 0.0f,
		-0.2079117f,
		-0.40673664f,
		-0.58778524f,
		 0.6736956f,
		 0.52643216f,
		 0.36124167f,
		 0.18374951f
	};

	/** 16-entry table, selected by index 1. */
	float[] sine16 = new float[] {
		 0.0f,
		-0.2079117f,
		-0.40673664f,
		-0.58778524f,
		-0.7431448f,
		-0.8660254f,
		-0.95105654f,
		-0.9945219f,
		 0.99573416f,
		 0.9618256f,
		 0.8951633f,
		 0.7980172f,
		 0.6736956f,
		 0.52643216f,
		 0.36124167f,
		 0.18374951f
	};

	/**
	 * Coefficient table selector, indexed by twice the compression bit plus the
	 * coefficient resolution bit.
	 */
	float[][] coefTables = new float[][] {
		sine8,
		sine16,
		sine4,
		cosine8,
	};
}
