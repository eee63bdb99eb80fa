/*
 * Rounds a value up to the next multiple of alignment, e.g. 10 aligned to 4 gives 12.
 */
package app.camera.util;

public class AlignmentUtil {

	public static int alignUp(int value, int alignment) {
		return (int) (Math.ceil((float) value / alignment) * alignment);
	}
}
