/*
 * Keeps a record of event downloads in a local SQLite table, one row per device id and event time,
 * with a file offset and size. The constructor opens one writable connection through the nested
 * open helper, and every method shares it until close is called. InsertOrUpdateEventDownloadInfo
 * chooses between update and insert by querying first. Each insert trims the table back to its
 * newest rows once it reaches MAX_ITEM_COUNT.
 */
package com.brisazo.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.whiftec.wftl.EventInfo;

public class EventDBHelper {
	/**
	 * sql_delete reads this value once, when the class loads. Reassigning it later changes when
	 * trimming starts but not how many rows a trim keeps.
	 */
	public static int MAX_ITEM_COUNT = 20000;

    protected SQLiteDatabase mSqlitedb = null;

    public EventDBHelper(Context context) {
        final Helper helper = new Helper(context);
        // Opening the database for writing runs Helper.onCreate on first use, so the table exists
        // before any query here.
        mSqlitedb = helper.getWritableDatabase();
    }

    public void close() {
        if (mSqlitedb != null) {
            mSqlitedb.close();
        }
    }

    public static String sql_table = "TableEvtDownload";
    public static String sql_create = "CREATE TABLE "
            + sql_table
            + "("
            + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
            + "evt_did\tVARCHAR(32) NULL, evt_param1  INTEGER NULL, " //暂时定义evt_param1为offset信息，evt_param2为size
            + "evt_param2  INTEGER NULL, evt_time INTEGER NOT NULL);";

    public static String sql_drop = "drop table if EXISTS " + sql_table
            + ";";

    /**
     * Keeps the rows whose evt_time is among the newest MAX_ITEM_COUNT - 1000 times, which is
     * 19000 with the default. Rows that share a kept time all survive, so slightly more rows than
     * that can remain.
     */
    public static String sql_delete = "DELETE FROM " + sql_table
            + " WHERE evt_time NOT IN (SELECT "
            + "evt_time" + " FROM " + sql_table + " ORDER BY " + "evt_time"
            + " DESC LIMIT " + (MAX_ITEM_COUNT - 1000) + ");";

    /**
     * Counts rows by fetching every evt_time and reading the cursor size. Any failure yields 0.
     */
    public int getCount() {
        Cursor cursor = null;
        int retCount = 0;
        try {
            cursor = mSqlitedb.query(EventDBHelper.sql_table, new String[]{
                            "evt_time"
                    },
                    null,
                    null, null, null, null, null);

            if (cursor != null) {
                retCount = cursor.getCount();
            }

        } catch (Exception e) {
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return retCount;
    }

    public boolean QueryEventDownloadInfo(String did, EventInfo info, boolean getExtraInfo) {
        Cursor cursor = null;
        String where = "evt_did = ? and evt_time = ?";
        String order = "evt_time DESC";
        // The time is bound as text, and SQLite applies numeric affinity to it when comparing
        // against the INTEGER column.
        String[] whereArgs = {did, String.valueOf(info.getTime())};

        try {
            cursor = mSqlitedb.query(sql_table, new String[]{
                            "evt_param1", "evt_param2", "_id"
                    },
                    where,
                    whereArgs, null, null, order);

            // If several rows share the same device and time, they tie on the ordering, and
            // whichever row comes first is the one read.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
            } else {
                // On a miss with getExtraInfo set, offset and size are reset to 0 and the unique
                // id is left as it was.
                if (getExtraInfo) {
                    info.setFileOffset(0);
                    info.setFileSize(0);
                }

                return false;
            }
            if (getExtraInfo) {
                // These indexes follow the projection order: offset, size, row id.
                info.setFileOffset(cursor.getInt(0));
                info.setFileSize(cursor.getInt(1));
                info.setUniqueID(cursor.getInt(2));
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return true;
    }

    public long InsertEventDownloadInfo(String did, final EventInfo evtInfo)
            throws Exception {
        ContentValues values = new ContentValues();
        values.put("evt_did", did);
        values.put("evt_param1", evtInfo.getFileOffset());
        values.put("evt_param2", evtInfo.getFileSize());
        values.put("evt_time", evtInfo.getTime());
        // insert returns -1 on failure, so the unique id is only set for a stored row, and the -1
        // is passed back to the caller.
        long retID = mSqlitedb.insert(sql_table, null, values);
        if(retID >= 0){
            evtInfo.setUniqueID(retID);
        }

        //删除以前的记录
        Cursor cursor = mSqlitedb.query(sql_table, new String[]{
                        "_id"
                },
                null,
                null,
                null, null, null, null);
        if(cursor != null) {
            // With the defaults, the insert that brings the table to 20000 rows runs sql_delete
            // and leaves about 19000. Trimming therefore runs roughly once per 1000 inserts rather
            // than on each one.
            if (cursor.getCount() >= MAX_ITEM_COUNT) {

                Log.d("DownloadDB", "Before Delete " + getCount());

                //删除旧的记录, 保留最新的19000条
                mSqlitedb.execSQL(sql_delete);
                Log.d("DownloadDB", "After Delete " + getCount());
            }
        }
        if(cursor != null) {
            cursor.close();
        }

        return retID;
    }

    public long InsertOrUpdateEventDownloadInfo(String did, final EventInfo evtInfo) {
        // Passing false leaves evtInfo unchanged, so the update below matches the row the query
        // found, by device id and event time, whether or not evtInfo holds its unique id.
        if (QueryEventDownloadInfo(did, evtInfo, false)) {
            ContentValues values = new ContentValues();
            values.put("evt_did", did);
            values.put("evt_param1", evtInfo.getFileOffset());
            values.put("evt_param2", evtInfo.getFileSize());
            values.put("evt_time", evtInfo.getTime());

            String where = "evt_did = ? and evt_time = ?";
            String[] whereArgs = {did, String.valueOf(evtInfo.getTime())};

            // On this path the result is the number of rows updated, not a row id as on the insert
            // path.
            return mSqlitedb.update(sql_table, values, where, whereArgs);
        } else {
            try {
                return InsertEventDownloadInfo(did, evtInfo);
            } catch (Exception ex) {
                ex.printStackTrace();
                return -1;
            }
        }

    }

    static class Helper extends SQLiteOpenHelper {
        private static final int DATABASE_VERSION = 1;
        private static final String DATABASE_NAME = "DownloadDB";

        public Helper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Failures while creating the table are swallowed here. They only surface when later
            // queries or inserts touch the missing table.
            try {
                //创建表
                db.execSQL(sql_create);
            } catch (Exception e) {

            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table with all its rows and recreates it empty.
            db.execSQL(sql_drop);
            onCreate(db);
        }
    }
}
