// Stands in for the native engine library (libosnn-lib) behind OSNN for this project's tests and
// runs: a Robolectric shadow of OSNN's native methods. Its descriptor is a 16x16 grid of mean
// R, G, B and luminance (1024 floats), so a black image gives zeros at the front.
package com.welrarex.middleware.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welrarex.middleware.camera.Nv21Converter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@Implements(className = "com.welrarex.middleware.core.OSNN")
public class ShadowOSNN {

    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;
    private static final int GRID = 16;
    // Mean absolute difference of the Y plane below which two frames count as still.
    private static final int FLOW_THRESHOLD = 4;

    private int cropX = 0;
    private int cropY = 0;
    private int cropW = WIDTH;
    private int cropH = HEIGHT;
    private byte[] lastFrame;
    private float[] descriptor;
    private Bitmap frame;

    @Implementation
    protected static int version() {
        return 230423;
    }

    @Implementation
    protected static String getModelName() {
        return "osnn_230423.mnn";
    }

    @Implementation
    protected int init(String modelPath) {
        return modelPath != null && new File(modelPath).exists() ? 0 : 1;
    }

    @Implementation
    protected void uninit() {
        lastFrame = null;
        descriptor = null;
        frame = null;
    }

    @Implementation
    protected boolean setCropArea(int x, int y, int w, int h) {
        cropX = x;
        cropY = y;
        cropW = w;
        cropH = h;
        return true;
    }

    @Implementation
    protected boolean opticalFlow(byte[] data) {
        if (data == null) {
            return false;
        }
        byte[] previous = lastFrame;
        lastFrame = data.clone();
        if (previous == null) {
            return false;
        }
        int n = Math.min(WIDTH * HEIGHT, Math.min(data.length, previous.length));
        if (n == 0) {
            return false;
        }
        long sum = 0;
        for (int i = 0; i < n; i++) {
            sum += Math.abs((data[i] & 0xff) - (previous[i] & 0xff));
        }
        return sum / n < FLOW_THRESHOLD;
    }

    @Implementation
    protected void resetOpticalFlow() {
        lastFrame = null;
    }

    @Implementation
    protected int feature(byte[] nv21, int width, int height) {
        if (nv21 == null) {
            return 2;
        }
        frame = new Nv21Converter(null).toBitmap(nv21, width, height, null);
        descriptor = describe(Bitmap.createBitmap(frame, cropX, cropY, cropW, cropH));
        return 0;
    }

    @Implementation
    protected float[] cache() {
        return descriptor;
    }

    @Implementation
    protected int getPhotoFeature(String path, float[] out) {
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return 1;
        }
        float[] d = describe(Bitmap.createScaledBitmap(bitmap, WIDTH, HEIGHT, true));
        System.arraycopy(d, 0, out, 0, d.length);
        return 0;
    }

    @Implementation
    protected boolean savePhoto(String path) {
        if (frame == null) {
            return false;
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            return frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

    /** Mean R, G, B and luminance (0..1) of each cell of a 16x16 grid, cell by cell. */
    private float[] describe(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        float[] out = new float[GRID * GRID * 4];
        for (int cy = 0; cy < GRID; cy++) {
            for (int cx = 0; cx < GRID; cx++) {
                int x0 = cx * w / GRID, x1 = (cx + 1) * w / GRID;
                int y0 = cy * h / GRID, y1 = (cy + 1) * h / GRID;
                double r = 0, g = 0, b = 0;
                int count = 0;
                for (int y = y0; y < y1; y++) {
                    for (int x = x0; x < x1; x++) {
                        int p = pixels[y * w + x];
                        r += (p >> 16) & 0xff;
                        g += (p >> 8) & 0xff;
                        b += p & 0xff;
                        count++;
                    }
                }
                int i = (cy * GRID + cx) * 4;
                if (count > 0) {
                    out[i] = (float) (r / count / 255);
                    out[i + 1] = (float) (g / count / 255);
                    out[i + 2] = (float) (b / count / 255);
                    out[i + 3] = 0.299f * out[i] + 0.587f * out[i + 1] + 0.114f * out[i + 2];
                }
            }
        }
        return out;
    }
}
