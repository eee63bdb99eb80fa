/*
 * SQL for thumbnail_info, holding one thumbnail path per MediaStore id, which is the primary key.
 */
package com.google.android.apps.photos.api.specialtype;

public final class ThumbnailInfoTable {
    static String createTableSql() {
        return "CREATE TABLE thumbnail_info (media_store_id INTEGER PRIMARY KEY, thumbnail_path TEXT NOT NULL )";
    }
}
