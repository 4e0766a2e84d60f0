/*
 * Each test starts a server over a new temporary directory and drives a Middleware while
 * RecordingCallback records its events. Tests then check both the callback codes and the files the
 * server received. setUp and tearDown bracket every test, so the server stops and the middleware
 * is reset even after a failure. Uploads finish on background threads, so tests wait with
 * callback.await for events and with EngineSupport.waitFor for files and database state.
 */
package com.welrarex.middleware.core;

import static com.welrarex.middleware.core.EngineSupport.context;
import static com.welrarex.middleware.core.EngineSupport.png;
import static com.welrarex.middleware.core.EngineSupport.showFrame;
import static com.welrarex.middleware.core.EngineSupport.start;
import static com.welrarex.middleware.core.EngineSupport.startEngine;
import static com.welrarex.middleware.core.EngineSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.RecordingCallback;
import com.welrarex.middleware.bean.OsDeviceResult;
import com.welrarex.middleware.database.DatabaseManager;
import com.welrarex.middleware.prefs.PreferenceStore;
import com.welrarex.middleware.stubs.VendorApiStub;
import com.welrarex.middleware.utils.CodecUtil;
import com.welrarex.middleware.utils.FileUtils;
import com.welrarex.middlewareInterface.bean.RecognizeConfig;
import com.welrarex.middlewareInterface.bean.StoreInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** The jobs that talk to the vendor's API, against its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    private static final int RED = Color.rgb(220, 30, 30);
    private static final int GREEN = Color.rgb(30, 200, 40);

    /**
     * JUnit builds a new test instance for every test, so each test gets its own recorder and
     * events never carry over.
     */
    private final RecordingCallback callback = new RecordingCallback();
    private VendorApiStub server;

    @Before
    public void setUp() throws Exception {
        // A new temporary directory for each test keeps files received in earlier tests out of the
        // checks.
        server = VendorApiStub.start(Files.createTempDirectory("vendor").toFile());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        EngineSupport.reset();
    }

    /**
     * Builds a device-config response holding only model and data-collection settings, so tests
     * can hand it straight to ModelManager without fetching it.
     */
    private static OsDeviceResult deviceConfig(String url, String md5, int version, String dataCollection) {
        OsDeviceResult result = new OsDeviceResult();
        result.data = new OsDeviceResult.Data();
        result.data.model_url = url;
        result.data.model_md5 = md5;
        result.data.model_version = version;
        result.data.data_collection = dataCollection;
        return result;
    }

    @Test
    public void activationIsRefusedAndTheStoreIsKept() throws Exception {
        Middleware middleware = start(callback);
        middleware.activationDevice("CODE", "Store", "Ann", "123");
        // The server refuses the activation code, which ends in onInit 7, yet the store details
        // given are kept.
        assertTrue(callback.await("onInit 7"));
        StoreInfo info = middleware.getStoreInfo();
        assertEquals("Store", info.getStore());
        assertEquals("Ann", info.getUser());
        assertEquals("123", info.getPhone());
    }

    @Test
    public void deviceQueryGivesNoLicence() throws Exception {
        Middleware middleware = start(callback);
        middleware.getDeviceExpireTime();
        // A reachable server gives onInit 1; with the server stopped and no TOKEN stored, the same
        // query ends in onInit 4.
        assertTrue(callback.await("onInit 1"));
        server.stop();
        PreferenceStore.remove("TOKEN");
        middleware.getDeviceExpireTime();
        assertTrue(callback.await("onInit 4"));
    }

    @Test
    public void aForgottenTokenIsRenewed() throws Exception {
        Middleware middleware = start(callback);
        middleware.getDeviceExpireTime();
        assertTrue(callback.await("onInit 1"));
        String token = PreferenceStore.getString("TOKEN");
        // The server drops its tokens, so the stored TOKEN is no longer accepted; the query still
        // ends in onInit 1, and a different token is stored.
        server.forgetTokens();
        middleware.getDeviceExpireTime();
        assertTrue(callback.await("onInit 1"));
        assertNotEquals(token, PreferenceStore.getString("TOKEN"));
    }

    @Test
    public void unbindIsRefusedUntilReadyThenSent() throws Exception {
        CoreMiddleware middleware = start(callback);
        // Before the engine starts, unbind reports false with code 1.
        middleware.unbind();
        assertTrue(callback.await("onUnbindDevice false 1"));
        startEngine(middleware);
        middleware.unbind();
        assertTrue(callback.await("onUnbindDevice true 0"));
        // No second success event arrives within 300 ms, so the unbind is reported once, and
        // afterwards the middleware is no longer ready.
        Thread.sleep(300);
        assertFalse(callback.pending().contains("onUnbindDevice true 0"));
        assertFalse(Middleware.isReady());
    }

    @Test
    public void heartbeatUploadsTheCountsOfConfirmedResults() throws Exception {
        CoreMiddleware middleware = startEngine(callback);
        middleware.learnPicture("red", png(RED), false);
        showFrame(RED);
        middleware.recognize();
        // update confirms the recognized label, and the expiry query that follows leads to the
        // record upload checked below.
        middleware.update("red");
        middleware.getDeviceExpireTime();
        assertTrue(callback.await("onInit 1"));
        File record = new File(server.received(), "record_1.txt");
        assertTrue(waitFor(record::exists));
        // The record on the server together with no record left in the local database shows the
        // upload went through.
        assertTrue(waitFor(() -> DatabaseManager.getInstance().getOldestRecord() == null));
        String text = CodecUtil.readFile(record);
        // One recognition with one confirmation gives cou 1 and suc 1.
        assertTrue(text, text.contains("extra={\"cou\":1,\"suc\":1}"));
    }

    @Test
    public void picturesAndCollectedResultsAreUploaded() throws Exception {
        CoreMiddleware middleware = start(callback);
        // data_collection "1" turns collection on before the engine starts; no model URL or
        // version is set.
        ModelManager.getInstance().applyDeviceConfig(deviceConfig(null, null, 0, "1"));
        startEngine(middleware);
        middleware.learnPicture("red", png(RED), false);
        middleware.learnPicture("green", png(GREEN), false);
        // Learned pictures arrive on the server under upload/<label>; the test waits for the
        // second label.
        assertTrue(waitFor(() -> new File(server.received(), "upload/green").exists()));

        // A second collection finishes while the first archive is still on its way.
        server.delayRankup(1000);
        for (int i = 0; i < 2; i++) {
            showFrame(RED);
            // top_k is 5 and only two labels are learned, so both come back.
            assertEquals(2, middleware.recognize(new RecognizeConfig(5, false, false)).length);
            middleware.update("red");
            Thread.sleep(5);
        }
        File rankup = new File(server.received(), "rankup/" + middleware.getDeviceSerial());
        // Two archives arrive under rankup/<serial>, one for each round.
        assertTrue(waitFor(() -> rankup.list() != null && rankup.list().length == 2));
        File collect = context().getExternalFilesDir("collect");
        // The local collect directory is empty once both uploads are done.
        assertTrue(waitFor(() -> collect.list().length == 0));
        // Waiting past the 1000 ms delay lets any repeated upload of the first archive show up in
        // the counts; each of the two archives must be counted exactly once.
        Thread.sleep(1500);
        assertEquals(server.rankups().toString(), Arrays.asList(1, 1), new ArrayList<>(server.rankups().values()));
    }

    @Test
    public void upgradeModelDownloadsAndChecksTheModel() throws Exception {
        CoreMiddleware middleware = startEngine(callback);
        File model = new File(server.files(), "osnn_230424.mnn");
        // The model file is served by the server, and its real MD5 is passed as the expected
        // checksum, so the download passes the check.
        FileUtils.writeFile(model, "placeholder model 230424");
        String url = "https://api.vendor.example/models/" + model.getName();
        ModelManager.getInstance().applyDeviceConfig(deviceConfig(url, CodecUtil.getMd5(model), 230424, "0"));
        assertTrue(middleware.upgradeModel());
        assertTrue(callback.await("onUpgradeModel true 0"));
        // After a verified download the version reads 230424 and the stored path points into
        // middleware_model, and onBatchLearn follows.
        assertEquals("230424", middleware.getModelVersion());
        assertTrue(PreferenceStore.getString("MODEL_PATH").endsWith("middleware_model/osnn_230424.mnn"));
        assertTrue(callback.await("onBatchLearn"));

        // Version 230425 comes with the checksum "0", which no 32-digit MD5 hex string equals, so
        // the upgrade fails with code 11 and the 230424 model and its path stay.
        ModelManager.getInstance().applyDeviceConfig(deviceConfig(url.replace("4.mnn", "5.mnn"), "0", 230425, "0"));
        // The file exists on the server, so the failure comes from the checksum and not from a
        // missing download.
        FileUtils.writeFile(new File(server.files(), "osnn_230425.mnn"), "placeholder model 230425");
        assertTrue(middleware.upgradeModel());
        assertTrue(callback.await("onUpgradeModel false 11"));
        assertNotNull(PreferenceStore.getString("MODEL_PATH"));
        assertEquals("230424", middleware.getModelVersion());
    }
}
