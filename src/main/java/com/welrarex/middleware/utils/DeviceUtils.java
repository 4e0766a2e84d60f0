/*
 * Reads device identity values. It finds a USB device by product and vendor id, keeps a
 * per-package useOldSerial flag file on external storage, and reads the Bluetooth and Wi-Fi MAC
 * addresses. Shell commands serve as a fallback for the MACs. The flag file sits in an osai folder
 * on the SD card and is named by the encoded package name. initOldSerial creates it once and reads
 * it on later calls, and resetOldSerial rewrites it as false.
 */
package com.welrarex.middleware.utils;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.provider.Settings;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUtils {

    public static UsbDevice findUsbDevice(Context context, int idProduct, int idVendor) {
        // A zero id on either side skips the lookup and returns null.
        if (idProduct != 0 && idVendor != 0) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> map = usbManager.getDeviceList();
            for (UsbDevice device : map.values()) {
                // Returns the first device whose ids both match, in the order the map's values
                // give. Null entries are skipped.
                if (device != null && device.getProductId() == idProduct && device.getVendorId() == idVendor) {
                    return device;
                }
            }
        }
        return null;
    }

    public static boolean initOldSerial(Context context, long expiryDate) {
        File sdCard = CodecUtil.getSdCardDir();
        if (sdCard != null) {
            File osaiDir = new File(sdCard, "osai");
            if (!osaiDir.exists()) {
                osaiDir.mkdir();
            }
            File configFile = new File(osaiDir, CodecUtil.encode(context.getPackageName()));
            // On first creation the flag is true only for a positive expiryDate; for example, 0
            // writes useOldSerial false and returns false. Once the file exists, expiryDate is
            // ignored and the stored value is returned.
            if (!configFile.exists()) {
                FileUtils.writeFile(configFile, String.format("{\"useOldSerial\":%s}", expiryDate>0));
                return expiryDate > 0;
            } else {
                List<String> strings = FileUtils.readLines(configFile);
                // Only the first line is parsed. Bad JSON or a missing useOldSerial key is caught
                // and falls through to return false.
                if (strings.size() > 0) {
                    try {
                        JSONObject obj = new JSONObject(strings.get(0));
                        return obj.getBoolean("useOldSerial");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Rewrites the flag as false only when the file already exists, so a later initOldSerial reads
     * false instead of creating the file anew.
     */
    public static void resetOldSerial(Context context) {
        File sdCard = CodecUtil.getSdCardDir();
        if (sdCard != null) {
            File osaiDir = new File(sdCard, "osai");
            if (osaiDir.exists()) {
                File configFile = new File(osaiDir, CodecUtil.encode(context.getPackageName()));
                if (configFile.exists()) {
                    FileUtils.writeFile(configFile, String.format("{\"useOldSerial\":%s}", false));
                }
            }
        }
    }

    public static String getBluetoothMac(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), "bluetooth_address");
        // When the secure setting is null or equals the fixed value checked here, the same setting
        // is read through a shell command and its output is returned as given.
        if (deviceId == null || deviceId.equals(("02:00:00:00:00:00"))) {
            ShellUtils.CommandResult commandResult = ShellUtils.execCommand("settings get secure bluetooth_address", true);
            if (commandResult.output != null) {
                return commandResult.output;
            }
            return null;
        }
        return deviceId;
    }

    public static String getWlanMac() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only wlan0 is used. The method returns for the first such interface, unless the
                // shell fallback gives no output, in which case it keeps looking.
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes != null) {
                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes) {
                        // Each byte becomes two uppercase hex digits and a colon, and the trailing
                        // colon is then dropped; for example, six bytes give AA:BB:CC:DD:EE:FF.
                        res1.append(String.format("%02X:", b));
                    }
                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    return res1.toString();
                } else {
                    ShellUtils.CommandResult commandResult = ShellUtils.execCommand("cat /sys/class/net/wlan0/address", true);
                    if (commandResult.output != null) {
                        return commandResult.output;
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure while listing interfaces ends in a null return.
            ex.printStackTrace();
        }
        return null;
    }
}
