/*
 * Wraps a SQLite database named "cocdb", at schema version 1, that holds a single favorite table.
 * The constructor only creates the helper. open() must be called before any insert, query or
 * delete, because database stays null until then. Rows pair an auto-incrementing _id with a name
 * and a trimmed path.
 */
package com.evvivan.basedesignerforcoc.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class FavoriteDatabase {


    SQLiteDatabase database;
    FavoriteDbHelper dbHelper;
    final Context context;

    /**
     * Creates the table on first use and recreates it when the schema version changes.
     */
    private static class FavoriteDbHelper extends SQLiteOpenHelper {


        FavoriteDbHelper(Context context) {
            super(context, "cocdb", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            try {
                sqLiteDatabase.execSQL(
                        "CREATE TABLE favorite" +
                                "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                                " name TEXT," +
                                " path TEXT," +
                                " date TIMESTAMP)"
                );
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            Log.w("MYDB", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS favorite");
            onCreate(sqLiteDatabase);
        }
    }

    public FavoriteDatabase(Context c) {
        context = c;
        dbHelper = new FavoriteDbHelper(c);

    }


    /**
     * Trims both values before storing them. It returns the new row ID, or -1 when
     * SQLiteDatabase.insert fails. A null name or path throws from trim().
     */
    public long insertFavorite(String name, String path) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", name.trim());
        contentValues.put("path", path.trim());
        return database.insert("favorite", null, contentValues);
    }

    public FavoriteDatabase open() {
        database = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Returns true when at least one row was deleted. The ID is a long, so only digits go into the
     * where clause.
     */
    public boolean removeFavoriteById(long id) {
        return database.delete("favorite", "_id=" + id, null) > 0;
    }

    /**
     * Matches the path exactly as given, without the trim that insertFavorite applies.
     */
    public boolean removeFavoriteByPath(String path) {
        return database.delete("favorite", "path = ?", new String[]{path}) > 0;
    }

    public int findFavoriteId(String path) {
        // The path is trimmed as insertFavorite stores it and passed to the SQL as a parameter.
        path = path.trim();
        try (Cursor c = database.query("favorite", new String[]{"_id",
                        "name", "path"}, "path = ?", new String[]{path}, null, null,
                null)) {
            // The first matching row wins if a path was stored twice.
            if (c.moveToFirst()) {
                return c.getInt(c.getColumnIndex("_id"));
            }
        }
        return -1;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Returns every row in an open cursor, which the caller must close.
     */
    public Cursor getAllFavorites() {
        return database.query("favorite", new String[]{"_id",
                "name", "path"}, null, null, null, null, null);
    }

}
