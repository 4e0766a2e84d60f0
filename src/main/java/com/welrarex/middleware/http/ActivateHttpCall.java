/*
 * Activates the device with the server and then loads its device info. execute waits for a valid
 * token, then sends the activation details. On success, handleResult starts a DeviceInfoHttpCall
 * that reports to this call's callback. On failure, handleError reports one of two error codes.
 */
package com.welrarex.middleware.http;

import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.net.HttpSender;
import com.welrarex.middleware.prefs.PreferenceStore;

public class ActivateHttpCall extends BaseHttpCall<OsBaseResult> {
    private final String sn;
    private final String activationCode;
    private final String store;
    private final String contactTel;
    private final String person;
    private final String version;
    private final String pid;
    private final String vid;

    public ActivateHttpCall(String sn, String activationCode, String store, String contactTel, String person, String version, String pid, String vid) {
        this.sn = sn;
        this.activationCode = activationCode;
        this.store = store;
        this.contactTel = contactTel;
        this.person = person;
        this.version = version;
        this.pid = pid;
        this.vid = vid;
    }

    @Override
    public void execute() {
        if (ensureToken()) {
            HttpSender.requestActivate(getToken(), sn, activationCode, store, contactTel, person, responseListener);
        }
    }

    @Override
    public void handleResult(OsBaseResult result) {
        // The arguments are passed in the (sn, version, vid, pid) order that the
        // DeviceInfoHttpCall constructor expects, and the call shares this call's callback, so the
        // caller gets the device result directly.
        DeviceInfoHttpCall call = new DeviceInfoHttpCall(sn, version, vid, pid);
        call.setCallback(callback);
        call.execute();
    }

    @Override
    public void handleError(ErrorType err) {
        // A bad or not-ok reply clears the stored token and reports 7. A Network or Token error
        // reports 4 and keeps the token.
        switch (err) {
        case JsonSyntax:
        case NotOk:
            PreferenceStore.remove("TOKEN");
            callback.onErrorCode(7);
            break;
        default:
            callback.onErrorCode(4);
            break;
        }
    }

    @Override
    public Class<OsBaseResult> getResultClass() {
        return OsBaseResult.class;
    }
}
