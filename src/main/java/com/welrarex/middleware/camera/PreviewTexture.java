package com.welrarex.middleware.camera;

import android.graphics.SurfaceTexture;

// The camera's preview target when the app gives no surface; created detached from any GL context.
public class PreviewTexture extends SurfaceTexture {

    public PreviewTexture() {
        // false selects the usual multi-buffered mode, not single-buffer mode.
        super(false);
    }
}
