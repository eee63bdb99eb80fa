/*
 * Loads the native libraries for a camera processing mode, either by absolute path from a fixed
 * app files directory or by name from the system library path. loadForType builds the list for a
 * mode constant and passes it to loadLibraries. loadLibraries tries loadLibraryList first with the
 * static useExpansion setting and, if that fails, with its opposite. In the path-based pass, every
 * non-system library file is checked before anything is loaded.
 */
package app.arcsoft;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ArcsoftLibraryLoader {

    private static String LOG_TAG = "ArcsoftLibraryLoader";
    /**
     * Ends with a slash because file paths are built by plain concatenation with "lib", the item
     * name and ".so".
     */
    private static String libraryDir = "/data/data/com.example.app.camera/files/";
    public static boolean useExpansion = false;

    public static int TYPE_DUALCAM = 2002;
    public static int TYPE_SINGLECAM = 2003;
    public static int TYPE_NIGHT = 2004;
    public static int TYPE_NIGHT_ALT = 2005;

    /**
     * A library to load; systemLoad and fromExpansion select which pass of loadLibraryList loads
     * it, and an item with both false is never loaded.
     */
    public static class LibraryItem {
        public String name;
        public boolean systemLoad;
        public boolean fromExpansion;

        public LibraryItem(String name, boolean systemLoad, boolean fromExpansion) {
            this.name = name;
            this.systemLoad = systemLoad;
            this.fromExpansion = fromExpansion;
        }
    }

    /**
     * Returns false at the first missing file, so later items are not checked; system-loaded items
     * are skipped and an empty list gives true.
     */
    public static boolean allLibrariesExist(List<LibraryItem> libraries) {
        for (LibraryItem item : libraries) {
            if (item.systemLoad) {
                continue;
            }
            // For example, name "arcsoft_supernight" maps to libarcsoft_supernight.so inside
            // libraryDir.
            File libraryFile = new File(libraryDir + "lib" + item.name + ".so");
            if (!libraryFile.exists()) {
                Log.w(LOG_TAG, item.name + " not exist");
                return false;
            }
        }

        return true;
    }

    public static boolean loadLibraries(List<LibraryItem> libraries) {
        boolean result;
        result = loadLibraryList(libraries, useExpansion);
        if (!result) {
            // if the first attempt fails, retry with the opposite expansion setting
            result = loadLibraryList(libraries, !useExpansion);
        }
        return result;
    }

    // load specific library to check if library exists and is runnable.
    // return true if load success
    public static boolean loadLibraryList(List<LibraryItem> libraries, boolean isExpansion) {
        Log.d(LOG_TAG, "loadLibraries : "+isExpansion);
        // Checking every file first means a missing one fails the pass before any library is
        // loaded.
        if (isExpansion && !allLibrariesExist(libraries)) {
            Log.d(LOG_TAG, "expansion library file is not exist");
            return false;
        }
        try {
            for (LibraryItem item : libraries) {
                // When isExpansion is false, items with only fromExpansion set match neither
                // branch and are skipped without failing, so the pass still returns true.
                if (isExpansion && item.fromExpansion) {
                    System.load(libraryDir + "lib" + item.name + ".so");
                    Log.d(LOG_TAG, "load " + item.name + " OK");
                } else if (item.systemLoad) {
                    System.loadLibrary(item.name);
                    Log.d(LOG_TAG, "loadLibrary " + item.name + " OK");
                }
            }
            return true;
        } catch (UnsatisfiedLinkError error) {
            Log.e(LOG_TAG, "loadLibrary Fail = " + error.toString());
            return false;
        } catch (Exception error) {
            Log.e(LOG_TAG, "loadLibrary Exception = " + error.toString());
            return false;
        }
    }

    public static boolean loadForType(int type) {
        List<LibraryItem> libraries = new ArrayList<LibraryItem>(10);
        // TYPE_NIGHT_ALT and any unmatched type leave the list empty; an empty list loads nothing
        // and returns true.
        if (type == TYPE_DUALCAM) {
            Log.d(LOG_TAG, "load dualcam portrait library");
            libraries.add(new LibraryItem("arcsoft_bokehplus_image", false, true));
            libraries.add(new LibraryItem("arcsoft_dualcam_superportrait_image", false, true));
        } else if (type == TYPE_SINGLECAM) {
            Log.d(LOG_TAG, "load singlecam portrait library");
            libraries.add(new LibraryItem("arcsoft_singlecam_bokeh", false, true));
            libraries.add(new LibraryItem("arcsoft_low_light_shot", false, true));
            libraries.add(new LibraryItem("arcsoft_high_dynamic_range", false, true));
            libraries.add(new LibraryItem("arcsoft_singlecam_superportrait", false, true));
        } else if (type == TYPE_NIGHT) {
            Log.d(LOG_TAG, "load night library");
            libraries.add(new LibraryItem("arcsoft_supernight", false, true));
        } else if (type == TYPE_NIGHT_ALT) {
            Log.d(LOG_TAG, "load night library");
        }
        return loadLibraries(libraries);
    }
}
