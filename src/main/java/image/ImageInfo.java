/*
 * Wraps one image's metadata in a JSON object: setters write keys directly, and getters return a
 * fixed fallback instead of throwing when a key is absent or has the wrong type. Height and width
 * use the MediaStore column names as keys.
 */
package image;

import android.provider.MediaStore;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageInfo extends JSONObject {
    public ImageInfo() {
    }

    public ImageInfo(String json) throws JSONException {
        super(json);
    }

    public int getHeight() {
        try {
            return getInt(MediaStore.MediaColumns.HEIGHT);
        } catch (JSONException unused) {
            // Absent or non-numeric values read as 0; getWidth behaves the same way.
            return 0;
        }
    }

    public String getName() {
        try {
            return getString("name");
        } catch (JSONException unused) {
            return null;
        }
    }

    public String getPath() {
        try {
            return getString("path");
        } catch (JSONException unused) {
            return null;
        }
    }

    public String getSize() {
        try {
            return getString("size");
        } catch (JSONException unused) {
            // Size falls back to an empty string, while name and path fall back to null.
            return "";
        }
    }

    public String getSmallPath() {
        try {
            return getString("small_path");
        } catch (JSONException unused) {
            // Without small_path this returns the full path, which is itself null when path is
            // also absent.
            return getPath();
        }
    }

    public int getWidth() {
        try {
            return getInt(MediaStore.MediaColumns.WIDTH);
        } catch (JSONException unused) {
            return 0;
        }
    }

    public void setHeight(int height) throws JSONException {
        put(MediaStore.MediaColumns.HEIGHT, height);
    }

    public void setName(String name) throws JSONException {
        // JSONObject.put with a null value removes the key rather than storing null.
        put("name", name);
    }

    public void setPath(String path) throws JSONException {
        put("path", path);
    }

    public void setSize(String size) throws JSONException {
        put("size", size);
    }

    public void setSmallPath(String smallPath) throws JSONException {
        put("small_path", smallPath);
    }

    public void setWidth(int width) throws JSONException {
        put(MediaStore.MediaColumns.WIDTH, width);
    }
}
