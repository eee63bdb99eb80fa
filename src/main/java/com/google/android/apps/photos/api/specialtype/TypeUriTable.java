/*
 * SQL for type_uri, holding one special-type id string per MediaStore id.
 */
package com.google.android.apps.photos.api.specialtype;

public final class TypeUriTable {
    static String createTableSql() {
        return "CREATE TABLE type_uri (media_store_id INTEGER PRIMARY KEY, special_type_id TEXT NOT NULL )";
    }
}
