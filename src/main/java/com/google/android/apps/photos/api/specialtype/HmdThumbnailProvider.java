/*
 * Serves a content provider that tells a media viewer which special capture type a MediaStore item
 * has, and supplies the names, icons, editor targets and processing state that go with it.
 * attachInfo builds the UriMatcher from the manifest authority, and query, openFile, delete,
 * insert, update and call dispatch on its codes. Type lookups read the cached type_uri table
 * through SpecialTypeDbHelper; on a miss they scan the item's XMP metadata and store the result.
 * Processing rows and in-progress thumbnails come from the ProcessingManager singleton, with the
 * thumbnail_info table as a fallback once an item leaves it. Insert and update throw for any
 * caller outside this app's own package, and delete writes only for that package.
 */
package com.google.android.apps.photos.api.specialtype;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.hmdglobal.app.camera.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.camera.util.AppContext;
import app.camera.util.CameraUtil;
import util.MediaXmpReader;

import app.camera3.FeatureFlags;

import provider.IconType;
import provider.UriHelper;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;

/**
 * Keeps no per-item state of its own: each request reads the database or ProcessingManager again,
 * so results reflect their contents at that moment.
 */
public final class HmdThumbnailProvider extends ContentProvider {
    private static final String TAG = "HmdThumbnailProvider"; //$NON-NLS-1$

    // UriMatcher codes
    private static final int TYPE = 1;
    private static final int DATA = 2;
    private static final int BADGE = 3;
    private static final int INTERACT = 4;
    private static final int DIALOG = 5;
    private static final int SEARCH = 6;
    private static final int DELETE_BY_ID = 7;
    private static final int PROGRESS = 8;
    private static final int PROGRESS_MP_ID = 9;
    private static final int HELPER = 10;
    private static final int HELPER_MP_ID = 11;
    private static final int DISCOVER = 12;
    private static final int DISCOVER_ID = 13;

    /**
     * Base URI for the image attempt in detectSpecialType; the item id is appended to it.
     */
    public static final Uri IMAGE_CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    /**
     * The single column of the TYPE cursor, also used as the column read back from type_uri in
     * queryTypeId.
     */
    private static final String[] SPECIAL_TYPE_PROJECTION = new String[]{
            "special_type_id"
    };

    private static final String[] DISCOVER_PROJECTION = new String[]{
            "discover_id"
    };

    public static final String AUTHORITY = UriHelper.getAuthority();

    /**
     * Built in attachInfo and routes every query, openFile and non-self delete.
     */
    private UriMatcher uriMatcher;
    /**
     * Authority taken from the manifest entry in attachInfo; every icon URI and insert URI built
     * here uses it, so they point back at this same provider.
     */
    private String authority;


