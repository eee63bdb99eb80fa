/*
 * Static helpers that each read one JSON array from an android.util.JsonReader positioned at its
 * start and return it as a boxed Java array, one helper per element type. Each helper opens the
 * array, collects elements until hasNext() is false, closes the array and copies the list into an
 * array sized to the element count, so an empty JSON array gives a zero-length array. Parse errors
 * are logged and rethrown to the caller.
 */
package app.tuning;

import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import logging.Log2;

public class TuningUtils {
    private static final Log2.LogTag log = new Log2.LogTag("TuningUtils");
    public static Double[] parseDoubleArray(JsonReader reader) throws IOException {
        @SuppressWarnings("Convert2Diamond") List<Double> doubleList = new ArrayList<>();

        try {
            reader.beginArray();
            while (reader.hasNext()) {
                // nextDouble also parses numeric strings and throws on any other token; the
                // exception is logged and rethrown.
                doubleList.add(reader.nextDouble());
            }
        } catch (Exception e) {
            Log2.e(log, "Exception when parsing parseDoubleArray: " + e);
            e.printStackTrace();
            throw e;
        } finally {
            // Runs after both success and failure; an exception thrown here replaces the one
            // rethrown above.
            reader.endArray();
        }

        Double[] dArray = new Double[doubleList.size()];
        doubleList.toArray(dArray);

        return dArray;
    }

    public static Float[] parseFloatArray(JsonReader reader) throws IOException {
        @SuppressWarnings("Convert2Diamond") List<Float> floatList = new ArrayList<>();

        try {
            reader.beginArray();
            while (reader.hasNext()) {
                // Each value is read as a double and narrowed to float, so 0.1 becomes 0.1f and
                // extra precision is lost.
                floatList.add((float) reader.nextDouble());
            }
        } catch (Exception e) {
            Log2.e(log, "Exception when parsing parseFloatArray: " + e);
            e.printStackTrace();
            throw e;
        } finally {
            reader.endArray();
        }

        Float[] fArray = new Float[floatList.size()];
        floatList.toArray(fArray);

        return fArray;
    }

    public static Integer[] parseIntArray(JsonReader reader) throws IOException {
        @SuppressWarnings("Convert2Diamond") List<Integer> intList = new ArrayList<>();

        try {
            reader.beginArray();
            while (reader.hasNext()) {
                // nextInt throws when the number has a fractional part, such as 1.5, which ends
                // the parse.
                intList.add(reader.nextInt());
            }
        } catch (Exception e) {
            Log2.e(log, "Exception when parsing parseIntArray: " + e);
            e.printStackTrace();
            throw e;
        } finally {
            reader.endArray();
        }

        Integer[] iArray = new Integer[intList.size()];
        intList.toArray(iArray);

        return iArray;
    }

    public static String[] parseStringArray(JsonReader reader) throws IOException {
        @SuppressWarnings("Convert2Diamond") List<String> strList = new ArrayList<>();

        try {
            reader.beginArray();
            while (reader.hasNext()) {
                // nextString also returns numbers as text, so [1, "a"] yields {"1", "a"}.
                strList.add(reader.nextString());
            }
        } catch (Exception e) {
            Log2.e(log, "Exception when parsing parseStringArray: " + e);
            e.printStackTrace();
            throw e;
        } finally {
            reader.endArray();
        }

        String[] sArray = new String[strList.size()];
        strList.toArray(sArray);

        return sArray;
    }

}
