/*
 * Sends an unbind request with the current token, then refreshes device info before reporting
 * through onStatus. A failure before or during the unbind reports onStatus(false, code), with the
 * code chosen by error type. After a successful unbind, deviceCallback turns either device-info
 * outcome into onStatus(true, 0), so the device data itself never reaches the caller.
 */
package com.welrarex.middleware.http;

import com.welrarex.middleware.ApiAction;
import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.bean.OsDeviceResult;
import com.welrarex.middleware.net.HttpSender;

public class UnbindHttpCall extends BaseHttpCall<OsBaseResult> {
    private final String sn;
    private final String version;
    private final String pid;
    private final String vid;

    public UnbindHttpCall(String sn, String version, String vid, String pid) {
        this.sn = sn;
        this.version = version;
        this.vid = vid;
        this.pid = pid;
    }

    @Override
    public void execute() {
        if (ensureToken()) {
            String url = String.format("https://api.vendor.example/service/index.php/api/sb_app/jb?token=%s", getToken());
            HttpSender.getInstance().request(url, responseListener, ApiAction.UNBIND);
        }
    }

    @Override
    public void handleResult(OsBaseResult result) {
        // The device info call gets deviceCallback rather than callback, so its result becomes an
        // unbind status and is not delivered as device data.
        DeviceInfoHttpCall call = new DeviceInfoHttpCall(sn, version, vid, pid);
        call.setCallback(deviceCallback);
        call.execute();
    }

    @Override
    public void handleError(ErrorType err) {
        // Network gives 4, Token (a failed token fetch) gives 12, and JsonSyntax or NotOk gives 5.
        switch (err) {
        case Network:
            callback.onStatus(false, 4);
            break;
        case Token:
            callback.onStatus(false, 12);
            break;
        default:
            callback.onStatus(false, 5);
            break;
        }
    }

    @Override
    public Class<OsBaseResult> getResultClass() {
        return OsBaseResult.class;
    }

    // The unbind counts as successful whether or not the device info refresh succeeds.
    private final HttpCallback deviceCallback = new HttpCallback() {
        @Override
        public void onDeviceResult(OsDeviceResult result) {
            callback.onStatus(true, 0);
        }

        @Override
        public void onError(ErrorType error) {
            callback.onStatus(true, 0);
        }

        // DeviceInfoHttpCall reports only through onDeviceResult and onError, so these two stay
        // empty.
        @Override
        public void onStatus(boolean unbind, int code) {
        }

        @Override
        public void onErrorCode(int code) {
        }
    };
}
