/*
 * Reads and writes the FRESH table, where each row stores one feature vector as comma-separated
 * text with its category, a score and the model version it was made with. loadFeatures pages
 * matching rows into a FeatureInfo. deleteDuplicates trims each category and score group to the
 * limits set on FeatureSearch and returns the removed ids so callers can drop the matching PIC
 * rows.
 */
package com.welrarex.middleware.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.FeatureInfo;
import com.welrarex.middleware.bean.FeatureItem;
import com.welrarex.middleware.core.FeatureSearch;
import com.welrarex.middleware.core.ModelManager;

import java.util.ArrayList;
import java.util.List;

class FreshDao {

    /**
     * 保存特征到本地数据库
     */
    public long insert(String category, String feature, float score, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("CATEGORY", category);
        values.put("FEATURE", feature);
        // deleteDuplicates and PictureDao treat SCORES 0 and 1 as separate groups, applying
        // dynamicLimit to 0 and fixedLimit to the other.
        values.put("SCORES", score);
        // 更新到最新的模型版本
        values.put("VERSION", ModelManager.getInstance().getLatestVersion());
        return db.insert("FRESH", null, values);
    }

    /**
     * Rewrites a vector and its VERSION tag; a row tagged with the current model version becomes
     * visible to loadFeatures.
     */
    public void updateFeature(String id, String feature, int version, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("FEATURE", feature);
        values.put("VERSION", version);
        db.update("FRESH", values, "ID=?", new String[]{id});
    }

    /**
     * Reads at most size rows starting at startOffset, 200 per query, stopping early on an empty
     * page. E.g. size 350, offset 100: LIMIT 200 OFFSET 100, then cou is 200 so the limit shrinks
     * to 150 at OFFSET 300, and cou reaches 350.
     */
    public void loadFeatures(SQLiteDatabase sqLiteDatabase, FeatureInfo featureInfo, int size, int startOffset) {
        int cou = 0, page = 0;
        final int count = 200;
        while (cou != size) {
            int limit = count;
            if (cou + count > size) {
                limit = size - cou;
            }
            // Only rows whose VERSION equals the current model version are read, and offsets count
            // within that filtered set.
            Cursor cursor = sqLiteDatabase.rawQuery("SELECT CATEGORY,FEATURE,ID,SCORES FROM FRESH WHERE " +
                    "VERSION = ? LIMIT ? OFFSET ?", new String[]{Middleware.getInstance().getModelVersion(), String.valueOf(limit), String.valueOf(page * count + startOffset)});
            if (!cursor.moveToFirst()) {
                cursor.close();
                break;
            }
            cou += cursor.getCount();
            while (!cursor.isAfterLast()) {
                String category = cursor.getString(0);
                String feature = cursor.getString(1);
                String id = cursor.getString(2);
                // Parses text in the format PictureUpdateTask writes; a non-numeric element makes
                // Float.parseFloat throw.
                String[] features = feature.split(",");
                float[] fea = new float[features.length];
                for (int i = 0; i < features.length; ++i) {
                    fea[i] = Float.parseFloat(features[i]);
                }
                featureInfo.addFeature(new FeatureItem(category, fea, id), cursor.getFloat(cursor.getColumnIndex("SCORES")));
                cursor.moveToNext();
            }
            cursor.close();
            page++;
        }
    }

    /**
     * 删除每个类别中超出数量上限的特征, 返回被删除的ID
     */
    public List<String> deleteDuplicates(SQLiteDatabase db) {
        List<String> ids = new ArrayList<>();
        String category = null;
        int cou = 0;
        float score = -1;
        // The join keeps only rows of groups with more entries than their limit (score 0.0 against
        // dynamicLimit, 1.0 against fixedLimit); ordering by ID descending puts each group's
        // newest row first.
        Cursor cursor = db.rawQuery(String.format("SELECT A.ID,A.CATEGORY,A.SCORES FROM FRESH A " +
                "LEFT JOIN (SELECT CATEGORY,SCORES FROM " +
                "FRESH GROUP BY " +
                "CATEGORY,SCORES Having (COUNT(CATEGORY) > %d AND SCORES=0.0) OR (count(CATEGORY) > %d and " +
                "SCORES=1.0)) B ON A.CATEGORY = B" +
                ".CATEGORY and A" +
                ".SCORES = B.SCORES " +
                "where B.CATEGORY IS NOT NULL ORDER BY A.CATEGORY,A.SCORES,A.ID DESC", FeatureSearch.dynamicLimit, FeatureSearch.fixedLimit), null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String cat = cursor.getString(1);
            float sc = cursor.getFloat(2);
            int limit;
            // A row starts a new group when category or score changes; cou is the position within
            // the group, 1 for its first row.
            if (TextUtils.equals(cat, category) && sc == score) {
                cou++;
                if (sc == 0) {
                    limit = FeatureSearch.dynamicLimit;
                } else {
                    limit = FeatureSearch.fixedLimit;
                }
                // With a limit of 3 and five rows in a group, cou reaches 4 and 5 on the two
                // oldest ids, which are deleted and returned.
                if (cou > limit) {
                    String id = cursor.getString(0);
                    db.execSQL("DELETE FROM FRESH WHERE ID=?", new String[]{id});
                    ids.add(id);
                }
            } else {
                category = cat;
                score = sc;
                cou = 1;
            }
            cursor.moveToNext();
        }
        cursor.close();
        return ids;
    }

    public void deleteByCategory(SQLiteDatabase db, String category) {
        db.delete("FRESH", "CATEGORY=?", new String[]{category});
    }

    /**
     * Ordered by ID descending, so the first row is the newest.
     */
    public String findIdByCategory(SQLiteDatabase db, String category) {
        Cursor cursor = db.query("FRESH", new String[]{"ID"}, "CATEGORY=?", new String[]{category}, null, null,
                "ID DESC");
        String id = null;
        if (cursor.moveToFirst()) {
            id = cursor.getString(cursor.getColumnIndex("ID"));
        }
        cursor.close();
        return id;
    }

    public void deleteById(SQLiteDatabase db, String fid) {
        db.delete("FRESH", "ID=?", new String[]{fid});
    }

    public void deleteAll(SQLiteDatabase db) {
        db.delete("FRESH", null, null);
    }

    public void updateCategory(SQLiteDatabase database, String newCategory, String category) {
        ContentValues values = new ContentValues();
        values.put("CATEGORY", newCategory);
        database.update("FRESH", values, "CATEGORY=?", new String[]{category});
    }

    public int count(SQLiteDatabase database) {
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM FRESH", null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

}
