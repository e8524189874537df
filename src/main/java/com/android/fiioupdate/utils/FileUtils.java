package com.android.fiioupdate.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtils {

    /**
     * The text of the file at path, or null when there is no path or the file can't be read.
     */
    public static String getLogFromFile(String path) {
        if (path == null) {
            return null;
        }
        try {
            // The whole file is read into memory and decoded as UTF-8, whatever its real encoding.
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
