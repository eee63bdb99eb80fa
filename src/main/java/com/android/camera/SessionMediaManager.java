/*
 * Saves captured media into MediaStore and tracks the temporary session URIs that stand for
 * captures before their rows exist. addPlaceholder issues a camera_session URI and records its
 * size. replacePlaceholder caches a preview bitmap for it. updateImage, addThumbnailForUri and
 * updateVideo either resolve such a URI through a pair of inverse maps or insert a new row and
 * record the mapping both ways. Rows are created through SaveFolder objects that initFolders
 * builds lazily, with the camera folder at index 0 and the locked folder at index 1. Bytes are
 * written by writeFile, the two HEIF writers or the DNG writer. All state is static; locks guard
 * only the flags and the volume table.
 */
package com.android.camera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.DngCreator;
import android.hardware.camera2.TotalCaptureResult;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.util.LruCache;
import android.util.Size;
import android.util.SparseArray;

import androidx.heifwriter.HeifWriter;

import logging.Log2;

import trace.TraceSession;
import trace.Tracer2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import folder.CameraFolder;
import folder.LockedFolder;
import folder.SaveFolder;

import app.camera.util.ImageSize;
import app.camera.util.AppContext;

import observable.BooleanValueProvider;

import exif.ExifReader;

import com.google.common.base.Optional;

/**
 * Storage layer that saves captured media to MediaStore and tracks session URIs.
 */

public class SessionMediaManager {
    private static final Log2.LogTag logTag = new Log2.LogTag("Storage");
    /**
     * Built once when the class loads, with a random UUID path. Its scheme is burst_session, so
     * isSessionUri returns false for it.
     */
    public static final Uri SESSION_ROOT_URI = new Uri.Builder()
            .scheme("burst_session")
            .authority("google.com")
            .appendPath(UUID.randomUUID().toString())
            .build();
    /**
     * Holds keys 0 and 1. setStorageVolumes replaces the whole table under this object's lock.
     * getAvailableSpace and getMediaUri read key 1 only when the locked folder and secure storage
     * are both enabled, and key 0 otherwise.
     */
    private static final SparseArray<VolumeManager.VolumeEntry> storageVolumes = new SparseArray<>();
    /**
     * Kept as the inverse of contentToSessionUri. Every method that stores a mapping writes both
     * maps, and removeSessionUriMap clears both.
     */
    private static final HashMap<Uri, Uri> sessionToContentUri = new HashMap<>();
    private static final HashMap<Uri, Uri> contentToSessionUri = new HashMap<>();
    /**
     * The budget is 20 * 1024 * 1024 = 20,971,520 bytes, and sizeOf charges 4 bytes per pixel. A
     * 1920x1080 bitmap costs 8,294,400 bytes, so two fit; putting a third evicts the least
     * recently used one.
     */
    private static final LruCache<Uri, Bitmap> sessionBitmapCache = new LruCache<Uri, Bitmap>(20 * 1024 * 1024) {
        @Override
        protected int sizeOf(Uri uri, Bitmap bitmap) {
            return bitmap != null ? bitmap.getWidth() * bitmap.getHeight() * 4 : 0;
        }
    };
    /**
     * A key being present here is what hasPlaceholder reports. Entries are written by
     * addPlaceholder and replacePlaceholder and dropped only by removePlaceholder.
     */
    private static final HashMap<Uri, Point> sessionBitmapSizes = new HashMap<>();
    /**
     * The first put for a URI stores 0, and each later put stores one more than before.
     */
    private static final HashMap<Uri, Integer> placeholderCounts = new HashMap<>();
    /**
     * Read by getFolder as one of the criteria passed to SaveFolder.matches.
     */
    private static final BooleanValueProvider<Boolean> sessionEnabled = new BooleanValueProvider<>(
            false);
    private static final BooleanValueProvider<Boolean> lockedFolderEnabled = new BooleanValueProvider<
            >(false);
    /**
     * Written together with the volume table inside setStorageVolumes, so readers holding that
     * lock see a matching pair.
     */
    private static final BooleanValueProvider<Boolean> secureStorageEnabled = new BooleanValueProvider<
            Boolean>(false);
    /**
     * Filled by initFolders. getFolderForLock depends on the order: CameraFolder at index 0,
     * LockedFolder at index 1.
     */
    private static final ArrayList<SaveFolder> folders = new ArrayList<>();

    /**
     * Drops the size, the cached bitmap and the count for this URI. It leaves the
     * session-to-content mapping untouched; removeSessionUriMap handles that.
     */
    public static void removePlaceholder(Uri sessionUri) {
        sessionBitmapSizes.remove(sessionUri);
        Log2.info(logTag, "session bitmap cache size before removePlaceholder: "+sessionBitmapCache.size());
        sessionBitmapCache.remove(sessionUri);
        Log2.info(logTag, "session bitmap cache size after removePlaceholder: "+sessionBitmapCache.size());
        placeholderCounts.remove(sessionUri);
    }

