package com.google.android.apps.photos.api.specialtype;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The special types database: type_uri (special type per MediaStore id) and thumbnail_info
 * (thumbnail file of media still being processed). One instance per process.
 */
final class SpecialTypeDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "special_types.db";
    private static final int DATABASE_VERSION = 1;
    private static SpecialTypeDbHelper instance;

    private SpecialTypeDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    static synchronized SpecialTypeDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SpecialTypeDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TypeUriTable.createTableSql());
        db.execSQL(ThumbnailInfoTable.createTableSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
