package com.welrarex.middleware;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.view.Surface;

import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.core.CoreMiddleware;
import com.welrarex.middlewareInterface.bean.CropArea;
import com.welrarex.middlewareInterface.bean.MiddlewareInfo;
import com.welrarex.middlewareInterface.bean.RecognizeConfig;
import com.welrarex.middlewareInterface.bean.StoreInfo;

import java.io.File;
import java.util.Map;
import java.util.Set;

/**
 * 中间件抽象类
 */

public abstract class Middleware {

    /**
     * Carries the initialize arguments to CoreMiddleware. Pid and path are already defaulted when
     * it is built.
     */
    protected static class Config {
        public Context context;
        public String vid;
        public String pid;
        public String path;
        public MiddlewareEventCallback callback;
    }

    /**
     * Set by the first initialize call and cleared by release. getInstance returns null before the
     * first initialize and after release.
     */
    private static Middleware instance;

    /**
     * 初始化中间件
     * <b>线程</b>: 支持重复调用
     *
     * @param context 安卓上下文
     * @param vid     渠道代码
     * @return 中间件实例
     */
    public static Middleware initialize(Context context, String vid) {
        return initialize(context, vid, null);
    }

    /**
     * 初始化中间件
     * <b>线程</b>: 支持重复调用
     *
     * @param context  安卓上下文
     * @param vid      渠道代码
     * @param callback 回调对象
     * @return 中间件实例
     */
    public static Middleware initialize(Context context, String vid, MiddlewareEventCallback callback) {
        return initialize(context, vid, null, callback);
    }

    /**
     * 初始化中间件
     * <b>线程</b>: 支持重复调用
     *
     * @param context  安卓上下文
     * @param vid      渠道代码
     * @param path     依赖的安卓磁盘路径
     * @param callback 回调对象
     * @return 中间件实例
     */
    public static Middleware initialize(Context context, String vid, String path, MiddlewareEventCallback callback) {
        return initialize(context, vid, path, BuildConfig.pid, callback);
    }

    /**
     * 初始化中间件
     * <b>线程</b>: 支持重复调用
     *
     * @param context  安卓上下文
     * @param vid      渠道代码
     * @param path     依赖的安卓磁盘路径
     * @param pid      项目 pid 代码
     * @param callback 回调对象
     * @return 中间件实例
     */
    public static Middleware initialize(Context context, String vid,
                                        String path, String pid, MiddlewareEventCallback callback) {
        // Only the first call builds the instance. Later calls ignore context, vid, path and pid,
        // and only hand the callback, which may be null, to addMiddlewareEventCallback.
        if(instance == null) {
            if (context == null) {
                throw new NullPointerException("context is null");
            }
            // An empty vid is rejected too, with the same NullPointerException as null.
            if (TextUtils.isEmpty(vid)) {
                throw new NullPointerException("vid is null");
            }
            Config config = new Config();
            config.context = context;
            config.callback = callback;
            config.vid = vid;
            // Null and empty pid both fall back to BuildConfig.pid.
            if (TextUtils.isEmpty(pid)) {
                config.pid = BuildConfig.pid;
            } else {
                config.pid = pid;
            }
            // Only null selects the external files directory; an empty path is kept as given.
            if (path == null) {
                // 路径为空，则设置为app的外部存储路径
                config.path = context.getExternalFilesDir(null).toString();
            } else {
                config.path = path;
            }
            // The field is assigned only after the constructor returns. A throwing constructor
            // therefore leaves instance null, and a later call tries again.
            instance = new CoreMiddleware(config);
        } else {
            instance.addMiddlewareEventCallback(callback);
        }
        return instance;
    }

    /**
     * 获取中间件实例
     */
    public static Middleware getInstance() {
        return instance;
    }

    /**
     * 判断中间件是否已准备好使用
     */
    public static boolean isReady() {
        // An instance can exist before its setup finishes, hence the separate isInitialized check.
        return instance != null && instance.isInitialized();
    }

    protected abstract boolean isInitialized();

    /**
     * 释放资源
     */
    public void release() {
        // Clears the shared static reference whichever object this is called on. The next
        // initialize then builds a new instance.
        instance = null;
    }

    /**
     * 获取应用上下文
     */
    public abstract Context getContext();

    /**
     * 添加/移除 模型事件回调
     */
    public abstract void addMiddlewareEventCallback(MiddlewareEventCallback callback);
    public abstract void removeMiddlewareEventCallback(MiddlewareEventCallback callback);

    /**
     * 获取设备序列号
     */
    public abstract String getDeviceSerial();