    /**
     * URIs whose scheme is not camera_session, including burst_session ones, are ignored.
     */
    public static void removeSessionUriMap(Uri sessionUri) {
        if (!isSessionUri(sessionUri)) {
            return;
        }
        Log2.info(logTag, "removeSessionUriMap: " + sessionUri);
        // The reverse entry is removed first because its key is looked up through
        // sessionToContentUri. Removing the forward entry first would lose that key and leave the
        // reverse entry behind.
        contentToSessionUri.remove(sessionToContentUri.get(sessionUri));
        sessionToContentUri.remove(sessionUri);
    }

    /**
     * The bitmap must be non-null, since its width and height are read at once. The stored size
     * becomes the bitmap's own size and replaces the one addPlaceholder recorded.
     */
    public static void replacePlaceholder(Uri sessionUri, Bitmap bitmap) {
        sessionBitmapSizes.put(sessionUri,
                new Point(bitmap.getWidth(), bitmap.getHeight()));
        Log2.info(logTag, "session bitmap cache size before replacePlaceholder: "+sessionBitmapCache.size());
        sessionBitmapCache.put(sessionUri, bitmap);
        Log2.info(logTag, "session bitmap cache size after replacePlaceholder: "+sessionBitmapCache.size());
        Integer count = placeholderCounts.get(sessionUri);
        // For a URI with no count this stores 0; after addPlaceholder has stored 0, it stores 1.
        count = (count == null) ? 0 : count + 1;
        placeholderCounts.put(sessionUri, count);
    }

    /**
     * There are three cases. An unmapped session URI gets a new row through addImage, is mapped
     * both ways, and that row is returned. A mapped session URI has its content row rewritten. Any
     * other non-null URI is rewritten directly. A null URI resolves to null, and null is returned
     * without any write.
     */
    public static Uri updateImage(Uri imageUri, ContentResolver resolver, String filename,
                                  boolean isLockedFolder, long date, Location location,
                                  int orientation, ExifReader exif, byte[] jpegData,
                                  int width, int height, boolean isPostHeif, String mimeType) {
        Log2.info(logTag, "updateImage: " + filename + ", isLockedFolder: " + isLockedFolder +
                ", date: " + date + ", imageUri: "+imageUri + ", isPostHeif: " + isPostHeif +
                ", mimeType: " + mimeType);
        // Session URIs are resolved through the map; any other URI is taken as a content URI as it
        // stands.
        Uri resultUri = isSessionUri(imageUri) ? sessionToContentUri.get(imageUri) : imageUri;
        if (isSessionUri(imageUri) && resultUri == null) { // add image if session uri mapping not exist in HashMap
            Uri contentUri = addImage(resolver, filename, isLockedFolder, date,
                    location, orientation, exif, jpegData, width, height, isPostHeif, mimeType);
            sessionToContentUri.put(imageUri, contentUri);
            contentToSessionUri.put(contentUri, imageUri);
            return contentUri;
        }

        Log2.info(logTag, "Update exist image: " + filename + ", isLockedFolder: " + isLockedFolder
                + ", date: " + date + ", imageUri: "+imageUri + ", resultUri: "+resultUri);
        // Data is written first and the folder metadata updated afterwards, using the final MIME
        // type. When the post-HEIF encode fails, mimeType is switched to image/jpeg, so the else
        // branch rewrites the same row through writeFile and the metadata records JPEG.
        if (resultUri != null) {
            // Post HEIF mode.
            if ("image/heif".equals(mimeType) && isPostHeif) {
                if (!writeHeifFileFromBitmap(resolver, resultUri, jpegData, exif)) {
                    Log2.warn(logTag, "writeHeifFile failed (updateImage). Save image as JPEG. "
                            + resultUri);
                    mimeType = "image/jpeg";
                }
            }

            if ("image/heif".equals(mimeType)) {
                // After a successful post-HEIF write nothing more is written here. Only the
                // non-post path encodes from the raw buffer; when that fails the row is deleted
                // and null returned, as addImage does.
                if (!isPostHeif && !writeHeifFile(resolver, resultUri, jpegData, exif, width, height,
                        orientation)) {
                    resolver.delete(resultUri, null, null);
                    removeSessionUriMap(imageUri);
                    return null;
                }
            } else {
                writeFile(resolver, resultUri, jpegData, exif);
            }
            // getFolder picks the folder by matching the content URI, so a row in the locked
            // folder is updated by that folder.
            getFolder(resultUri).updateImage(resultUri, resolver, filename, date, location, orientation,
                    jpegData.length, "DCIM/Camera", width, height, mimeType);
        }
        return resultUri;
    }

