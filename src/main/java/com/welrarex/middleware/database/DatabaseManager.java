/*
 * Owns the SQLite database and fronts three DAOs: FRESH holds feature vectors per category, PIC
 * holds picture paths linked to a FRESH row by FID, and RECORD holds recognition counters. Each
 * public method opens a readable or writable database from the shared DbHelper and delegates.
 * saveFeature and removeDuplicates wrap their two-table work in a transaction so FRESH and PIC
 * change together. init must run before getInstance, which returns null until then; DbHelper
 * creates or migrates the schema on first open.
 */
package com.welrarex.middleware.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welrarex.middleware.bean.FeatureInfo;
import com.welrarex.middleware.bean.RecordInfo;
import com.welrarex.middleware.bean.SkuPicture;
import com.welrarex.middleware.utils.FileUtils;

import java.util.List;
import java.util.Map;

/**
 * Sqlite 数据库操作
 */
public class DatabaseManager {

    /**
     * Also carries the Context that clearAll uses to locate the picture folder.
     */
    private DbHelper dbHelper;
    private final FreshDao freshDao;
    private final PictureDao pictureDao;
    private final RecordDao recordDao;
    private static DatabaseManager instance;

    public static DatabaseManager getInstance() {
        return instance;
    }

    /**
     * Repeat calls keep the first instance and ignore the new Context.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new DatabaseManager(context);
        }
    }

    public DatabaseManager(Context context) {
        dbHelper = new DbHelper(context);
        freshDao = new FreshDao();
        pictureDao = new PictureDao();
        recordDao = new RecordDao();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * 去除重复的特征
     */
    public void removeDuplicates() {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        try {
            // deleteDuplicates returns the FRESH ids it removed, and those ids are the FID values
            // of the pictures to drop, so PIC rows do not keep pointing at deleted features.
            List<String> ids = freshDao.deleteDuplicates(database);
            pictureDao.deleteByFids(database, ids);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    public void clearFreshTable() {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        freshDao.deleteAll(database);
    }

    public void clearPictures() {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        pictureDao.deleteAll(database);
    }

    public void clearAll() {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        freshDao.deleteAll(database);
        pictureDao.deleteAll(database);
        // The folder under the external files dir is removed with its files, then the same path,
        // resolved again through getExternalFilesDir, is re-created empty for later saves.
        String saveDirPath = dbHelper.context.getExternalFilesDir(null).getPath() + "/" + "middleware_picture";
        FileUtils.deleteDirectory(saveDirPath);
        String basePath = dbHelper.context.getExternalFilesDir("middleware_picture").getPath();
        FileUtils.createDirectory(basePath);
    }

    public void removeCategory(String category) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        freshDao.deleteByCategory(database, category);
        // PIC.SKU holds the same category string as FRESH.CATEGORY, since savePicture writes it
        // there, so one value removes both.
        pictureDao.deleteBySku(database, category);
    }

    public void deleteByFid(String fid) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        freshDao.deleteById(database, fid);
        pictureDao.deleteByFid(database, fid);
    }

