// Stand-in for the USB camera library, for this project's tests: the real library drives a
// USB device, which cannot be had here.
package com.serenegiant.usb;

import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A UVC camera. Frames do not come from a device: a run or a test hands them in with
 * {@link #deliverFrame(byte[])}, and every open, previewing camera takes them as its own.
 */
public class UVCCamera {

    // Cameras between open and destroy.
    private static final Set<UVCCamera> LIVE = new CopyOnWriteArraySet<>();

    private volatile IFrameCallback frameCallback;
    private volatile boolean previewing;
    private volatile byte[] newestFrame;
    private int brightness;

    /** Hands one NV21 frame to every open, previewing camera, as the device would. */
    public static void deliverFrame(byte[] nv21) {
        for (UVCCamera camera : LIVE) {
            if (!camera.previewing) continue;
            byte[] frame = nv21.clone();
            camera.newestFrame = frame;
            IFrameCallback callback = camera.frameCallback;
            if (callback != null) callback.onFrame(ByteBuffer.wrap(frame));
        }
    }

    /**
     * ctrlBlock is ignored and no device is opened, unlike the library, which opens the USB device
     * through it.
     */
    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
        LIVE.add(this);
    }

    public void updateCameraParams() {
        // The stand-in has no device controls to read.
    }

    /** Only 640x480 is supported, in any format. */
    public void setPreviewSize(int width, int height, int format) {
        if (width != 640 || height != 480) {
            throw new IllegalArgumentException("unsupported preview size " + width + "x" + height);
        }
    }

    /** Frames are passed on as handed in (NV21), whatever the pixel format. */
    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        this.frameCallback = callback;
    }

    public void setPreviewDisplay(Surface surface) {
        // The stand-in draws nothing.
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getBrightness() {
        return brightness;
    }

    public void startPreview() {
        previewing = true;
    }

    /** Copies the newest frame into out; leaves out as it is when no frame has come yet. */
    public void getCache(byte[] out) {
        byte[] frame = newestFrame;
        if (frame != null) {
            System.arraycopy(frame, 0, out, 0, Math.min(frame.length, out.length));
        }
    }

    public void destroy() {
        LIVE.remove(this);
        previewing = false;
        frameCallback = null;
        newestFrame = null;
    }
}
