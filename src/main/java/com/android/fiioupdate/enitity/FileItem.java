/*
 * Read-only record of one browsed filesystem entry, set once in the constructor: its directory
 * flag, its display name and its full path.
 */
package com.android.fiioupdate.enitity;

public class FileItem {
    private boolean isDir;
    private String fileName;
    private String filePath;

    public FileItem(boolean isDir, String fileName, String filePath) {
        this.isDir = isDir;
        this.fileName = fileName;
        this.filePath = filePath;
    }

    public boolean isDir() {
        return isDir;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }
}
