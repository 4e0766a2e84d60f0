package com.welrarex.middleware.camera;

import android.content.Context;
import android.graphics.Bitmap;

// Converts NV21 (YUV420SP, V before U) camera frames to ARGB bitmaps in plain Java.
public class Nv21Converter {

    // The conversion needs no context; the parameter may be null.
    public Nv21Converter(Context context) {
    }

    // Fills reuse when given and returns it, otherwise returns a new ARGB_8888 bitmap; null for a
    // missing or short frame.
    public Bitmap toBitmap(byte[] nv21, int width, int height, Bitmap reuse) {
        int frameSize = width * height;
        // A frame is width*height luma bytes plus half as many chroma bytes, e.g. 640x480 needs
        // 460800.
        if (nv21 == null || nv21.length < frameSize * 3 / 2) {
            return null;
        }
        int[] pixels = new int[frameSize];
        for (int j = 0; j < height; j++) {
            // Each chroma row serves two luma rows, which is why j is halved; a row holds width
            // bytes of V,U pairs.
            int uvp = frameSize + (j >> 1) * width;
            int u = 0;
            int v = 0;
            for (int i = 0; i < width; i++) {
                int yp = j * width + i;
                // Y is offset by 16 and floored at 0 before scaling.
                int y = (nv21[yp] & 0xff) - 16;
                if (y < 0) {
                    y = 0;
                }
                // One V,U pair serves two pixels. It is read on even columns and reused on odd
                // ones.
                if ((i & 1) == 0) {
                    v = (nv21[uvp++] & 0xff) - 128;
                    u = (nv21[uvp++] & 0xff) - 128;
                }
                // BT.601 in fixed point (scaled by 1024).
                int y1192 = 1192 * y;
                // Example: Y 235 gives y 219 and 1192*219>>10 = 254, so grey with no chroma is
                // near white.
                int r = clamp((y1192 + 1634 * v) >> 10);
                int g = clamp((y1192 - 833 * v - 400 * u) >> 10);
                int b = clamp((y1192 + 2066 * u) >> 10);
                pixels[yp] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        if (reuse != null) {
            reuse.setPixels(pixels, 0, width, 0, 0, width, height);
            return reuse;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
