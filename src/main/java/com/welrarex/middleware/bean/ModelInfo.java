package com.welrarex.middleware.bean;

/**
 * The newest model the cloud offers, as the last device query reported it.
 */
public class ModelInfo {
    public String url;
    public String md5;
    public int version;

    /**
     * Reads result.data without a check. All three fields are overwritten together.
     */
    public void applyDeviceConfig(OsDeviceResult result) {
        url = result.data.model_url;
        md5 = result.data.model_md5;
        version = result.data.model_version;
    }
}
