/*
 * Runs an image recognition service for products: it ties the OSNN engine, the camera, the
 * featureStore index and the local database together behind MiddlewareApi. The constructor sets up
 * logging, preferences, storage and the camera, and chooses the device serial. Device activation
 * then reports back through activationListener, which calls initEngine, and the outcome reaches
 * every registered callback through notifyInitResult. After that, recognize reads a frame,
 * extracts a feature and searches featureStore, keeping the ranked SKUs so that update can count
 * confirmations and queue learning. Learning, import and export keep pictures under the
 * middleware_picture folder, rows in the database and items in featureStore in step, and
 * recognize, getResults, update, revoke and initEngine share this object's lock.
 */
package com.welrarex.middleware.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.google.gson.reflect.TypeToken;
import com.welrarex.middleware.BuildConfig;
import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.FeatureItem;
import com.welrarex.middleware.callback.MiddlewareApi;
import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.database.DatabaseManager;
import com.welrarex.middleware.net.HttpSender;
import com.welrarex.middleware.manager.DownloadManager;
import com.welrarex.middleware.prefs.PreferenceStore;
import com.welrarex.middleware.collect.HeartbeatTask;
import com.welrarex.middleware.utils.CodecUtil;
import com.welrarex.middleware.utils.DeviceUtils;
import com.welrarex.middleware.utils.FileUtils;
import com.welrarex.middleware.utils.JsonUtil;
import com.welrarex.middleware.utils.QrCodeUtil;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;
import com.welrarex.middleware.utils.ZipUtil;
import com.welrarex.middlewareInterface.bean.CropArea;
import com.welrarex.middlewareInterface.bean.MiddlewareInfo;
import com.welrarex.middlewareInterface.bean.RecognizeConfig;
import com.welrarex.middlewareInterface.bean.StoreInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * middleware 生命周期：
 * 1.初始化环境 {@link CoreMiddleware#CoreMiddleware(Middleware.Config)} }
 * 2.初始化sdk {@link #initEngine()} }
 * 3.图像识别 {@link #recognize(RecognizeConfig)}
 * 4.增加图片 {@link #learnPicture(String, File, boolean)}
 * 5.增加图片 {@link #learnBitmap(String, Bitmap, boolean)}
 * 6.移除商品 {@link #delete(String)}
 * 7.更改商品编码 {@link #reviseSku(String, String)}
 * 8.释放资源 {@link #release()}
 */
public final class CoreMiddleware extends Middleware implements MiddlewareApi {

    /**
     * Registered with ModelManager by upgradeModel, so it fires only after an upgrade was
     * requested on an initialized middleware.
     */
    private final ModelManager.ModelListener modelUpdateListener = new ModelManager.ModelListener() {
        @Override
        public void onModelUpgraded(boolean success, String modelPath, int flag) {
            // On success the engine is re-initialized with the new model before batchLearn runs,
            // because features stored for the old model have to be extracted again with the new
            // one; the stored version is written last.
            if (success) {
                engine.init(modelPath);
                batchLearn();
                PreferenceStore.putLong("MODEL_VERSION", ModelManager.getInstance().getModelInfo().version);
            }
            // Callbacks hear the outcome whether the upgrade succeeded or failed, and receive the
            // flag unchanged from ModelManager.
            for (MiddlewareEventCallback callback : callbacks) {
                callback.onUpgradeModel(success, flag);
            }
        }
    };
    private final Context context;
    /**
     * A copy-on-write set, so the notify loops can iterate while other threads add or remove
     * callbacks, and registering the same callback twice keeps one entry.
     */
    private final Set<MiddlewareEventCallback> callbacks = new CopyOnWriteArraySet<>();
    /**
     * 设备序列号
     */
    private final String deviceSerial;
    /**
     * 设备操作者
     */
    private final DeviceActivationManager activation;
    /**
     * Receives activation and unbind results from DeviceActivationManager and turns them into an
     * engine start or an init code for the callbacks.
     */
    private final DeviceActivationManager.ActivationCallback activationListener = new DeviceActivationManager.ActivationCallback() {

        @Override
        public void onActivationResult(int err_code) {
            LogcatManager.printLogcat("Middleware err_code = %d", err_code);
            switch (err_code) {
                // Code 0 saves the Bluetooth and WLAN MACs together with the serial; the
                // constructor later uses these saved MACs to keep the same serial on this
                // hardware.
                case 0:
                    PreferenceStore.putString("BLUETOOTH_MAC", DeviceUtils.getBluetoothMac(context));
                    PreferenceStore.putString("WLAN0_MAC", DeviceUtils.getWlanMac());
                    PreferenceStore.putString("ACTIVATION_SERIAL", deviceSerial);
                    initEngine();
                    break;
                // Codes 2 to 4 still start the engine while a stored expiry is in the future: an
                // expiry of 0 passes the code through, a past expiry becomes code 1, and anything
                // else calls initEngine.
                case 2:
                case 3:
                case 4:
                    long expire = OSNN.getExpireTime();
                    if (expire == 0L) notifyInitResult(err_code);
                    else if (System.currentTimeMillis() > expire)
                        notifyInitResult(1);
                    else initEngine();
                    break;
                default:
                    notifyInitResult(err_code);
                    break;
            }
        }

        @Override
        public void onUnbindResult(boolean success, int msgCode) {
            // The engine reference is dropped whatever the unbind result, so recognize and the
            // learn methods refuse work until initEngine runs again.
            engine = null;
            for (MiddlewareEventCallback callback : callbacks) {
                callback.onUnbindDevice(success, msgCode);
            }
        }

    };
    /**
     * SKUs returned by the last recognize() call, in rank order. update() compares the confirmed
     * SKU against this list. It is a plain ArrayList, so recognize(), getResults() and update()
     * touch it only while holding this object's lock.
     */
    private final List<String> recognizedSkus = new ArrayList<>();
    /**
     * Holds the searchable features in memory; its isLoaded state, together with a non-null
     * engine, is what isInitialized and most public methods check first.
     */
    private final FeatureSearch featureStore = new FeatureSearch();
    /**
     * Written by initEngine, its background task, the activation callbacks and release; a null
     * value means recognition and learning are unavailable.
     */
    private OSNN engine;
    /**
     * 心跳检测
     */
    private ScheduledFuture heartbeatFuture = null;

    public CoreMiddleware(Middleware.Config config) {
        // Logging and PreferenceStore are set up first because everything after, including the
        // serial choice, reads saved preferences.
        this.context = config.context;
        LogcatManager.getInstance().init(context);
        LogcatManager.getInstance().setSaveToFile(true);
        LogcatManager.printLogcat("====== Middleware =======");
        PreferenceStore.init(context, config.path);
        String serial;
        // The serial is either the bare device id or the pid followed by the device id, depending
        // on what initOldSerial returns.
        if (DeviceUtils.initOldSerial(context, OSNN.getExpireTime())) {
            serial = CodecUtil.getDeviceId();
        } else {
            serial = config.pid + CodecUtil.getDeviceId();
        }
        // The default passed to getString is the computed serial, so a device with no saved serial
        // takes this branch only when a different serial was saved before.
        if (!serial.equals(PreferenceStore.getString("ACTIVATION_SERIAL", serial))) {
            String mBluetooth = DeviceUtils.getBluetoothMac(config.context);
            String mWifi = DeviceUtils.getWlanMac();
            // A stored serial is kept when the current Bluetooth MAC or the current WLAN MAC
            // matches the one saved at activation; the second line can only switch to the stored
            // value, never back. Example: Bluetooth differs but WLAN matches, so the saved serial
            // is used.
            serial = mBluetooth == null || !TextUtils.equals(mBluetooth, PreferenceStore.getString("BLUETOOTH_MAC")) ? serial : PreferenceStore.getString("ACTIVATION_SERIAL");
            serial = (mWifi == null || !TextUtils.equals(mWifi, PreferenceStore.getString("WLAN0_MAC"))) ? serial : PreferenceStore.getString("ACTIVATION_SERIAL");
            if (serial.length() >= 26) {
                DeviceUtils.resetOldSerial(config.context);
            }
        }
        // The chosen serial is final for this instance and is the one passed to
        // DeviceActivationManager and reported in getMiddlewareInfo.
        deviceSerial = serial;
        LogcatManager.printLogcat(serial);
        DownloadManager.init(context);
        DatabaseManager.init(context);
        // Every learned picture is kept in a subfolder of this directory named after its SKU.
        File file = new File(context.getExternalFilesDir(null), "middleware_picture");
        FileUtils.createDirectory(file.getPath());
        // The camera is opened with the saved selection rule, brightness (default 50) and USB
        // vendor and product ids, where -1 means none stored.
        CameraManager.getInstance().setRule(CameraManager.SelectionRule.from(PreferenceStore.getInt("CAMERA_TYPE", CameraManager.SelectionRule.AUTO.code)));
        CameraManager.getInstance().setBrightness(PreferenceStore.getInt("BRIGHTNESS", 50));
        CameraManager.getInstance().open(context, PreferenceStore.getInt("CAMERA_VID", -1), PreferenceStore.getInt("CAMERA_PID", -1));
        // The config callback is registered before activation starts, so it can receive the first
        // init result.
        addMiddlewareEventCallback(config.callback);
        activation = new DeviceActivationManager(config.context, serial, config.vid, config.pid);
        activation.setCallback(activationListener);
    }

    /**
     * 初始化中间件
     */
    void initEngine() {
        // Codes sent here: 6 when the Android SDK level is below 21, 1 when the engine's expiry
        // time has passed, 0 on success, 5 when features fail to load and 8 when the engine cannot
        // load the model.
        if (Build.VERSION.SDK_INT < 21) {
            notifyInitResult(6);
            return;
        }
        // The lock keeps two calls, for example from activation and a caller, from both creating
        // an engine; the background load runs after the lock is released.
        synchronized (this) {
            boolean expire = System.currentTimeMillis() > OSNN.getExpireTime();
            LogcatManager.printLogcat("init > expire = %s", expire);
            if (expire) {
                notifyInitResult(1);
                return;
            }
            // Once the engine and its features are loaded, calling again only repeats code 0.
            // Nothing is reloaded; a new engine (after an unbind) only gets the model and crop.
            if (engine == null) {
                engine = new OSNN();
                // When features are not yet in memory, the model check, engine init and feature
                // load run on the core pool, and the result arrives later through
                // notifyInitResult.
                if (!featureStore.isLoaded()) {
                    for (MiddlewareEventCallback callback : callbacks) {
                        callback.onBeginLoadFeature();
                    }
                    ThreadPoolExecutorUtils.executeOnCore(() -> {
                        ModelManager modelManager = ModelManager.getInstance();
                        modelManager.checkModel(context);
                        // The saved MACs and serial are refreshed only after the engine accepts
                        // the model.
                        if (engine.init(modelManager.getModelPath()) == 0) {
                            PreferenceStore.putString("BLUETOOTH_MAC", DeviceUtils.getBluetoothMac(context));
                            PreferenceStore.putString("WLAN0_MAC", DeviceUtils.getWlanMac());
                            PreferenceStore.putString("ACTIVATION_SERIAL", deviceSerial);
                            // needsUpdate is read before loadFeatures so that features are rebuilt
                            // when the model changed; saveVersion then records the model, and
                            // device info is reported only after such an update.
                            boolean modelUpdate = ModelManager.getInstance().needsUpdate();
                            setCorpArea(CropArea.parse(PreferenceStore.getString("CROP")));
                            featureStore.init(context);
                            // Passing this lets featureStore report progress back through
                            // reportFeatureProgress, reportModelProgress and reportLoadProgress.
                            if (featureStore.loadFeatures(modelUpdate, 0, this)) {
                                modelManager.saveVersion();
                                if (modelUpdate) {
                                    activation.reportDeviceInfo();
                                }
                                notifyInitResult(0);
                            } else {
                                // A failed feature load drops the engine, so isInitialized stays
                                // false and a later initEngine builds a new one.
                                engine = null;
                                notifyInitResult(5);
                            }
                        } else {
                            notifyInitResult(8);
                        }
                    });
                } else if (engine.init(ModelManager.getInstance().getModelPath()) == 0) {
                    setCorpArea(CropArea.parse(PreferenceStore.getString("CROP")));
                    notifyInitResult(0);
                } else {
                    engine = null;
                    notifyInitResult(8);
                }
            } else {
                notifyInitResult(0);
            }
        }
    }

    /**
     * Every path of initEngine and of the activation callback ends here, so the heartbeat starts
     * on the first result of any code.
     */
    void notifyInitResult(int code) {
        LogcatManager.printLogcat("InitCallback code = %d", code);
        // The heartbeat is scheduled once per instance, first run immediately and then every 30
        // minutes.
        if (heartbeatFuture == null) {
            heartbeatFuture = ThreadPoolExecutorUtils.scheduleAtFixedRate(new HeartbeatTask(), 0, 30, TimeUnit.MINUTES);
        }
        for (MiddlewareEventCallback callback : callbacks) {
            // Each callback is wrapped so that one failing listener does not stop the others from
            // getting the code.
            try {
                callback.onInit(code);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LogcatManager.getInstance().printMiddlewareInfo(getMiddlewareInfo());
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public synchronized String[] recognize(RecognizeConfig config) {
        if (engine == null) {
            LogcatManager.printLogcat("算法未激活");
            return null;
        }
        if (!CameraManager.getInstance().isOpen()) {
            LogcatManager.printLogcat("摄像头未开启");
            return null;
        }
        long p = System.currentTimeMillis();
        float[] feature;
        byte[] data;
        int ret, times = 0;
        String[] results = null;
        // Without a config the defaults apply: top 5 results, sv true, and no stability wait.
        int top_k = 5;
        boolean sv = true;
        List<String> searchRet = null;
        boolean accurate = false;
        if (config != null) {
            top_k = config.getTop_k();
            sv = config.isSv();
            accurate = config.isAccurate();
        }
        // Accurate mode keeps reading frames with no count limit: each unstable frame resets the
        // counter and sleeps 40 ms, and the loop ends after two stable frames in a row, so the
        // call can block while the scene keeps moving.
        if (accurate) {
            // wait until two consecutive frames are stable, then use the last one
            do {
                data = CameraManager.getInstance().getByteBuffer();
                if (!engine.opticalFlow(data)) {
                    times = 0;
                    ThreadPoolExecutorUtils.sleep(40);
                } else {
                    times++;
                }
            } while (times < 2);
            // The optical flow state is reset so the next accurate call starts fresh instead of
            // comparing with this frame.
            engine.resetOpticalFlow();
        } else {
            data = CameraManager.getInstance().getByteBuffer();
        }
        // The frame is passed as 640 by 480, the same size that setCorpArea checks crop rectangles
        // against.
        ret = engine.getFeature(data, 640, 480);
        LogcatManager.printLogcat("get feature ret = %d, time=%dms", ret, System.currentTimeMillis() - p);
        if (ret == OSNN.SUCCESS) {
            feature = engine.getCache();
            // The previous result list is cleared only on a successful extraction; after a failed
            // frame, getResults and update still see the last successful list.
            recognizedSkus.clear();
            if (feature != null) {
                searchRet = featureStore.search(feature, sv);
            }
            if (searchRet != null && !searchRet.isEmpty()) {
                // The result count is the smaller of top_k and the hits. Example: top_k 5 with 3
                // hits gives 3 results, all copied into recognizedSkus in the same order.
                results = new String[Math.min(top_k, searchRet.size())];
                for (int i = 0; i < results.length; i++) {
                    results[i] = searchRet.get(i);
                    recognizedSkus.add(results[i]);
                }
            }
        } else if (ret == OSNN.ERR_CAMERA) {
            // A camera error from the engine makes the camera reconnect, and this call returns an
            // empty array.
            CameraManager.getInstance().reconnect();
        }
        LogcatManager.printLogcat("search time : %dms", System.currentTimeMillis() - p);
        return results == null ? new String[0] : results;
    }

    @Override
    public synchronized String[] getResults() {
        // Copies the list under the lock, so the caller gets a snapshot that later recognize calls
        // do not change.
        return recognizedSkus.toArray(new String[0]);
    }

    @Override
    public boolean saveRecognizedPicture(String savePath) {
        // Requires an engine that holds a cached feature, that is, one that has processed a frame,
        // before asking it to save the photo.
        return engine != null && engine.getCache() != null && savePhoto(savePath);
    }

    /**
     * 获取总的的识别次数增量1
     */
    public int getTotalRecognizeCount() {
        // Reads the count that update raises each time a confirmed SKU is already known to
        // featureStore.
        return PreferenceStore.getInt("TRC");
    }

    /**
     * 获取总的的商品pid识别增量1
     */
    public int getTotalSkuRecognizeCount() {
        // Reads the count that update raises each time the confirmed SKU was among the last
        // recognize results.
        return PreferenceStore.getInt("TSRC");
    }

    /**
     * Records which SKU was really on the scale after recognize: it updates both counters, feeds
     * the search results back when the SKU was among several hits, and may queue a
     * PictureUpdateTask that learns the last frame or uploads it.
     */
    @Override
    public synchronized void update(String sku) {
        if (engine == null || !featureStore.isLoaded()) {
            LogcatManager.printLogcat("update fail");
            return;
        }
        if (TextUtils.isEmpty(sku)) {
            return;
        }
        // Two counters move independently: TRC and the database recognition count when the SKU is
        // known at all, TSRC and the success count when it was in the last results.
        if (featureStore.containsSku(sku)) {
            PreferenceStore.putLong("TRC", getTotalRecognizeCount() + 1);
            DatabaseManager.getInstance().countRecognition();
        }
        if (recognizedSkus.contains(sku)) {
            PreferenceStore.putLong("TSRC", getTotalSkuRecognizeCount() + 1);
            DatabaseManager.getInstance().countSuccess();
        }
        int index = recognizedSkus.indexOf(sku);
        // Results are collected only when there were at least two hits and the SKU was one of
        // them.
        if (recognizedSkus.size() >= 2 && index >= 0) {
            featureStore.collectSearchResults(sku);
        }
        boolean modelOptimizing = ModelManager.getInstance().isModelOptimizing();
        // Learning is wanted unless the SKU was ranked first; a first-ranked SKU is still learned
        // when canAddSku allows it. Example: with results [A, B, C], confirming B learns, while
        // confirming A learns only if canAddSku(A).
        boolean learn = recognizedSkus.indexOf(sku) != 0 || featureStore.canAddSku(sku);
        // The SKU folder must resolve inside the picture folder before any task is queued, which
        // rejects SKUs such as ones with path separators that lead outside it.
        if ((learn || modelOptimizing) && isInPictureFolder(new File(context.getExternalFilesDir(null).getPath() + "/" + "middleware_picture", sku))) {
            LogcatManager.printLogcat("update sku=%s", sku);
            PictureUpdateTask task = new PictureUpdateTask();
            task.setUpload(modelOptimizing);
            task.setLearn(learn);
            // The task gets the engine's cached feature of the last processed frame only when
            // learning; when only uploading for model optimizing it gets null.
            task.setFeatures(learn ? getCachedFeature() : null);
            task.setBasePath(context.getExternalFilesDir(null).getPath() + "/" + "middleware_picture");
            task.setSku(sku);
            ThreadPoolExecutorUtils.executeOnCore(task);
        } else {
            LogcatManager.printLogcat("!update & !learn sku=%s", sku);
        }
    }

    @Override
    public Set<String> getSkuList() {
        // Returns null instead of an empty set while features are not loaded, so callers can tell
        // the two cases apart.
        if (featureStore.isLoaded()) {
            return featureStore.getSkus();
        } else {
            return null;
        }
    }

    /**
     * Rebuilds every feature on the other pool: the store is cleared, loadFeatures runs with true
     * and mode 0, and onBatchLearn fires when it returns.
     */
    @Override
    public void batchLearn() {
        if (engine == null || !featureStore.isLoaded()) {
            return;
        }
        ThreadPoolExecutorUtils.executeOnOther(() -> {
            if (featureStore.isLoaded()) {
                featureStore.clearAll();
            }
            featureStore.loadFeatures(true, 0, this);
            for (MiddlewareEventCallback callback : callbacks) {
                callback.onBatchLearn();
            }
        });
    }

    /**
     * Same as batchLearn except that loadFeatures receives mode 1.
     */
    @Override
    public void batchLearnByPicture() {
        if (engine == null || !featureStore.isLoaded()) {
            return;
        }
        ThreadPoolExecutorUtils.executeOnOther(() -> {
            if (featureStore.isLoaded()) {
                featureStore.clearAll();
            }
            featureStore.loadFeatures(true, 1, this);
            for (MiddlewareEventCallback callback : callbacks) {
                callback.onBatchLearn();
            }
        });
    }

    /**
     * 增加一张图片
     *
     * @param sku       商品编码
     * @param file      图片
     * @param isPreferred 是否为高质量图片
     */
    @Override
    public boolean learnPicture(String sku, File file, boolean isPreferred) {
        // Needs a loaded engine and store, a non-empty SKU, a file, and a SKU folder inside the
        // picture folder; any failing check returns false before anything is written.
        if (engine == null || !featureStore.isLoaded()) {
            return false;
        }
        if (TextUtils.isEmpty(sku) || file == null) {
            return false;
        }
        if (!isInPictureFolder(new File(context.getExternalFilesDir(null).getPath() + "/" + "middleware_picture", sku))) {
            return false;
        }
        long currentTimeMillis = System.currentTimeMillis();
        // The feature is extracted from the source file first, so nothing is copied or saved when
        // extraction fails.
        float[] feature = new float[1024];
        boolean getFeature = extractFeature(feature, file.getPath());
        if (!getFeature) {
            LogcatManager.printLogcat("learn fail");
            return false;
        }
        String path = new File(context.getExternalFilesDir(null).getPath() + "/" + "middleware_picture", sku).getPath();
        // Pictures are named by the current millis, with _HQ added for preferred pictures.
        // Example: 1700000000000_HQ.png.
        File pictureFile = new File(path, String.format("%d%s.png", currentTimeMillis, isPreferred ? "_HQ" : ""));
        String newPath = pictureFile.getPath();
        FileUtils.createDirectory(path);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < feature.length; i++) {
            if (i > 0) sb.append(",");
            // Each value is rounded to six decimals before it is stored, so the in-memory item
            // matches the saved text. Example: 0.12345678 becomes 0.123457.
            feature[i] = ((float) Math.round(feature[i] * 1000000)) / 1000000;
            sb.append(feature[i]);
        }
        Log.e("TTTTT", sb.toString());
        // The database row id becomes the item id in featureStore, and a score of 1.0 marks the
        // picture as preferred, as unpackFeature reads it back.
        long row = DatabaseManager.getInstance().saveFeature(sku, newPath, sb.toString(), isPreferred ? 1.0f : 0.0f);
        featureStore.addFeature(new FeatureItem(sku, feature, String.valueOf(row)), isPreferred);
        // The copy happens after the database row and store item are added; the upload then sends
        // the copied file under the device serial.
        FileUtils.copyFile(file.getPath(), newPath);
        HttpSender.upload(sku, getDeviceSerial(), newPath, true);
        LogcatManager.printLogcat("update path=%s, time = %dms", newPath, System.currentTimeMillis() - currentTimeMillis);
        return true;
    }

    /**
     * 增加一张图片
     *
     * @param sku       商品编码
     * @param bitmap    图片的bitmap
     * @param isPreferred 是否为高质量图片
     */
    @Override
    public boolean learnBitmap(String sku, Bitmap bitmap, boolean isPreferred) {
        // Same checks as learnPicture, plus a bitmap that has not been recycled.
        if (engine == null || !featureStore.isLoaded()) {
            return false;
        }
        if (TextUtils.isEmpty(sku) || bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        if (!isInPictureFolder(new File(context.getExternalFilesDir(null).getPath() + "/" + "middleware_picture", sku))) {
            return false;
        }
        float[] feature = new float[1024];
        String path = new File(context.getExternalFilesDir(null).getPath() + "/" + "middleware_picture", sku).getPath();
        File pictureFile = new File(path, String.format("%d%s.png", System.currentTimeMillis(), isPreferred ? "_HQ" : ""));
        String newPath = pictureFile.getPath();
        FileUtils.createDirectory(path);
        // Unlike learnPicture, the bitmap is written to disk first because extraction works from a
        // file path, and the file is deleted again when extraction fails.
        FileUtils.saveBitmap(bitmap, newPath);
        boolean getFeature = extractFeature(feature, newPath);
        if (getFeature) {
            StringBuilder sb = new StringBuilder();
            // Same six-decimal rounding as learnPicture, so features from both paths are stored
            // alike.
            for (int i = 0; i < feature.length; i++) {
                if (i > 0) sb.append(",");
                feature[i] = ((float) Math.round(feature[i] * 1000000)) / 1000000;
                sb.append(feature[i]);
            }
            long row = DatabaseManager.getInstance().saveFeature(sku, newPath, sb.toString(), isPreferred ? 1.0f : 0.0f);
            FeatureItem item = new FeatureItem(sku, feature, String.valueOf(row));
            featureStore.addFeature(item, isPreferred);
            HttpSender.upload(sku, getDeviceSerial(), newPath, true);
        } else {
            FileUtils.deleteFile(newPath);
        }
        return getFeature;
    }

    @Override
    public void activationDevice(String activation_code, String pot_name, String linkman, String phone) {
        LogcatManager.printLogcat("activation device code = %s", activation_code);
        // The result arrives asynchronously through activationListener.onActivationResult.
        activation.activate(activation_code, pot_name, linkman, phone);
    }

    @Override
    public void removeMiddlewareEventCallback(MiddlewareEventCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * 获取设备序列号
     */
    @Override
    public String getDeviceSerial() {
        return deviceSerial;
    }

    @Override
    public void setCameraBrightness(int brightness) {
        PreferenceStore.putLong("BRIGHTNESS", brightness);
        CameraManager.getInstance().setBrightness(brightness);
    }

    @Override
    public int getCameraBrightness() {
        return CameraManager.getInstance().getBrightness();
    }

    @Override
    public boolean setCameraSelectionRule(CameraManager.SelectionRule selectionRule) {
        if (CameraManager.getInstance().getRule() != selectionRule) {
            PreferenceStore.putLong("CAMERA_TYPE", selectionRule.code);
            CameraManager.getInstance().setRule(selectionRule);
            CameraManager.getInstance().close();
            CameraManager.getInstance().open(context, PreferenceStore.getInt("CAMERA_VID", -1), PreferenceStore.getInt("CAMERA_PID", -1));
            return true;
        }
        return false;
    }

    @Override
    public boolean setCameraDevice(UsbDevice device) {
        int pid = PreferenceStore.getInt("CAMERA_PID", -1);
        int vid = PreferenceStore.getInt("CAMERA_VID", -1);
        boolean r;
        if (device == null) {
            PreferenceStore.remove("CAMERA_PID");
            PreferenceStore.remove("CAMERA_VID");
            r = pid != -1 && vid != -1;
        } else {
            if (device.getVendorId() == vid && device.getProductId() == pid) {
                r = false;
            } else {
                PreferenceStore.putLong("CAMERA_PID", device.getProductId());
                PreferenceStore.putLong("CAMERA_VID", device.getVendorId());
                r = true;
            }
        }
        // The ids are still saved under the ANDROID rule, but no reopen happens because that rule
        // does not use them.
        r &= CameraManager.getInstance().getRule() != CameraManager.SelectionRule.ANDROID;
        Log.e("Middleware", "change = " + r);
        if (r) {
            CameraManager.getInstance().close();
            CameraManager.getInstance().open(context, PreferenceStore.getInt("CAMERA_VID", -1), PreferenceStore.getInt("CAMERA_PID", -1));
        }
        return r;
    }

    /**
     * 获取设备过期时间戳
     */
    @Override
    public void getDeviceExpireTime() {
        // The result is delivered through DeviceActivationManager, not returned here.
        activation.queryDeviceInfo();
    }

    @Override
    protected boolean isInitialized() {
        // Both conditions are needed: the engine can exist while features are still loading on the
        // core pool.
        return engine != null && featureStore.isLoaded();
    }

    @Override
    public void addMiddlewareEventCallback(MiddlewareEventCallback callback) {
        // Null callbacks are ignored, so the constructor can pass config.callback without checking
        // it.
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    /**
     * Maps model progress onto 50 to 100 with tag 0, so it follows reportFeatureProgress on one
     * bar. Example: 3 of 4 gives 0.75 times 50 plus 50, which is 87.
     */
    public void reportModelProgress(int progress, int max) {
        for (MiddlewareEventCallback callback : callbacks) {
            float r = ((float) progress / (float) max * 50) + 50;
            callback.onLoadProgressChange((int) r > 100 ? 100 : (int) r, 0);
        }
    }

    /**
     * Maps progress onto 0 to 100 with tag 1, capped at 100. Example: 3 of 4 gives 75.
     */
    public void reportLoadProgress(int progress, int max) {
        for (MiddlewareEventCallback callback : callbacks) {
            float r = ((float) progress / (float) max * 100);
            callback.onLoadProgressChange((int) r > 100 ? 100 : (int) r, 1);
        }
    }

    /**
     * Maps feature progress onto 0 to 50 with tag 0. Example: 3 of 4 gives 37.
     */
    public void reportFeatureProgress(int progress, int max) {
        for (MiddlewareEventCallback callback : callbacks) {
            float r = progress / ((float) max) * 50;
            callback.onLoadProgressChange((int) r > 50 ? 50 : (int) r, 0);
        }
    }

    /**
     * Returns whatever the engine cached from the last processed frame; callers must have checked
     * that the engine is not null.
     */
    float[] getCachedFeature() {
        return engine.getCache();
    }

    /**
     * Fills the given array in place and reports success only for OSNN.SUCCESS.
     */
    boolean extractFeature(float[] feature, String path) {
        return engine.getPhotoFeature(path, feature) == OSNN.SUCCESS;
    }

    public FeatureSearch getFeatureStore() {
        return featureStore;
    }

    public boolean savePhoto(String savePath) {
        return engine != null && engine.savePhoto(savePath);
    }

    @Override
    public void delete(final String plu) {
        if (TextUtils.isEmpty(plu)) {
            return;
        }
        ThreadPoolExecutorUtils.executeOnCore(new Runnable() {
            @Override
            public void run() {
                featureStore.removeSku(plu);
                DatabaseManager.getInstance().removeCategory(plu);
                // The folder is deleted only when its canonical path lies inside the picture
                // folder.
                if (isInPictureFolder(new File(context.getExternalFilesDir(null).getPath() + "/" + "middleware_picture", plu))) {
                    FileUtils.deleteDirectory(context.getExternalFilesDir(null).getPath() + "/" + "middleware_picture" + "/" + plu);
                }
            }
        });
    }

    /**
     * Compares canonical paths, so .. parts and links are resolved first; the trailing separator
     * means the picture folder itself does not count as inside it, and an I/O error counts as
     * outside.
     */
    private boolean isInPictureFolder(File dir) {
        try {
            String base = new File(context.getExternalFilesDir(null).getPath() + "/" + "middleware_picture").getCanonicalPath();
            return dir.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 更改商品pid
     *
     * @param oldPlu 目标商品
     * @param newPlu 新的商品pid
     */
    @Override
    public boolean reviseSku(String oldPlu, String newPlu) {
        // renameSku receives the new SKU first and the old SKU second.
        return featureStore.isLoaded() && featureStore.renameSku(newPlu, oldPlu);
    }

    @Override
    public boolean setCorpArea(CropArea area) {
        if (area == null) {
            LogcatManager.printLogcat("set corp area : null");
            PreferenceStore.remove("CROP");
            // A null area clears the saved crop and resets the engine to the whole 640 by 480
            // frame.
            if (engine != null) {
                return engine.setCropArea(0, 0, 640, 480);
            }
            return true;
        } else {
            LogcatManager.printLogcat("set corp area : %s", area.toString());
            if (engine != null) {
                // Areas must be non-negative and lie within 640 by 480. Example: x 600 with w 50
                // ends at 650 and is rejected before anything is saved.
                if (area.getX() < 0 || area.getY() < 0 || area.getW() < 0 || area.getH() < 0) {
                    return false;
                }
                if (area.getX() + area.getW() > 640 || area.getY() + area.getH() > 480 || area.getX() + area.getW() < 0 || area.getY() + area.getH() < 0) {
                    return false;
                }
                // The area is saved before the engine call, so it stays saved even if the engine
                // then returns false.
                PreferenceStore.putString("CROP", area.toString());
                return engine.setCropArea(area.getX(), area.getY(), area.getW(), area.getH());
            }
            PreferenceStore.putString("CROP", area.toString());
            return true;
        }
    }

    @Override
    public CropArea getCorpArea() {
        LogcatManager.printLogcat("get corp area");
        return CropArea.parse(PreferenceStore.getString("CROP"));
    }

    @Override
    public MiddlewareInfo getMiddlewareInfo() {
        // Collects version, expiry, serial, SDK level, CPU architecture, firmware and feature
        // count; notifyInitResult logs this after each init result.
        MiddlewareInfo info = new MiddlewareInfo();
        info.setVer(String.valueOf(BuildConfig.VersionCode));
        long expire = OSNN.getExpireTime();
        info.setExpireTime(expire);
        info.setDeviceSerial(deviceSerial);
        info.setSdk(String.valueOf(Build.VERSION.SDK_INT));
        info.setCpuArch(CodecUtil.getCpuArch());
        info.setFirmware(Build.DISPLAY);
        info.setFeatureCount(String.valueOf(featureStore.getIndexSize()));
        return info;
    }

    @Override
    public synchronized boolean revoke(String sku) {
        return featureStore.isLoaded() && featureStore.removeFeature(sku);
    }

    @Override
    public void complete() {
        if (engine != null) {
            engine.recycle();
        }
    }

    @Override
    public Bitmap snapshot() {
        return CameraManager.getInstance().snapshot();
    }

    @Override
    public boolean snapshot(Bitmap bitmap) {
        return CameraManager.getInstance().snapshot(bitmap);
    }

    @Override
    public Map<String, Boolean> getDistinctMap() {
        return DatabaseManager.getInstance().getPictureMarks();
    }

    /**
     * 获取模型版本号
     */
    @Override
    public String getModelVersion() {
        // An empty string means no model version was stored; unpackFeature compares database
        // VERSION values against this string.
        int mVersion = PreferenceStore.getInt("MODEL_LATEST_VERSION", -1);
        return mVersion == -1 ? "" : String.valueOf(mVersion);
    }

    @Override
    public void setPreviewDisplay(Surface surface) {
        CameraManager.getInstance().setPreviewDisplay(surface);
    }

    @Override
    public boolean isCameraOpen() {
        return CameraManager.getInstance().isOpen();
    }

    @Override
    public void clearFeature() {
        // Clearing runs on the core pool and wipes both the in-memory index and the database
        // before onClearFeature fires.
        ThreadPoolExecutorUtils.executeOnCore(new Runnable() {
            @Override
            public void run() {
                LogcatManager.printLogcat("start clear feature");
                if (featureStore.isLoaded()) {
                    featureStore.clearAll();
                }
                DatabaseManager.getInstance().clearAll();
                LogcatManager.printLogcat("clear feature finish");
                for (MiddlewareEventCallback callback : callbacks) {
                    callback.onClearFeature();
                }
            }
        });
    }

    @Override
    public boolean reloadFeature() {
        // Returns true as soon as the reload is queued; the new features are not in memory yet
        // when it returns.
        if (!Middleware.isReady()) return false;
        ThreadPoolExecutorUtils.executeOnCore(() -> {
            // Must finish before loadFeatures reads the database again.
            DatabaseManager.getInstance().close();
            featureStore.clearAll();
            // Reloads with false, so features are read back as stored instead of being rebuilt.
            featureStore.loadFeatures(false, 0, this);
        });
        return true;
    }

    @Override
    public File packFile() {
        if (!Middleware.isReady()) {
            return null;
        }
        if (featureStore.getIndexSize() == 0) {
            return null;
        }
        try {
            // The archive is named by the current millis and holds the distinct map as JSON next
            // to the picture folder; the temporary map file is deleted after zipping.
            File file = new File(context.getExternalFilesDir(null), System.currentTimeMillis() + ".zip");
            File distinctMapFile = new File(context.getExternalFilesDir(null), "distinctMap.txt");
            CodecUtil.writeFile(distinctMapFile, JsonUtil.toJson(getDistinctMap()));
            ZipUtil.zip(Arrays.asList(
                    distinctMapFile,
                    context.getExternalFilesDir("middleware_picture")
            ), file);
            distinctMapFile.delete();
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int unpack(File file) {
        if (!Middleware.isReady()) {
            return -1;
        }
        if (file == null || !file.exists()) {
            return -2;
        }
        File unzipDir = new File(context.getExternalFilesDir(null), String.valueOf(System.currentTimeMillis()));
        FileUtils.createDirectory(context.getExternalFilesDir("middleware_picture").getPath());
        try {
            ZipUtil.unzip(file, unzipDir);
        } catch (IOException e) {
            e.printStackTrace();
            return -3;
        }
        Map<String, Boolean> distinctMap = null;
        File distinctMapFile = new File(unzipDir, "distinctMap.txt");
        if (distinctMapFile.exists()) {
            String json = CodecUtil.readFile(distinctMapFile);
            if (!TextUtils.isEmpty(json)) {
                distinctMap = JsonUtil.fromJson(json, new TypeToken<Map<String, Boolean>>() {
                }.getType());
            }
        }
        int counter = 0;
        File pictureFiles = new File(unzipDir, "middleware_picture");
        File[] files = pictureFiles.listFiles();
        // Each folder in the unpacked picture folder is taken as a SKU, and each file in it goes
        // through learnPicture, which copies, saves and uploads it again.
        if (files != null) {
            for (File dir : files) {
                File[] dirFiles = dir.listFiles();
                if (dirFiles != null) {
                    for (File f : dirFiles) {
                        String sku = dir.getName();
                        // A picture counts as preferred only when the map holds true for its file
                        // name; a missing map or entry gives false.
                        boolean isDistinct = distinctMap != null && Boolean.TRUE.equals(distinctMap.get(f.getName()));
                        if (learnPicture(sku, f, isDistinct)) {
                            counter++;
                        }
                    }
                }
            }
        }
        // The unpacked copy is removed once every picture has been learned or skipped.
        FileUtils.deleteRecursively(unzipDir);
        return counter;
    }

    @Override
    public File packFeature(File dir) {
        File dbFile = getContext().getDatabasePath("middleware.db");
        if (dir == null) {
            dir = context.getExternalFilesDir(null);
        }
        try {
            File zipFile = new File(dir, System.currentTimeMillis() + ".zip");
            ZipUtil.zip(Collections.singletonList(dbFile), zipFile);
            return zipFile;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int unpackFeature(File file, boolean append) {
        if (!isInitialized()) {
            return -1;
        }
        if (file == null || !file.exists()) {
            return -2;
        }
        boolean isZip;
        int index = file.getName().lastIndexOf(".");
        String suffix = index == -1 ? null : file.getName().substring(index);
        // Only a name ending in .zip counts as a zip; any other file is opened directly as an
        // SQLite database.
        isZip = TextUtils.equals(".zip", suffix);
        File dbZip = null;
        File unzipDir = null;
        File finalDb;
        if (isZip) {
            // The zip is copied into the app folder and unpacked there; these temporary files are
            // removed on every later exit path.
            dbZip = new File(getContext().getExternalFilesDir(null), System.currentTimeMillis() + ".zip");
            FileUtils.copyFile(file.getPath(), dbZip.getPath());
            unzipDir = new File(dbZip.getParent(), String.valueOf(System.currentTimeMillis()));
            unzipDir.mkdir();
            try {
                ZipUtil.unzip(dbZip, unzipDir);
            } catch (IOException e) {
                e.printStackTrace();
                dbZip.delete();
                return -3;
            }
            File middlewareDb = new File(unzipDir, "middleware.db");
            if (!middlewareDb.exists()) {
                FileUtils.deleteRecursively(unzipDir);
                dbZip.delete();
                return -2;
            }
            finalDb = middlewareDb;
        } else {
            finalDb = file;
        }
        SQLiteDatabase db;
        Cursor cursor;
        db = SQLiteDatabase.openDatabase(finalDb.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        cursor = db.rawQuery("SELECT VERSION FROM FRESH GROUP BY VERSION", null);
        // A file with no version rows returns 0.
        if (cursor.getCount() == 0) {
            cursor.close();
            db.close();
            FileUtils.deleteRecursively(unzipDir);
            FileUtils.deleteFile(dbZip);
            return 0;
        }
        boolean canSave = false;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Features are only usable with the model that made them, so the import goes on only
            // when one of the file's versions equals getModelVersion.
            if (TextUtils.equals(cursor.getString(0), getModelVersion())) {
                canSave = true;
                break;
            }
            cursor.moveToNext();
        }
        cursor.close();
        if (!canSave) {
            db.close();
            FileUtils.deleteRecursively(unzipDir);
            FileUtils.deleteFile(dbZip);
            return -4;
        }
        // Without append, the existing index and database are cleared, so after import only the
        // file's rows remain.
        if (!append) {
            featureStore.clearAll();
            DatabaseManager.getInstance().clearAll();
        }
        int i = 0;
        cursor = db.rawQuery("SELECT CATEGORY,FEATURE,ID,SCORES FROM FRESH WHERE VERSION = ?", new String[]{getModelVersion()});
        final int total = cursor.getCount();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String category = cursor.getString(0);
            String feature = cursor.getString(1);
            String id = cursor.getString(2);
            float score = cursor.getFloat(cursor.getColumnIndex("SCORES"));
            // Features are stored as comma-separated floats, as learnPicture writes them, and a
            // score of exactly 1.0 marks a preferred item.
            final String[] feas = feature.split(",");
            float[] f = new float[feas.length];
            for (int j = 0; j < feas.length; j++) {
                f[j] = Float.parseFloat(feas[j]);
            }
            featureStore.addFeature(new FeatureItem(category, f, id), score == 1.0f);
            // Rows are saved with an empty picture path, because the import carries no pictures.
            DatabaseManager.getInstance().saveFeature(category, "", feature, score);
            ++i;
            for (MiddlewareEventCallback callback : callbacks) {
                // Progress uses tag 2. Example: with 4 rows, the first row reports 25 and the last
                // 100.
                float r = ((float) i / ((float) total)) * 100;
                callback.onLoadProgressChange((int) r > 100 ? 100 : (int) r, 2);
            }
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        FileUtils.deleteRecursively(unzipDir);
        FileUtils.deleteFile(dbZip);
        return i;
    }

    @Override
    public boolean upgradeModel() {
        // The listener is set on each call, and the upgrade outcome reaches callbacks through
        // modelUpdateListener.onModelUpgraded.
        if (isInitialized()) {
            ModelManager.getInstance().setListener(modelUpdateListener);
            return ModelManager.getInstance().updateModel(context);
        }
        return false;
    }

    /**
     * 获取经销商二维码
     */
    @Override
    public Bitmap getAgentQRCode() {
        // Encodes an activation link holding the device serial and the product id into a 400-pixel
        // QR code.
        String qrcode = String.format("https://portal.vendor.example/H5/#/activate?device_id=%s&softType=%s", getDeviceSerial(), activation.getProductId());
        return QrCodeUtil.createQRCode(qrcode, 400, 0);
    }

    /**
     * 获取用户二维码
     */
    @Override
    public Bitmap getUserQRCode() {
        // Encodes a link holding only the device serial, at the same 400-pixel size.
        String qrcode = String.format("https://portal.vendor.example/H5/#/nonLogin?device_id=%s", getDeviceSerial());
        return QrCodeUtil.createQRCode(qrcode, 400, 0);
    }

    @Override
    public void unbind() {
        // When the middleware is not ready, callbacks get an unbind failure with code 1, and
        // nothing is sent.
        if (!Middleware.isReady()) {
            for (MiddlewareEventCallback callback : callbacks) {
                callback.onUnbindDevice(false, 1);
            }
            return;
        }
        // The result comes back through activationListener.onUnbindResult, which also drops the
        // engine.
        activation.unbind();
    }

    @Override
    public StoreInfo getStoreInfo() {
        // Missing store, user or phone entries come back as empty strings.
        return new StoreInfo(PreferenceStore.getString("STORE_NAME", ""), PreferenceStore.getString("USER_NAME", ""), PreferenceStore.getString("PHONE_NUMBER", ""));
    }

    @Override
    public void release() {
        // The engine is released and dropped first, so isInitialized turns false before the log is
        // saved and the camera released.
        if (engine != null) {
            engine.unInit();
            engine = null;
        }
        LogcatManager.getInstance().saveLogcat();
        if (isCameraOpen()) {
            CameraManager.getInstance().release();
        }
        super.release();
    }
}
