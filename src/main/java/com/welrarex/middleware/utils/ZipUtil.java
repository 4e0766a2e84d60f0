package com.welrarex.middleware.utils;

import net.lingala.zip4j.ZipFile;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ZipUtil {

    // A folder goes in under its own name at the top of the archive; a file at the top as itself.
    public static void zip(List<File> files, File zipFile) throws IOException {
        // A null list throws before anything is added. The archive is closed even when adding
        // fails.
        try (ZipFile zip = new ZipFile(zipFile)) {
            for (File file : files) {
                if (file.isDirectory()) {
                    zip.addFolder(file);
                } else {
                    zip.addFile(file);
                }
            }
        }
    }

    public static void unzip(File zipFile, File destDir) throws IOException {
        try (ZipFile zip = new ZipFile(zipFile)) {
            // Entries keep their stored paths under destDir.
            zip.extractAll(destDir.getPath());
        }
    }
}
