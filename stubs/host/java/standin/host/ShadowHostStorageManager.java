/*
 * Stand-in for the phone's storage service, on Robolectric's StorageManager shadow (which lists
 * no volumes and answers 0 bytes free): the host's external storage folder is the one primary,
 * emulated, mounted volume, and the room to allocate on it is the host folder's usable space.
 * List this shadow in @Config(shadows=...).
 */
package standin.host;

import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@Implements(StorageManager.class)
public class ShadowHostStorageManager extends ShadowStorageManager {
    @Implementation
    protected static StorageVolume[] getVolumeList(int userId, int flags) {
        return new StorageVolume[] {new StorageVolumeBuilder("emulated", Environment.getExternalStorageDirectory(),
                "Internal", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true)
                .build()};
    }

    @Override
    @Implementation
    protected List<StorageVolume> getStorageVolumes() {
        return Arrays.asList(getVolumeList(0, 0));
    }

    @Implementation
    protected long getAllocatableBytes(UUID storageUuid, int flags) {
        Environment.getExternalStorageDirectory().mkdirs();
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }
}
