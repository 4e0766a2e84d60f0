/*
 * Process-wide holder of the single active CameraDevice. open chooses the backend from the
 * selection rule: AUTO uses a UVC camera when one is attached over USB and the built-in camera
 * otherwise; ANDROID and MIPI both pick the built-in camera; USB picks UVC. It then applies the
 * preview surface, init, the stored brightness and start, in that order. Brightness survives
 * reopening, the preview texture is shared, and the NV21 converter for snapshots is created
 * lazily. reconnect tears the device down and reopens it, keeping its surface and USB ids, at most
 * once every 10 seconds.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.Surface;

import com.welrarex.middleware.core.LogcatManager;
import com.serenegiant.usb.IFrameCallback;

import java.util.HashMap;

public class CameraManager {

    private static CameraManager instance;
    private CameraDevice camera;
    private SurfaceTexture previewTexture;
    private Nv21Converter nv21Converter;

    private CameraManager () {
        // Created once per manager; AndroidCamera draws into it when no surface is given.
        previewTexture = new PreviewTexture();
    }

    public static CameraManager getInstance() {
        if (instance == null) {
            instance = new CameraManager();
        }
        return instance;
    }

    private SelectionRule rule = SelectionRule.AUTO;

    /**
     * ANDROID and MIPI share code 1, so from(1) returns MIPI and open treats both alike by
     * comparing codes. from returns AUTO for 0 and for any unknown code.
     */
    public enum SelectionRule {
        AUTO(0),
        ANDROID(1),
        MIPI(1),
        USB(2);

        public final int code;

        SelectionRule(int code) {
            this.code = code;
        }

        public static SelectionRule from(int code) {
            switch (code) {
                case 1:
                    return MIPI;
                case 2:
                    return USB;
                default:
                    return AUTO;
            }
        }
    }

    private Context appContext;

    /**
     * True as soon as any attached USB device passes the UVC check.
     */
    private boolean hasUsbCamera(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();
        for (UsbDevice usbDevice : usbDeviceList.values()) {
            if (UvcCameraManager.isUvcDevice(usbDevice)) {
                return true;
            }
        }
        return false;
    }

    public void setRule(SelectionRule rule) {
        this.rule = rule;
    }

    public SelectionRule getRule() {
        return rule;
    }

    public void open(Context context, int cameraVid, int cameraPid) {
        open(context, null, cameraVid, cameraPid);
    }

    /**
     * Remembered so a camera opened later starts with the last requested value.
     */
    private int brightness;

    /**
     * Does nothing while a camera exists; appContext is kept from the first call only.
     */
    public void open(Context context, Surface surface, int cameraVid, int cameraPid) {
        if (appContext == null) {
            appContext = context;
        }
        if (camera == null) {
            if (rule == SelectionRule.AUTO) {
                if (hasUsbCamera(context)) {
                    camera = new UvcCameraManager(cameraPid, cameraVid);
                } else {
                    camera = new AndroidCamera();
                }
            } else if (rule.code == SelectionRule.MIPI.code) {
                camera = new AndroidCamera();
            } else {
                camera = new UvcCameraManager(cameraPid, cameraVid);
            }
            // The surface is handed over before init and start, while the device is not yet
            // running.
            setPreviewDisplay(surface);
            camera.init(context);
            camera.setBrightness(brightness);
            camera.start();
        }
    }

    public void close() {
        if (camera != null) {
            camera.stop();
            camera = null;
        }
    }

    /**
     * Clearing the singleton makes the next getInstance build a fresh manager with a new preview
     * texture.
     */
    public void release() {
        close();
        instance = null;
    }

    public CameraDevice getCamera() {
        return camera;
    }

    public void setPreviewDisplay(Surface previewDisplay) {
        if (camera != null) {
            camera.setPreview(previewDisplay, previewDisplay != null);
        }
    }

    public boolean isOpen() {
        return camera != null && camera.isCameraOpen();
    }

    public SurfaceTexture getCameraSurfaceTexture() {
        return previewTexture;
    }

    public Bitmap snapshot() {
        return camera == null ? null : getNv21ToBitmap().toBitmap(camera.getFrameBytes(), camera.getWidth(), camera.getHeight(), null);
    }

    /**
     * Returns false when there is no camera, or when the bitmap is null, recycled or not
     * ARGB_8888. Otherwise it returns whether the converter returned a bitmap.
     */
    public boolean snapshot(Bitmap bitmap) {
        if (camera == null) {
            return false;
        }
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            return false;
        }
        return getNv21ToBitmap().toBitmap(camera.getFrameBytes(), camera.getWidth(), camera.getHeight(), bitmap) != null;
    }

    /**
     * Created with appContext, which stays null until open has been called once.
     */
    public Nv21Converter getNv21ToBitmap() {
        if (nv21Converter == null) {
            nv21Converter = new Nv21Converter(appContext);
        }
        return nv21Converter;
    }

    public byte[] getByteBuffer() {
        if (isOpen()) {
            return camera.getFrameBytes();
        }
        return null;
    }

    /**
     * 0 lets the first reconnect through the 10-second check.
     */
    private long lastReconnectTime = 0;

    /**
     * Registered on the current device only; a device created by close-and-open or reconnect
     * starts with an empty callback list.
     */
    public void addFrameCallback(IFrameCallback frameCallback) {
        if (camera != null) {
            camera.addFrameCallback(frameCallback);
        }
    }

    public void removeFrameCallback(IFrameCallback frameCallback) {
        if (camera != null) {
            camera.removeFrameCallback(frameCallback);
        }
    }

    public void setBrightness(int brightnessValue) {
        brightness = brightnessValue;
        if (camera != null) {
            camera.setBrightness(brightnessValue);
        }
    }

    public int getBrightness() {
        return camera == null ? 0 : camera.getBrightness();
    }

    /**
     * Does nothing when no camera is open. A call 4 s after the last accepted one is skipped; one
     * 10 s or more later proceeds.
     */
    public void reconnect() {
        LogcatManager.printLogcat("重连摄像头");
        if (camera != null) {
            if (System.currentTimeMillis() -  lastReconnectTime < 10000) {
                LogcatManager.printLogcat("频繁重连摄像头!!!");
                return;
            }
            lastReconnectTime = System.currentTimeMillis();
            synchronized (this) {
                // -1 stays for a non-USB device.
                int productId = -1;
                int vendorId = -1;
                if (camera instanceof UvcCameraManager) {
                    productId = ((UvcCameraManager) camera).getProductId();
                    vendorId = ((UvcCameraManager) camera).getVendorId();
                }
                // Null when the last setPreview call got null; open then receives null again.
                Surface surface = camera.getActiveSurface();
                if (surface != null) {
                    setPreviewDisplay(null);
                }
                camera.stop();
                camera = null;
                // camera is now null, so open builds a new device under the current rule, passing
                // the ids in its vendor-then-product order.
                open(appContext, surface, vendorId, productId);
            }
        }
    }
}
