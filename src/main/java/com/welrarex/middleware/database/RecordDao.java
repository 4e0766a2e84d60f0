package com.welrarex.middleware.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrarex.middleware.bean.RecordInfo;
import com.welrarex.middleware.utils.TimeUtil;

/**
 * Recognition counts between heartbeats. The open row (MISS '0') collects the counts; the heartbeat
 * closes it (MISS '1'), and closed rows wait there until they are uploaded.
 */
class RecordDao {

    /**
     * 识别次数加一
     */
    public void countRecognition(SQLiteDatabase db) {
        increment(db, "COU");
    }

    /**
     * 识别成功次数加一
     */
    public void countSuccess(SQLiteDatabase db) {
        increment(db, "SUC");
    }

    /**
     * 关闭当前记录
     */
    public void archive(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("MISS", "1");
        // Closes every open row at once; the next count then inserts a fresh open row.
        db.update("RECORD", values, "MISS=?", new String[]{"0"});
    }

    /**
     * The oldest closed row, or null when there is none.
     */
    public RecordInfo queryOldest(SQLiteDatabase db) {
        // The lowest ID is taken as the oldest closed row. The open row is never returned.
        Cursor cursor = db.rawQuery("SELECT ID,TIME,COU,SUC FROM RECORD WHERE MISS=? ORDER BY ID LIMIT 1",
                new String[]{"1"});
        RecordInfo info = null;
        if (cursor.moveToFirst()) {
            String extra = "{\"cou\":" + cursor.getLong(2) + ",\"suc\":" + cursor.getLong(3) + "}";
            info = new RecordInfo(cursor.getString(0), cursor.getString(1), extra);
        }
        cursor.close();
        return info;
    }

    /**
     * Deletes the closed rows up to and including id.
     */
    public void deleteBefore(String id, SQLiteDatabase db) {
        // Only closed rows are deleted, so the open row survives even when its ID is lower.
        db.delete("RECORD", "MISS=? AND ID<=?", new String[]{"1", id});
    }

    // column is one of the constants above, never outside input.
    private void increment(SQLiteDatabase db, String column) {
        // The lookup, the possible insert and the update run as one transaction, so two counts
        // cannot each find no open row and each insert one.
        db.beginTransaction();
        try {
            String id = null;
            Cursor cursor = db.rawQuery("SELECT ID FROM RECORD WHERE MISS=? ORDER BY ID DESC LIMIT 1",
                    new String[]{"0"});
            if (cursor.moveToFirst()) {
                id = cursor.getString(0);
            }
            cursor.close();
            // The first count after archive, or on an empty table, starts a row with zero counts
            // and the current time.
            if (id == null) {
                ContentValues values = new ContentValues();
                values.put("TIME", TimeUtil.getTime("yyyy-MM-dd HH:mm:ss"));
                values.put("COU", 0);
                values.put("SUC", 0);
                values.put("MISS", "0");
                // insert returns -1 when it fails; the update below then matches no row.
                id = String.valueOf(db.insert("RECORD", null, values));
            }
            // The CAST adds one to the integer value even when the column holds text.
            db.execSQL("UPDATE RECORD SET " + column + "=CAST(" + column + " AS INTEGER)+1 WHERE ID=?",
                    new Object[]{id});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
