/*
 * Helpers that start the middleware under Robolectric and feed it made-up input for the core
 * tests. start only initialises the library, and startEngine then adds a new OSNN, prepares the
 * model and loads the stored features, in that order. reset undoes this between tests by clearing
 * the singletons through reflection. showFrame pushes solid-colour frames through the camera path,
 * bitmap and png make pictures to learn, and waitFor polls for results that arrive later.
 */
package com.welrarex.middleware.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.RecordingCallback;
import com.welrarex.middleware.camera.AndroidCamera;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.database.DatabaseManager;
import com.welrarex.middleware.manager.DownloadManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * Test helper: starts the library as an app does, then the engine as initEngine's task does after
 * its licence check (no licence is ever valid here); frames go in as the Android camera hands them.
 */
public class EngineSupport {

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static CoreMiddleware start(RecordingCallback callback) {
        // The cast throws ClassCastException if initialize returns another Middleware type, and
        // every test here needs CoreMiddleware's methods.
        return (CoreMiddleware) Middleware.initialize(context(), "VID", callback);
    }

    public static CoreMiddleware startEngine(RecordingCallback callback) throws Exception {
        return startEngine(start(callback));
    }

    public static CoreMiddleware startEngine(CoreMiddleware middleware) throws Exception {
        OSNN engine = new OSNN();
        // The engine goes into the private field before init, so the object the middleware calls
        // is the one initialised below.
        setField(CoreMiddleware.class, middleware, "engine", engine);
        ModelManager modelManager = ModelManager.getInstance();
        // checkModel has to run before getModelPath is handed to init, and init must return 0.
        modelManager.checkModel(context());
        assertEquals(0, engine.init(modelManager.getModelPath()));
        middleware.getFeatureStore().init(context());
        // needsUpdate is read here, before saveVersion on the next line runs, so the load sees the
        // state from before this start.
        assertTrue(middleware.getFeatureStore().loadFeatures(modelManager.needsUpdate(), 0, middleware));
        modelManager.saveVersion();
        return middleware;
    }

    /** Releases the library and drops the process-wide singletons, as a new process would. */
    public static void reset() throws Exception {
        if (Middleware.getInstance() != null) {
            Middleware.getInstance().release();
        }
        // The singletons are looked up by field name, so renaming one of them makes reset throw
        // NoSuchFieldException.
        setField(DatabaseManager.class, null, "instance", null);
        setField(DownloadManager.class, null, "instance", null);
        setField(ModelManager.class, null, "manager", null);
        // Restores the limits that clearedIndexTakesNewFeatures lowers, so a changed limit cannot
        // carry into the next test.
        FeatureSearch.dynamicLimit = 20;
        FeatureSearch.fixedLimit = 10;
    }

    public static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** A 640x480 NV21 frame of one colour (BT.601 video range, V before U). */
    public static byte[] nv21(int color) {
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        // The frame holds 307200 Y bytes, then 153600 bytes as V,U pairs, one pair per 2x2 block.
        // For RED (220,30,30) this gives Y = 16+56.54+15.12+2.94 ≈ 91, V ≈ 211 and U ≈ 100, while
        // black gives Y 16 with U and V at 128.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, 0, 640 * 480, (byte) Math.round(16 + 0.257 * r + 0.504 * g + 0.098 * b));
        for (int i = 640 * 480; i < frame.length; i += 2) {
            frame[i] = (byte) Math.round(128 + 0.439 * r - 0.368 * g - 0.071 * b);
            frame[i + 1] = (byte) Math.round(128 - 0.148 * r - 0.291 * g + 0.439 * b);
        }
        return frame;
    }

    public static void showFrame(int color) {
        ((AndroidCamera) CameraManager.getInstance().getCamera()).onPreviewFrame(nv21(color), null);
    }

    public static Bitmap bitmap(int color) {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    public static File png(int color) throws Exception {
        // Each call creates a new, uniquely named file in the cache dir, and nothing here deletes
        // it. PNG is lossless, so the quality of 100 is ignored.
        File file = File.createTempFile("picture", ".png", context().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap(color).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Waits up to 20 s for the condition. */
    public static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // The condition is checked before the first 50 ms sleep, so a condition that is already
        // true returns at once. An exception thrown by the condition propagates out.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (condition.call()) return true;
        }
        return false;
    }
}
