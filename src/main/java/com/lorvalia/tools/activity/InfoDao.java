/*
 * Stores one row per download thread in the download_info table of download.db: the thread's byte
 * range from start_pos to end_pos and how much of that range is done. A download's rows are
 * written once with saveInfos, advanced with updateInfos as bytes arrive, read back with getInfos
 * to resume, and removed with delete when the download ends or is cancelled. Every method is
 * synchronized on the instance, so calls through one InfoDao run one at a time.
 */
package com.lorvalia.tools.activity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each download thread's segment, so a download can go on from where it stopped.
 */
public class InfoDao {

    private static final String TABLE = "download_info";
    private final SQLiteOpenHelper helper;

    public InfoDao(Context context) {
        // The schema is at version 1 and onUpgrade is empty, so raising the version would leave
        // the existing table unchanged.
        helper = new SQLiteOpenHelper(context, "download.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " thread_id INTEGER, start_pos INTEGER, end_pos INTEGER,"
                        + " complete_size INTEGER, url TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * True when no segment is saved for the url: the download never started, or it finished.
     */
    public synchronized boolean isHasInfos(String url) {
        Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT count(*) FROM " + TABLE + " WHERE url = ?", new String[]{url});
        // count(*) always returns exactly one row, so moveToFirst always has a row to land on.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count == 0;
    }

    public synchronized void saveInfos(List<DownloadInfo> infos) {
        SQLiteDatabase db = helper.getWritableDatabase();
        for (DownloadInfo info : infos) {
            ContentValues values = new ContentValues();
            values.put("thread_id", info.getThreadId());
            values.put("start_pos", info.getStartPos());
            values.put("end_pos", info.getEndPos());
            values.put("complete_size", info.getCompleteSize());
            values.put("url", info.getUrl());
            // This method only inserts. The caller must delete the url's rows first, or a second
            // call leaves duplicate segments.
            db.insert(TABLE, null, values);
        }
    }

    public synchronized List<DownloadInfo> getInfos(String url) {
        List<DownloadInfo> list = new ArrayList<DownloadInfo>();
        Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT thread_id, start_pos, end_pos, complete_size, url FROM " + TABLE
                        + " WHERE url = ? ORDER BY thread_id", new String[]{url});
        while (cursor.moveToNext()) {
            list.add(new DownloadInfo(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2),
                    cursor.getInt(3), cursor.getString(4)));
        }
        cursor.close();
        return list;
    }

    public synchronized void updateInfos(int threadId, int completeSize, String url) {
        ContentValues values = new ContentValues();
        values.put("complete_size", completeSize);
        // Sets complete_size to an absolute value, not an increment. Rows are matched on both
        // thread_id and url.
        helper.getWritableDatabase().update(TABLE, values, "thread_id = ? AND url = ?",
                new String[]{String.valueOf(threadId), url});
    }

    public synchronized void delete(String url) {
        helper.getWritableDatabase().delete(TABLE, "url = ?", new String[]{url});
    }

    public synchronized void release() {
        helper.close();
    }
}