    /**
     * Updates are made while holding the provider's own monitor. getAvailableSpace and getMediaUri
     * read lockedFolderEnabled under the same monitor.
     */
    public static void setSessionEnabled(boolean enabled) {
        synchronized (sessionEnabled) {
            sessionEnabled.update(enabled);
        }
    }

    public static void setLockedFolderEnabled(boolean enabled) {
        synchronized (lockedFolderEnabled) {
            lockedFolderEnabled.update(enabled);
        }
    }

    /**
     * Any earlier mapping of this session URI is cleared first, so an old content URI does not
     * keep pointing back to it. That clearing happens only for camera_session URIs; the new pair
     * is stored for any URI.
     */
    public static void mapSessionUri(Uri sessionUri, Uri contentUri) {
        removeSessionUriMap(sessionUri);
        sessionToContentUri.put(sessionUri, contentUri);
        contentToSessionUri.put(contentUri, sessionUri);
    }

    /**
     * An unmapped session URI gets a new row through addVideo, which also stores the mapping. The
     * folder then updates that row with the same values. When the row cannot be resolved or
     * inserted, null is returned without an update.
     */
    public static Uri updateVideo(Uri videoUri, Context context, ContentValues values) {
        Log2.info(logTag, "updateVideo - videoUri: "+videoUri);
        Uri resultUri = isSessionUri(videoUri) ? getContentUri(videoUri) : videoUri;
        if (isSessionUri(videoUri) && resultUri == null) { // session video file
            resultUri = addVideo(videoUri, context, values);
        }

        if(resultUri != null) {
            getFolder(resultUri).updateVideo(resultUri, context.getContentResolver(), values);
        }

        Log2.info(logTag, "updateVideo contentUri: "+resultUri);
        return resultUri;
    }

    public static void setStorageVolumes(
            SparseArray<VolumeManager.VolumeEntry> v,
            boolean isSecureStorageSupported) {
        // The flag and the copied entries change inside one lock, so readers never see a new flag
        // paired with an old table. The caller's array is copied entry by entry, so later changes
        // to it are not picked up.
        synchronized (storageVolumes) {
            secureStorageEnabled.update(isSecureStorageSupported);
            storageVolumes.clear();
            for (int i = 0; i < v.size(); i++) {
                storageVolumes.put(v.keyAt(i), v.valueAt(i));
            }
        }
    }

    /**
     * Writes the buffer as a DNG into an existing row, opened in rw mode. The capture result and
     * characteristics supply the DNG metadata. The orientation is converted with
     * ExifReader.getOrientationValue(orientation, false), and the image size must match the
     * buffer, which is read from offset 0.
     */
    public static boolean writeDngBytesAndClose(byte[] dngImage,
                                             int width, int height,
                                             TotalCaptureResult result,
                                             CameraCharacteristics c,
                                             ContentResolver resolver,
                                             Uri uri,
                                             int orientation) {
        boolean success = false;
        DngCreator dngCreator = null;
        ParcelFileDescriptor descriptor = null;
        FileOutputStream stream = null;
        try {
            dngCreator = new DngCreator(c, result);
            descriptor = resolver.openFileDescriptor(uri, "rw", null);
            stream = new FileOutputStream(descriptor.getFileDescriptor());
            Log2.debug(logTag, "writeDngBytesAndClose: image size: "+width + "x" + height);
            dngCreator.setOrientation(ExifReader.getOrientationValue(orientation, false));
            dngCreator.writeByteBuffer(stream, new Size(width, height),
                    ByteBuffer.wrap(dngImage), 0);
            // The stream is closed only on success. The descriptor and DngCreator are closed in
            // finally on every path. All failures are logged and make the method return false.
            stream.close();
            success = true;
        } catch (IOException ex) {
            Log2.exception(logTag, "Could not store DNG file", ex);
            ex.printStackTrace();
        } catch (IllegalArgumentException iae) {
            Log2.exception(logTag, "IllegalArgumentException: ", iae);
            iae.printStackTrace();
        } catch (Exception ex) {
            Log2.exception(logTag, "Exception: ", ex);
            ex.printStackTrace();
        } finally {
            if (dngCreator != null) {
                dngCreator.close();
            }
            if (descriptor != null) {
                try {descriptor.close();} catch (IOException e) {e.printStackTrace();}
            }
        }
        return success;
    }

