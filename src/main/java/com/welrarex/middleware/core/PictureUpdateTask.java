/*
 * Saves one captured picture for a SKU and, depending on two flags, learns its feature vector,
 * uploads it, or both. run builds a per-SKU folder and a timestamped file path. In learn mode it
 * stores the serialized vector and picture path in SQLite through DatabaseManager, registers the
 * same vector in the in-memory feature store under the new row id, saves the photo and, if asked,
 * uploads it. Without learn it saves and uploads only when upload is set; with neither flag it
 * only creates the folder.
 */
package com.welrarex.middleware.core;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.FeatureItem;
import com.welrarex.middleware.callback.UploadCallback;
import com.welrarex.middleware.database.DatabaseManager;
import com.welrarex.middleware.net.HttpSender;
import com.welrarex.middleware.utils.FileUtils;

import java.io.File;

class PictureUpdateTask implements Runnable {

    private String basePath;
    private String sku;
    private boolean upload;
    private boolean learn;
    /**
     * Used only when learn is true; a null array makes that path log a failure and write nothing.
     */
    private float[] features;

    public void setFeatures(float[] features) {
        this.features = features;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public void setUpload(boolean upload) {
        this.upload = upload;
    }

    public void setLearn(boolean learn) {
        this.learn = learn;
    }

    @Override
    public void run() {
        // start names the file, so pictures of one SKU sort by capture time, and it is also the
        // origin of the elapsed time logged below.
        long start = System.currentTimeMillis();
        CoreMiddleware imp = (CoreMiddleware) Middleware.getInstance();
        FeatureSearch featureSearch = imp.getFeatureStore();
        String path = new File(basePath, sku).getPath();
        String filePath = new File(path, start + ".png").getPath();
        FileUtils.createDirectory(path);
        if (learn) {
            if (features != null) {
                // Values are joined with commas and no trailing separator, e.g. {0.5, 1.25}
                // becomes "0.5,1.25", the format FreshDao.loadFeatures splits back into floats.
                StringBuilder temp = new StringBuilder();
                for (int i = 0; i < features.length; ++i) {
                    if (i > 0) {
                        temp.append(",");
                    }
                    temp.append(features[i]);
                }
                // The returned FRESH row id becomes the in-memory item's id, linking the cached
                // vector to its database row and picture.
                long r = DatabaseManager.getInstance().saveFeature(sku, filePath, temp.toString(), 0);
                FeatureItem item = new FeatureItem(sku, features, String.valueOf(r));
                featureSearch.addFeature(item, false);
                imp.savePhoto(filePath);
                if (upload) {
                    HttpSender.upload(sku, imp.getDeviceSerial(), filePath, false);
                }
                LogcatManager.printLogcat("update path=%s, time = %dms", filePath, System.currentTimeMillis() - start);
            } else {
                LogcatManager.printLogcat("update fail, feature illegal");
            }
        } else {
            if (upload) {
                imp.savePhoto(filePath);
                // Only this path passes an UploadCallback carrying the file path.
                HttpSender.upload(sku, imp.getDeviceSerial(), filePath, false, new UploadCallback(filePath));
            }
        }
    }

}
