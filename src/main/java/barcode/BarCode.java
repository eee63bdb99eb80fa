package barcode;

import android.graphics.RectF;

import app.barcode.result.ParsedResult;

/**
 * One code found in a frame: its decoded content and where it lies. bounds is in detection
 * coordinates; screenBounds and labelBounds are the frame and label last drawn for it on screen,
 * kept for hit tests.
 */
public class BarCode {
    public ParsedResult parsed;
    public String text;
    /**
     * Display type used instead of the decoded one, or -1 for none.
     */
    public int typeOverride = -1;
    public RectF bounds;
    public float rotation;
    public RectF screenBounds;
    public RectF labelBounds;
}
