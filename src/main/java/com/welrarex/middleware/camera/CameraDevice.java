/*
 * Base type for camera backends. It defines the lifecycle (init, start, stop), frame access and
 * brightness, and holds a list of frame callbacks. It also keeps the preview surface and whether
 * the last setPreview call got null, and getActiveSurface hides the surface in that case.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.view.Surface;

import com.serenegiant.usb.IFrameCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class CameraDevice {

    /**
     * Copy-on-write lets callbacks be added or removed while another thread iterates the list.
     */
    protected List<IFrameCallback> frameCallbacks = new CopyOnWriteArrayList<>();
    public void addFrameCallback(IFrameCallback frameCallback) {
        frameCallbacks.add(frameCallback);
    }

    public void removeFrameCallback(IFrameCallback frameCallback) {
        frameCallbacks.remove(frameCallback);
    }

    public abstract void init(Context context);
    public abstract void start();
    protected Surface surface;
    protected boolean surfaceReleased;
    /**
     * Overrides must call super so surfaceReleased follows the argument they receive.
     */
    @CallSuper
    public void setPreview(Surface surface, boolean ownSurface) {
        surfaceReleased = surface == null;
    }

    public final Surface getActiveSurface() {
        return surfaceReleased ? null : surface;
    }

    public abstract void stop();
    public abstract int getWidth();
    public abstract int getHeight();
    public abstract byte[] getFrameBytes();
    public abstract boolean isCameraOpen();
    public abstract void setBrightness(int brightnessValue);
    public abstract int getBrightness();
}
