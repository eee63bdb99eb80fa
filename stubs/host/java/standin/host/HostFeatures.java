/*
 * Host: the phone's declared system features. The app reads its camera features and switches
 * (app.camera3.FeatureFlags) as system features of the package manager; a phone declares them in
 * its system image. install(context) declares PHONE, the feature set of one phone that has the
 * app's features whose parts are in this tree; the system property "standin.features" adds
 * ("NAME" or "+NAME") or removes ("-NAME") names, comma separated.
 */
package standin.host;

import android.content.Context;

import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

public final class HostFeatures {
    public static final String PROPERTY = "standin.features";

    /** The phone's feature set. */
    static final String[] PHONE = {
    };

    private HostFeatures() {}

    public static void install(Context context) {
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        for (String name : PHONE) {
            packageManager.setSystemFeature(name, true);
        }
        for (String change : System.getProperty(PROPERTY, "").split(",")) {
            change = change.trim();
            if (!change.isEmpty()) {
                boolean remove = change.startsWith("-");
                String name = remove || change.startsWith("+") ? change.substring(1) : change;
                packageManager.setSystemFeature(name, !remove);
            }
        }
    }
}
