/*
 * Wraps three HTTP requests (device-status query, activation and unbind) that all report through
 * one shared listener. The listener turns each response into numeric codes on a single
 * ActivationCallback. A "200" response with a usable token stores that token as the native expiry
 * in OSNN and applies the returned device config through ModelManager. reportDeviceInfo sends the
 * same status query with no listener attached. setCallback must be called before any result
 * arrives, because the listener calls callback without a null check.
 */
package com.welrarex.middleware.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;

import com.welrarex.middleware.bean.OsDeviceResult;
import com.welrarex.middleware.http.ActivateHttpCall;
import com.welrarex.middleware.http.BaseHttpCall;
import com.welrarex.middleware.http.DeviceInfoHttpCall;
import com.welrarex.middleware.http.UnbindHttpCall;
import com.welrarex.middleware.prefs.PreferenceStore;
import com.welrarex.middleware.utils.CodecUtil;
import com.welrarex.middleware.utils.TimeUtil;

public class DeviceActivationManager {

    public interface ActivationCallback {

        void onActivationResult(int errCode);

        void onUnbindResult(boolean success, int msgCode);
    }

    private final String deviceSerial;
    private final String vendorId;
    private final String productId;
    private final String appVersion;

    public DeviceActivationManager(Context context, String deviceSerial, String vendorId, String productId) {
        this.deviceSerial = deviceSerial;
        this.vendorId = vendorId;
        this.productId = productId;
        // The app version is read once here and sent with every request.
        this.appVersion = getAppVersion(context);
    }

    private String getAppVersion(Context context) {
        String packageName = context.getPackageName();
        if (!TextUtils.isEmpty(packageName)) {
            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                return pi.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // Falls back to a fixed version string when the package name is empty or the
                // package lookup fails.
                return "3.1.6";
            }
        } else {
            return "3.1.6";
        }
    }

    /**
     * Dereferenced by resultListener on every response, so it must be set before queryDeviceInfo,
     * activate or unbind.
     */
    private ActivationCallback callback;

    public void setCallback(ActivationCallback callback) {
        this.callback = callback;
    }

    /**
     * 查询设备状态
     */
    public void queryDeviceInfo() {
        DeviceInfoHttpCall call = new DeviceInfoHttpCall(deviceSerial, appVersion, vendorId, productId);
        call.setCallback(resultListener);
        call.execute();
    }

    /**
     * No callback is attached, so the response is never routed to resultListener.
     */
    public void reportDeviceInfo() {
        DeviceInfoHttpCall call = new DeviceInfoHttpCall(deviceSerial, appVersion, vendorId, productId);
        call.execute();
    }


    public String getProductId() {
        return productId;
    }

    /**
     * 调用激活接口，成功后得到token
     */
    public void activate(String code, String storeName, String userName, String phoneNumber) {
        // The profile fields are saved before the request is sent, whether or not activation later
        // succeeds.
        PreferenceStore.putString("STORE_NAME", storeName);
        PreferenceStore.putString("USER_NAME", userName);
        PreferenceStore.putString("PHONE_NUMBER", phoneNumber);
        // ActivateHttpCall takes phoneNumber before userName, unlike this method's parameter
        // order.
        ActivateHttpCall call = new ActivateHttpCall(deviceSerial, code, storeName, phoneNumber, userName, appVersion, productId, vendorId);
        call.setCallback(resultListener);
        call.execute();
    }


    public void unbind() {
        UnbindHttpCall call = new UnbindHttpCall(deviceSerial, appVersion, vendorId, productId);
        call.setCallback(resultListener);
        call.execute();
    }



    private final BaseHttpCall.HttpCallback resultListener = new BaseHttpCall.HttpCallback() {

        @Override
        public void onDeviceResult(OsDeviceResult deviceResult) {
            // A code other than "200" skips all token handling and reports 0.
            if (TextUtils.equals("200", deviceResult.data.code)) {
                // An empty token, or a device clock earlier than the server date, clears the
                // native expiry and reports 1.
                if (TextUtils.isEmpty(deviceResult.data.token) ||
                        System.currentTimeMillis() < TimeUtil.toMillis(deviceResult.data.server_date)) {
                    OSNN.clearExpireTime();
                    callback.onActivationResult(1);
                    return;
                }

                // The token is upper-cased, turned into bytes by CodecUtil and Base64-encoded
                // without line breaks before being handed to native code.
                String token = Base64.encodeToString(CodecUtil.toBytes(deviceResult.data.token.toUpperCase()), Base64.NO_WRAP);
                OSNN.setExpireTime(token);

                // getExpireTime returns 0 when the native value cannot be parsed, and 0 is always
                // earlier than now, so this reports 1.
                if (OSNN.getExpireTime() < System.currentTimeMillis()) {
                    callback.onActivationResult(1);
                    return;
                }

                // The device config is applied only once the expiry read back from native code
                // lies in the future.
                ModelManager.getInstance().applyDeviceConfig(deviceResult);
            }
            callback.onActivationResult(0);
        }

        @Override
        public void onError(BaseHttpCall.ErrorType errorType) {
            // Branches on ordinal, so the first two ErrorType constants map to 3 and all others to
            // 4; reordering the enum changes this mapping.
            switch (errorType.ordinal()) {
                case 0:
                case 1:
                    PreferenceStore.remove("TOKEN");
                    callback.onActivationResult(3);
                    break;
                default:
                    PreferenceStore.remove("TOKEN");
                    callback.onActivationResult(4);
                    break;
            }
        }

        @Override
        public void onStatus(boolean isActivator, int faceTtl) {
            // A true isActivator clears the native expiry, and faceTtl is forwarded as the unbind
            // msgCode.
            if (isActivator) OSNN.clearExpireTime();
            callback.onUnbindResult(isActivator, faceTtl);

        }

        @Override
        public void onErrorCode(int code) {
            // The server's code is forwarded unchanged as the activation result.
            callback.onActivationResult(code);
        }
    };
}
