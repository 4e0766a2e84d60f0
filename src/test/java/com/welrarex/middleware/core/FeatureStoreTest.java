/*
 * Tests how learned features move through CoreMiddleware when a SKU is renamed, deleted or
 * revoked, when the index is rebuilt, cleared or reloaded, and when features are packed and
 * unpacked. Most tests start from learnedRedAndGreen and check three places together: the search
 * index size, the database's fresh rows and the SKU's picture folder. A frame is recognised by
 * calling showFrame and then recognize. After each test, tearDown drops the singletons so every
 * test starts with a new store.
 */
package com.welrarex.middleware.core;

import static com.welrarex.middleware.core.EngineSupport.bitmap;
import static com.welrarex.middleware.core.EngineSupport.context;
import static com.welrarex.middleware.core.EngineSupport.png;
import static com.welrarex.middleware.core.EngineSupport.showFrame;
import static com.welrarex.middleware.core.EngineSupport.startEngine;
import static com.welrarex.middleware.core.EngineSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Environment;

import com.welrarex.middleware.RecordingCallback;
import com.welrarex.middleware.bean.FeatureInfo;
import com.welrarex.middleware.bean.FeatureItem;
import com.welrarex.middleware.database.BranchFeatureLoader;
import com.welrarex.middleware.database.DatabaseManager;
import com.welrarex.middleware.prefs.PreferenceStore;
import com.welrarex.middleware.utils.FileUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.SortedSet;

@RunWith(RobolectricTestRunner.class)
public class FeatureStoreTest {

    private static final int RED = Color.rgb(220, 30, 30);
    private static final int GREEN = Color.rgb(30, 200, 40);

    private final RecordingCallback callback = new RecordingCallback();

    @After
    public void tearDown() throws Exception {
        EngineSupport.reset();
    }

    /**
     * The folder where the middleware keeps a SKU's learned pictures. The assertions on files hold
     * only while this path matches the middleware's layout.
     */
    private static File pictures(String sku) {
        return new File(context().getExternalFilesDir(null), "middleware_picture/" + sku);
    }

    private CoreMiddleware learnedRedAndGreen() throws Exception {
        CoreMiddleware middleware = startEngine(callback);
        // Red is learned with the flag true and green with false, and
        // packFileThenUnpackLearnsThePicturesAgain reads these flags back.
        assertTrue(middleware.learnPicture("red", png(RED), true));
        assertTrue(middleware.learnPicture("green", png(GREEN), false));
        return middleware;
    }

    @Test
    public void reviseSkuRenamesEverywhere() throws Exception {
        CoreMiddleware middleware = learnedRedAndGreen();
        // Renaming onto a SKU that already exists must fail and leave both SKUs unchanged.
        assertFalse(middleware.reviseSku("red", "green"));
        assertTrue(middleware.reviseSku("red", "tomato"));
        assertEquals(new HashSet<>(Arrays.asList("tomato", "green")), middleware.getSkuList());
        assertNull(DatabaseManager.getInstance().queryIdByCategory("red"));
        // Red was learned first, and its id "1" must now belong to tomato.
        assertEquals("1", DatabaseManager.getInstance().queryIdByCategory("tomato"));
        showFrame(RED);
        assertEquals("tomato", middleware.recognize()[0]);
    }

    @Test
    public void deleteAndRevokeRemoveFeatures() throws Exception {
        CoreMiddleware middleware = learnedRedAndGreen();
        assertTrue(middleware.learnBitmap("green", bitmap(GREEN), false));
        // Green now has two features, so the index holds three. Revoking green removes one,
        // leaving 2 in the index, 2 fresh rows and one green picture.
        assertTrue(middleware.revoke("green"));
        assertEquals(2, middleware.getFeatureStore().getIndexSize());
        assertEquals(2, DatabaseManager.getInstance().countFresh());
        assertEquals(1, pictures("green").list().length);

        middleware.delete("red");
        // The test polls because the folder may still exist when delete returns.
        assertTrue(waitFor(() -> !pictures("red").exists()));
        assertEquals(new HashSet<>(Arrays.asList("green")), middleware.getSkuList());
        assertNull(DatabaseManager.getInstance().queryIdByCategory("red"));
        // After delete, red has nothing left to revoke.
        assertFalse(middleware.revoke("red"));
    }

