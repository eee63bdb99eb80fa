/*
 * Pairs a main and an auxiliary distortion coefficient table and renders both as text.
 */
package coef;

import java.util.Arrays;

public class DistortionCoef {

    public final boolean available;
    public final Float[] mainTable;
    public final Float[] auxTable;

    public DistortionCoef(Float[] mainTable, Float[] auxTable) {
        // Availability requires both tables to be non-null; either may still be null, and toString
        // prints null for it.
        this.available = (mainTable != null && auxTable != null);
        this.mainTable = mainTable;
        this.auxTable = auxTable;
    }

    @Override
    public String toString() {
        return "DistortionCoef {available: " + available +
                ", mainDistortionCoefTable: " + (mainTable != null ? Arrays.toString(mainTable) : null) +
                ", auxDistortionCoefTable: " + (auxTable != null ? Arrays.toString(auxTable) : null) + "}";
    }
}
