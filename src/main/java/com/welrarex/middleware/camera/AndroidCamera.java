/*
 * Camera backend built on the legacy android.hardware.Camera API with a fixed 640x480 preview.
 * start opens the default camera, sets auto flash when supported, sizes a one-frame buffer and
 * starts preview through a placeholder SurfaceHolder. The holder exposes either the caller's
 * surface or one made from CameraManager's shared texture. Each preview callback copies the frame
 * into the buffer, and getFrameBytes returns a copy; both take the same lock, so a reader never
 * gets a half-written frame.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.welrarex.middleware.core.LogcatManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class AndroidCamera extends CameraDevice implements Camera.PreviewCallback {

    /**
     * Shared by the camera callback thread, which writes frameBuffer, and by callers of
     * getFrameBytes, which read it.
     */
    private ReentrantLock lock = new ReentrantLock();
    private Camera camera;
    /**
     * Only supplies a Surface to setPreviewDisplay; the frames themselves arrive through
     * onPreviewFrame.
     */
    private DummySurfaceHolder holder = new DummySurfaceHolder();
    private ByteBuffer frameBuffer;
    /**
     * Set once preview has started, so a later setPreview stops it before switching the display.
     */
    private boolean previewing = false;

    public AndroidCamera() {
        LogcatManager.printLogcat("AndroidCamera");
    }

    @Override
    public void init(Context context) {

    }

    @Override
    public void start() {
        // Camera.open() with no argument opens the first back-facing camera. A failure is printed
        // and camera stays null, which the else branch logs.
        try {
            camera = Camera.open();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (camera != null) {
            LogcatManager.printLogcat("set camera parameters");
            Camera.Parameters parameters = camera.getParameters();
            // getSupportedFlashModes may return null, for example on devices without flash, so it
            // is checked before contains.
            if (parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().contains("auto")) {
                parameters.setFlashMode("auto");
            }
            parameters.setPreviewSize(640, 480);
            // The default preview format is NV21, at 1.5 bytes per pixel: 640 * 480 * 3 / 2 =
            // 460800 bytes for one frame.
            frameBuffer = ByteBuffer.allocate(
                    parameters.getPreviewSize().width
                            * parameters.getPreviewSize().height
                            * 3 / 2);
            camera.setParameters(parameters);
            // A null surface makes setPreview fall back to the shared preview texture.
            setPreview(null, false);
        } else {
            LogcatManager.printLogcat("camera is null");
        }

    }

    @Override
    public void setPreview(Surface surface, boolean ownSurface) {
        // The base class records surfaceReleased from the argument before it is replaced. After a
        // null call, getActiveSurface therefore returns null even though a texture surface is in
        // use.
        super.setPreview(surface, ownSurface);
        if (camera != null) {
            if (surface == null) {
                this.surface = new Surface(CameraManager.getInstance().getCameraSurfaceTexture());
            } else {
                this.surface = surface;
            }
            // Preview must be stopped before the display is changed.
            if (previewing) {
                camera.stopPreview();
            }
            try {
                camera.setPreviewDisplay(holder);
                camera.setPreviewCallback(this);
                previewing = true;
                camera.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // With no camera open the surface is only stored; start later replaces it by calling
            // setPreview with null.
            this.surface = surface;
        }
    }

    @Override
    public void stop() {
        if (camera != null) {
            camera.stopPreview();
            // The callback is cleared before release, so onPreviewFrame stops being called for
            // this camera.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * Fixed to match the preview size requested in start.
     */
    @Override
    public int getWidth() {
        return 640;
    }

    @Override
    public int getHeight() {
        return 480;
    }

    @Override
    public byte[] getFrameBytes() {
        // Null until start has opened a camera and sized the buffer.
        if (frameBuffer == null) {
            return null;
        }
        lock.lock();
        // The clone gives the caller a snapshot that later frames cannot overwrite.
        byte[] data = frameBuffer.array().clone();
        lock.unlock();
        return data;
    }

    @Override
    public boolean isCameraOpen() {
        return camera != null;
    }

    @Override
    public void setBrightness(int brightnessValue) {

    }

    @Override
    public int getBrightness() {
        return 0;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            // A zero wait means that if a reader holds the lock, this frame is dropped instead of
            // blocking the camera thread.
            if (lock.tryLock(0, TimeUnit.SECONDS)) {
                // clear resets the position to 0 so each frame is written from the start. A frame
                // longer than the buffer makes put throw BufferOverflowException.
                frameBuffer.clear();
                frameBuffer.put(data);
                lock.unlock();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only getSurface returns real data; the other methods do nothing or return null or false.
     */
    class DummySurfaceHolder implements SurfaceHolder {

        @Override
        public void addCallback(Callback callback) {

        }

        @Override
        public void removeCallback(Callback callback) {

        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {

        }

        @Override
        public void setFixedSize(int width, int height) {

        }

        @Override
        public void setSizeFromLayout() {

        }

        @Override
        public void setFormat(int format) {

        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {

        }

        @Override
        public Canvas lockCanvas() {
            return null;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return null;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {

        }

        @Override
        public Rect getSurfaceFrame() {
            return null;
        }

        @Override
        public Surface getSurface() {
            // Reads the enclosing camera's current surface, so a surface assigned in setPreview
            // takes effect at the next setPreviewDisplay.
            return surface;
        }
    }
}
