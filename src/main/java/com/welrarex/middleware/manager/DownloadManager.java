/*
 * Downloads a URL to a file on an OkHttp thread and reports the outcome to every registered
 * callback. init creates the single instance, so getInstance returns null until init has run.
 * downloadFile enqueues the call. Its response handler streams the body through save, which sends
 * a remaining-time estimate after each chunk. notifyResult then tells each callback whether the
 * file arrived. The callback list is copy-on-write, so callbacks may be added while a download is
 * reporting.
 */
package com.welrarex.middleware.manager;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads files in the background and reports to every registered callback, on an OkHttp thread.
 */
public class DownloadManager {

    public interface DownloadCallback {
        void onDownloadFile(boolean success, String path, String tag);

        /**
         * @param time the estimated remaining time in milliseconds
         */
        void onEstimatedTimeChange(String tag, long time);
    }

    /**
     * Null until init; only the first init call creates it, later calls change nothing, and the
     * context is not used.
     */
    private static DownloadManager instance;

    private final OkHttpClient client = new OkHttpClient();
    private final List<DownloadCallback> callbacks = new CopyOnWriteArrayList<>();

    public static void init(Context context) {
        if (instance == null) {
            instance = new DownloadManager();
        }
    }

    public static DownloadManager getInstance() {
        return instance;
    }

    public void addDownloadCallback(DownloadCallback callback) {
        callbacks.add(callback);
    }

    /**
     * Streams the file at url into path (its folders are made). A failed download leaves no file.
     */
    public void downloadFile(String url, final String path, final String tag) {
        Request request = new Request.Builder().url(url).get().build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                notifyResult(false, path, tag);
            }

            @Override
            public void onResponse(Call call, Response response) {
                boolean success = false;
                // Try-with-resources closes the response and its body on every path, including a
                // failed save.
                try (Response r = response) {
                    // A non-2xx status skips save, so no file is written and failure is reported.
                    if (r.isSuccessful()) {
                        save(r.body(), new File(path), tag);
                        success = true;
                    }
                } catch (IOException e) {
                    // A read or write error removes the partly written file before failure is
                    // reported.
                    new File(path).delete();
                }
                notifyResult(success, path, tag);
            }
        });
    }

    private void save(ResponseBody body, File file, String tag) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // contentLength is -1 when the server sends no length, and that turns the time estimate
        // off.
        long total = body.contentLength();
        long start = System.currentTimeMillis();
        long read = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                read += n;
                // Remaining time at the average rate so far; unknown without a content length.
                if (total > 0) {
                    long elapsed = System.currentTimeMillis() - start;
                    // For example, 2500 of 10000 bytes read in 2000 ms gives 2000 * 7500 / 2500 =
                    // 6000 ms left. read is at least 1 here, because read(buffer) returns -1 or a
                    // positive count.
                    long remaining = elapsed * (total - read) / read;
                    for (DownloadCallback callback : callbacks) {
                        // Called once per chunk on the OkHttp thread, so a slow callback slows the
                        // download.
                        callback.onEstimatedTimeChange(tag, remaining);
                    }
                }
            }
        }
    }

    /**
     * Runs on the OkHttp thread after the response is closed, for both success and failure.
     */
    private void notifyResult(boolean success, String path, String tag) {
        for (DownloadCallback callback : callbacks) {
            callback.onDownloadFile(success, path, tag);
        }
    }
}
