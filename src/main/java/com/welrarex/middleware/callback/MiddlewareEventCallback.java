package com.welrarex.middleware.callback;

/**
 * Events of the middleware, implemented by the app.
 */
public interface MiddlewareEventCallback {

    /**
     * 初始化结果, 0 为成功
     */
    void onInit(int code);

    void onBeginLoadFeature();

    /**
     * @param progress 0 到 100
     * @param type     0 特征, 1 图片, 2 导入
     */
    void onLoadProgressChange(int progress, int type);

    void onBatchLearn();

    void onClearFeature();

    void onUpgradeModel(boolean success, int code);

    /**
     * The example expects (false, 1) when unbinding without a licence.
     */
    void onUnbindDevice(boolean success, int code);
}
