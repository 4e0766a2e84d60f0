/*
 * Loads stored feature vectors into one FeatureInfo, splitting the read across two threads once
 * more than 100 rows exist. The calling thread reads the first half while a pool thread reads the
 * rest, then blocks on a latch until the other half is done, so the returned object holds both.
 */
package com.welrarex.middleware.database;

import android.util.Log;

import com.welrarex.middleware.bean.FeatureInfo;
import com.welrarex.middleware.callback.MiddlewareApi;
import com.welrarex.middleware.core.LogcatManager;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;

import java.util.concurrent.CountDownLatch;

public class BranchFeatureLoader {

    /**
     * Created once per loader, so a second load call adds into the same object.
     */
    public FeatureInfo featureInfo = new FeatureInfo();

    public FeatureInfo load(MiddlewareApi middlewareApi) {
        final int total = DatabaseManager.getInstance().countFresh();
        featureInfo.setProgressListener(total, middlewareApi);
        if (total > 100) {
            // load the second half on another thread
            final int half = total / 2;
            final CountDownLatch done = new CountDownLatch(1);
            ThreadPoolExecutorUtils.executeOnOther(new Runnable() {
                @Override
                public void run() {
                    try {
                        DatabaseManager.getInstance().loadFeatures(featureInfo, total - half, half);
                    } finally {
                        // Counting down in finally releases the waiting thread even if the
                        // background read throws.
                        done.countDown();
                    }
                    Log.e("BranchFeatureLoader", "unlock");
                }
            });
            // Both threads add to the same featureInfo at once, so FeatureInfo.addFeature is
            // synchronized.
            DatabaseManager.getInstance().loadFeatures(featureInfo, half, 0);
            Log.e("BranchFeatureLoader", "lock");
            try {
                done.await();
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the method then returns without waiting for
                // the background half.
                Thread.currentThread().interrupt();
            }
        } else {
            DatabaseManager.getInstance().loadFeatures(featureInfo, total, 0);
        }
        LogcatManager.printLogcat("BranchFeatureLoader %d", featureInfo.features.size());
        return featureInfo;
    }

}
