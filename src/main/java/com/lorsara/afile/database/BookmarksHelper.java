/*
 * Keeps bookmarks in one SQLite table whose UNIQUE path column allows one row per path;
 * isBookmarkExist, addBookmark and removeBookmark all match on the exact path string.
 */
package com.lorsara.afile.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * The bookmarked files of the collection, one row a path.
 */
public class BookmarksHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "bookmarks.db";
    private static final int DB_VERSION = 1;
    public static final String TABLE = "bookmarks";

    public BookmarksHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // name holds only the last part of the path, path the full one.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, path TEXT UNIQUE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean isBookmarkExist(String table, String path) {
        Cursor cursor = getReadableDatabase().query(table, new String[]{"_id"}, "path=?",
                new String[]{path}, null, null, null);
        try {
            // The finally closes the cursor on every exit.
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    public void addBookmark(String path) {
        ContentValues values = new ContentValues();
        values.put("name", new File(path).getName());
        values.put("path", path);
        // Adding a path already present is ignored under the UNIQUE constraint instead of failing,
        // so the older row stays.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void removeBookmark(String path) {
        // Deleting a path that is not bookmarked removes nothing.
        getWritableDatabase().delete(TABLE, "path=?", new String[]{path});
    }
}
