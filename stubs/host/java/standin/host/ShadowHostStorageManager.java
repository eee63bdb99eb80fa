/*
 * Stand-in for the phone's storage service, on Robolectric's StorageManager shadow (which lists
 * no volumes, answers 0 bytes free and never mounts an OBB): the host's external storage folder is
 * the one primary, emulated, mounted volume, and the room to allocate on it is the host folder's
 * usable space. OBB expansion files mount as on a phone: the file's OBB footer (what ObbScanner
 * reads) must be there, else mountObb throws; it must name the calling app's package, else the
 * mount is refused; the image is then mounted on a folder of its own, and the listener is told on
 * the main thread. The host's OBB images are zip archives (a phone's are FAT images): the mount
 * unpacks one, and one that can't be read fails to mount. placeObb puts an app's expansion file in
 * its OBB folder, as the app store does. List this shadow in @Config(shadows=...).
 */
package standin.host;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@Implements(StorageManager.class)
public class ShadowHostStorageManager extends ShadowStorageManager {
    private static final int OBB_SIGNATURE = 0x01059983;
    private static final Map<String, File> mountedObbs = new HashMap<>();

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

    @Implementation
    protected boolean mountObb(String rawPath, String key, OnObbStateChangeListener listener) {
        String path = new File(rawPath).getAbsolutePath();
        String owner;
        try {
            owner = obbPackage(path);
        } catch (IOException e) {
            throw new IllegalArgumentException("Couldn't get OBB info for " + path, e);
        }
        int state;
        if (!owner.equals(RuntimeEnvironment.getApplication().getPackageName())) {
            state = OnObbStateChangeListener.ERROR_PERMISSION_DENIED;
        } else if (mountedObbs.containsKey(path)) {
            state = OnObbStateChangeListener.ERROR_ALREADY_MOUNTED;
        } else {
            File folder = new File(Environment.getExternalStorageDirectory().getParentFile(), "obb/" + new File(path).getName());
            state = unpack(path, folder) ? OnObbStateChangeListener.MOUNTED : OnObbStateChangeListener.ERROR_COULD_NOT_MOUNT;
            if (state == OnObbStateChangeListener.MOUNTED) {
                mountedObbs.put(path, folder);
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onObbStateChange(rawPath, state));
        return true;
    }

    @Implementation
    protected boolean isObbMounted(String rawPath) {
        return mountedObbs.containsKey(new File(rawPath).getAbsolutePath());
    }

    @Implementation
    protected String getMountedObbPath(String rawPath) {
        File folder = mountedObbs.get(new File(rawPath).getAbsolutePath());
        return folder == null ? null : folder.getPath();
    }

    /** The package that an OBB's footer names: signature version, package version, flags, salt, name. */
    private static String obbPackage(String path) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            long length = file.length();
            byte[] tag = new byte[8];
            file.seek(Math.max(0, length - 8));
            file.readFully(tag);
            ByteBuffer end = ByteBuffer.wrap(tag).order(ByteOrder.LITTLE_ENDIAN);
            int size = end.getInt(0);
            if (end.getInt(4) != OBB_SIGNATURE || size < 25 || size > length - 8) {
                throw new IOException("no OBB footer");
            }
            byte[] footer = new byte[size];
            file.seek(length - 8 - size);
            file.readFully(footer);
            ByteBuffer fields = ByteBuffer.wrap(footer).order(ByteOrder.LITTLE_ENDIAN);
            int nameLength = fields.getInt(20);
            if (fields.getInt(0) != 1 || nameLength <= 0 || nameLength > size - 24) {
                throw new IOException("bad OBB footer");
            }
            return new String(footer, 24, nameLength, StandardCharsets.UTF_8);
        }
    }

    private static boolean unpack(String path, File folder) {
        try (ZipFile zip = new ZipFile(path)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                File file = new File(folder, entry.getName());
                file.getParentFile().mkdirs();
                if (!entry.isDirectory()) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Puts the app's expansion file, main.VERSION.PACKAGE.obb, in its OBB folder: the files of a
     * folder packed into an OBB for the app, or any other file as it is (a damaged one); "none"
     * removes it. Returns the expansion file.
     */
    public static File placeObb(Context context, String from) throws Exception {
        String name = context.getPackageName();
        int version = (int) context.getPackageManager().getPackageInfo(name, 0).getLongVersionCode();
        File obb = new File(context.getObbDir(), "main." + version + "." + name + ".obb");
        File source = new File(from);
        if (from.equals("none")) {
            obb.delete();
        } else if (!source.isDirectory()) {
            Files.copy(source.toPath(), obb.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
                for (File file : source.listFiles(File::isFile)) {
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    Files.copy(file.toPath(), zip);
                }
            }
            byte[] packageName = name.getBytes(StandardCharsets.UTF_8);
            ByteBuffer footer = ByteBuffer.allocate(32 + packageName.length).order(ByteOrder.LITTLE_ENDIAN);
            footer.putInt(1).putInt(version).putInt(0).putLong(0).putInt(packageName.length).put(packageName)
                    .putInt(24 + packageName.length).putInt(OBB_SIGNATURE);
            Files.write(obb.toPath(), footer.array(), StandardOpenOption.APPEND);
        }
        return obb;
    }
}
