package app.photo;

import barcode.BarCode;

/**
 * A found code as the info card shows it.
 */
public class BarCodeInfo {
    public final BarCode barCode;

    public BarCodeInfo(BarCode barCode) {
        this.barCode = barCode;
    }
}
