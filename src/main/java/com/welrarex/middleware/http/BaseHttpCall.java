/*
 * Defines the shared flow for the middleware's HTTP requests. A subclass's execute checks the
 * token with ensureToken and sends its request with responseListener. The listener parses the
 * reply into getResultClass and routes it to handleResult or handleError. The token and its expiry
 * live in PreferenceStore and are shared by every call. Calls can be chained with setNext, and the
 * next call runs only after the current one succeeds; this is how a TokenHttpCall re-runs the call
 * that needed a token.
 */
package com.welrarex.middleware.http;

import android.text.TextUtils;

import com.welrarex.middleware.ApiAction;
import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.bean.OsDeviceResult;
import com.welrarex.middleware.core.LogcatManager;
import com.welrarex.middleware.net.HttpException;
import com.welrarex.middleware.net.ResponseListener;
import com.welrarex.middleware.prefs.PreferenceStore;
import com.welrarex.middleware.utils.JsonUtil;

import java.util.Map;

public abstract class BaseHttpCall<T extends OsBaseResult> {

    public interface HttpCallback {
        void onDeviceResult(OsDeviceResult result);
        void onError(ErrorType error);
        void onStatus(boolean unbind, int code);
        void onErrorCode(int code);
    }

    public enum ErrorType {JsonSyntax, NotOk, Network, Token}

    public abstract void execute();

    protected HttpCallback callback;

    /**
     * Runs after this call succeeds. TokenHttpCall also forwards its own failure here as
     * ErrorType.Token.
     */
    protected BaseHttpCall<?> nextCall;

    public void setCallback(HttpCallback callback) {
        this.callback = callback;
    }

    public abstract void handleResult(T result);

    public abstract void handleError(ErrorType err);

    public BaseHttpCall<?> setNext(BaseHttpCall<?> nextCall) {
        this.nextCall = nextCall;
        return this;
    }

    protected final String getToken() {
        return PreferenceStore.getString("TOKEN");
    }

    public abstract Class<T> getResultClass();

    /**
     * Returns true when a valid token is stored; otherwise requests a new token,
     * runs this call again afterwards and returns false.
     */
    protected boolean ensureToken() {
        boolean isTokenExpire = false;
        // TOKEN_TIME holds an absolute expiry in milliseconds, written by TokenHttpCall. Once that
        // time has passed, the stale token is removed so getToken cannot return it.
        if (System.currentTimeMillis() > PreferenceStore.getLong("TOKEN_TIME")) {
            PreferenceStore.remove("TOKEN");
            isTokenExpire = true;
        } else if (TextUtils.isEmpty(PreferenceStore.getString("TOKEN"))) {
            isTokenExpire = true;
        }
        if (isTokenExpire) {
            TokenHttpCall call = new TokenHttpCall();
            call.setNext(this);
            call.execute();
            return false;
        }
        return true;
    }

    protected final ResponseListener<String> responseListener = new ResponseListener() {
        public void handleResponse(String result, ApiAction action) {
            LogcatManager.printLogcat("HttpCall url=%s, action=%s", result, action);
            // A null parse result is reported as JsonSyntax. A parsed reply with ok false either
            // triggers a token refresh or is reported as NotOk.
            T obj = JsonUtil.fromJson(result, getResultClass());
            if (obj == null) {
                handleError(ErrorType.JsonSyntax);
            } else if (!obj.ok) {
                // Only this exact server message triggers a refresh. The refresh re-runs this call
                // instead of reporting an error, so no callback fires until the rerun finishes.
                if ("token过期".equals(obj.msg)) {
                    TokenHttpCall tokenCall = new TokenHttpCall();
                    tokenCall.setNext(BaseHttpCall.this);
                    tokenCall.execute();
                } else {
                    handleError(ErrorType.NotOk);
                }
            } else {
                handleResult(obj);
                // handleResult runs before the chained call, so a TokenHttpCall stores the new
                // token before the waiting call reads it with getToken.
                if (nextCall != null) nextCall.execute();
            }
        }

        @Override
        public void onFailure(String url, ApiAction action, HttpException e) {
            handleError(ErrorType.Network);
            LogcatManager.printLogcat("HttpCall Failure url=%s, action=%s", url, action);
        }

        @Override
        public void onResponse(Object response, ApiAction action, Map headers) {
            // The raw body is cast to String because handleResponse parses it as JSON.
            handleResponse((String) response, action);
        }
    };
}