    /**
     * Writes JPEG bytes to the row. When exif is given, the bytes go out through exif.writeExif;
     * otherwise they are copied as they are. An IOException is logged and swallowed, so the caller
     * receives no result to check.
     */
    public static void writeFile(ContentResolver resolver, Uri contentUri, byte[] jpegData,
                                 ExifReader exif) {
        OutputStream stream = null;
        try {
            stream = resolver.openOutputStream(contentUri);
            if (exif != null) {
                exif.writeExif(jpegData, stream);
            } else {
                stream.write(jpegData, 0, jpegData.length);
                stream.flush();
            }
            Log2.info(logTag, "writeFile contentUri: "+contentUri+" success.");
        } catch (IOException e) {
            Log2.error(logTag, "writeFile error : "+e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log2.error(logTag, "close OutputStream error : "+e);
                }
            }
        }
    }

    /**
     * Encodes a raw buffer, passed in jpegData, into HEIF at width x height, quality 90, with the
     * given rotation. The buffer is handed to addYuvBuffer with format code 35 and must match the
     * dimensions given to the Builder. stop waits for the encoder before the file is closed.
     */
    public static boolean writeHeifFile(ContentResolver resolver, Uri contentUri, byte[] jpegData,
                                     ExifReader exif, int width, int height, int orientation) {
        Log2.info(logTag, "writeHeifFile contentUri: "+contentUri + ", len: "+jpegData.length
                + " size: " + width + "x" + height);
        boolean success = false;
        TraceSession trace = Tracer2.getInstance().createSession("writeHeifFile");
        ParcelFileDescriptor pfd = null;
        HeifWriter writer = null;
        try {
            pfd = resolver.openFileDescriptor(contentUri, "rw", null);
            FileDescriptor fd = pfd.getFileDescriptor();
            trace.start();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // exif is dereferenced without a null check, so callers must pass one. The resulting
            // exception would be caught below, and false returned.
            exif.writeExifData(baos);
            byte[] exifData = baos.toByteArray();
            trace.mark("writeHeifExif done:" + contentUri);
            writer =
                    new HeifWriter.Builder(fd, width, height, HeifWriter.INPUT_MODE_BUFFER)
                            .setRotation(orientation).setQuality(90).build();
            trace.mark("HeifWriter init:" + contentUri);
            writer.start();
            trace.mark("HeifWriter started:" + contentUri);
            // The EXIF block is added only after the image buffer.
            writer.addYuvBuffer(35, jpegData);
            trace.mark("addYuvBuffer done:" + contentUri);
            writer.addExifData(0, exifData, 0, exifData.length);
            trace.mark("addExifData done:" + contentUri);
            writer.stop(10000); // 10s timeout for encoder to finish
            trace.mark("HeifWriter stoped:" + contentUri);
            // Cleared before closing, so the finally block closes only a writer not yet closed.
            HeifWriter stoppedWriter = writer;
            writer = null;
            stoppedWriter.close();
            trace.mark("HeifWriter closed:" + contentUri);
            success = true;
        } catch (Exception e) {
            // Any failure, including an encoder timeout in stop, ends here, is traced and logged,
            // and makes the method return false.
            trace.mark("writeHeifFile failed:" + contentUri + ", e: " + e);
            Log2.error(logTag, "writeHeifFile failed:" + e);
        } finally {
            if (writer != null) {
                try {writer.close();} catch (Exception e) {e.printStackTrace();}
            }
            if (pfd != null) {
                try {pfd.close();} catch (IOException e) {e.printStackTrace();}
            }
            trace.stop();
        }
        return success;
    }

    /**
     * Decodes the JPEG into a Bitmap and encodes it as HEIF at the decoded size and quality 90,
     * without setting a rotation. EXIF is optional here. If decoding yields null, the next
     * dereference throws; that is caught, and false is returned. The decoded bitmap is always
     * recycled in finally.
     */
    public static boolean writeHeifFileFromBitmap(ContentResolver resolver, Uri contentUri,
                                         byte[] jpegData, ExifReader exif) {
        Log2.info(logTag, "writeHeifFile from bitmap. len=" + jpegData.length + ", " + contentUri);
        boolean success = false;
        TraceSession trace = Tracer2.getInstance().createSession("writeHeifFileB");
        Bitmap bitmap = null;
        ParcelFileDescriptor pfd = null;
        HeifWriter writer = null;
        try {
            pfd = resolver.openFileDescriptor(contentUri, "rw", null);
            FileDescriptor fd = pfd.getFileDescriptor();
            trace.start();
            bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
            trace.mark("bitmap decode.");

            byte[] exifData = null;
            if (exif != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                exif.writeExifData(baos);
                exifData = baos.toByteArray();
                trace.mark("writeHeifExif");
            }
            writer =
                    new HeifWriter.Builder(fd, bitmap.getWidth(), bitmap.getHeight(),
                            HeifWriter.INPUT_MODE_BITMAP).setQuality(90).build();
            trace.mark("init " + contentUri);
            writer.start();
            trace.mark("start");
            writer.addBitmap(bitmap);
            trace.mark("addBitmap");
            if (exif != null && exifData != null) {
                writer.addExifData(0, exifData, 0, exifData.length);
                trace.mark("addExifData");
            }
            writer.stop(10000); // 10s timeout for encoder to finish
            trace.mark("stop");
            // Cleared before closing, so the finally block closes only a writer not yet closed.
            HeifWriter stoppedWriter = writer;
            writer = null;
            stoppedWriter.close();
            trace.mark("close");
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            Log2.error(logTag, "writeHeifFile from bitmap for " + contentUri + " failed: " + e);
            trace.mark("HeifWriter.failed " + e);
        } finally {
            if (writer != null) {
                try {writer.close();} catch (Exception e) {e.printStackTrace();}
            }
            if (pfd != null) {
                try {pfd.close();} catch (IOException e) {e.printStackTrace();}
            }
            if ((bitmap != null)) {
                bitmap.recycle();
            }
            trace.stop();
        }
        return success;
    }

    /**
     * The row goes under "DCIM/Camera/Burstshoot/" followed by burstId, built with File.separator.
     * The bytes are written through writeFile, and the folder metadata is updated afterwards only
     * when the folder reports needsUpdate.
     */
    public static Uri addBurstImage(ContentResolver resolver, String filename, String burstId,
                                    boolean isLockedFolder, long date, Location location,
                                    int orientation, ExifReader exif, byte[] jpegData,
                                    int width, int height, String mimeType) {
        SaveFolder folder = getFolderForLock(isLockedFolder);
        Uri contentUri = folder.insertImage(resolver, filename,
                date, location, orientation, jpegData.length, "DCIM/Camera" + "/Burstshoot"+File.separator+burstId,
                width, height,mimeType);
        Log2.info(logTag, "addBurstImage " + filename + ", isLockedFolder: " + isLockedFolder +
                ", date: " + date + ", contentUri: " + contentUri );

        if(contentUri != null) {
            writeFile(resolver, contentUri, jpegData, exif);
            if(folder.needsUpdate()) {
                folder.updateImage(contentUri, resolver, filename, date, location,
                        orientation, jpegData.length, "DCIM/Camera" + "/Burstshoot"+File.separator+burstId,
                        width, height, mimeType);
            }
        }

        return contentUri;
    }

    /**
     * Inserts a row sized by dngData.length under DCIM/Camera and fills it through
     * writeDngBytesAndClose. The folder metadata is updated only after a successful write.
     */
    public static Uri addDngImage(TotalCaptureResult result,
                                  CameraCharacteristics characteristics,
                                  ContentResolver resolver, String filename,
                                  boolean isLockedFolder, long date, Location location,
                                  int orientation, ExifReader exif, byte[] dngData,
                                  int width, int height, String mimeType) {
        SaveFolder folder = getFolderForLock(isLockedFolder);
        Uri contentUri = folder.insertImage(resolver, filename,
                date, location, orientation, dngData.length, "DCIM/Camera",
                width, height, mimeType);
        Log2.info(logTag, "addDngImage " + filename + ", isLockedFolder: " + isLockedFolder +
                ", date: " + date + ", contentUri: " + contentUri);

        // The row is inserted whatever the MIME type. For anything but image/raw, or when the
        // DNG cannot be written, an error is logged, the row is deleted and null returned.
        if(contentUri != null && "image/raw".equals(mimeType)
                && SessionMediaManager.writeDngBytesAndClose(dngData, width, height, result,
                    characteristics,  resolver, contentUri, orientation)) {
            if(folder.needsUpdate()) {
                folder.updateImage(contentUri, resolver, filename, date, location, orientation,
                        dngData.length, "DCIM/Camera", width, height, mimeType);
            }
        } else {
            Log2.error(logTag, "addDngImage failed");
            if (contentUri != null) {
                resolver.delete(contentUri, null, null);
                contentUri = null;
            }
        }

        return contentUri;
    }

    /**
     * Each call produces a fresh camera_session URI, so the count stored here is always 0 and the
     * cache removal touches a key that nothing holds yet. The size is recorded before any bitmap
     * exists, so hasPlaceholder and getPlaceholderSize work straight away.
     */
    public static Uri addPlaceholder(ImageSize imageSize) {
        Uri sessionUri = createCameraSessionUri();
        sessionBitmapSizes
                .put(sessionUri,
                        new Point(imageSize.getWidth(), imageSize.getHeight()));
        sessionBitmapCache.remove(sessionUri);
        Integer count = placeholderCounts.get(sessionUri);
        placeholderCounts.put(sessionUri, (count == null) ? 0 : (count + 1));
        return sessionUri;
    }

    /**
     * Inserts the row, sized by jpegData.length, through the folder chosen by the lock flag. It
     * then writes the data and updates the folder when needsUpdate is set. Null is returned when
     * the insert fails, and also after a failed non-post HEIF encode.
     */
    public static Uri addImage(ContentResolver resolver, String filename, boolean isLockedFolder,
                               long date, Location location, int orientation,
                               ExifReader exif, byte[] jpegData, int width, int height,
                               boolean isPostHeif, String mimeType) {
        SaveFolder folder = getFolderForLock(isLockedFolder);
        Uri contentUri = folder.insertImage(resolver, filename, date, location, orientation, jpegData.length,
                "DCIM/Camera", width, height, mimeType);

        Log2.info(logTag, "addImage " + filename + ", isLockedFolder: " + isLockedFolder +
                ", date: " + date + ", contentUri: " + contentUri);
        if(contentUri != null) {
            // Write image data to contentUri in MediaStore.
            // Post HEIF mode.
            if ("image/heif".equals(mimeType) && isPostHeif) {
                // A failed post-HEIF encode changes the row's MIME type to JPEG right away.
                // Because mimeType is now image/jpeg, the else branch below writes the original
                // bytes with writeFile.
                if (!writeHeifFileFromBitmap(resolver, contentUri, jpegData, exif)) {
                    Log2.warn(logTag, "writeHeifFile failed (addImage). Save image as JPEG. "
                            + contentUri);
                    mimeType = "image/jpeg";
                    folder.updateImage(contentUri, resolver, filename, date, location, orientation,
                            jpegData.length, "DCIM/Camera", width, height, mimeType);
                }
            }

            // After a successful post-HEIF write this branch writes nothing more, because
            // isPostHeif skips writeHeifFile.
            if ("image/heif".equals(mimeType)) {
                // A failed encode leaves no row: it is deleted and null returned.
                if (!isPostHeif && !writeHeifFile(resolver, contentUri, jpegData, exif, width, height,
                        orientation)) {
                    resolver.delete(contentUri, null, null);
                    return null;
                }
            } else {
                writeFile(resolver, contentUri, jpegData, exif);
            }

            if(folder.needsUpdate()) {
                folder.updateImage(contentUri, resolver, filename, date, location, orientation,
                        jpegData.length, "DCIM/Camera", width, height, mimeType);
            }
        }

        return contentUri;
    }

    /**
     * Inserts an image row but writes the bytes to the thumbnail URI the folder derives for that
     * row. The returned URI is the image row, not the thumbnail.
     */
    public static Uri addThumbnail(ContentResolver resolver, String filename, boolean isLockedFolder,
                                   long date, Location location, int orientation,
                                   ExifReader exif, byte[] jpegData, int width, int height,
                                   String mimeType) {
        SaveFolder folder = getFolderForLock(isLockedFolder);
        Uri contentUri = folder.insertImage(resolver, filename,
                date, location, orientation, jpegData.length, "DCIM/Camera",
                width, height, mimeType);
        Log2.info(logTag, "addThumbnail " + filename + ", isLockedFolder: " + isLockedFolder +
                ", date: " + date + ", contentUri = " + contentUri);

        if(contentUri != null) {
            Uri thumbUri = folder.getThumbnailUri(contentUri);
            writeFile(resolver, thumbUri, jpegData, exif);
        }
        return contentUri;
    }

    /**
     * Resolves imageUri the same way updateImage does. Only an unmapped session URI leads to an
     * insert and a write. A mapped or non-session URI is returned without writing anything.
     */
    public static Uri addThumbnailForUri(Uri imageUri, ContentResolver resolver, String filename,
                                         boolean isLockedFolder, long date, Location location,
                                         int orientation, ExifReader exif, byte[] jpegData,
                                         int width, int height, String mimeType) {
        Log2.info(logTag, "addThumbnail " + filename + ", " + mimeType + ", isLockedFolder: " + isLockedFolder +
                ", date: " + date + ", imageUri: " + imageUri);
        Uri resultUri = isSessionUri(imageUri) ? sessionToContentUri.get(imageUri) : imageUri;
        if (isSessionUri(imageUri) && resultUri == null) { // add image if session uri mapping not exist in HashMap
            Uri contentUri = addThumbnail(resolver, filename, isLockedFolder, date,
                    location, orientation, exif, jpegData, width, height, mimeType);
            sessionToContentUri.put(imageUri, contentUri);
            contentToSessionUri.put(contentUri, imageUri);
            return contentUri;
        }
        Log2.info(logTag, "Add exist thumbnail " + filename + ", isLockedFolder: " + isLockedFolder +
                ", date: " + date + ", imageUri: " + imageUri + ", resultUri: "+resultUri);
        return resultUri;
    }

    /**
     * getFolder(null) returns the first folder whose matches accepts a null URI under the current
     * flags, or folder 0 if none does. The title is read only for the log line. The mapping is
     * stored only when both URIs are non-null.
     */
    public static Uri addVideo(Uri sessionUri, Context context, ContentValues values) {
        SaveFolder saveFolder = getFolder(null);
        Uri contentUri = saveFolder.insertVideo(context.getContentResolver(), values);
        String filename = values.getAsString(MediaStore.Video.Media.TITLE);
        Log2.info(logTag, "addVideo " + filename + ", sessionUri: " + sessionUri +
                                  ", contentUri: " + contentUri );
        if (sessionUri != null && contentUri != null) {
            sessionToContentUri.put(sessionUri, contentUri);
            contentToSessionUri.put(contentUri, sessionUri);
        }
        return contentUri;
    }

    public static boolean hasPlaceholder(Uri uri) {
        return sessionBitmapSizes.containsKey(uri);
    }

    /**
     * A session URI with no mapping, or a null URI, gives false. Otherwise the decision is left to
     * SaveFolder.canDelete.
     */
    public static boolean canDelete(Uri uri, Context context) {
        if (isSessionUri(uri)) {
            uri = getContentUri(uri);
        }
        if (uri == null) {
            return false;
        }
        return SaveFolder.canDelete(uri, context.getContentResolver());
    }

    /**
     * Builds the path external cache dir/folderName/filename, creating the directory if needed.
     * Unless noTimestamp is set, "_" plus the current milliseconds and ".bin" are appended;
     * filename "raw" becomes "raw_<millis>.bin". Any Throwable from the write is logged and not
     * rethrown.
     */
    public static void dumpByteArrayDataToFolder(byte[] data,String filename, String folderName,
                                                 boolean noTimestamp) {
        StringBuilder sb = new StringBuilder();
        sb.append(AppContext.getInstance().getContext().getExternalCacheDir().getAbsolutePath() +
                File.separator + folderName);
        File dir = new File(sb.toString());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        sb.append(File.separator);
        sb.append(filename);
        if(!noTimestamp) {
            sb.append("_").append(System.currentTimeMillis());
            sb.append(".bin");
        }

        String path = sb.toString();
        Log2.error(logTag, "dumpByteArrayDataToFolder = "+path);
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(new File(sb.toString()));
            stream.write(data);
            stream.flush();
        } catch (Throwable e) {
            Log2.error(logTag, "writeFile error: "+e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    //Ignore
                }
            }
        }
    }

    public static Uri dumpImageData(ContentResolver resolver, String filename, long date, byte[] data,
                                    int width, int height, int format, long figure, String mimeType) {
        // For example, filename "img", figure 7, 640x480 and format 17 give
        // "img_7_640x480_Format-17".
        String finalFilename = filename + "_" + figure + "_" + width + "x" + height +
                "_Format-" + format;

        SaveFolder folder = getFolderForLock(false);
        // The camera folder is always used, figure is passed as the date, and there is no location
        // or orientation. The bytes are written without EXIF under DCIM/Camera/Dump.
        Uri contentUri = folder.insertImage(resolver, finalFilename,
                figure, null, 0, data.length, "DCIM/Camera" + "/Dump",
                width, height, mimeType);
        Log2.error(logTag, "dumpImageData finalTitle: "+finalFilename+", contentUri: "+contentUri);

        if(contentUri != null) {
            SessionMediaManager.writeFile(resolver, contentUri, data, null);
            if(folder.needsUpdate()) {
                folder.updateImage(contentUri, resolver, finalFilename, figure, null, 0, data.length,
                        "DCIM/Camera"+"/Dump", width, height, mimeType);
            }
        }

        return contentUri;
    }

    /**
     * Creates a new burst session uri.
     */
    public static Uri createSessionUri() {
        // The burst_session scheme is not accepted by isSessionUri. updateImage,
        // addThumbnailForUri and removeSessionUriMap therefore treat these URIs as ordinary
        // content URIs.
        return new Uri.Builder()
                .scheme("burst_session")
                .authority("google.com")
                .appendPath(UUID.randomUUID().toString())
                .build();
    }

    /**
     * The camera_session scheme is the one isSessionUri accepts, so these URIs are resolved
     * through the session maps.
     */
    private static Uri createCameraSessionUri() {
        Uri.Builder builder = new Uri.Builder();
        final String uuid = UUID.randomUUID().toString();
        builder.scheme("camera_session").authority("google.com").appendPath(uuid);
        return builder.build();
    }

    /**
     * Returns -1 when there is no volume for the chosen key or it is not mounted, and -2 while its
     * state is checking. Otherwise it returns the VolumeManager figure. The two locks are taken
     * one after the other and never held together.
     */
    public static long getAvailableSpace() {
        VolumeManager.VolumeEntry info;
        boolean storageIDEnabled = false;
        synchronized (lockedFolderEnabled) {
            storageIDEnabled = lockedFolderEnabled.get();
        }
        StorageVolume volume;
        synchronized (storageVolumes) {
           // key 1 when both locked folder and secure storage are enabled, else 0
           info = storageVolumes.get(storageIDEnabled
                    & secureStorageEnabled.get() ? 1 : 0);
            volume = info!=null ? info.volume : null;
        }
        if (volume == null) {
            Log2.warn(logTag, "storageVolume unavailable.");
            return -1;
        }

        if (Environment.MEDIA_CHECKING.equals(volume.getState())) {
            return -2;
        } else if (!Environment.MEDIA_MOUNTED.equals(volume.getState())) {
            Log2.warn(logTag, "storageVolume doesn't mounted.");
            return -1;
        }
        long availableSpace =
                VolumeManager.getInstance().getAvailableSpace(volume);
        Log2.info(logTag, "volume: "+volume.toString()+", availableSpace: "+availableSpace);
        return availableSpace;
    }

    public static Uri getContentUri(Uri sessionUri) {
        return sessionToContentUri.get(sessionUri);
    }

    /**
     * Folders are tested in list order and the first match wins, so CameraFolder is tried before
     * LockedFolder. When nothing matches, including when the flags rule out every folder, index 0
     * is returned.
     */
    private static SaveFolder getFolder(Uri uri) {
        initFolders();
        for (SaveFolder saveFolder : folders) {
            if (saveFolder.matches(uri,
                    sessionEnabled.get(), lockedFolderEnabled.get())) {
                Log2.debug(saveFolder.getLogTag(), "getFolder for "+uri);
                return saveFolder;
            }
        }
        return folders.get(0);
    }

    /**
     * Calls initFolders first so that both indexes exist.
     */
    private static SaveFolder getFolderForLock(boolean isLockedFolder) {
        initFolders();
        return folders.get(isLockedFolder ? 1 : 0);
    }

    /**
     * Returns null for a null MIME type and for any type that starts with neither "image/" nor
     * "video/". The volume entry for the chosen key is dereferenced directly, so setStorageVolumes
     * must already have stored it.
     */
    public static Uri getMediaUri(String mimeType) {
        Uri uri = null;
        if (mimeType == null) {
            return uri;
        }

        boolean storageIDEnabled = false;
        synchronized (lockedFolderEnabled) {
            storageIDEnabled = lockedFolderEnabled.get();
        }

        String volumeName;
        synchronized (storageVolumes) {
            volumeName = storageVolumes.get(storageIDEnabled
                    & secureStorageEnabled.get() ? 1 : 0).name;
        }
        if (mimeType.startsWith("image/")) {
            uri = MediaStore.Images.Media.getContentUri(volumeName);
        } else if (mimeType.startsWith("video/")) {
            uri = MediaStore.Video.Media.getContentUri(volumeName);
        }
        Log2.info(logTag, "get MediaUri: "+uri+" for MimeType: "+mimeType);
        return uri;
    }

    /**
     * Returns the cached placeholder bitmap for this {@code uri}.
     */
    public static Optional<Bitmap> getPlaceholderBitmap(Uri sessionUri) {
        // Returns absent both when the bitmap was never cached and when the LRU has evicted it.
        Bitmap result = sessionBitmapCache.get(sessionUri);
        return Optional.fromNullable(result);
    }

    public static Uri getSessionUri(Uri contentUri) {
        return contentToSessionUri.get(contentUri);
    }

    public static Point getPlaceholderSize(Uri uri) {
        return sessionBitmapSizes.get(uri);
    }

    /**
     * Drops the first path segment. "/external/images/media/12" gives "/images/media/12", because
     * the second slash is at index 9. A path with only one slash is returned whole.
     */
    private static String getPathWithoutVolume(Uri uri) {
        String path = uri.getPath();
        int iend = path.indexOf("/",1);
        String spath = (iend)>=0 ? path.substring(iend) : path;
        return spath;
    }

    private static void initFolders() {
        if(folders.size() == 0) {
            folders.add(new CameraFolder());
            folders.add(new LockedFolder());
        }
    }

    /**
     * Null inputs give false. Equal URIs, or a pair where one maps to the other, give true. A
     * session URI that did not match gives false. Otherwise the paths are compared without their
     * first segment, so ".../external/images/media/12" and ".../external_primary/images/media/12"
     * count as the same image.
     */
    public static boolean isSameImage(Uri uri1, Uri uri2) {
        if (uri1 == null || uri2 == null) {
            return false;
        } else if (uri1.equals(uri2)
                   || uri1.equals(getContentUri(uri2))
                   || uri2.equals(getContentUri(uri1))
                  ) {
            return true;
        } else if (isSessionUri(uri1) || isSessionUri(uri2)) {
            return false;
        }
        return getPathWithoutVolume(uri1).equals(getPathWithoutVolume(uri2));
    }

    public static boolean isSessionEnabled() {
        return sessionEnabled.get();
    }

    /**
     * Returns whether the given Uri has the camera session scheme used by
     * {@link #addPlaceholder}.
     */
    public static boolean isSessionUri(Uri uri) {
        // Only the camera_session scheme counts; burst_session URIs return false. A null URI
        // returns false.
        return uri == null ? false : uri.getScheme().equals("camera_session");
    }

}