    /**
     * Returns the highest FRESH id for the category, or null when it has none.
     */
    public String queryIdByCategory(String category) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        return freshDao.findIdByCategory(database, category);
    }

    public void deleteFreshById(String fid) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        freshDao.deleteById(database, fid);
    }

    /**
     * 入库学习
     */
    public long saveFeature(String category, String path, String feature, float score) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        long rid = -1;
        database.beginTransaction();
        try {
            // savePicture first trims older pictures of this category and score, then links the
            // new picture to rid.
            rid = freshDao.insert(category, feature, score, database);
            pictureDao.savePicture(category, String.valueOf(rid), path, database, score);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            // rolled back: the feature row is gone too
            rid = -1;
        } finally {
            database.endTransaction();
        }
        return rid;
    }

    public SQLiteDatabase getWritableDb() {
        return dbHelper.getWritableDatabase();
    }

    public void updateFeature(String id, String feature, int version) {
        freshDao.updateFeature(id, feature, version, getWritableDb());
    }

    /**
     * Counts every FRESH row whatever its VERSION, while loadFeatures reads only rows tagged with
     * the current model version.
     */
    public int countFresh() {
        return freshDao.count(dbHelper.getReadableDatabase());
    }

    public void loadFeatures(FeatureInfo featureInfo, int size, int startOffset) {
        freshDao.loadFeatures(dbHelper.getReadableDatabase(), featureInfo, size, startOffset);
    }

    public List<SkuPicture> listPictures(boolean isEdit) {
        return pictureDao.queryPictures(dbHelper.getReadableDatabase(), isEdit);
    }

    public Map<String, Boolean> getPictureMarks() {
        return pictureDao.getPictureMarks(dbHelper.getReadableDatabase());
    }

    public String getPathByFid(String fid) {
        return pictureDao.getPathByFid(dbHelper.getReadableDatabase(), fid);
    }

    /**
     * The counter and archive methods below pass straight through to RecordDao.
     */
    public void countRecognition() {
        recordDao.countRecognition(dbHelper.getWritableDatabase());
    }

    public void countSuccess() {
        recordDao.countSuccess(dbHelper.getWritableDatabase());
    }

    public void archiveRecords() {
        recordDao.archive(dbHelper.getWritableDatabase());
    }

    public RecordInfo getOldestRecord() {
        return recordDao.queryOldest(dbHelper.getReadableDatabase());
    }

    public void removeRecordsBefore(String id) {
        recordDao.deleteBefore(id, dbHelper.getWritableDatabase());
    }

    static class DbHelper extends SQLiteOpenHelper {

        Context context;

        public DbHelper(Context context) {
            // Version 7 of middleware.db; opening a file stored at a lower version triggers
            // onUpgrade with that old version.
            super(context, "middleware.db", null, 7);
            this.context = context;
        }

        /**
         * 检查table表在对应的db中是否存在
         */
        private boolean tableExists(String table, SQLiteDatabase db) {
            // Any query failure is swallowed and reported as absent.
            if (table == null) {
                return false;
            }
            boolean result = false;
            Cursor cursor = null;
            try {
                // sqlite_master lists schema objects; the trimmed table name is bound as a
                // parameter.
                String sql = "select count(*) as c from Sqlite_master  where type ='table' and name =?";
                cursor = db.rawQuery(sql, new String[]{table.trim()});
                if (cursor.moveToNext()) {
                    int count = cursor.getInt(0);
                    if (count > 0) {
                        result = true;
                    }
                }
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // New databases get the full version-7 schema directly, so onUpgrade runs only for
            // older files.
            db.execSQL("CREATE TABLE FRESH(ID INTEGER PRIMARY KEY" +
                    " AUTOINCREMENT,FEATURE TEXT,CATEGORY TEXT,SCORES TEXT,TIME TEXT,VERSION INTEGER DEFAULT 0);");
            db.execSQL("CREATE TABLE PIC(ID INTEGER PRIMARY KEY AUTOINCREMENT,PATH TEXT,SKU TEXT,FID TEXT);");
            db.execSQL("CREATE TABLE RECORD(ID INTEGER PRIMARY KEY AUTOINCREMENT,TIME TEXT,COU TEXT,SUC TEXT,MISS " +
                    "CHAR(1) DEFAULT 0);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The checks are cumulative and in ascending order, so every step from the stored
            // version up to 7 runs; e.g. oldVersion 4 runs the steps for 5, 6 and 7, adding
            // FRESH.TIME, FRESH.VERSION and RECORD.MISS.
            if (oldVersion < 3) {
                if (!tableExists("RECORD", db)) {
                    // This older RECORD shape has no MISS column; the version-7 step adds it.
                    db.execSQL("CREATE TABLE RECORD(ID INTEGER PRIMARY KEY AUTOINCREMENT" +
                            ",TIME TEXT,COU TEXT,SUC TEXT);");
                }
            }
            if (oldVersion < 4) {
                db.execSQL("ALTER TABLE 'PIC' ADD 'FID' TEXT");
            }
            if (oldVersion < 5) {
                db.execSQL("ALTER TABLE 'FRESH' ADD 'TIME' TEXT");
            }
            if (oldVersion < 6) {
                // An error adding VERSION is printed and skipped, so the following step still
                // runs.
                try {
                    db.execSQL("ALTER TABLE 'FRESH' ADD 'VERSION' INTEGER DEFAULT 0");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (oldVersion < 7) {
                db.execSQL("ALTER TABLE 'RECORD' ADD 'MISS' CHAR(1) DEFAULT 0");
            }
        }
    }

    /**
     * Only FRESH rows whose CATEGORY matches are renamed here.
     */
    public void updateCategory(String newCategory, String category, boolean distinct) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        freshDao.updateCategory(database, newCategory, category);
    }

}
