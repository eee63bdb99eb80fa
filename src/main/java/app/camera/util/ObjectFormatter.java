/*
 * Turns capture-related values into readable log text. Arrays of MeteringRectangle or Face print
 * one element per tab-indented line inside braces. Int, float and long arrays use Arrays.toString,
 * and anything else uses its own toString.
 */
package app.camera.util;

import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;

import java.util.Arrays;

public class ObjectFormatter {
    /**
     * object must be non-null, because null fails every instanceof test and reaches toString,
     * which throws NullPointerException. An empty Face array gives "{\n}".
     */
    public static String format(Object object) {
        if (object instanceof MeteringRectangle[]) {
            StringBuilder sb = new StringBuilder();
            sb.append("{\n");
            for (MeteringRectangle entry : (MeteringRectangle[]) object) {
                // Every element line ends with a comma, the last one included.
                sb.append("\t");
                sb.append(entry.toString());
                sb.append(",\n");
            }
            sb.append("}");
            return sb.toString();
        } else if (object instanceof Face[]) {
            StringBuilder sb = new StringBuilder();
            sb.append("{\n");
            for (Face entry : (Face[]) object) {
                sb.append("\t");
                sb.append(entry.toString());
                sb.append(",\n");
            }
            sb.append("}");
            return sb.toString();
        } else if (object instanceof int[]) {
            return Arrays.toString((int[]) object);
        } else if (object instanceof float[]) {
            return Arrays.toString((float[]) object);
        } else if (object instanceof long[]) {
            return Arrays.toString((long[]) object);
        } else {
            return object.toString();
        }
    }
}
