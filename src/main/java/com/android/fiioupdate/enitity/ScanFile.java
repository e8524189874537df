/*
 * A plain holder of a name, a path and a directory flag, filled only through setters; nothing sets
 * them at construction, so unset strings stay null and the flag stays false.
 */
package com.android.fiioupdate.enitity;

/**
 * One scanned storage entry: a folder or a .zip file.
 */
public class ScanFile {
    private String fileName;
    private String filePath;
    private boolean isDir;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isDir() {
        return isDir;
    }

    public void setDir(boolean dir) {
        isDir = dir;
    }
}
