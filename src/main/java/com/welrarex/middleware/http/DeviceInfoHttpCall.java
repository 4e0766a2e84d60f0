/*
 * Requests device info for a serial, version, vendor id and product id. It delivers the parsed
 * OsDeviceResult or the error type to the callback, and skips both when no callback is set.
 */
package com.welrarex.middleware.http;

import com.welrarex.middleware.ApiAction;
import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.bean.OsDeviceResult;
import com.welrarex.middleware.net.HttpSender;

public class DeviceInfoHttpCall extends BaseHttpCall {
    private final String sn;
    private final String version;
    private final String pid;
    private final String vid;

    public DeviceInfoHttpCall(String sn, String version, String vid, String pid) {
        this.sn = sn;
        this.version = version;
        this.vid = vid;
        this.pid = pid;
    }

    @Override
    public void execute() {
        if (ensureToken()) {
            HttpSender.requestDeviceInfo(getToken(), sn, version, vid, pid, ApiAction.DEVICE, responseListener);
        }
    }

    public void handleDeviceResult(OsDeviceResult result) {
        if (callback != null) callback.onDeviceResult(result);
    }

    @Override
    public void handleError(ErrorType err) {
        if (callback != null) callback.onError(err);
    }

    @Override
    public Class<OsDeviceResult> getResultClass() {
        return OsDeviceResult.class;
    }

    @Override
    public void handleResult(OsBaseResult result) {
        // This cast holds because getResultClass makes the listener parse replies as
        // OsDeviceResult.
        handleDeviceResult((OsDeviceResult) result);
    }
}
