/*
 * Tests recognition from model start-up through learning and ranking frames to confirming a
 * result, plus the per-SKU feature cap and checks on the crop area. Each test starts the engine
 * with startEngine, learns solid-colour pictures and shows solid-colour NV21 frames. It then
 * checks the ranked SKUs, the database's fresh rows and the picture files. tearDown resets the
 * singletons so tests do not share stores.
 */
package com.welrarex.middleware.core;

import static com.welrarex.middleware.core.EngineSupport.bitmap;
import static com.welrarex.middleware.core.EngineSupport.context;
import static com.welrarex.middleware.core.EngineSupport.png;
import static com.welrarex.middleware.core.EngineSupport.showFrame;
import static com.welrarex.middleware.core.EngineSupport.startEngine;
import static com.welrarex.middleware.core.EngineSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.welrarex.middleware.RecordingCallback;
import com.welrarex.middleware.database.DatabaseManager;
import com.welrarex.middleware.utils.FileUtils;
import com.welrarex.middlewareInterface.bean.CropArea;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RecognitionTest {

    private static final int RED = Color.rgb(220, 30, 30);
    private static final int GREEN = Color.rgb(30, 200, 40);

    @After
    public void tearDown() throws Exception {
        EngineSupport.reset();
    }

    private static File pictures(String sku) {
        return new File(context().getExternalFilesDir(null), "middleware_picture/" + sku);
    }

    @Test
    public void modelCheckCopiesTheModelAndLoadsFeatures() throws Exception {
        CoreMiddleware middleware = startEngine(new RecordingCallback());
        File model = new File(ModelManager.getInstance().getModelPath());
        assertTrue(model.exists());
        // The model must be copied to middleware_model in the external files dir, and a fresh
        // store must start with no SKUs.
        assertEquals(new File(context().getExternalFilesDir(null), "middleware_model"), model.getParentFile());
        assertEquals(Collections.emptySet(), middleware.getSkuList());
    }

    @Test
    public void learnPictureAndBitmapStoreTheSku() throws Exception {
        CoreMiddleware middleware = startEngine(new RecordingCallback());
        assertTrue(middleware.learnPicture("red", png(RED), false));
        assertTrue(middleware.learnBitmap("green", bitmap(GREEN), true));
        assertEquals(2, middleware.getSkuList().size());
        assertEquals(2, DatabaseManager.getInstance().countFresh());
        assertEquals(1, pictures("red").list().length);
        // Learning with the flag true must give a picture name ending in _HQ.png.
        assertTrue(pictures("green").list()[0].endsWith("_HQ.png"));

        // An empty SKU, a null bitmap and a SKU that leads out of the picture folder must all be
        // refused. The row count stays at 2.
        assertFalse(middleware.learnPicture("", png(RED), false));
        assertFalse(middleware.learnBitmap("blue", null, false));
        assertFalse(middleware.learnPicture("../outside", png(RED), false));
        assertEquals(2, DatabaseManager.getInstance().countFresh());
    }

    @Test
    public void recognizeRanksTheShownColourFirst() throws Exception {
        CoreMiddleware middleware = startEngine(new RecordingCallback());
        middleware.learnPicture("red", png(RED), false);
        middleware.learnPicture("green", png(GREEN), false);

        showFrame(RED);
        String[] results = middleware.recognize();
        assertEquals("red", results[0]);
        // getResults must hold the same ranking that recognize just returned.
        assertArrayEquals(results, middleware.getResults());
        File saved = new File(context().getCacheDir(), "recognized.png");
        assertTrue(middleware.saveRecognizedPicture(saved.getPath()));
        assertTrue(saved.length() > 0);

        showFrame(GREEN);
        assertEquals("green", middleware.recognize()[0]);

        showFrame(Color.BLACK);
        // A black frame must rank no SKU at all, and with nothing recognised the frame cannot be
        // saved.
        assertEquals(0, middleware.recognize().length);
        assertFalse(middleware.saveRecognizedPicture(saved.getPath() + "2"));
    }

    @Test
    public void updateLearnsTheConfirmedFrameAndCounts() throws Exception {
        CoreMiddleware middleware = startEngine(new RecordingCallback());
        middleware.learnPicture("red", png(RED), false);
        showFrame(RED);
        middleware.recognize();

        // Confirming red adds a second feature after update returns: rows and pictures go from 1
        // to 2, so the test polls. Both recognition counters must read 1.
        middleware.update("red");
        assertTrue(waitFor(() -> DatabaseManager.getInstance().countFresh() == 2));
        assertTrue(waitFor(() -> pictures("red").list().length == 2));
        assertEquals(1, middleware.getTotalRecognizeCount());
        assertEquals(1, middleware.getTotalSkuRecognizeCount());
    }

    @Test
    public void aFullSkuEvictsItsOldestFeature() throws Exception {
        // fs.ini is written before startEngine, and dynamic = 2 limits red to two features.
        FileUtils.writeFile(new File(context().getExternalFilesDir(null), "fs.ini"), "dynamic = 2\n");
        CoreMiddleware middleware = startEngine(new RecordingCallback());
        for (int i = 0; i < 3; i++) {
            // All three learns succeed, and the third pushes out the oldest feature. This leaves 2
            // in the index and 2 rows, and canAddSku then reports that red is full.
            assertTrue(middleware.learnBitmap("red", bitmap(RED), false));
        }
        assertEquals(2, middleware.getFeatureStore().getIndexSize());
        assertEquals(2, DatabaseManager.getInstance().countFresh());
        assertFalse(middleware.getFeatureStore().canAddSku("red"));
    }

    @Test
    public void cropAreaIsCheckedAgainstTheFrame() throws Exception {
        CoreMiddleware middleware = startEngine(new RecordingCallback());
        // The frame is 640x480. An x of 600 with a width of 50 reaches 650 and is refused, and so
        // is a negative x. An area inside the frame is kept and printed back as x,y,w,h.
        assertFalse(middleware.setCorpArea(new CropArea(600, 0, 50, 10)));
        assertFalse(middleware.setCorpArea(new CropArea(-1, 0, 50, 10)));
        assertTrue(middleware.setCorpArea(new CropArea(10, 20, 300, 200)));
        assertEquals("10,20,300,200", middleware.getCorpArea().toString());
    }
}