    /**
     * Find the special type of the media item specified by {@code mediaStoreId}
     * from its metadata, trying it as an image first and then as a video.
     *
     * @return special type, or SpecialTypeId.NONE if no special type is recorded.
     */
    private SpecialTypeId detectSpecialType(long mediaStoreId) {
        // Tries the image URI first and falls back to the video reader only when no XMP is read
        // there, so an id that yields image XMP is never checked as a video.
        String typeId;

        Log.v(TAG, "detectSpecialType: mediaStoreId = " + mediaStoreId);
        Uri fileUri = ContentUris.withAppendedId(IMAGE_CONTENT_URI, mediaStoreId);
        Log.v(TAG, "detectSpecialType: try with image uri = " + fileUri);
        // A null result sends the lookup to the video branch below.
        XMPMeta meta = MediaXmpReader.readXmpMeta(getContext(), fileUri);
        if (meta != null) {
            Log.v(TAG, "detectSpecialType: uri = " + fileUri + ", xmpMeta found.");
            // A missing property marks a plain item, not an error, so it returns NONE quietly.
            if (!meta.doesPropertyExist("http://ns.google.com/photos/1.0/camera/", "SpecialTypeID")) {
                Log.w(TAG, "detectSpecialType: SPECIAL_TYPE_ID not exist.");
                return SpecialTypeId.NONE;
            }
            try {
                typeId = meta.getPropertyString("http://ns.google.com/photos/1.0/camera/", "SpecialTypeID");
                Log.v(TAG, "detectSpecialType: mediaStoreId: " + mediaStoreId + ", SpecialTypeID: " + typeId);

                if (typeId == null) {
                    return SpecialTypeId.NONE;
                } else {
                    // The stored id must equal a SpecialTypeId constant name exactly,
                    // case included; otherwise valueOf throws IllegalArgumentException.
                    return SpecialTypeId.valueOf(typeId);
                }
            } catch (XMPException | IllegalArgumentException e) {
                Log.e(TAG, "detectSpecialType: Failed to detect SpecialTypeID: " + e);
            }
            // Reached only after an XmpException or an unrecognised type id.
            return SpecialTypeId.NONE;
        } else {
            Log.w(TAG, "detectSpecialType: uri = " + fileUri + ", xmpMeta not found.");
            // Retries the same numeric id against the video collection.
            fileUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    mediaStoreId);
            Log.v(TAG, "detectSpecialType: try with video uri = " + fileUri);
            typeId = MediaXmpReader.readVideoSpecialType(getContext(), fileUri);
            Log.v(TAG, "detectSpecialType: mediaStoreId: " + mediaStoreId + ", SpecialTypeID: " +
                    typeId);
            // An empty string is treated like null: both give NONE without calling valueOf.
            if (typeId != null && !typeId.equals("")) {
                try {
                    return SpecialTypeId.valueOf(typeId);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "detectSpecialType: Failed to detect SpecialTypeID: " + e);
                }
            }
            return SpecialTypeId.NONE;
        }
    }


    /**
     * Builds one discover row in the caller's column order; columns it does not recognise stay
     * null. Example: projection [discover_name, discover_id] gives [localized name, constant
     * name]. Without a Context, the text columns fall back to placeholder strings instead of
     * resource lookups.
     */
    private Object[] fitProjection(SpecialType discoverType, String[] projection) {
        Log.v(TAG, "fitProjection: discoverType = " + discoverType + ", projection = " +
                (projection != null ? Arrays.toString(projection) : null));
        Object[] row = new Object[projection.length];
        Context context = getContext();

        // fill projection
        for (int i = 0; i < projection.length; i++) {
            switch (projection[i]) {
                case "discover_id":
                    row[i] = discoverType.name();
                    break;

                case "discover_name":
                    row[i] = context != null ? context.getString(discoverType.nameRes)
                                             : "error";
                    break;

                // The value is icon/<iconRes> under this provider's authority; openFile matches
                // only icon/<number>/<kind>, so a reader must append badge, search, interact or
                // dialog before opening it.
                case "discover_icon_uri":
                    row[i] = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                                              .authority(authority)
                                              .appendPath("icon")
                                              .appendPath(
                                                      String.valueOf(discoverType.iconRes));
                    break;

                // Search-suggestion and carousel columns carry the type's version and category
                // fields, or "false" when no Context is attached.
                case "show_in_search_suggestion":
                    row[i] = context != null ? discoverType.version : "false"; //$NON-NLS-1$
                    break;

                case "show_in_carousel":
                    row[i] = context != null ? discoverType.category : "false"; //$NON-NLS-1$
                    break;

                default:
                    // skip
                    break;
            }
        }
        Log.v(TAG, "fitProjection row = " + Arrays.toString(row));

        return row;
    }


    /**
     * Maps an icon resource id back to a 32dp black dialog drawable by comparing it with the
     * iconRes of known types, so related types share one image: the three depth types give the
     * depth drawable, dual-sight and bothie the dual-sight one, and bokeh, depth and G_IMAGE the
     * bokeh one. Checks run in order and the first match wins. Any other id is logged and gives 0.
     */
    private int getDialogIcon(int iconRes) {
        // log
        Log.v(TAG, "getDialogIcon: resourceId = " + iconRes);

        // - GDepth
        if (iconRes == SpecialTypeId.GDEPTH_TYPE_DDSL.iconRes
                || iconRes == SpecialTypeId.GDEPTH_TYPE.iconRes
                || iconRes == SpecialTypeId.G_DEPTH_TYPE.iconRes) {
            return R.drawable.depth_32dp_black;
        }

        // - Portrait
        if (iconRes == SpecialTypeId.PORTRAIT_FRONT_TYPE.iconRes) {
            return R.drawable.front_portrait_32dp_black;
        }
        if (iconRes == SpecialTypeId.PORTRAIT_TYPE.iconRes) {
            return R.drawable.portrait_32dp_black;
        }

        // - Cinema
        if (iconRes == SpecialTypeId.CINEMA_LOG_TYPE.iconRes) {
            return R.drawable.cinema_log_32dp_black;
        }
        if (iconRes == SpecialTypeId.CINEMA_TYPE.iconRes) {
            return R.drawable.cinema_32dp_black;
        }

        // - Dual-Sight
        if (iconRes == SpecialTypeId.DUAL_SIGHT_TYPE.iconRes || iconRes == SpecialTypeId.bothie
                .iconRes) {
            return R.drawable.dualsight_32dp_black;
        }

        // - Bokeh
        if (iconRes == SpecialTypeId.BOKEH_TYPE.iconRes
                || iconRes == SpecialTypeId.DEPTH_TYPE.iconRes
                || iconRes == SpecialTypeId.G_IMAGE_TYPE.iconRes) {
            return R.drawable.bokeh_32dp_black;
        }

        // log fail
        Log.e(TAG, "getDialogIcon fail, unknown resourceId = " + iconRes);
        return 0;
    }


    /**
     * Serves icon/<resId>/<kind> URIs: the id is validated by looking up its resource name, drawn
     * as a square bitmap sized from the IconType's dimension resource, and streamed as PNG. A
     * missing Context, a non-numeric id or an unknown id all surface as FileNotFoundException, the
     * checked exception openFile allows.
     */
    private ParcelFileDescriptor loadIcon(Uri uri, IconType type) throws FileNotFoundException {
        Context context = getContext();

        if (context == null) {
            // log fail
            Log.e(TAG, "loadIcon fail, Context == null");            //$NON-NLS-1$

            // throw FileNotFoundException
            throw new FileNotFoundException("loadIcon fail, Context == null");
        }

        Log.v(TAG, "loadIcon: uri = " + uri + ", type = " + type);

        // get resourceId
        List<String> pathSegments = uri.getPathSegments();
        // Segment 0 is "icon"; segment 1 is the number matched by '#' in attachInfo.
        String resIdStr = pathSegments.get(1);
        int resourceId = 0;
        try {
            resourceId = Integer.parseInt(resIdStr);
        } catch (NumberFormatException e) {
            // log fail
            Log.e(TAG, "loadIcon fail: " + e);

            // throw FileNotFoundException
            throw new FileNotFoundException("loadIcon fail: " + e);

        }

        // get resources
        Resources resources = context.getResources();
        // getResourceName throws for ids absent from this app's resources, turning a bad id into
        // FileNotFoundException before any drawable is loaded.
        try {
            Log.v(TAG, "loadIcon: resourceId = " + resourceId + ", resourceName = " +
                    resources.getResourceName(resourceId));
        } catch (Resources.NotFoundException e) {
            // log fail
            Log.e(TAG, "loadIcon fail: " + e);

            // throw FileNotFoundException
            throw new FileNotFoundException("loadIcon fail: " + e);
        }

        // get drawable
        @SuppressWarnings("deprecation")
        BitmapDrawable drawable = (BitmapDrawable) resources.getDrawable(resourceId);

        // scale bitmap
        int size = resources.getDimensionPixelSize(type.getSizeRes());
        // The resource must be bitmap-backed for the BitmapDrawable cast above. size is in pixels,
        // so one IconType yields larger bitmaps on denser screens; filter false skips bilinear
        // smoothing.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(drawable.getBitmap(), size, size, false);

        // get desired bitmap
        Bitmap desiredBitmap = scaledBitmap;
        // Dialog icons do not use the scaled bitmap: getDialogIcon maps the id to a separate
        // drawable that is decoded at its own size.
        if (type == IconType.DIALOG) {
            desiredBitmap = BitmapFactory.decodeResource(resources, getDialogIcon(resourceId));
        }
        return writeBitmapToPipe(desiredBitmap, Bitmap.CompressFormat.PNG);
    }


    /**
     * Prefers the live ProcessingManager entry; once the item has left the manager, it falls back
     * to the path stored in thumbnail_info. Throws FileNotFoundException when neither source has a
     * path. If the path exists but the file does not, openPath gives null rather than an
     * exception.
     */
    private ParcelFileDescriptor loadProcessingThumb(long mediaStoreId)
            throws FileNotFoundException {
        ProcessingManager.ProcessingMedia processingMedia =
                ProcessingManager.getInstance().getProcessingMedia(mediaStoreId);
        if (processingMedia == null) {
            Log.w(TAG, "loadProcessingThumb: ProcessingMedia removed = " + mediaStoreId);
            String thumbnailPath =
                    queryThumbnailPath(SpecialTypeDbHelper.getInstance(getContext()).getReadableDatabase(),
                            mediaStoreId);
            Log.w(TAG, "loadProcessingThumb: thumbnail_path_from_db = " + thumbnailPath);
            if (thumbnailPath == null) {
                Log.e(TAG, "ProcessingMedia not found: " + mediaStoreId);
                throw new FileNotFoundException("ProcessingMedia not found: " + mediaStoreId);
            } else {
                return openPath(thumbnailPath);
            }
        } else {
            Log.v(TAG, "loadProcessingThumb: ProcessingMedia found = " + mediaStoreId +
                    ", path = " + processingMedia.getThumbnailPath());
            if (processingMedia.getThumbnailPath() == null) {
                Log.e(TAG, "ProcessingMedia thumbnail not available: " + mediaStoreId);
                throw new FileNotFoundException("ProcessingMedia thumbnail not available: " +
                        mediaStoreId);
            }
            return openPath(processingMedia.getThumbnailPath());
        }

    }


    /**
     * One row per SpecialType constant, in enum declaration order, which is the order EnumSet
     * iterates.
     */
    private Cursor queryDiscoverAll(String[] projection) {

        // log
        Log.v(TAG, "queryDiscoverAll: projection = " + (projection != null ? Arrays.toString(projection) : null));

        // set queryParam
        AbstractCollection<SpecialType> types = EnumSet.allOf(SpecialType.class);

        // create cursor
        MatrixCursor cursor = new MatrixCursor(projection);

        // fill cursor
        for (SpecialType discoverType : types) {
            Object[] row = fitProjection(discoverType, projection);
            cursor.addRow(row);
        }

        return cursor;
    }


    /**
     * The last path segment must equal a SpecialType constant name, otherwise valueOf throws
     * IllegalArgumentException. Only the first column is set, and only for the three listed types;
     * other columns and other types stay null.
     */
    private Cursor queryDiscoverId(Uri uri, String[] projection) {
        // log (url, projection)
        Log.v(TAG, "queryDiscoverId: uri = " + uri + ", projection = " + (projection != null ?
                Arrays.toString(projection) : null));

        // get cursor
        SpecialType specialType = SpecialType.valueOf(UriHelper.getIdSegment(uri));
        Log.v(TAG, "queryDiscoverId: specialType = " + specialType.typeName);
        MatrixCursor cursor = new MatrixCursor(projection);
        int count = projection.length;
        Object[] row = new Object[count];
        // Fill only the first column.
        Context context = getContext();
        switch (specialType) {
            case HMD_PROVIDER_FRONT_PORTRAIT:
                row[0] =
                        context != null ? SpecialType.HMD_PROVIDER_FRONT_PORTRAIT.typeName :
                                "error";
                break;
            case HMD_PROVIDER_CINEMA_TYPE:
                row[0] =
                        context != null ? SpecialType.HMD_PROVIDER_CINEMA_TYPE.typeName : "error"; //$NON-NLS-1$
                break;
            case HMD_PROVIDER_CINEMA_LOG_TYPE:
                row[0] = context != null ? SpecialType.HMD_PROVIDER_CINEMA_LOG_TYPE.typeName : "error"; //$NON-NLS-1$
                break;
        }

        Log.v(TAG, "queryDiscoverId: row = " + row[0]);
        cursor.addRow(row);

        // set notification
        cursor.setNotificationUri(ContentResolver.wrap(this), uri);

        return cursor;
    }


    /**
     * Read access to type_uri for arbitrary callers, bounded by the query builder settings below.
     */
    private Cursor queryHelperDB(String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        //1. Get db
        SQLiteDatabase db = SpecialTypeDbHelper.getInstance(getContext()).getReadableDatabase();

        //2. query db
        Log.v(TAG, "queryHelperDB: projection = " + (projection != null ?
                Arrays.toString(projection) : null) + ", selection = " + selection +
                ", selectionArgs = " + (selectionArgs != null ? Arrays.toString(selectionArgs) :
                null) + ", sortOrder = " + sortOrder);

        // The projection map limits readable columns to these two; with strict columns on, a
        // projection naming any other column makes the builder throw instead of handing it to
        // SQLite. Strict mode and strict grammar also make it validate the selection separately
        // before running the query.
        Map<String, String> columnMap = new HashMap<>();
        columnMap.put("media_store_id", "media_store_id");
        columnMap.put("special_type_id", "special_type_id");

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("type_uri");
        queryBuilder.setProjectionMap(columnMap);
        queryBuilder.setStrict(true);
        queryBuilder.setStrictColumns(true);
        queryBuilder.setStrictGrammar(true);

        return queryBuilder.query(db, projection, selection, selectionArgs, null,
                null,
                sortOrder);
    }


    /**
     * Lists items ProcessingManager still tracks, one row each with id, status and percentage. A
     * null id returns every item; otherwise only the matching id, so an id that is no longer
     * processing yields an empty cursor, which delete relies on.
     */
    private Cursor queryProcessingMetadata(Long mediaStoreId) {
        MatrixCursor cursor =
                new MatrixCursor(new String[]{"media_store_id", "progress_status", "progress_percentage"});
        ProcessingManager pm = ProcessingManager.getInstance();

        boolean queryAll = mediaStoreId == null;
        Log.v(TAG, "queryProcessingMetadata mediaStoreId: " + (queryAll ? "query all" : mediaStoreId));

        List<ProcessingManager.ProcessingMedia> processingMediaList = pm.getAllProcessingMedia();
        Log.v(TAG, "queryProcessingMetadata: processingMediaList = " + processingMediaList);
        for (ProcessingManager.ProcessingMedia processingMedia : processingMediaList) {
            if (!queryAll && processingMedia.getMediaStoreId() != mediaStoreId.longValue()) {
                continue;
            }
            Log.v(TAG, "queryProcessingMetadata add :" + processingMedia.getMediaStoreId());
            cursor.addRow(new Object[] {processingMedia.getMediaStoreId(),
                    processingMedia.getProgressStatus(), processingMedia.getProgress()});
        }
        Log.v(TAG, "queryProcessingMetadata total count: " + cursor.getCount());
        // Leaves the cursor before the first row so readers can loop with moveToNext.
        cursor.moveToPosition(-1);
        return cursor;

    }


    /**
     * Answers type/<id> with zero or one row. The table is read first; UNKNOWN means no row, which
     * triggers one metadata scan and a second read. Because scanUriAndUpdateDb stores only real
     * types, an item with no special type never gets a row and is scanned again on every query.
     */
    private Cursor querySpecialTypeId(Uri uri) {
        Log.v(TAG, "querySpecialTypeId: uri = " + uri);

        // get mediaStoreId
        long mediaStoreId = UriHelper.getMediaStoreId(uri);

        // create/open db & set queryParam
        SQLiteDatabase db = SpecialTypeDbHelper.getInstance(getContext()).getReadableDatabase();

        // query
        SpecialTypeId type = queryTypeId(db, mediaStoreId);

        // scan if needed
        if (type == SpecialTypeId.UNKNOWN) {
            if (scanUriAndUpdateDb(db, mediaStoreId)) {
                // scan succeed, re-query
                type = queryTypeId(db, mediaStoreId);
            }
        }

        // log
        Log.v(TAG, "querySpecialTypeId: uri = " + uri + ", type = " + type);


        // create cursor
        MatrixCursor cursor = new MatrixCursor(SPECIAL_TYPE_PROJECTION);

        // NONE and UNKNOWN both give an empty cursor, so readers see no row for plain items.
        if (type != SpecialTypeId.NONE && type != SpecialTypeId.UNKNOWN) {
            cursor.addRow(new Object[]{type.name()});
        }

        return cursor;
    }

    /**
     * Returns UNKNOWN when no row exists; otherwise the stored name, written from
     * SpecialTypeId.name() in scanUriAndUpdateDb, is turned back into the constant with valueOf.
     */
    private static SpecialTypeId queryTypeId(SQLiteDatabase db,
            long mediaStoreId) {
        // log
        Log.v(TAG, "querySpecialTypeId: mediaStoreId = " + mediaStoreId);

        // query
        SpecialTypeId result = SpecialTypeId.UNKNOWN;
        Cursor cursor = db.query(

                "type_uri",
                SPECIAL_TYPE_PROJECTION,
                "media_store_id = ?",            //$NON-NLS-1$
                new String[]{String.valueOf(mediaStoreId)},
                null,
                null,
                null);

        try {
            // fill result
            if (cursor.moveToFirst()) {
                result = SpecialTypeId.valueOf(cursor
                        .getString(cursor.getColumnIndexOrThrow(
                                "special_type_id")));
            }
        } finally {
            cursor.close();
        }

        // log
        Log.v(TAG, "querySpecialTypeId: result = " + result);

        return result;
    }


    /**
     * Answers data/<typeName> with one row describing that type, filling each requested column in
     * order. Example: for PORTRAIT_TYPE and projection [special_type_name,
     * special_type_preserve_on_edit] the row is [localized name, "0"].
     */
    private Cursor querySpecialTypeMetadata(Uri uri, String[] projection) {
        SpecialTypeId specialType =
                SpecialTypeId.valueOf(UriHelper.getIdSegment(uri));
        Context context = getContext();

        // Both the feature flag and CameraUtil must allow the feature for this to be true.
        boolean isSupportZeiss = FeatureFlags.getInstance().isEnabled(
                "com.hmdglobal.android.feature.ZEISS_EXPERIENCE") && !CameraUtil.isZeissBlocked();


        Log.v(TAG, "querySpecialTypeMetadata: uri = " + uri +
                ", projection = " + (projection != null ? Arrays.toString(projection) : null) +
                ", specialType = " + specialType +
                ", isSupportZeiss = " + isSupportZeiss);


        // Only CINEMA_TYPE is remapped: it stays itself when the feature is on and becomes the
        // alternative cinema constant otherwise, whose resources then fill the row. Editor columns
        // compare nameRes, so after the swap the cinema editor is chosen only if that constant
        // shares a name resource with a listed type.
        switch (specialType) {
            case CINEMA_TYPE:
                if (isSupportZeiss) {
                    specialType = SpecialTypeId.CINEMA_TYPE;
                } else {
                    specialType = SpecialTypeId.CINEMA_WITHOUT_ZEISS_TYPE;
                }
                Log.v(TAG, "querySpecialTypeMetadata: changed specialType to " + specialType);
                break;
        }

        // projection must be non-null here; the cursor's columns mirror it exactly.
        MatrixCursor cursor = new MatrixCursor(projection);
        final Object[] row = new Object[projection.length];

        for (int i = 0; i < projection.length; i++) {
            switch (projection[i]) {
                case "configuration":
                    row[i] = specialType.getConfig().serialize();
                    break;

                case "editor_description":
                    row[i] = context != null ? context.getString(specialType.editorDescription)
                                             : "error";
                    break;

                case "editor_promo":
                    row[i] = context != null ? context.getString(specialType.editorPromo) :
                            "error";
                    break;

                case "edit_activity_class_name":
                    // Types are matched by name resource rather than identity, so any constant
                    // sharing one of these nameRes values gets the same editor. The two ifs are
                    // independent; if a nameRes matched both groups, the cinema editor would win
                    // because it is assigned last. Non-matching types leave null.
                    if (SpecialTypeId.GDEPTH_TYPE_DDSL.nameRes == specialType.nameRes
                            || SpecialTypeId.PORTRAIT_TYPE.nameRes == specialType.nameRes
                            || SpecialTypeId.PORTRAIT_FRONT_TYPE.nameRes == specialType.nameRes) {
                        row[i] = "com.hmdglobal.app.bokeheditor.ui.activity.PortraitEditorActivity"; //$NON-NLS-1$
                    }
                    if (SpecialTypeId.CINEMA_LOG_TYPE.nameRes == specialType.nameRes
                            || SpecialTypeId.CINEMA_TYPE.nameRes == specialType.nameRes) {
                        row[i] = "com.hmdglobal.app.cinemaeditor.view.activity.CineEditorActivity"; //$NON-NLS-1$
                    }
                    break;

                case "special_type_description":
                    row[i] = context != null ? context.getString(specialType.description) : "error";
                    break;

                case "special_type_icon_uri":
                    row[i] = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                                              .authority(authority)
                                              .appendPath("icon")
                                              .appendPath(
                                                      String.valueOf(specialType.iconRes));
                    break;

                case "special_type_name":
                    row[i] = context != null ? context.getString(specialType.nameRes) :
                            "error";
                    break;

                case "edit_activity_package_name":
                    if (SpecialTypeId.GDEPTH_TYPE_DDSL.nameRes == specialType.nameRes
                            || SpecialTypeId.PORTRAIT_TYPE.nameRes == specialType.nameRes
                            || SpecialTypeId.PORTRAIT_FRONT_TYPE.nameRes == specialType.nameRes) {
                        row[i] = "com.hmdglobal.app.bokeheditor"; //$NON-NLS-1$
                    } else if (SpecialTypeId.CINEMA_LOG_TYPE.nameRes == specialType.nameRes
                            || SpecialTypeId.CINEMA_TYPE.nameRes == specialType.nameRes) {
                        row[i] = "com.hmdglobal.app.cinemaeditor"; //$NON-NLS-1$
                    }
                    break;

                case "special_type_preserve_on_edit":
                    // Only the two portrait types report "0" here; every other type returns null.
                    row[i] = (specialType == SpecialTypeId.PORTRAIT_TYPE
                            || specialType == SpecialTypeId.PORTRAIT_FRONT_TYPE) ?
                            "0"   /* false */ :                     //$NON-NLS-1$
                            null;
                    break;

                // Unrecognised columns read as null.
                default:
                    row[i] = null;
            }
        }
        Log.v(TAG, "querySpecialTypeMetadata row = " + Arrays.toString(row));
        cursor.addRow(row);
        return cursor;
    }


    /**
     * Returned for call("version"); the value is a fixed 4.
     */
    private Bundle createVersionBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("version", 4); //$NON-NLS-1$
        return bundle;
    }


    /**
     * Returns null when thumbnail_info has no row for the id.
     */
    private static String queryThumbnailPath(SQLiteDatabase db, long mediaStoreId) {
        // log
        Log.v(TAG, "queryThumbnailPath: mediaStoreId = " + mediaStoreId);

        // query
        String result = null;
        Cursor cursor = db.query(
                "thumbnail_info",
                new String[]{"thumbnail_path"},
                "media_store_id = ?",                //$NON-NLS-1$
                new String[]{String.valueOf(mediaStoreId)},
                null,
                null,
                null);
        try {
            // fill result
            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndexOrThrow("thumbnail_path"));
            }
        } finally {
            cursor.close();
        }

        // log
        Log.v(TAG, "queryThumbnailPath: mediaStoreId = " + mediaStoreId
                + ", result = " + result);

        return result;
    }


    /**
     * Runs detectSpecialType and, only for a real type, writes (media_store_id, type name) into
     * type_uri with replace. Returns true only when a row was written, which tells
     * querySpecialTypeId to read again.
     */
    private boolean scanUriAndUpdateDb(SQLiteDatabase db, long mediaStoreId) {
        // log
        Log.v(TAG, "scanUriAndUpdateDb: mediaStoreId = " + mediaStoreId);

        // get specialType
        SpecialTypeId specialType = detectSpecialType(mediaStoreId);

        // log
        Log.v(TAG, "scanUriAndUpdateDb: mediaStoreId = " + mediaStoreId +
                ", specialType = " + specialType);

        // update db
        if (specialType != null && specialType != SpecialTypeId.NONE) {
            ContentValues values = new ContentValues();
            values.put("media_store_id", mediaStoreId);
            values.put("special_type_id", specialType.name());
            Log.v(TAG, "scanUriAndUpdateDb: values = " + values.toString());
            db.replace("type_uri", null, values);

            return true;
        }

        return false;
    }


    /**
     * Opens read-only; a missing file is logged and gives null instead of an exception, and
     * loadProcessingThumb passes that null straight back to openFile's caller.
     */
    private ParcelFileDescriptor openPath(String path) {
        try {
            return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "transfer error: " + e);
            return null;
        }
    }


    /**
     * True only when the binder caller's package equals this app's package; a null calling package
     * counts as not self.
     */
    private boolean isCallerSelf() {
        String callerPkg = getCallingPackage();
        return callerPkg != null && getContext() != null && callerPkg.equals(getContext().getPackageName());
    }

    /**
     * Streams the bitmap through a pipe: createPipe gives [read, write], the whole image is
     * compressed into the write end on this thread, and the write end is closed in finally so the
     * reader sees end of stream. Only the read end is returned and the caller owns it. Any failure
     * closes the read end and is rethrown as FileNotFoundException.
     */
    private ParcelFileDescriptor writeBitmapToPipe(Bitmap bitmap, Bitmap.CompressFormat format)
            throws FileNotFoundException {
        ParcelFileDescriptor outputFd = null;
        ParcelFileDescriptor inputFd = null;
        BufferedOutputStream outputStream = null;

        try {
            ParcelFileDescriptor[] pipeFds = ParcelFileDescriptor.createPipe();
            inputFd = pipeFds[0];
            outputFd = pipeFds[1];
            outputStream = new BufferedOutputStream(new FileOutputStream(outputFd
                    .getFileDescriptor()));
            // PNG is lossless, so the quality value 50 has no effect on it.
            bitmap.compress(format, 50, outputStream);
            return inputFd;
        } catch (Exception e) {
            Log.e(TAG, "writeBitmapToFd error: " + e);
            if (inputFd != null) {
                try {
                    inputFd.close();
                } catch (IOException ioe) {
                    Log.e(TAG, "inputFd.close error: " + ioe);
                }
            }
            throw new FileNotFoundException(e.getMessage());
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "outputStream.close error: " + e);
                }
            }
            if (outputFd != null) {
                try {
                    outputFd.close();
                } catch (IOException e) {
                    Log.e(TAG, "inputFd.close error: " + e);
                }
            }
        }
    }

    /**
     * super.attachInfo runs onCreate, so onCreate sees no authority or matcher yet; both are set
     * before any request arrives. The matcher uses the authority from the manifest, so routing
     * follows whatever authority the provider is registered under; '#' matches one numeric segment
     * and '*' any one segment.
     */
    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);

        authority = info.authority;
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, "type/*", TYPE); //$NON-NLS-1$
        uriMatcher.addURI(authority, "data/*", DATA); //$NON-NLS-1$
        uriMatcher.addURI(authority, "icon/#/badge", BADGE); //$NON-NLS-1$
        uriMatcher.addURI(authority, "icon/#/search", SEARCH); //$NON-NLS-1$
        uriMatcher.addURI(authority, "icon/#/interact", INTERACT); //$NON-NLS-1$
        uriMatcher.addURI(authority, "icon/#/dialog", DIALOG); //$NON-NLS-1$
        uriMatcher.addURI(authority, "delete/#", DELETE_BY_ID); //$NON-NLS-1$
        uriMatcher.addURI(authority, "processing", PROGRESS); //$NON-NLS-1$
        uriMatcher.addURI(authority, "processing/#", PROGRESS_MP_ID); //$NON-NLS-1$
        uriMatcher.addURI(authority, "helper", HELPER); //$NON-NLS-1$
        uriMatcher.addURI(authority, "helper/#", HELPER_MP_ID); //$NON-NLS-1$
        uriMatcher.addURI(authority, "discover", DISCOVER); //$NON-NLS-1$
        uriMatcher.addURI(authority, "discover/*", DISCOVER_ID); //$NON-NLS-1$
    }

    /**
     * Only "version" is handled; every other method goes to the base implementation.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Log.v(TAG, "call: method = " + method);
        if (TextUtils.equals("version", method)) {
            return createVersionBundle();
        } else {
            return super.call(method, arg, extras);
        }
    }

    /**
     * Two paths. This app itself deletes the item's rows from both tables for the id in the URI
     * and returns the larger count. Any other caller deletes nothing and can only ask, through
     * delete/<id>, whether an item has finished processing.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (getContext() == null) {
            throw new UnsupportedOperationException();
        }

        Log.v(TAG, "delete: uri = " + uri
                + ", selection = " + selection
                + ", selectionArgs = " + (selectionArgs != null ? Arrays.toString(selectionArgs)
                : null));

        if (isCallerSelf()) {
            SQLiteDatabase db = SpecialTypeDbHelper.getInstance(getContext()).getWritableDatabase();

            long mediaStoreId = UriHelper.getMediaStoreId(uri);
            Log.v(TAG, "delete(),  mediaStoreId = " + mediaStoreId);

            // 1. delete table TypeIdTable
            int count = db.delete("type_uri",
                    "media_store_id = ?",
                    new String[]{String.valueOf(mediaStoreId)});
            Log.v(TAG, "delete from TypeIdTable,  count = " + count);

            count = Math.max(0, count);

            // 2. delete table ThumbnailInfoTable
            int result = db.delete("thumbnail_info",
                    "media_store_id = ?",
                    new String[]{String.valueOf(mediaStoreId)});
            Log.v(TAG, "delete from ThumbnailInfoTable,  count = " + result);

            // Larger of the two counts, not their sum: 1 type row and 0 thumbnail rows gives 1.
            count = Math.max(count, result);

            // Observers of the URI passed in are notified, not of a table URI.
            getContext().getContentResolver().notifyChange(uri, null);
            return count;
        }

        Log.w(TAG, "not validateIsSelf when delete()");

        // Returns 1 when ProcessingManager no longer tracks the id and 0 while it still does: id
        // 42 still processing gives a one-row cursor and so 0.
        int ret = 0;
        switch (uriMatcher.match(uri)) {
            case DELETE_BY_ID:
                long mediaStoreId = ContentUris.parseId(uri);
                Cursor c = queryProcessingMetadata(mediaStoreId);
                ret = c != null ? (c.getCount() > 0 ? 0 : 1) : 1;
                if (c != null) {
                    c.close();
                }
                Log.w(TAG, "DELETE_BY_ID: mediaStoreId: " + mediaStoreId + ", ret = " + ret);
                return ret;
            default:
                throw new IllegalArgumentException("Unrecognized uri: " + uri);
        }
    }

    /**
     * MIME types are not offered; any getType call throws.
     */
    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    /**
     * Own package only; values go straight into type_uri. The returned URI is the SQLite row id
     * appended under this authority, and insert gives -1 as that id when the row is not written.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!isCallerSelf()) {
            throw new UnsupportedOperationException();
        }

        if (getContext() == null) {
            throw new UnsupportedOperationException();
        }

        Log.v(TAG, "insert: uri = " + uri
                + ", values = " + (values != null ? values.toString() : null));

        long id = SpecialTypeDbHelper.getInstance(getContext()).getWritableDatabase().insert("type_uri", "",
                values);

        Log.v(TAG, "insert(),  id = " + id);

        Uri newUri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .appendPath(String.valueOf(id))
                .build();

        Log.v(TAG, "insert(),  newUri = " + newUri);

        getContext().getContentResolver().notifyChange(uri, null);
        return newUri;
    }

    /**
     * Initialises AppContext with the provider's context and always reports success.
     */
    @Override
    public boolean onCreate() {
        AppContext.init(getContext());
        Log.v(TAG, "onCreate");
        return true;
    }

    /**
     * Only mode "r" is accepted. Icon URIs go to loadIcon with the kind taken from their last
     * segment; processing/<id> streams that item's in-progress thumbnail. Anything else throws
     * IllegalArgumentException.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) { //$NON-NLS-1$
            // log fail
            Log.e(TAG, "openFile fail: mode = " + mode);

            // throw IllegalArgumentException
            throw new IllegalArgumentException("Unsupported mode: " + mode);
        }
        Log.v(TAG, "openFile: uri = " + uri + ", mode =  " + mode);

        // open file icon
        switch (uriMatcher.match(uri)) {
            case BADGE:
                Log.v(TAG, "loading badge icon: " + uri);
                return loadIcon(uri, IconType.BADGE);

            case INTERACT:
                Log.v(TAG, "loading interact icon: " + uri);
                return loadIcon(uri, IconType.INTERACT);

            case DIALOG:
                Log.v(TAG, "loading dialog icon: " + uri);
                return loadIcon(uri, IconType.DIALOG);

            case SEARCH:
                Log.v(TAG, "loading search icon: " + uri);
                return loadIcon(uri, IconType.SEARCH);

            case PROGRESS_MP_ID:
                Log.v(TAG, "loading processing thumb: " + uri);
                return loadProcessingThumb(ContentUris.parseId(uri));

            default:
                // log fail
                Log.e(TAG, "openFile fail: Unrecognized format: " + uri);

                // throw IllegalArgumentException
                throw new IllegalArgumentException("Unrecognized format: " + uri);
        }
    }

    /**
     * Dispatches on the matcher code; unmatched URIs throw IllegalArgumentException. processing
     * without an id lists every tracked item, with an id only that one.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Log.v(TAG, "query: uri = " + uri
                + ", projection = " + (projection != null ? Arrays.toString(projection) : null)
                + ", selection = " + selection
                + ", selectionArgs = " + (selectionArgs != null ? Arrays.toString(selectionArgs)
                : null)
                + ", sortOrder = " + sortOrder
                + ", uriMatcher = " + uriMatcher.match(uri));

        switch (uriMatcher.match(uri)) {
            case TYPE:
                return querySpecialTypeId(uri);

            case DATA:
                return querySpecialTypeMetadata(uri, projection);

            case PROGRESS:
                return queryProcessingMetadata(null);

            case PROGRESS_MP_ID:
                return queryProcessingMetadata(ContentUris.parseId(uri));

            case HELPER:
                return queryHelperDB(projection, selection, selectionArgs, sortOrder);

            case DISCOVER:
                return queryDiscoverAll(projection);

            case DISCOVER_ID:
                return queryDiscoverId(uri, projection);

            default:
                // log fail
                Log.e(TAG, "query fail: Unrecognized uri = " + uri);

                throw new IllegalArgumentException("query fail: Unrecognized uri = " + uri);
        }
    }

    /**
     * Own package only. The selection argument is not used: the where clause is always
     * media_store_id = ?, so selectionArgs must carry exactly the one id. Example: selectionArgs
     * ["42"] updates the type_uri row for item 42.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!isCallerSelf()) {
            throw new UnsupportedOperationException();
        }

        if (getContext() == null) {
            throw new UnsupportedOperationException();
        }
        Log.v(TAG, "update: uri = " + uri
                + ", values = " + (values != null ? values.toString() : null)
                + ", selection = " + selection
                + ", selectionArgs = " + (selectionArgs != null ? Arrays.toString(selectionArgs) : null));

        int count = SpecialTypeDbHelper.getInstance(getContext()).getWritableDatabase().update("type_uri",
                values, "media_store_id = ?",
                selectionArgs);

        Log.v(TAG, "update(),  count = " + count);

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
