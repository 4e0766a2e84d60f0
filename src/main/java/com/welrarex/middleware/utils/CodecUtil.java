/*
 * Static helpers for hashing, hex and Base64 text, file reading, and device and storage queries on
 * Android. getDeviceId and getMd5 both run MD5 and turn the digest into lower-case hex through
 * toHex and the shared HEX table. readFile and getMd5 stream a file in 8 KB blocks and hand the
 * stream to FileUtils.closeQuietly on every path. getMd5, readFile, getSdCardDir and getDataStatFs
 * report a missing file, unmounted media or a failure as null instead of throwing, and no method
 * keeps state between calls.
 */
package com.welrarex.middleware.utils;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CodecUtil {

    /**
     * Holds the digit for each nibble value 0 to 15; toHex indexes it, so hex output is always
     * lower case.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    // 24 upper-case hex digits derived from the build fields and the unit's own serial, so they stay
    // the same on one device and differ between units of one model.
    public static String getDeviceId() {
        // The slash separators keep neighbouring fields from running together, so a BRAND "ab"
        // with DEVICE "c" hashes differently from "a" with "bc".
        String fields = Build.BOARD + "/" + Build.BRAND + "/" + Build.DEVICE + "/" + Build.HARDWARE
                + "/" + Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.PRODUCT + "/" + Build.SERIAL;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(fields.getBytes(StandardCharsets.UTF_8));
            // MD5 gives 16 bytes, which toHex turns into 32 characters; the first 24, from the
            // first 12 bytes, are kept.
            return toHex(digest).substring(0, 24).toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this branch is not expected to run;
            // wrapping it keeps the method free of checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    public static String getCpuArch() {
        // Before API 21 only the single CPU_ABI field exists; from 21 on, SUPPORTED_ABIS lists the
        // ABIs in order of preference, and its first entry is the primary one.
        if (Build.VERSION.SDK_INT < 21) {
            return Build.CPU_ABI;
        }
        if (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) {
            return Build.SUPPORTED_ABIS[0];
        }
        // Fallback when the ABI list is absent or empty: the JVM's architecture name, which need
        // not use the same naming as the ABI strings.
        return System.getProperty("os.arch");
    }

    public static String getMd5(String path) {
        // A null path gives null, the same result as a missing file in the File overload.
        return path == null ? null : getMd5(new File(path));
    }

    public static String getMd5(File file) {
        // A missing file yields null rather than the digest of an empty stream.
        if (file == null || !file.exists()) {
            return null;
        }
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                // Only the len bytes just read are hashed; the rest of the buffer may still hold
                // bytes from an earlier block.
                md.update(buffer, 0, len);
            }
            return toHex(md.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and on failure; in is still null when FileInputStream threw, and
            // that null is what gets passed here.
            FileUtils.closeQuietly(in);
        }
    }

    public static boolean writeFile(File file, String content) {
        return FileUtils.writeFile(file, content);
    }

    public static String readFile(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The whole file is collected in memory, so memory use grows with the file's size.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Bytes are decoded as UTF-8 only after all of them are read, so a multi-byte
            // character split across two 8 KB blocks is still decoded whole.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            FileUtils.closeQuietly(in);
        }
    }

    public static File getSdCardDir() {
        // Only the plain mounted state counts; read-only or removed media give null.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory();
        }
        return null;
    }

    // File-name-safe form of a string (URL-safe Base64 without padding).
    public static String encode(String text) {
        // NO_WRAP keeps the result on one line and URL_SAFE uses '-' and '_' for '+' and '/'; for
        // example "hi" gives "aGk" with no trailing '='. A null text throws at getBytes.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static byte[] toBytes(String hex) {
        // Two hex digits make one byte; with an odd length the last digit is dropped by the
        // integer division, so "0aF" gives a single byte.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            // Example "a5": hi is 10 and lo is 5, so (10 << 4) | 5 is 165, which is stored as the
            // byte -91.
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        return bytes;
    }

    public static StatFs getDataStatFs() {
        try {
            // Statistics for the internal data partition; any failure while constructing StatFs
            // gives null instead of an exception.
            return new StatFs(Environment.getDataDirectory().getPath());
        } catch (Exception e) {
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The & 0xf after the shift drops the sign bits that >> copies into a negative byte.
            // For byte -91 (0xa5), -91 >> 4 is -6, and & 0xf gives 10, which is 'a'; the low
            // nibble 5 gives '5'.
            chars[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            chars[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(chars);
    }
}
