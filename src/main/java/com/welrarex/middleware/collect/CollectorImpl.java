/*
 * Stores ranked images as zip archives in the external "collect" directory and uploads them one at
 * a time to a per-device URL. collect writes the hit image on the caller's thread, then queues
 * archiving on a single worker; after each archive, uploadNext posts the first finished file. A
 * successful response deletes that file and starts the next upload. A failure only clears the flag
 * and leaves the file for a later call. The uploading flag and the empty-queue check keep posts
 * serial and behind pending archive work.
 */
package com.welrarex.middleware.collect;

import android.content.Context;
import android.util.Log;

import com.welrarex.middleware.ApiAction;
import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.CollectBean;
import com.welrarex.middleware.net.HttpException;
import com.welrarex.middleware.net.HttpSender;
import com.welrarex.middleware.net.ResponseListener;
import com.welrarex.middleware.utils.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class CollectorImpl implements Collector {
    /**
     * Zero core threads, at most one, and an unbounded queue: tasks run one after another, and the
     * thread ends after 3 idle minutes. The unbounded queue means AbortPolicy's rejection is not
     * reached by queue overflow.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(
            0,
            1,
            3,
            TimeUnit.MINUTES,
            new LinkedBlockingQueue<>(),
            Executors.defaultThreadFactory(),
            new ThreadPoolExecutor.AbortPolicy());

    private File cacheDir;
    private String uploadUrl;
    // True while an archive is posted; its answer starts the next upload.
    private volatile boolean uploading;

    public void init(Context context) {
        // The URL ends with the device serial, so Middleware must be able to supply it before
        // init.
        uploadUrl = "https://api.vendor.example/api/index.php/core/tp/rankup/" + Middleware.getInstance().getDeviceSerial();
        // getExternalFilesDir returns null when external storage is unavailable. exists() then
        // throws, which Collector.create turns into a null collector.
        cacheDir = context.getExternalFilesDir("collect");
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }
    }

    public File getCacheDir() {
        return cacheDir;
    }

    public void collect(File dir, List<CollectBean> beans) {
        CollectTask task = new CollectTask(dir);
        task.addBeans(beans);
        // The hit image is copied before collect returns; the remaining ranks are copied later on
        // the worker.
        task.writeNextHit();

        executor.execute(() -> {
            task.finish();
            uploadNext();
        });
    }

    private final ResponseListener uploadCallback = new ResponseListener() {
        @Override
        public void onResponse(Object response, ApiAction action, Map extra) {
            onResult((String) response, extra);
        }

        // The path comes from the args passed to post; the file is deleted whatever the response
        // says.
        public void onResult(String response, Map extra) {
            File file = new File((String) extra.get("path"));
            file.delete();
            Log.e("CollectorImp", file.getName() + " - " + response);
            uploading = false;
            uploadNext();
        }

        @Override
        public void onFailure(String url, ApiAction action, HttpException e) {
            uploading = false;
        }
    };

    private synchronized void uploadNext() {
        // Skips while a post is in flight or archive tasks are still queued. The last queued task
        // calls this again once the queue is empty.
        if (!uploading && executor.getQueue().size() == 0) {
            File[] files = cacheDir.listFiles();
            if (files != null) {
                // Stops scanning as soon as a new archive task is queued.
                for (int i = 0; i < files.length && executor.getQueue().size() == 0; i++) {
                    File file = files[i];
                    // Names starting with temp_ are still being archived or were never finished.
                    if (file.getName().startsWith("temp_")) {
                        continue;
                    }
                    if (!file.isDirectory()) {
                        MultipartBody body = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("file", file.getName(),
                                        RequestBody.create(MediaType.parse("multipart/form-data"), file))
                                .build();
                        Map<String, String> args = new HashMap<>();
                        args.put("path", file.getPath());
                        // Set before posting so a call from the response thread or the worker does
                        // not start a second post.
                        uploading = true;
                        HttpSender.getInstance().post(
                                uploadUrl,
                                body,
                                uploadCallback,
                                null,
                                args);
                        break;
                    } else {
                        // Leftover directories without the temp_ prefix are removed, and the scan
                        // moves on to the next entry.
                        FileUtils.deleteRecursively(file);
                    }
                }

            }
        }
    }
}
