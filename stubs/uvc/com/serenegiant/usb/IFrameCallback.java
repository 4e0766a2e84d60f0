// Stand-in for the USB camera library, for this project's tests: the real library drives a
// USB device, which cannot be had here.
package com.serenegiant.usb;

import java.nio.ByteBuffer;

/** Receives each preview frame of a camera. */
public interface IFrameCallback {

    void onFrame(ByteBuffer frame);
}
