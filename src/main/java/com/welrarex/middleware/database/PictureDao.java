/*
 * Manages the PIC table, which maps picture files to their SKU and, through FID, to the FRESH row
 * they belong to, and deletes the picture files themselves when trimming. Saving a picture first
 * removes the older pictures of the same SKU and score beyond the retention limit, then inserts
 * the new row. Queries join PIC with FRESH to read scores and model versions.
 */
package com.welrarex.middleware.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.SkuPicture;
import com.welrarex.middleware.core.FeatureSearch;
import com.welrarex.middleware.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PictureDao {

    /**
     * 保存特征时自动保存该识别特征对应的图片
     */
    public void savePicture(String category, String fid, String path, SQLiteDatabase db, float score) {
        // 删除原有的过时的图片
        deleteFilesBySku(db, category, score);
        // Runs after the trim, so the new row is not among those counted.
        ContentValues values = new ContentValues();
        values.put("PATH", path);
        values.put("SKU", category);
        values.put("FID", fid);
        db.insert("PIC", null, values);
    }

    /**
     * 查询出所有的特征图片
     */
    public List<SkuPicture> queryPictures(SQLiteDatabase db, boolean isEdit) {
        List<SkuPicture> pictures = new ArrayList<>();
        // 分页查询
        final int count = 500;
        int page = 0;
        while (true) {
            boolean containVersion = !isEdit;
            String tempSql = "SELECT SKU,PATH,SCORES,FID FROM PIC INNER JOIN FRESH ON PIC.FID=FRESH.ID";
            final String whereContainVersion = " WHERE FRESH.VERSION != ? LIMIT ? OFFSET ?";
            final String whereUnContainVersion = " LIMIT ? OFFSET ?";
            tempSql += containVersion ? whereContainVersion : whereUnContainVersion;
            Cursor cursor;
            if (containVersion) {
                cursor =
                        db.rawQuery(tempSql, new String[]{Middleware.getInstance().getModelVersion(),
                                String.valueOf(count), String.valueOf(page * count)});
            } else {
                cursor =
                        db.rawQuery(tempSql, new String[]{String.valueOf(count), String.valueOf(page * count)});
            }
            if (!cursor.moveToFirst()) {
                cursor.close();
                break;
            }
            while (!cursor.isAfterLast()) {
                SkuPicture info = new SkuPicture();
                info.setSku(cursor.getString(0));
                info.setPath(cursor.getString(1));
                info.setScores(cursor.getFloat(2));
                info.setFid(cursor.getString(3));
                pictures.add(info);
                cursor.moveToNext();
            }
            cursor.close();
            page++;
        }
        return pictures;
    }

    public String getPathByFid(SQLiteDatabase database, String fid) {
        Cursor cursor = database.rawQuery("select PATH from PIC where FID=?", new String[]{fid});
        String path = null;
        if (cursor.moveToFirst()) {
            if (!cursor.isAfterLast()) {
                path = cursor.getString(0);
            }
        }
        cursor.close();
        return path;
    }

    /**
     * Removes PIC rows one FID at a time; the files on disk stay.
     */
    public void deleteByFids(SQLiteDatabase db, List<String> ids) {
        if (ids.isEmpty()) return;
        for (String fid : ids) {
            db.execSQL("delete from PIC where FID=?", new Object[]{fid});
        }
    }

    public void deleteBySku(SQLiteDatabase db, String category) {
        db.delete("PIC", "SKU=?", new String[]{category});
    }

    public void deleteByFid(SQLiteDatabase db, String fid) {
        db.delete("PIC", "FID=?", new String[]{fid});
    }

    public void deleteAll(SQLiteDatabase db) {
        db.delete("PIC", null, null);
    }

    /**
     * Keeps the newest limit-1 existing pictures so that, with the one savePicture then inserts,
     * the group holds the limit. The cursor starts before row 0, so move(count) lands on index
     * count-1: with a limit of 3 and five rows, rows 2, 3 and 4 lose their file and PIC row. With
     * fewer rows than the limit, the cursor ends past the last row and nothing is deleted.
     */
    void deleteFilesBySku(SQLiteDatabase db, String category, float oldScore) {
        String query = "SELECT FID,PATH FROM PIC INNER JOIN FRESH ON PIC.FID=FRESH.ID WHERE PIC.SKU=? AND " +
                "FRESH.SCORES=? ORDER BY PIC.FID DESC";
        Cursor cursor = db.rawQuery(query, new String[]{category, String.valueOf(oldScore)});
        int count = oldScore == 0 ? FeatureSearch.dynamicLimit : FeatureSearch.fixedLimit;
        //移除缓存数量外的图片和数据库
        cursor.move(count);
        while (!cursor.isAfterLast()) {
            String path = cursor.getString(cursor.getColumnIndex("PATH"));
            String fid = cursor.getString(cursor.getColumnIndex("FID"));
            FileUtils.deleteFile(path);
            // Only the PIC row and file are removed here; the FRESH row stays.
            db.delete("PIC", "FID=?", new String[]{fid});
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Maps each picture's file name, not its full path, to whether its score is 1; rows with an
     * empty path are skipped, and a repeated name keeps the last row read.
     */
    public Map<String, Boolean> getPictureMarks(SQLiteDatabase database) {
        Map<String, Boolean> result = new HashMap<>();
        Cursor cursor = database.rawQuery("select PATH,SCORES from PIC INNER JOIN FRESH ON PIC" +
                ".FID=FRESH.ID", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String path = cursor.getString(0);
            if (!TextUtils.isEmpty(path)) {
                String file = new File(path).getName();
                result.put(file, cursor.getFloat(1) == 1);
            }
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

}
