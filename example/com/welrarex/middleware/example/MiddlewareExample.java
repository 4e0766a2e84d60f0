/*
 * Runs the middleware end to end under Robolectric, as an app would use it. It starts a
 * VendorApiStub server, initializes the middleware with a callback that prints and records every
 * event, and then goes through these steps in order: device info, activation, store and expiry
 * queries, snapshot, crop area, QR code, recognition and learning, feature packing and clearing,
 * unbinding and release. Several of these calls report through the callback rather than by return
 * value, so the test waits on callback.await for each expected event before going on.
 */
package com.welrarex.middleware.example;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.RecordingCallback;
import com.welrarex.middleware.core.EngineSupport;
import com.welrarex.middleware.stubs.VendorApiStub;
import com.welrarex.middlewareInterface.bean.CropArea;
import com.welrarex.middlewareInterface.bean.MiddlewareInfo;
import com.welrarex.middlewareInterface.bean.StoreInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

/**
 * The library used as an app uses it, under Robolectric and against the vendor API stand-in.
 * Run: mvn -B test -Dtest=MiddlewareExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class MiddlewareExample {

    @Test
    public void run() throws Exception {
        // The server keeps its files in a fresh temporary folder and is stopped as the last step.
        VendorApiStub server = VendorApiStub.start(Files.createTempDirectory("vendor").toFile());
        Context context = RuntimeEnvironment.getApplication();
        RecordingCallback callback = new RecordingCallback() {
            @Override
            protected void note(String event) {
                // Prints each event, then passes it to RecordingCallback.note.
                System.out.println("callback: " + event);
                super.note(event);
            }
        };
        Middleware middleware = Middleware.initialize(context, "VID", callback);
        System.out.println("device serial: " + middleware.getDeviceSerial());
        MiddlewareInfo info = middleware.getMiddlewareInfo();
        System.out.println("info: version " + info.getVer() + ", features " + info.getFeatureCount()
                + ", activated " + info.isActivator());

        middleware.activationDevice("CODE-123", "Corner Store", "Ann", "555-0100");
        // Activation answers through the callback, so the test waits for the "onInit 7" event
        // before reading the store info.
        callback.await("onInit 7");
        StoreInfo store = middleware.getStoreInfo();
        System.out.println("store: " + store.getStore() + ", " + store.getUser() + ", " + store.getPhone());
        middleware.getDeviceExpireTime();
        // getDeviceExpireTime reports through the callback too; the next step starts only after
        // "onInit 1" arrives.
        callback.await("onInit 1");

        // The snapshot is taken after three red frames are shown through EngineSupport.
        for (int i = 0; i < 3; i++) {
            EngineSupport.showFrame(Color.rgb(220, 30, 30));
        }
        Bitmap snapshot = middleware.snapshot();
        // Masking with 0xFFFFFF drops the alpha byte, so the centre pixel at 320,240 prints as six
        // hex digits of RGB.
        System.out.printf("snapshot: %dx%d, centre #%06X%n", snapshot.getWidth(), snapshot.getHeight(),
                snapshot.getPixel(320, 240) & 0xFFFFFF);
        // Sets the crop area, then reads it back and prints it.
        middleware.setCorpArea(new CropArea(80, 60, 480, 360));
        System.out.println("crop area: " + middleware.getCorpArea());
        Bitmap qr = middleware.getAgentQRCode();
        System.out.println("agent QR code: " + qr.getWidth() + "x" + qr.getHeight());

        // Both calls run before any licence exists, and their results are printed as returned.
        System.out.println("recognize without a licence: " + middleware.recognize());
        System.out.println("learnPicture without a licence: "
                + middleware.learnPicture("apple", EngineSupport.png(Color.RED), false));
        System.out.println("packFeature: " + middleware.packFeature(context.getCacheDir()));
        middleware.clearFeature();
        callback.await("onClearFeature");

        middleware.unbind();
        callback.await("onUnbindDevice false 1"); // not ready without a licence: nothing is sent
        middleware.release();
        // Prints whether getInstance returns null after release.
        System.out.println("released: " + (Middleware.getInstance() == null));
        server.stop();
    }
}