    @Test
    public void batchLearnRebuildsFromRowsAndFromPictures() throws Exception {
        CoreMiddleware middleware = learnedRedAndGreen();
        middleware.batchLearn();
        // Both rebuilds report through onBatchLearn, so the test waits for that callback before it
        // reads the index.
        assertTrue(callback.await("onBatchLearn"));
        assertEquals(2, middleware.getFeatureStore().getIndexSize());

        middleware.batchLearnByPicture();
        assertTrue(callback.await("onBatchLearn"));
        assertEquals(2, middleware.getFeatureStore().getIndexSize());
        assertEquals(2, DatabaseManager.getInstance().countFresh());
        showFrame(GREEN);
        assertEquals("green", middleware.recognize()[0]);

        // An update load keeps only the pictures still there, and the index follows it.
        FileUtils.deleteRecursively(pictures("green"));
        assertTrue(middleware.getFeatureStore().loadFeatures(true, 0, middleware));
        assertEquals(1, middleware.getFeatureStore().getIndexSize());
        // No result is asserted here: recognize only has to work on the smaller index.
        middleware.recognize();

        // Without external storage a rebuild from pictures keeps the stored rows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        middleware.batchLearnByPicture();
        assertTrue(callback.await("onBatchLearn"));
        assertEquals(1, DatabaseManager.getInstance().countFresh());
    }

    @Test
    public void clearAndReloadFeatures() throws Exception {
        CoreMiddleware middleware = learnedRedAndGreen();
        // clearAll empties only the in-memory index, and the database rows stay, so reloadFeature
        // can restore both features. It returns before loading ends, so the test polls for size 2.
        middleware.getFeatureStore().clearAll();
        assertTrue(middleware.reloadFeature());
        assertTrue(waitFor(() -> middleware.getFeatureStore().getIndexSize() == 2));

        // clearFeature must empty the index, the rows and the picture folders, not just the index.
        middleware.clearFeature();
        assertTrue(callback.await("onClearFeature"));
        assertEquals(0, middleware.getFeatureStore().getIndexSize());
        assertEquals(0, DatabaseManager.getInstance().countFresh());
        assertFalse(pictures("red").exists());

        middleware.release();
        // A middleware started without startEngine has no engine, and reloadFeature must then
        // return false.
        assertFalse(EngineSupport.start(callback).reloadFeature());
    }

    @Test
    public void clearedIndexTakesNewFeatures() throws Exception {
        // These limits stay set until reset restores 20 and 10, so they also apply to the 2000
        // one-feature SKUs added below.
        FeatureSearch.dynamicLimit = 1;
        FeatureSearch.fixedLimit = 0;
        CoreMiddleware middleware = startEngine(callback);
        FeatureSearch store = middleware.getFeatureStore();
        for (int i = 0; i < 2000; i++) {
            store.addFeature(new FeatureItem("sku" + i, vector(new Random(i)), String.valueOf(i + 1)), false);
        }
        middleware.clearFeature();
        assertTrue(callback.await("onClearFeature"));
        // After the clear, the index must be empty and still accept a new feature: one learnBitmap
        // makes its size 1.
        assertEquals(0, store.getIndexSize());
        assertTrue(middleware.learnBitmap("pear", bitmap(GREEN), false));
        assertEquals(1, store.getIndexSize());
    }

