/*
 * Builds ScanFile lists for a storage browser. scanExternalDirs turns each app-specific external
 * files directory into a volume-root entry labelled internal or external. scanFolders lists the
 * subfolders and .zip files of one directory.
 */
package com.android.fiioupdate.util;

import android.content.Context;
import android.util.Log;

import com.android.fiioupdate.R;
import com.android.fiioupdate.enitity.ScanFile;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class ScanDirctoryUtils {

    public static List<ScanFile> scanExternalDirs(Context context) {
        File[] files = context.getExternalFilesDirs(null);
        List<ScanFile> scanFilesLists = new ArrayList<>();
        for (File file : files) {
            if (file != null) {
                Log.i("zxy-", "file path : " + file.getAbsolutePath());
            }
            if (file != null) {
                ScanFile scanFile = new ScanFile();
                // Stripping this suffix turns
                // /storage/emulated/0/Android/data/com.android.oldupgrade/files into
                // /storage/emulated/0; a directory under any other package name does not match and
                // keeps its full path.
                scanFile.setFilePath(file.getAbsolutePath().replace("/Android/data/com.android.oldupgrade/files",""));
                // The label is taken from the unstripped path, which still has a slash after the
                // volume root, so the contains checks with trailing slashes can match.
                scanFile.setFileName(JudgmentInternalOrExternal(file.getPath(), context));
                scanFile.setDir(file.isDirectory());
                scanFilesLists.add(scanFile);
            }
        }
        return scanFilesLists;
    }

    /**
     * Checks run in order by substring, and a path that matches none of them gets the generic
     * external label.
     */
    private static String JudgmentInternalOrExternal(String path, Context context) {
        if (path.contains("/storage/emulated/0/")) {
            return context.getString(R.string.internal_sd);
        } else if (path.contains("/storage/external_sd1/")) {
            return context.getString(R.string.external_sd1);
        } else if (path.contains("/storage/external_sd2/")) {
            return context.getString(R.string.external_sd2);
        } else {
            return context.getString(R.string.external_sd);
        }
    }

    /**
     * 扫描指定文件夹下面的文件
     */
    public static List<ScanFile> scanFolders(File file) {
        List<ScanFile> dirs = new ArrayList<>();
        if (file == null || !file.isDirectory()) {
            return dirs;
        }
        // Keeps directories and names ending in lowercase .zip; the match is case-sensitive, so a
        // name ending in .ZIP is left out.
        File[] dirFiles = file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory() || file.getName().endsWith(".zip");
            }
        });
        // listFiles returns null on an I/O error, which here yields an empty list just like an
        // empty folder.
        if (dirFiles != null && dirFiles.length > 0) {
            for (File dirFile : dirFiles) {
                ScanFile scanFile = new ScanFile();
                scanFile.setFileName(dirFile.getName());
                scanFile.setDir(dirFile.isDirectory());
                scanFile.setFilePath(dirFile.getAbsolutePath());
                dirs.add(scanFile);
            }
        }
        return dirs;
    }
}
