/*
 * Host: the phone's declared system features. The app reads its camera features and switches
 * (app.camera3.FeatureFlags) as system features of the package manager; a phone declares them in
 * its system image, some with a version. install(context) declares PHONE, the feature set of one
 * phone that has the app's features whose parts are in this tree (README lists why each is on);
 * the system property "standin.features" adds ("NAME", "+NAME" or "NAME=VERSION") or removes
 * ("-NAME") names, comma separated; declare(context, feature) adds one, as a phone with it does.
 * Versions are answered by ShadowHostPackageManager.
 */
package standin.host;

import android.content.Context;

import org.robolectric.shadows.ShadowPackageManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

public final class HostFeatures {
    public static final String PROPERTY = "standin.features";
    private static final String CAMERA = "com.hmdglobal.feature.camera.";

    /** The phone's feature set, each NAME or NAME=VERSION. */
    static final String[] PHONE = {
            CAMERA + "ENABLE_MORE_SETTING",
            CAMERA + "ENABLE_MODE_EDIT",
            CAMERA + "WHATS_NEW_PAGE_SUPPORTED",
            CAMERA + "ENABLE_SPIRIT_LEVEL",
            CAMERA + "QRCODE_SUPPORTED",
            CAMERA + "AI_SCENE_SUPPORTED",
            CAMERA + "FLASH_SHOT_MODE_SUPPORTED=1001",
            CAMERA + "ACTIONCAM_MODE_SUPPORTED",
            CAMERA + "VIDEO_STABILIZATION_FEATURE",
            CAMERA + "DUALSIGHT_MODE_SUPPORTED",
            CAMERA + "HYPERLAPSE_MODE_SUPPORTED",
            CAMERA + "HYPERLAPSE_DIV_MODE_SUPPORTED",
            CAMERA + "HYPERLAPSE_DIV_FRONT_SUPPORTED",
            CAMERA + "PRO_MODE_SUPPORTED",
            CAMERA + "PRO_ULTRA_WIDE_LENS_SUPPORTED",
            CAMERA + "CINEMA_ULTRA_WIDE_LENS_SUPPORTED",
            CAMERA + "ENABLE_WATERMARK_VIDEO_SUPPORTED",
            CAMERA + "ENABLE_NEW_WATERMARK_STYLES=1001",
            CAMERA + "VIDEO_RECORD_MIRROR_SUPPORTED",
            CAMERA + "PROCESS_NIGHT_IN_APP_ALCYONE",
            CAMERA + "AI_SUPER_PORTRAIT_SUPPORTED",
            CAMERA + "CUSTOM_BOKEH_EFFECT_SUPPORTED=1001",
            CAMERA + "PROCESS_LOGICALCAM_BOKEH_IN_APP",
            CAMERA + "PROCESS_SINGLECAM_BOKEH_IN_APP",
    };

    /** The declared versions (0 for a name declared without one). */
    static final Map<String, Integer> versions = new ConcurrentHashMap<>();

    private HostFeatures() {}

    public static void install(Context context) {
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        versions.clear();
        for (String feature : PHONE) {
            declare(context, feature);
        }
        for (String change : System.getProperty(PROPERTY, "").split(",")) {
            change = change.trim();
            if (change.startsWith("-")) {
                packageManager.setSystemFeature(change.substring(1), false);
            } else if (!change.isEmpty()) {
                declare(context, change.startsWith("+") ? change.substring(1) : change);
            }
        }
    }

    /** Declares NAME or NAME=VERSION. */
    public static void declare(Context context, String feature) {
        int at = feature.indexOf('=');
        String name = at < 0 ? feature : feature.substring(0, at);
        versions.put(name, at < 0 ? 0 : Integer.parseInt(feature.substring(at + 1)));
        shadowOf(context.getPackageManager()).setSystemFeature(name, true);
    }
}
