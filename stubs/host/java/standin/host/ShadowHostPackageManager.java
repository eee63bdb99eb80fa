/*
 * Host: the phone's package manager answering hasSystemFeature(name, version) as the system does:
 * true when the phone declares the feature at that version or above (HostFeatures keeps the
 * versions). Robolectric's package manager answers that form false for every feature. Declared in
 * stubs/host/resources/robolectric.properties, so StartApp and every test have it.
 */
package standin.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowHostPackageManager extends ShadowApplicationPackageManager {
    @Override
    @Implementation
    protected boolean hasSystemFeature(String name, int version) {
        return hasSystemFeature(name) && HostFeatures.versions.getOrDefault(name, 0) >= version;
    }
}
