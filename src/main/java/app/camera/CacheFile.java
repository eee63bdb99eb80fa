/*
 * Pairs a storage handle, a name and an extension with a file reference that starts out null; both
 * accessors lock on the instance while reading that reference.
 */
package app.camera;

import java.io.File;

public class CacheFile {


    private final ExternalStorage storage;
    private final String name;
    private final String extension;

    private File file;

    public CacheFile(ExternalStorage storage, String name, String extension) {
        this.storage = storage;
        this.name = name;
        this.extension = extension;

        this.file = null;
    }

    public synchronized File getFile() {
        return file;
    }

    public synchronized boolean hasFile() {
        return file != null;
    }

}
