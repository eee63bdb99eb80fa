package scan;

import barcode.BarCode;

/**
 * Hears a tap on a code found in the preview.
 */
public interface BarCodeClickListener {
    void onBarCodeClick(BarCode barCode);
}
