/*
 * Picks which model file the engine uses and handles upgrades to it, keeping the chosen path and
 * versions in PreferenceStore. getInstance lazily creates the one instance, which registers a
 * download callback that accepts a finished "MODEL" download only when its MD5 equals the server
 * MD5 held in modelInfo. applyDeviceConfig fills modelInfo, checkModel settles modelPath from the
 * stored path, a matching local download or the bundled asset, and updateModel starts an upgrade.
 * needsUpdate compares the latest model version with the one saved by saveVersion. setListener
 * must be called before an upgrade result is reported.
 */
package com.welrarex.middleware.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.welrarex.middleware.BuildConfig;
import com.welrarex.middleware.bean.ModelInfo;
import com.welrarex.middleware.bean.OsDeviceResult;
import com.welrarex.middleware.manager.DownloadManager;
import com.welrarex.middleware.prefs.PreferenceStore;
import com.welrarex.middleware.utils.CodecUtil;
import com.welrarex.middleware.utils.FileUtils;

import java.io.File;

public class ModelManager {

    private static ModelManager manager;

    private ModelListener listener;

    private final DownloadManager.DownloadCallback downloadCallback;

    private String modelPath;

    /**
     * Server-side model info; its md5, version and url are filled by applyDeviceConfig, and an
     * empty md5 means no upgrade is known.
     */
    private final ModelInfo modelInfo = new ModelInfo();

    private ModelManager() {
        downloadCallback = new DownloadManager.DownloadCallback() {
            @Override
            public void onDownloadFile(boolean success, String path, String tag) {
                int result = 0;
                if (TextUtils.equals("MODEL", tag)) {
                    if (success) {
                        // Only "MODEL" downloads are handled; result 10 means the download failed
                        // and 11 an MD5 mismatch.
                        String fileMd5 = CodecUtil.getMd5(path);
                        // compare md5
                        if (TextUtils.equals(fileMd5, modelInfo.md5)) {

                            String oldModelPath = PreferenceStore.getString("MODEL_PATH");

                            LogcatManager.printLogcat("ModelManagernew model:" + path + ", old model:" + oldModelPath);

                            PreferenceStore.putString("MODEL_PATH", path);
                            PreferenceStore.putLong("MODEL_LATEST_VERSION", modelInfo.version);
                            // Success is reported with result still 0, so the failure call below
                            // is skipped.
                            listener.onModelUpgraded(true, path, result);
                        } else {
                            result = 11;
                            Log.e("ModelManager", "md5不匹配, fileMd5 : " + fileMd5 + ", serverMd5:" + modelInfo.md5);
                        }
                    } else {
                        result = 10;
                        Log.e("ModelManager", "下载失败");
                    }
                    if (result != 0) listener.onModelUpgraded(false, null, result);
                }
            }

            @Override
            public void onEstimatedTimeChange(String tag, long time) {

            }
        };
        DownloadManager.getInstance().addDownloadCallback(downloadCallback);
    }

    /**
     * Created on first call with no locking.
     */
    public static ModelManager getInstance() {
        if (manager == null) manager = new ModelManager();
        return manager;
    }

    /**
     * Keeps the stored model when its name has the engine suffix, the file exists and its stored
     * version is newer than the built-in OSNN version; in every other case the bundled asset is
     * used and recorded.
     */
    public void checkModel(Context context) {
        File modelFile = new File(PreferenceStore.getString("MODEL_PATH", ""));

        if (modelFile.getName().contains(BuildConfig.engine.fileSuffix) && modelFile.exists()) {
            if (PreferenceStore.getInt("MODEL_LATEST_VERSION", 0) > OSNN.version()) {
                modelPath = modelFile.getPath();
                return;
            }
        } else if (!TextUtils.isEmpty(modelInfo.md5) && modelInfo.version > OSNN.version()) {
            File file = new File(modelInfo.url);
            File localModelFile = new File(context.getExternalFilesDir("middleware_model"), file.getName());
            if (localModelFile.exists() && TextUtils.equals(CodecUtil.getMd5(localModelFile), modelInfo.md5)) {
                modelPath = localModelFile.getPath();
                PreferenceStore.putString("MODEL_PATH", modelPath);
                PreferenceStore.putLong("MODEL_LATEST_VERSION", modelInfo.version);
                return;
            }
        }
        modelPath = getModelFile(context, OSNN.getModelName());
        PreferenceStore.putString("MODEL_PATH", modelPath);
        PreferenceStore.putLong("MODEL_LATEST_VERSION", OSNN.version());
    }

