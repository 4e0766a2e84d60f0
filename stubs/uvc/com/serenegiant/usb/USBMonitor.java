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
public class USBMonitor {

    private final Context context;
    private final OnDeviceConnectListener listener;
    private volatile boolean registered;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Registers and reports every attached UVC device (class 239, subclass 2). */
    public void register() {
        registered = true;
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Devices are reported only here, once per register; this stub never reports detach or
        // disconnect, unlike the library, which follows later USB events.
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (!registered) return;
            if (device.getDeviceClass() == 239 && device.getDeviceSubclass() == 2) {
                listener.onAttach(device);
            }
        }
    }

    /** Grants permission (there is no one to ask) and reports the device connected. */
    public void requestPermission(UsbDevice device) {
        if (registered) listener.onConnect(device, new UsbControlBlock(device), true);
    }

    /** Unregisters; nothing is reported after this. */
    public void unregister() {
        registered = false;
    }

    /** Destroys the monitor. */
    public void destroy() {
        registered = false;
    }

    /** Device events. */
    public interface OnDeviceConnectListener {

        /** Connected, with permission granted. */
        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        /** Disconnected. */
        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        /** Permission request cancelled. */
        void onCancel(UsbDevice device);

        /** Attached. */
        void onAttach(UsbDevice device);

        /** Detached. */
        void onDettach(UsbDevice device);
    }

    /** The control block of a connected device. */
    public static class UsbControlBlock {

        private final UsbDevice device;

        public UsbControlBlock(UsbDevice device) {
            this.device = device;
        }

        public UsbDevice getDevice() {
            return device;
        }
    }
}
