// Stand-in for the camera SDK's com.whiftec.util.DatabaseHelper (the SQLite cameras table).
package com.whiftec.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "CameraDB";
    private static final int DATABASE_VERSION = 1;
    public static final String TABLE_CAMERAS = "TabCameras";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_CAMERAS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "cam_name TEXT, cam_did TEXT, cam_pwd TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Returns the new row id, or -1 on failure. */
    public static long insert(Context ctx, String table, ContentValues values) {
        DatabaseHelper helper = new DatabaseHelper(ctx);
        try {
            return helper.getWritableDatabase().insert(table, null, values);
        } finally {
            helper.close();
        }
    }

    /** Returns the number of rows changed. */
    public static int update(Context ctx, String table, ContentValues values, int id) {
        DatabaseHelper helper = new DatabaseHelper(ctx);
        try {
            return helper.getWritableDatabase().update(table, values, "_id = ?", new String[] { String.valueOf(id) });
        } finally {
            helper.close();
        }
    }

    /** Deletes the camera row with this id; returns the number of rows removed. */
    public static int delete(Context ctx, int id) {
        DatabaseHelper helper = new DatabaseHelper(ctx);
        try {
            return helper.getWritableDatabase().delete(TABLE_CAMERAS, "_id = ?", new String[] { String.valueOf(id) });
        } finally {
            helper.close();
        }
    }

    /** All rows of the table ordered by _id; _id comes as a Long, the other columns as text. */
    public static ArrayList<ContentValues> query(Context ctx, String table) {
        ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
        DatabaseHelper helper = new DatabaseHelper(ctx);
        Cursor cursor = null;
        try {
            cursor = helper.getReadableDatabase().query(table, null, null, null, null, null, "_id");
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String column = cursor.getColumnName(i);
                    if ("_id".equals(column))
                        values.put(column, cursor.getLong(i));
                    else
                        values.put(column, cursor.getString(i));
                }
                rows.add(values);
            }
        } finally {
            if (cursor != null)
                cursor.close();
            helper.close();
        }
        return rows;
    }
}