    /**
     * Returns the asset model's path under middleware_model, copying the asset when the file is
     * missing or its uppercased MD5 differs from BuildConfig.assetsModelMd5.
     */
    public String getModelFile(Context context, String modelName) {
        File modelFile = new File(context.getExternalFilesDir(null),
                "middleware_model");
        FileUtils.createDirectory(modelFile.getPath());
        modelFile = new File(modelFile, modelName);

        if(!(modelFile.exists() && TextUtils.equals(BuildConfig.assetsModelMd5,
                CodecUtil.getMd5(modelFile).toUpperCase()))){
            FileUtils.copyAsset(context, modelName, modelFile.getPath());
        }
        return modelFile.getPath();
    }

    /**
     * Returns true when an upgrade is under way, either reported at once from a matching local
     * file or via a started download whose result arrives in downloadCallback.
     */
    public boolean updateModel(Context context) {
        if (TextUtils.isEmpty(modelInfo.md5)) return false;

        String currentModelMd5 = CodecUtil.getMd5(modelPath);
        int oldVersion = PreferenceStore.getInt("MODEL_LATEST_VERSION", 0);

        // 不匹配且版本更高
        if (!TextUtils.equals(modelInfo.md5, currentModelMd5)
                && modelInfo.version > oldVersion) {
            File modelFile = new File(modelInfo.url);

            // check current file
            File localModelFile = new File(context.getExternalFilesDir("middleware_model"),
                    modelFile.getName());
            // A file already downloaded with the server MD5 is reused instead of fetched again.
            if (localModelFile.exists()) {
                String targetModelMd5 = CodecUtil.getMd5(localModelFile.getPath());
                if (TextUtils.equals(targetModelMd5, modelInfo.md5)) {
                    listener.onModelUpgraded(true, localModelFile.getPath(), 0);
                    return true;
                }
            }
            DownloadManager.getInstance().downloadFile(modelInfo.url, localModelFile.getPath(), "MODEL");
            return true;
        }
        return false;
    }

    /**
     * Server flags equal to "1" are stored as true, any other value as false.
     */
    public void applyDeviceConfig(OsDeviceResult result) {
        modelInfo.applyDeviceConfig(result);
        PreferenceStore.putBoolean("MODEL_OPTIMIZING", TextUtils.equals(result.data.model_optimizing, "1"));
        PreferenceStore.putBoolean("DATA_COLLECTION", TextUtils.equals(result.data.data_collection, "1"));
    }

    public boolean isModelOptimizing() {
        // Defaults to true until applyDeviceConfig has run; data collection defaults to false.
        return PreferenceStore.getBoolean("MODEL_OPTIMIZING", true);
    }

    public boolean isDataCollection() {
        return PreferenceStore.getBoolean("DATA_COLLECTION", false);
    }

    public String getModelPath() {
        return modelPath;
    }

    public void setListener(ModelListener listener) {
        this.listener = listener;
    }

    public interface ModelListener {
        void onModelUpgraded(boolean success, String modelPath, int flag);
    }

    public ModelInfo getModelInfo() {
        return modelInfo;
    }

    /**
     * True whenever the latest version differs from the saved one; a saved value of 6 is read as
     * 230423 before comparing.
     */
    public boolean needsUpdate() {
        int cur = PreferenceStore.getInt("MODEL_LATEST_VERSION");
        int old = PreferenceStore.getInt("MODEL_VERSION", -1);
        if (old == 6) old = 230423;
        boolean update = cur != old;
        Log.e("ModelManager", String.format("old=%d,cur=%d,update=%s", old, cur, update));
        return update;
    }

    public int getLatestVersion() {
        return PreferenceStore.getInt("MODEL_LATEST_VERSION");
    }

    /**
     * Saving the latest version makes needsUpdate return false until the model version changes.
     */
    public void saveVersion() {
        PreferenceStore.putLong("MODEL_VERSION", getLatestVersion());
    }
}
