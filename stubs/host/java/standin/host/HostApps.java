/*
 * Stand-in for the phone's other apps that the camera hands intents to: a gallery that views the
 * pictures and videos of the media store. Robolectric's package manager knows only the app
 * itself, so the camera's thumbnail would find nothing to open its pictures with. install(context)
 * registers the gallery's viewer activity (in a package of its own) for VIEW intents, and a
 * camera's REVIEW of its own pictures (in secure mode: only the ones it names), on content URIs,
 * so that such intents resolve; the host (StartApp) prints each intent it hands to an app other
 * than the camera.
 */
package standin.host;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import static org.robolectric.Shadows.shadowOf;

public final class HostApps {
    public static final ComponentName GALLERY = new ComponentName("standin.gallery", "standin.gallery.ViewActivity");

    private HostApps() {}

    public static void install(Context context) throws PackageManager.NameNotFoundException {
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(GALLERY);
        for (String type : new String[] {null, "image/*", "video/*"}) {
            IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
            view.addAction("com.android.camera.action.REVIEW");
            view.addCategory(Intent.CATEGORY_DEFAULT);
            view.addDataScheme("content");
            if (type != null) {
                try {
                    view.addDataType(type);
                } catch (IntentFilter.MalformedMimeTypeException e) {
                    throw new IllegalArgumentException(e);
                }
            }
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(GALLERY, view);
        }
    }
}
