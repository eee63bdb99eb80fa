/*
 * Stand-in for the phone's storage layout, on Robolectric's Environment shadow (which gives apps
 * no OBB folder, so Context.getObbDir() is null): each app's expansion files are kept in
 * Android/obb/<package> on the host's external storage, as on a phone. Declared for every run in
 * stubs/host/resources/robolectric.properties.
 */
package standin.host;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@Implements(Environment.class)
public class ShadowHostEnvironment extends ShadowEnvironment {
    @Implementation
    protected static File[] buildExternalStorageAppObbDirs(String packageName) {
        return new File[] {new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName)};
    }
}
