// Stand-in for the USB camera library, for this project's tests: the real library drives a
// USB device, which cannot be had here.
package com.serenegiant.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * The USB monitor. It reports the UVC devices that UsbManager lists (under Robolectric, the ones a
 * test adds to ShadowUsbManager) and connects them on request. Reports are made synchronously, on
 * the calling thread, and only while registered.
 */
public class c {

    private final Context context;
    private final g listener;
    private volatile boolean registered;

    public c(Context context, g listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Registers and reports every attached UVC device (class 239, subclass 2). */
    public void d() {
        registered = true;
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (!registered) return;
            if (device.getDeviceClass() == 239 && device.getDeviceSubclass() == 2) {
                listener.c(device);
            }
        }
    }

    /** Grants permission (there is no one to ask) and reports the device connected. */
    public void f(UsbDevice device) {
        if (registered) listener.a(device, new h(device), true);
    }

    /** Unregisters; nothing is reported after this. */
    public void e() {
        registered = false;
    }

    /** Destroys the monitor. */
    public void a() {
        registered = false;
    }

    /** Device events. */
    public interface g {

        /** Connected, with permission granted. */
        void a(UsbDevice device, h ctrlBlock, boolean createNew);

        /** Disconnected. */
        void a(UsbDevice device, h ctrlBlock);

        /** Permission request cancelled. */
        void a(UsbDevice device);

        /** Attached. */
        void c(UsbDevice device);

        /** Detached. */
        void b(UsbDevice device);
    }

    /** The control block of a connected device. */
    public static class h {

        private final UsbDevice device;

        public h(UsbDevice device) {
            this.device = device;
        }

        public UsbDevice f() {
            return device;
        }
    }
}
