/*
 * JNI bridge to the native library "osnn-lib", which the static block loads. A load failure is
 * only printed, so later native calls would fail. Static members read and set the stored expiry
 * used by DeviceActivationManager. getFeature runs the native feature step and, on SUCCESS, copies
 * the native cache rounded to six decimals into a field. getCache returns that field until recycle
 * or the next successful call.
 */
package com.welrarex.middleware.core;

final class OSNN {

    private static final String TAG = "OSNN";

    public final static int SUCCESS = 0;
    public final static int FAIL = 1;

    public final static int ERR_CAMERA = 2;


    private float[] feature;

    static {
        try {
            System.loadLibrary("osnn-lib");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public OSNN() {

    }

    public static native int version();

    protected static native void setExpireTime(String expireTime);
    protected static native void clearExpireTime();
    protected static native String GetExpireTime();
    /**
     * Any exception, including a null string from native code, yields 0, which callers treat as
     * already expired.
     */
    public static long getExpireTime() {
        try {
            String expire = GetExpireTime();
            return Long.parseLong(expire);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 初始化
     * @param modelParameters 模型参数
     */
    public native int init(String modelParameters);

    private native void uninit();

    public native boolean setCropArea(int startX,int startY, int width, int height);

    static native String getModelName();

    public native void test(float[] list);

    public native boolean opticalFlow(byte[] data);

    public native void resetOpticalFlow();

    native int feature(byte[] frame, int width, int height);

    native int getPhotoFeature(String path, float[] feat);

    native float[] cache();

    public int getFeature(byte[] data, int width, int height) {
        int result = feature(data, width, height);
        // Only a SUCCESS result changes feature; any other result keeps the previous one.
        if (result == SUCCESS) {
            float[] mCache = cache();

            float pixelSum = 0.0f;
            // If the first five cached values sum to zero, the feature is discarded as null; the
            // cache must hold at least five values.
            for (int i = 0; i < 5; i++) {
                pixelSum += mCache[i];
            }

            if (pixelSum != 0) {
                feature = new float[mCache.length];
                for (int i = 0; i < mCache.length; i++) {
                    // Example: 0.12345678 * 1e6 = 123456.78, which rounds to 123457 and gives
                    // 0.123457.
                    feature[i] = Math.round(mCache[i] * 1e6f) / 1e6f;
                }
            } else {
                feature = null;
            }
        }

        return result;
    }

    public void recycle() {
        feature = null;
    }

    public float[] getCache() {
        return feature;
    }


    public native boolean savePhoto(String savePath);

    public void unInit() {
        uninit();
    }
}
