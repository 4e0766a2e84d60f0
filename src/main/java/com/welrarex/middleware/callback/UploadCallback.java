package com.welrarex.middleware.callback;

import com.welrarex.middleware.ApiAction;
import com.welrarex.middleware.net.ResponseListener;
import com.welrarex.middleware.utils.FileUtils;

import java.util.Map;

/**
 * Deletes an uploaded picture once the server has answered its upload. On a failure the file is
 * kept.
 */
public class UploadCallback implements ResponseListener<String> {

    private final String path;

    public UploadCallback(String path) {
        this.path = path;
    }

    /**
     * Only an answer deletes the file. onFailure keeps the interface default, which does nothing,
     * so the picture stays on disk.
     */
    @Override
    public void onResponse(Object response, ApiAction action, Map extra) {
        FileUtils.deleteFile(path);
    }
}
