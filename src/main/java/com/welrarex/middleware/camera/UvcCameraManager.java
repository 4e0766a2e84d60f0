/*
 * Drives a USB video camera through the serenegiant UVC library. init creates a USBMonitor and
 * clears a requested product/vendor pair if no such device is attached now. start registers the
 * monitor, whose listener requests permission for matching devices, opens the camera in onConnect,
 * sets a 640x480 preview and starts it. The camera field is set only in onConnect and cleared by
 * stop or onDisconnect, and every other method checks it for null. getFrameBytes copies the latest
 * frame into a shared buffer. init must run before start, and stop tears down both the camera and
 * the monitor.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;
import android.view.Surface;

import com.welrarex.middleware.core.LogcatManager;
import com.welrarex.middleware.utils.DeviceUtils;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.UVCCamera;
import com.serenegiant.usb.USBMonitor;

import java.nio.ByteBuffer;

public class UvcCameraManager extends CameraDevice implements IFrameCallback {

    /**
     * Prefix for the listener's log lines; it is per instance even though frameBuffer is static.
     */
    String tag = getClass().getSimpleName();

    private UVCCamera camera; // 当前打开的UVC摄像头
    private USBMonitor usbMonitor; // USB设备热插拔监听

    // 指定了pid和vid时按其匹配设备，否则按UVC标准识别；为-1表示未指定
    private int productId = -1;
    /**
     * init resets both ids to -1 when the requested device is absent, so onAttach then falls back
     * to the isUvcDevice check.
     */
    private int vendorId = -1;

    /**
     * Static, so every instance shares and overwrites the same frame buffer; callers must copy a
     * frame before the next getFrameBytes.
     */
    private static byte[] frameBuffer = null;
    /**
     * Pending brightness, applied in onConnect; setBrightness stores a value here only while no
     * camera is open.
     */
    public int brightness = 50;
    /**
     * Whether the current surface belongs to this class and must be released in stop; onConnect's
     * setPreview(surface, false) resets it to false.
     */
    private boolean ownsSurface;
    // 设备类为239且子类为2时视为标准UVC设备
    public static boolean isUvcDevice(UsbDevice usbDevice) {
        return usbDevice != null && usbDevice.getDeviceClass() == 239 && usbDevice.getDeviceSubclass() == 2;
    }

    public UvcCameraManager(int productId, int vendorId) {
        this.productId = productId;
        this.vendorId = vendorId;
    }

    @Override
    public void init(Context context) {
        // The monitor is only created here, and start dereferences it, so init must be called
        // before start.
        usbMonitor = new USBMonitor(context, deviceListener);
        // Both ids must be given; if either is -1 the pair counts as unspecified and is not looked
        // up.
        if (this.productId != -1 && this.vendorId != -1) {
            UsbDevice device = DeviceUtils.findUsbDevice(context, this.productId, this.vendorId);
            if (device == null) { // 设备未接入
                this.productId = -1;
                this.vendorId = -1;
            }
        }
    }

    @Override
    public void start() {
        usbMonitor.register();
    }


    @Override
    public void setPreview(Surface surface, boolean ownSurface) {
        super.setPreview(surface, ownSurface);
        ownsSurface = ownSurface;
        if (camera != null) {
            // The old surface is released only when the new call passes ownSurface true, not
            // according to the previous ownsSurface.
            if (ownSurface && this.surface != null) this.surface.release();
            if (surface == null) {
                // A null surface falls back to one wrapping CameraManager's shared SurfaceTexture.
                this.surface = new Surface(CameraManager.getInstance().getCameraSurfaceTexture());
            } else {
                this.surface = surface;
            }
            camera.setPreviewDisplay(this.surface);
        } else {
            // With no camera open the surface is only stored; onConnect later passes it to the
            // camera.
            this.surface = surface;
        }
    }

    @Override
    public void stop() {
        if (camera != null) {
            // The camera is destroyed before its surface is released, and both fields are
            // null-checked, so stop may be called more than once.
            camera.destroy();
            if (ownsSurface) surface.release();
            camera = null;
        }

        if (usbMonitor != null) {
            usbMonitor.unregister();
            usbMonitor.destroy();
            usbMonitor = null;
        }
    }

    @Override
    public int getWidth() {
        // Fixed size, matching setPreviewSize in onConnect and the frame buffer length.
        return 640;
    }

    @Override
    public int getHeight() {
        return 480;
    }

    @Override
    public byte[] getFrameBytes() {
        if (camera == null) {
            return null;
        }
        // 640 * 480 = 307200 bytes of luma plus half as much chroma (153600) gives 460800.
        if (frameBuffer == null) { // 640 * 480 * 1.5
            frameBuffer = new byte[460800];
        }
        // Fills and returns the same array on every call, so the next call overwrites the previous
        // frame.
        camera.getCache(frameBuffer);
        return frameBuffer;
    }

    @Override
    public boolean isCameraOpen() {
        return camera != null;
    }

    public int getProductId() {
        return productId;
    }

    public int getVendorId() {
        return vendorId;
    }

    @Override
    public void setBrightness(int brightness) {
        if (camera != null) {
            // While a camera is open the value goes straight to it and the brightness field is
            // left unchanged.
            camera.setBrightness(brightness);
        } else {
            this.brightness = brightness;
        }
    }

    @Override
    public int getBrightness() {
        if (camera != null) {
           return  camera.getBrightness();
        } else {
            // Returns 0, not the stored brightness field, while no camera is open.
            return 0;
        }
    }

    // 帧回调，仅记录日志
    @Override
    public void onFrame(ByteBuffer byteBuffer) {
        LogcatManager.printLogcat("Camera onFrame");
    }

    // USB设备监听：接入匹配的设备时请求权限，连接后打开摄像头并开始预览
    private final USBMonitor.OnDeviceConnectListener deviceListener = new USBMonitor.OnDeviceConnectListener() {

        // 设备已连接
        @Override
        public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
            LogcatManager.printLogcat("%s onConnect {%s, %s, %s, %s, %s, %s}", tag, device.getProductId(),
                    device.getVendorId(),
                    device.getDeviceId(),
                    device.getDeviceClass(),
                    device.getDeviceSubclass(),
                    device.getProductName());
            // Non-UVC devices are ignored, and so is a second connect while a camera is already
            // open.
            if (!isUvcDevice(device)) return; // 此UvcCameraManager只处理标准uvc设备
            if (camera != null) return;
            UVCCamera uvcCamera = new UVCCamera();
            try {
                // If open throws, camera stays null and the method returns before any
                // configuration.
                uvcCamera.open(ctrlBlock);
            } catch (Exception e) {
                LogcatManager.printLogcat("%s open failed: %s", tag, e);
                return;
            }
            camera = uvcCamera;
            // Camera is assigned before configuring so that setPreview and setBrightness below act
            // on it.
            camera.updateCameraParams();
            
            /**
             * 设置预览参数（预览与图像处理共用参数）
             **/
            try {
                camera.setPreviewSize(640, 480, 1); // 预览图像宽高格式
            } catch (IllegalArgumentException e1) {
                try {
                    camera.setPreviewSize(640, 480, 0); // 格式1不支持时改用格式0，仍失败则释放摄像头
                } catch (IllegalArgumentException e2) {
                    // Both formats rejected: the camera is destroyed and cleared so isCameraOpen stays
                    // false.
                    camera.destroy();
                    camera = null;
                    return;
                }
            }

            // Frames are delivered to onFrame, which only logs.
            camera.setFrameCallback(UvcCameraManager.this, 4); //设置帧回调
            // Re-applies the surface stored while no camera was open.
            setPreview(surface, false);


            // The stored brightness is applied after the preview is configured and before
            // startPreview.
            setBrightness(brightness);

            camera.startPreview();
            Log.e("TTTT","opned");
        }

        // 设备已断开
        @Override
        public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
            Log.e(tag, "onDisconnect");
            // Only the disconnect of the open camera's own device destroys and clears it.
            if (camera != null && device.equals(ctrlBlock.getDevice())) {
                camera.destroy();
                camera = null;
            }
        }

        // 权限请求被取消
        @Override
        public void onCancel(UsbDevice device) {
            Log.e(tag, "onCancel");
        }

        // 设备接入
        @Override
        public void onAttach(UsbDevice device) {
            Log.e(tag, "onAttach : " + device.getProductName());
            boolean match;
            // Uses the ids left by init, which may have been reset to -1.
            if (productId != -1 && vendorId != -1) {
                match = device.getProductId() == productId && device.getVendorId() == vendorId;
            } else {
                match = isUvcDevice(device);
            }
            // Only matching devices get a permission request; the camera itself is opened later,
            // in onConnect.
            if (match) usbMonitor.requestPermission(device);
        }

        // 设备拔出
        @Override
        public void onDettach(UsbDevice device) {
            Log.e(tag, "onDettach");
        }
    };


}
