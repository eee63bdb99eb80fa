package modeedit;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.hmdglobal.app.camera.R;

import java.util.ArrayList;
import java.util.List;

import app.camera3.FeatureFlags;
import logging.Log2;

/**
 * Reads the mode lists saved by the mode editor (a list's toString() form, e.g. "[4, 3, 0, 1]",
 * under cached_main_mode_list and cached_more_mode_list). Without a saved edit the main list is
 * night, portrait, photo, video and pro, and the more grid holds every other mode of camera_modes
 * except the more entry itself, and IQ debug when the IQ debug switch is on.
 */
public class ModeModelImpl implements ModeModel {
    private static final Log2.LogTag logger = new Log2.LogTag("ModeModelImpl");

    private final List<Integer> mainModes;
    private final List<Integer> moreModes;

    public ModeModelImpl(Context context) {
        Resources res = context.getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        List<Integer> savedMain = parse(prefs.getString("cached_main_mode_list", null));
        List<Integer> savedMore = parse(prefs.getString("cached_more_mode_list", null));
        if (savedMain != null && savedMore != null) {
            mainModes = savedMain;
            moreModes = savedMore;
            return;
        }
        mainModes = new ArrayList<>();
        mainModes.add(res.getInteger(R.integer.camera_mode_night));
        mainModes.add(res.getInteger(R.integer.camera_mode_portrait));
        mainModes.add(res.getInteger(R.integer.camera_mode_photo));
        mainModes.add(res.getInteger(R.integer.camera_mode_video));
        mainModes.add(res.getInteger(R.integer.camera_mode_pro));
        moreModes = new ArrayList<>();
        int moreEntry = res.getInteger(R.integer.camera_mode_more);
        for (int mode : res.getIntArray(R.array.camera_modes)) {
            if (mode != moreEntry && !mainModes.contains(mode)) {
                moreModes.add(mode);
            }
        }
        if (FeatureFlags.getInstance().isPropertyEnabled("com.hmdglobal.camera.ENABLE_IQ_DEBUG")) {
            moreModes.add(res.getInteger(R.integer.camera_mode_iq_debug));
        }
    }

    /** Null for a missing or unreadable list, so a damaged save falls back to the defaults. */
    private static List<Integer> parse(String saved) {
        if (saved == null || !saved.startsWith("[") || !saved.endsWith("]")) {
            return null;
        }
        List<Integer> modes = new ArrayList<>();
        String body = saved.substring(1, saved.length() - 1).trim();
        if (TextUtils.isEmpty(body)) {
            return modes;
        }
        try {
            for (String item : body.split(",")) {
                modes.add(Integer.parseInt(item.trim()));
            }
        } catch (NumberFormatException e) {
            Log2.e(logger, "unreadable mode list: " + saved);
            return null;
        }
        return modes;
    }

    @Override
    public List<Integer> getModeList(ListType type) {
        return new ArrayList<>(type == ListType.MAIN ? mainModes : moreModes);
    }

    @Override
    public int count() {
        return mainModes.size() + moreModes.size();
    }
}