    /**
     * 设备激活
     * @param code 激活码
     */
    public void activationDevice(String code){
        // Agent code, client code and mark default to empty strings, not null.
        activationDevice(code,"","","");
    }

    public abstract void activationDevice(String code, String agentCode, String clientCode, String mark);

    public abstract void setCameraBrightness(int value);

    public abstract int getCameraBrightness();

    public abstract boolean setCameraSelectionRule(CameraManager.SelectionRule selectionRule);

    public abstract boolean setCameraDevice(UsbDevice usbDevice);

    public abstract void getDeviceExpireTime();

    /**
     * 开始识别
     */
    public String[] recognize(){
        // A null config is passed, and its meaning is left to the implementation.
        return recognize(null);
    }

    public abstract String[] recognize(RecognizeConfig config);

    /**
     * 获取之前的识别预测结果
     */
    public abstract String[] getResults();

    public abstract boolean saveRecognizedPicture(String savePath);

    /**
     * 检查更新并加载模型
     */
    public abstract void update(String sku);

    /**
     * 获取已学习的商品列表
     *
     * @return sku 列表
     */
    public abstract Set<String> getSkuList();

    /**
     * 单图学习
     *
     * @param sku    商品名称
     * @param picture 图片
     * @return 是否学习成功
     */
    public abstract boolean learnPicture(String sku, File picture, boolean isPreferred);

    /**
     * 学习单张位图
     *
     * @param sku 商品名称
     * @param picture 位图
     * @return 是否学习成功
     */
    public abstract boolean learnBitmap(String sku, Bitmap picture, boolean isPreferred);

    /**
     * 批量学习
     *
     */
    public abstract void batchLearn();

    public abstract void batchLearnByPicture();

    /**
     * 删除已学习的商品
     *
     * @param sku 商品名称
     */
    public abstract void delete(String sku);

    /**
     * 标签改名
     * @param oldSku 原名称
     * @param newSku 新名称
     * @return 是否操作成功
     */
    public abstract boolean reviseSku(String oldSku, String newSku);


    /**
     * 设置摄像头图像裁剪区域
     *
     * @param cropArea 裁剪区域
     */
    public abstract boolean setCorpArea(CropArea cropArea);

    /**
     * 获取摄像头图像裁剪区域
     */
    public abstract CropArea getCorpArea();

    /**
     * 查询设备信息
     */
    public abstract MiddlewareInfo getMiddlewareInfo();

    /**
     * 撤销最后一次学习操作
     *
     * @param sku 商品名称
     */
    public abstract boolean revoke(String sku);

    /**
     * 捕获线程资源
     */
    public abstract void complete();

    /**
     * 查询模型版本
     */
    public abstract String getModelVersion();

    /**
     * 截图
     */
    public abstract Bitmap snapshot();

    /**
     * Get recent distinct map
     */
    public abstract Map<String, Boolean> getDistinctMap();

    /**
     * 截图以供回调
     *
     * @param bitmap 被填充的 bitmap
     * @return 是否获取成功
     */
    public abstract boolean snapshot(Bitmap bitmap);

    /**
     * 设置预览输出
     *
     * @param surface 输出面
     */
    public abstract void setPreviewDisplay(Surface surface);

    /**
     * 获取摄像头打开状态
     */
    public abstract boolean isCameraOpen();

    /**
     * 学习资源打包
     *
     * @return 打包文件
     */
    public abstract File packFile();

    /**
     * 学习资源解包
     *
     * @param file 资源文件
     * @return 解包结果状态码
     */
    public abstract int unpack(File file);

    /**
     * 导出特征值
     * @param dir 导出目录
     * @return 导出文件
     */
    public abstract File packFeature(File dir);

    /**
     * 导入特征值
     * @param file 导入文件
     * @param isBulk 是否覆盖之前的特征缓存
     * @return 导入结果状态码
     */
    public abstract int unpackFeature(File file, boolean isBulk);

    /**
     * 升级模型
     */
    public abstract boolean upgradeModel();

    /**
     * 获取代理商二维码, for user.
     * @return 二维码图片的 bitmap
     */
    public abstract Bitmap getAgentQRCode();

    /**
     * 获取个人二维码, for user.
     * @return 二维码图片的 bitmap
     */
    public abstract Bitmap getUserQRCode();

    /**
     * 解绑默认帐户, for user.
     */
    public abstract void unbind();

    /**
     * 价格查询
     */
    public abstract StoreInfo getStoreInfo();


    /**
     * 清空特征缓存
     */
    public abstract void clearFeature();

    /**
     * 重加载特征至内存
     * @return 是否成功
     */
    public abstract boolean reloadFeature();

}