    @Test
    public void loadOfManyRowsKeepsEveryFeatureInItsSkuSet() throws Exception {
        // The 600 rows are written straight to the database, 200 for each of sku0, sku1 and sku2.
        CoreMiddleware middleware = startEngine(callback);
        Random random = new Random(7);
        for (int i = 0; i < 600; i++) {
            StringBuilder text = new StringBuilder();
            for (float value : vector(random)) text.append(text.length() == 0 ? "" : ",").append(value);
            DatabaseManager.getInstance().saveFeature("sku" + i % 3, "none.png", text.toString(), 0f);
        }
        // The loader FeatureSearch runs on reload: above 100 rows two threads fill one FeatureInfo.
        for (int load = 0; load < 40; load++) {
            FeatureInfo info = new BranchFeatureLoader().load(middleware);
            int inSets = 0;
            for (SortedSet<FeatureInfo.Info> set : info.getZeroScores().values()) inSets += set.size();
            assertEquals(600, info.features.size());
            assertEquals(600, inSets);
        }
    }

    /**
     * Gives 1024 values, from 0 to 0.999 in steps of 0.001. A seeded Random makes each run build
     * the same vectors.
     */
    private static float[] vector(Random random) {
        float[] vector = new float[1024];
        for (int i = 0; i < vector.length; i++) vector[i] = random.nextInt(1000) / 1000f;
        return vector;
    }

    @Test
    public void packFileThenUnpackLearnsThePicturesAgain() throws Exception {
        CoreMiddleware middleware = learnedRedAndGreen();
        // The map is keyed by picture file name, and each value is the flag given when that
        // picture was learned.
        Map<String, Boolean> marks = middleware.getDistinctMap();
        assertEquals(2, marks.size());
        assertTrue(marks.get(pictures("red").list()[0]));
        assertFalse(marks.get(pictures("green").list()[0]));

        File pack = middleware.packFile();
        middleware.clearFeature();
        assertTrue(callback.await("onClearFeature"));
        // Unpacking after the clear must learn both pictures again. Red, learned with true, must
        // come back under an _HQ.png name, and a zip that does not exist must give -2.
        assertEquals(2, middleware.unpack(pack));
        assertEquals(new HashSet<>(Arrays.asList("red", "green")), middleware.getSkuList());
        assertTrue(pictures("red").list()[0].endsWith("_HQ.png"));
        assertEquals(-2, middleware.unpack(new File(pack.getParent(), "missing.zip")));
    }

    @Test
    public void packFeatureThenUnpackFeatureBringsTheRowsBack() throws Exception {
        CoreMiddleware middleware = learnedRedAndGreen();
        File pack = middleware.packFeature(context().getCacheDir());
        // Both calls return the 2 rows in the pack. With false the row count stays at 2, while
        // with true the packed rows are added and the count becomes 4.
        assertEquals(2, middleware.unpackFeature(pack, false));
        assertEquals(2, DatabaseManager.getInstance().countFresh());
        assertEquals(2, middleware.unpackFeature(pack, true));
        assertEquals(4, DatabaseManager.getInstance().countFresh());
        showFrame(RED);
        assertEquals("red", middleware.recognize()[0]);

        assertEquals(-2, middleware.unpackFeature(new File(context().getCacheDir(), "none.zip"), true));
        // With MODEL_LATEST_VERSION set to 1, the same pack must now give -4.
        PreferenceStore.putLong("MODEL_LATEST_VERSION", 1);
        assertEquals(-4, middleware.unpackFeature(pack, true));
    }

    @Test
    public void modelVersionAndCompletion() throws Exception {
        CoreMiddleware middleware = startEngine(callback);
        // "230423" is the value the OSNN shadow's version() returns. needsUpdate becomes true only
        // once the stored latest version (230424 here) differs.
        assertEquals("230423", middleware.getModelVersion());
        assertFalse(ModelManager.getInstance().needsUpdate());
        PreferenceStore.putLong("MODEL_LATEST_VERSION", 230424);
        assertTrue(ModelManager.getInstance().needsUpdate());

        showFrame(RED);
        middleware.recognize();
        assertTrue(middleware.saveRecognizedPicture(new File(context().getCacheDir(), "a.png").getPath()));
        // A recognised frame can be saved before complete but not after it.
        middleware.complete();
        assertFalse(middleware.saveRecognizedPicture(new File(context().getCacheDir(), "b.png").getPath()));
    }
}
