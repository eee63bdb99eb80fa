/*
 * Keeps an in-memory registry, keyed by MediaStore id, of photos and videos still being processed,
 * plus a thumbnail_info table mapping each id to a thumbnail file path. addProcessingMedia saves a
 * thumbnail file, stores the entry in place of any earlier one for the id, and writes the table
 * row. removeById drops the entry; for photos it also points the row at the real media file and
 * deletes the temporary thumbnail. Each successful add or remove notifies the content resolver on
 * the item's MediaStore uri so observers re-query. Creating the singleton clears the table and all
 * saved thumbnails.
 */
package com.google.android.apps.photos.api.specialtype;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import logging.Log2;
import progress.ProgressState;
import app.camera.util.AppContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ProcessingManager {
    private static final Log2.LogTag LOGGER = new Log2.LogTag("ProcessingManager");
    /**
     * 10000 seconds converts to 10,000,000 milliseconds.
     */
    private static final long TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(10000);
    private static volatile ProcessingManager instance;
    /**
     * The LinkedHashMap keeps insertion order, so getAllProcessingMedia lists the oldest entries
     * first; a re-added id moves to the end because it is removed before put. Check-then-act
     * sequences also hold mapLock, because the synchronized wrapper only makes single calls
     * atomic.
     */
    private final Map<Long, ProcessingMedia> processingMedia = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Object mapLock = new Object();
    private final Context context;
    private Handler mainHandler;
    private final Object writeLock = new Object();

    public enum MediaType {
        PHOTO,
        VIDEO
    }

    public static final class ProcessingMedia {
        private final Uri mediaUri;
        private final long mediaStoreId;
        private final MediaType mediaType;
        private final ProgressState progressStatus;
        private final AtomicInteger progress = new AtomicInteger();
        /**
         * Both thumbnail fields are set to null when an entry is replaced or removed.
         */
        private Bitmap thumbnail;
        private String thumbnailPath;

        ProcessingMedia(Uri mediaUri, long mediaStoreId, MediaType mediaType, ProgressState progressStatus) {
            this.mediaUri = mediaUri;
            this.mediaStoreId = mediaStoreId;
            this.mediaType = mediaType;
            this.progressStatus = progressStatus;
        }

        /**
         * Static accessor that lets the manager read the uri; there is no instance getter for it.
         */
        static Uri getMediaUri(ProcessingMedia pm) {
            return pm.mediaUri;
        }

        public long getMediaStoreId() {
            return this.mediaStoreId;
        }

        public MediaType getMediaType() {
            return this.mediaType;
        }

        public int getProgress() {
            return this.progress.get();
        }

        public int getProgressStatus() {
            return this.progressStatus.getValue();
        }

        public Bitmap getThumbnail() {
            return this.thumbnail;
        }

        public void setThumbnail(Bitmap thumbnail) {
            this.thumbnail = thumbnail;
        }

        public String getThumbnailPath() {
            return this.thumbnailPath;
        }

        public void setThumbnailPath(String thumbnailPath) {
            this.thumbnailPath = thumbnailPath;
        }

        @Override
        public String toString() {
            return "mediaUri = " + this.mediaUri + ", mediaStoreId = " + this.mediaStoreId + ", mediaType = " + this.mediaType + ", progressStatus = " + this.progressStatus;
        }
    }

    /**
     * Double-checked locking. It relies on instance being volatile, so a thread that sees a
     * non-null value also sees a fully built manager; AppContext must already hold a context.
     */
    public static ProcessingManager getInstance() {
        if (instance == null) {
            synchronized (ProcessingManager.class) {
                if (instance == null) {
                    instance = new ProcessingManager(AppContext.getInstance().getContext());
                }
            }
        }
        return instance;
    }

    private ProcessingManager(Context context) {
        Log2.i(LOGGER, "init");
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Opens the writable database on whichever thread first calls getInstance. It then wipes
        // every thumbnail_info row and every saved thumbnail file; a failure is only logged and
        // construction carries on.
        SQLiteDatabase writeDB = SpecialTypeDbHelper.getInstance(context).getWritableDatabase();
        try {
            writeDB.delete("thumbnail_info", null, null);
            Log2.i(LOGGER, "delete ThumbnailInfoTable from database: ok");
            SpecialTypeDb.deleteAllThumbnails(context);
            Log2.i(LOGGER, "deleteAllThunmbnail: ok");
        } catch (Exception e) {
            Log2.w(LOGGER, "delete ThumbnailInfoTable from database fail: " + e);
        }
    }

    private void notifyMediaChanged(long mediaStoreId, MediaType mediaType) {
        Uri mediaStoreUri;
        // Anything that is not VIDEO (that is, PHOTO) uses the images collection. For example,
        // video id 42 becomes the video collection uri with /42 appended.
        switch (mediaType) {
            case VIDEO:
                mediaStoreUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                break;
            default:
                mediaStoreUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                break;
        }
        Uri uri = ContentUris.withAppendedId(mediaStoreUri, mediaStoreId);
        this.context.getContentResolver().notifyChange(uri, null);
        Log2.i(LOGGER, "notifyProcessingUri: " + uri);
    }

    /**
     * Returns the new entry, or null when the uri is null, when parseId gives -1 (no last path
     * segment), or when any step throws, such as on a non-numeric id.
     */
    public ProcessingMedia addProcessingMedia(final Uri uri, Bitmap thumbnail, MediaType mediaType) {
        try {
            long mediaStoreId;
            if (uri != null) {
                mediaStoreId = ContentUris.parseId(uri);
                if (mediaStoreId == -1) {
                    Log2.e(LOGGER, "add ProcessingMedia fail: mediaStoreId == -1.");
                    return null;
                }
                final ProcessingMedia media = new ProcessingMedia(uri, mediaStoreId, mediaType, ProgressState.INDETERMINATE);
                if (thumbnail != null) {
                    // The file is written before taking the lock, so file I/O does not hold up
                    // other map users. If the returned path is null, the entry keeps the bitmap
                    // but no row is written below.
                    String thumbPath = SpecialTypeDb.saveThumbnail(this.context, thumbnail);
                    media.setThumbnailPath(thumbPath);
                    media.setThumbnail(thumbnail);
                }
                boolean needDeleteExisitingProcessingMedia = false;
                Log2.i(LOGGER, "Add mediaStoreId : " + mediaStoreId);
                synchronized (this.mapLock) {
                    Log2.i(LOGGER, "processingMedia before added: " + this.processingMedia.keySet());
                    // When an id is replaced, the old entry's thumbnail file is deleted and its
                    // fields are cleared, so anyone holding the old object no longer sees the
                    // image. containsKey, remove and put all run under mapLock, so no other add or
                    // remove can come between them.
                    if (this.processingMedia.containsKey(Long.valueOf(mediaStoreId))) {
                        needDeleteExisitingProcessingMedia = true;
                        Log2.i(LOGGER, "remove old processingMedia: " + mediaStoreId);
                        ProcessingMedia pm = (ProcessingMedia) this.processingMedia.remove(Long.valueOf(mediaStoreId));
                        SpecialTypeDb.deleteThumbnailFile(pm.getThumbnailPath());
                        pm.setThumbnailPath(null);
                        pm.setThumbnail(null);
                    }
                    this.processingMedia.put(Long.valueOf(mediaStoreId), media);
                    Log2.i(LOGGER, "processingMedia after added: " + this.processingMedia.keySet());
                }
                if (media.getThumbnailPath() != null) {
                    SQLiteDatabase writeDB = SpecialTypeDbHelper.getInstance(this.context).getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("media_store_id", Long.valueOf(mediaStoreId));
                    values.put("thumbnail_path", media.getThumbnailPath());
                    Log2.i(LOGGER, "update ThumbnailInfoTable: values = " + values.toString());
                    // Both branches call replace, which inserts or overwrites on the primary key
                    // media_store_id, so any old row for the id is overwritten either way.
                    if (needDeleteExisitingProcessingMedia) {
                        writeDB.replace("thumbnail_info", null, values);
                    } else {
                        writeDB.replace("thumbnail_info", null, values);
                    }
                } else if (needDeleteExisitingProcessingMedia) {
                    SQLiteDatabase writeDB = SpecialTypeDbHelper.getInstance(this.context).getWritableDatabase();
                    writeDB.delete("thumbnail_info", "media_store_id=?", new String[]{String.valueOf(mediaStoreId)});
                }
                notifyMediaChanged(mediaStoreId, mediaType);
                return media;
            }
            Log2.e(LOGGER, "Failed to save hidden media store , uri is null.");
            return null;
        } catch (Exception e) {
            Log2.e(LOGGER, "add ProcessingMedia fail: uri = " + uri + ", e = " + e);
            return null;
        }
    }

    /**
     * Only ids present in the map are passed on. removeById repeats the lookup under its own lock,
     * so an entry removed between the two steps only produces the not-exist log.
     */
    public void deleteFailedProcessingMedia(final Uri uri) {
        boolean contained = false;
        Log2.i(LOGGER, "deleteFailedProcessingMedia: uri = " + uri);
        if (uri == null) {
            return;
        }
        long mediaStoreId = ContentUris.parseId(uri);
        Log2.i(LOGGER, "deleteFailedProcessingMedia: mediaStoreId = " + mediaStoreId);
        synchronized (this.mapLock) {
            if (this.processingMedia.containsKey(Long.valueOf(mediaStoreId))) {
                contained = true;
            }
        }
        if (contained) {
            removeById(mediaStoreId);
        }
    }

    /**
     * Returns null for an id that is not registered.
     */
    public ProcessingMedia getProcessingMedia(long mediaStoreId) {
        synchronized (this.mapLock) {
            ProcessingMedia processingMedia;
            if (this.processingMedia.containsKey(Long.valueOf(mediaStoreId))) {
                processingMedia = (ProcessingMedia) this.processingMedia.get(Long.valueOf(mediaStoreId));
                return processingMedia;
            }
            processingMedia = null;
            return processingMedia;
        }
    }

    /**
     * Returns a copy, so callers can iterate it while other threads add or remove entries.
     */
    public List<ProcessingMedia> getAllProcessingMedia() {
        List<ProcessingMedia> allProcessingMedia = new ArrayList<>();
        synchronized (this.mapLock) {
            allProcessingMedia.addAll(this.processingMedia.values());
        }
        return allProcessingMedia;
    }

    public boolean isProcessing(long mediaStoreId) {
        boolean isProcessing;
        if (getProcessingMedia(mediaStoreId) != null) {
            isProcessing = true;
        } else {
            isProcessing = false;
        }
        Log2.i(LOGGER, "isProcessingId: " + mediaStoreId + ", isProcessing = " + isProcessing);
        return isProcessing;
    }

    public void removeProcessingMedia(final Uri uri) {
        Log2.i(LOGGER, "remove: uri = " + uri);
        if (uri == null) {
            return;
        }
        long mediaStoreId = ContentUris.parseId(uri);
        // A uri whose id parses to -1 is skipped. A non-numeric last segment throws out of this
        // method, because parseId here is not inside a try.
        if (mediaStoreId != -1) {
            removeById(mediaStoreId);
        }
    }

    /**
     * The entry is removed under the lock first, so a second concurrent removal of the same id
     * gets null and stops at the log.
     */
    public void removeById(final long mediaStoreId) {
        try {
            Log2.i(LOGGER, "removeById: mediaStoreId = " + mediaStoreId);
            ProcessingMedia pm;
            synchronized (this.mapLock) {
                Log2.i(LOGGER, "processingMedia before removeById: " + this.processingMedia.keySet());
                pm = (ProcessingMedia) this.processingMedia.remove(Long.valueOf(mediaStoreId));
                Log2.i(LOGGER, "processingMedia after removeById: " + this.processingMedia.keySet());
            }
            if (pm == null) {
                Log2.e(LOGGER, "removeById fail, ProcessingMedia not exist: mediaStoreId = " + mediaStoreId);
                return;
            }
            // Videos keep their thumbnail file and row. For photos, the row is repointed at the
            // real media file path and the temporary thumbnail is deleted; if the real path is
            // unknown, both are kept.
            if (MediaType.VIDEO.equals(pm.getMediaType())) {
                Log2.i(LOGGER, "removeById: keep thumbnail for video item, mediaStoreId = " + mediaStoreId + ", ThumbnailPath = " + pm.getThumbnailPath());
            } else {
                SQLiteDatabase writeDB = SpecialTypeDbHelper.getInstance(this.context).getWritableDatabase();
                String thumbnailPath = SpecialTypeDb.getRealFilePath(this.context, ProcessingMedia.getMediaUri(pm));
                Log2.i(LOGGER, "removeById: mediaStoreId = " + mediaStoreId + ", real file path = " + thumbnailPath);
                if (thumbnailPath != null) {
                    ContentValues values = new ContentValues();
                    values.put("media_store_id", Long.valueOf(mediaStoreId));
                    values.put("thumbnail_path", thumbnailPath);
                    Log2.i(LOGGER, "removeById: update ThumbnailInfoTable: values = " + values.toString());
                    writeDB.replace("thumbnail_info", null, values);
                    Log2.i(LOGGER, "removeById: delete thumbnai file, mediaStoreId = " + mediaStoreId);
                    SpecialTypeDb.deleteThumbnailFile(pm.getThumbnailPath());
                } else {
                    Log2.w(LOGGER, "removeById: keep thumbnail for image item due to real path not availale, mediaStoreId = " + mediaStoreId + ", ThumbnailPath = " + pm.getThumbnailPath());
                }
            }
            // The fields are cleared in every case, even when files are kept, so the detached
            // object no longer holds the bitmap.
            pm.setThumbnailPath(null);
            pm.setThumbnail(null);
            notifyMediaChanged(mediaStoreId, pm.getMediaType());
        } catch (Exception e) {
            Log2.e(LOGGER, "removeById fail: mediaStoreId = " + mediaStoreId + ", e = " + e);
        }
    }
}
