/*
 * Keeps the middleware's settings in one static Properties table mirrored to a file. init loads
 * the table from the given folder, and each put or remove rewrites the whole file. The getters
 * parse the stored text and fall back to a default or zero when a key is missing or its text does
 * not parse. Every public method holds the class lock, directly or through getInt(key, def), so
 * threads share one consistent table.
 */
package com.welrarex.middleware.prefs;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The middleware's settings, kept as text in one properties file and written after each change.
 * Numbers are stored as decimal text, so a value written with putLong reads back with getInt too.
 */
public class PreferenceStore {

    private static final String TAG = "PreferenceStore";
    private static final String FILE_NAME = "middleware.properties";

    /**
     * Shared by all callers, and every value in it is held as a String.
     */
    private static final Properties values = new Properties();
    /**
     * Null until init; while it is null, save does nothing.
     */
    private static File file;

    /**
     * Loads the values kept in dir, the path given to Middleware.initialize.
     */
    public static synchronized void init(Context context, String dir) {
        File folder = new File(dir);
        // If the folder has no file yet, the file is created on the first save.
        folder.mkdirs();
        file = new File(folder, FILE_NAME);
        // Cleared first, so a second init with another dir replaces the old values instead of
        // merging with them.
        values.clear();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException e) {
                // Any values read before the error stay in the table; the error is only logged.
                Log.e(TAG, "load " + file, e);
            }
        }
    }

    public static synchronized String getString(String key) {
        return values.getProperty(key);
    }

    public static synchronized String getString(String key, String def) {
        return values.getProperty(key, def);
    }

    public static synchronized void putString(String key, String value) {
        // A null value removes the key, since Properties refuses null values.
        if (value == null) {
            values.remove(key);
        } else {
            values.setProperty(key, value);
        }
        save();
    }

    /**
     * Gives 0 for a missing or non-numeric value.
     */
    public static int getInt(String key) {
        return getInt(key, 0);
    }

    public static synchronized int getInt(String key, int def) {
        String value = values.getProperty(key);
        if (value == null) {
            return def;
        }
        try {
            // "12" gives 12, but a long written by putLong beyond the int range, such as
            // "3000000000", fails to parse and gives def.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * There is no default parameter here; missing or unparsable text gives 0.
     */
    public static synchronized long getLong(String key) {
        String value = values.getProperty(key);
        if (value == null) {
            return 0;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static synchronized void putLong(String key, long value) {
        values.setProperty(key, String.valueOf(value));
        save();
    }

    public static synchronized boolean getBoolean(String key, boolean def) {
        String value = values.getProperty(key);
        // parseBoolean is true only for "true" in any letter case, so any other stored text gives
        // false, not def.
        return value == null ? def : Boolean.parseBoolean(value);
    }

    public static synchronized void putBoolean(String key, boolean value) {
        values.setProperty(key, String.valueOf(value));
        save();
    }

    public static synchronized void remove(String key) {
        values.remove(key);
        save();
    }

    // Called with the lock held. Before init there is no file and the values live in memory only.
    private static void save() {
        if (file == null) {
            return;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // store writes every key each time, so each save rewrites the whole file.
            values.store(out, null);
        } catch (IOException e) {
            Log.e(TAG, "save " + file, e);
        }
    }
}
