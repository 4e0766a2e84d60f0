/*
 * Static file helpers: save a bitmap as JPEG, write and read text files, copy files and assets,
 * create and delete directories, and close streams. Most helpers print I/O errors and carry on
 * rather than throw. writeFile and copyAsset report success as a boolean, and readLines signals
 * failure with null.
 */
package com.welrarex.middleware.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

    public static void saveBitmap(Bitmap bitmap, String path) {
        try {
            File filePic = new File(path);
            // Parent directories are created only when the file is missing. An existing file is
            // overwritten in place.
            if (!filePic.exists()) {
                filePic.getParentFile().mkdirs();
                filePic.createNewFile();
            }
            try (FileOutputStream fos = new FileOutputStream(filePic)) {
                // 100 is the top JPEG quality. Try-with-resources closes the stream after the
                // flush.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean writeFile(File file, String content) {
        // Append is false, so the file is replaced by content. Returns false when opening or
        // writing fails.
        try (FileWriter fw = new FileWriter(file, false)) {
            fw.write(content);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void copyFile(String src, String des) {
        FileOutputStream fileOutputStream = null;
        FileInputStream fileInputStream = null;
        try {
            fileOutputStream = new FileOutputStream(des);
            fileInputStream = new FileInputStream(src);
            byte[] buffer = new byte[1024];
            int len = 0;
            // Copies in 1024-byte chunks until read signals end of stream.
            while ((len = fileInputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, len);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed even when an open or copy failed. closeQuietly skips the
            // null left by a failed open.
            closeQuietly(fileInputStream);
            closeQuietly(fileOutputStream);
        }
    }

    public static void closeQuietly(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void closeQuietly(OutputStream oos) {
        if (oos != null) {
            try {
                oos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void createDirectory(String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (!file.exists()) {
                // mkdir creates only the last path element, so nothing is created when the parent
                // is missing.
                file.mkdir();
            }
        }
    }

    public static void deleteDirectory(String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            deleteRecursively(file);
        }
    }

    /**
     * Deletes depth-first: plain files go first, subdirectories recurse through deleteDirectory,
     * and the directory itself goes last, because a directory must be empty before it can be
     * deleted.
     */
    public static void deleteRecursively(File file) {
        if (file != null && file.exists()) {
            File[] files = file.listFiles();
            for (File temp : files) {
                if (temp.isDirectory()) {
                    deleteDirectory(temp.getPath());
                } else {
                    temp.delete();
                }
            }
            file.delete();
        }
    }

    public static void deleteFile(String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            deleteFile(file);
        }
    }

    public static void deleteFile(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    public static boolean copyAsset(Context context, String assetPath, String outPath) {
        File file = new File(outPath);
        // Any existing output file is deleted before copying. A failed copy returns false rather
        // than throwing.
        if (file.exists()) {
            file.delete();
        }
        try {
            copyAssetFile(context, assetPath, outPath);
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    private static void copyAssetFile(Context context, String fileName, String outFileName) throws IOException {
        try (OutputStream myOutput = new FileOutputStream(outFileName);
             InputStream myInput = context.getAssets().open(fileName)) {
            byte[] buffer = new byte[1024];
            // Reads and writes in 1024-byte chunks until read no longer returns a positive count,
            // then flushes before the streams close.
            int length = myInput.read(buffer);
            while (length > 0) {
                myOutput.write(buffer, 0, length);
                length = myInput.read(buffer);
            }
            myOutput.flush();
        }
    }

    public static List<String> readLines(File fileName) {
        if (fileName != null && fileName.exists()) {
            List<String> dataList = new ArrayList<>();
            BufferedReader bReader = null;
            try {
                // Read as UTF-8, one entry per line with line terminators stripped. Any failure
                // discards the partial list and returns null, as does a null or missing file.
                bReader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "utf-8"));
                String line = "";
                while ((line = bReader.readLine()) != null) {
                    dataList.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
                dataList = null;
            } finally {
                if (bReader != null) {
                    try {
                        bReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return dataList;
        }
        return null;
    }
}
