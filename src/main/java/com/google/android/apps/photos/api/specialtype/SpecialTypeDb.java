package com.google.android.apps.photos.api.specialtype;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import logging.Log2;
import provider.UriHelper;

/**
 * Writes what the special types provider answers: the special type of a saved picture or video
 * (through the provider, so that watchers are told) and the thumbnail files of media still being
 * processed.
 */
public final class SpecialTypeDb {
    private static final Log2.LogTag TAG = new Log2.LogTag("SpecialTypeDb");
    private static final String THUMBNAIL_DIR = "special_type_thumbnails";

    private SpecialTypeDb() {
    }

    private static Uri helperUri(long mediaStoreId) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(UriHelper.getAuthority())
                .appendPath("helper")
                .appendPath(String.valueOf(mediaStoreId))
                .build();
    }

    /** Records the special type of the media at mediaUri, replacing any type it had. */
    public static void insertOrUpdate(ContentResolver resolver, Uri mediaUri, String specialType) {
        long mediaStoreId = ContentUris.parseId(mediaUri);
        Uri uri = helperUri(mediaStoreId);
        ContentValues values = new ContentValues();
        values.put("media_store_id", mediaStoreId);
        values.put("special_type_id", specialType);
        int updated = resolver.update(uri, values, "media_store_id = ?",
                new String[]{String.valueOf(mediaStoreId)});
        if (updated <= 0) {
            resolver.insert(uri, values);
        }
        Log2.i(TAG, "insertOrUpdate: " + mediaUri + " -> " + specialType);
    }

    public static void clearSpecialType(ContentResolver resolver, Uri mediaUri) {
        resolver.delete(helperUri(ContentUris.parseId(mediaUri)), null, null);
    }

    private static File thumbnailDir(Context context) {
        return new File(context.getCacheDir(), THUMBNAIL_DIR);
    }

    /** Writes the thumbnail as a JPEG file; returns its path, or null when it could not be written. */
    public static String saveThumbnail(Context context, Bitmap thumbnail) {
        File dir = thumbnailDir(context);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log2.e(TAG, "saveThumbnail: cannot create " + dir);
            return null;
        }
        File file = new File(dir, System.nanoTime() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log2.e(TAG, "saveThumbnail: " + e);
            file.delete();
            return null;
        }
        return file.getAbsolutePath();
    }

    public static void deleteThumbnailFile(String path) {
        if (path != null && !new File(path).delete()) {
            Log2.w(TAG, "deleteThumbnailFile: not deleted " + path);
        }
    }

    public static void deleteAllThumbnails(Context context) {
        File[] files = thumbnailDir(context).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /** The file that MediaStore keeps the media in, or null when it has none. */
    @SuppressWarnings("deprecation")
    public static String getRealFilePath(Context context, Uri mediaUri) {
        try (Cursor cursor = context.getContentResolver().query(mediaUri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            Log2.w(TAG, "getRealFilePath: " + e);
        }
        return null;
    }
}
