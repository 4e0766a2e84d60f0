/*
 * Fetches a token for the device serial and stores it with its expiry in PreferenceStore. It skips
 * ensureToken because it is the call that supplies the token.
 */
package com.welrarex.middleware.http;

import com.welrarex.middleware.ApiAction;
import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.bean.OsTokenResult;
import com.welrarex.middleware.net.HttpSender;
import com.welrarex.middleware.prefs.PreferenceStore;

public class TokenHttpCall extends BaseHttpCall {

    @Override
    public void execute() {
        HttpSender.requestToken(Middleware.getInstance().getDeviceSerial(), ApiAction.TOKEN_DEVICE, responseListener);
    }

    public void handleTokenResult(OsTokenResult result) {
        PreferenceStore.putString("TOKEN", result.token);
        // expires_time is multiplied by 1000 to match System.currentTimeMillis in ensureToken. For
        // example, 3600 becomes 3600000.
        PreferenceStore.putLong("TOKEN_TIME", result.expires_time * 1000L);
    }

    @Override
    public void handleError(ErrorType err) {
        PreferenceStore.remove("TOKEN");
        if (nextCall != null) {
            // The waiting call gets ErrorType.Token, so it reports the failed fetch through its
            // own error handling.
            nextCall.handleError(ErrorType.Token);
        }
    }

    @Override
    public Class<OsTokenResult> getResultClass() {
        return OsTokenResult.class;
    }

    @Override
    public void handleResult(OsBaseResult result) {
        handleTokenResult((OsTokenResult)result);
    }
}
