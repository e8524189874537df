/*
 * Holds one download record: source URL, save path, version code, state, type, and finished and
 * total sizes, with string constants naming those fields. Identity covers only the URL, save path
 * and version code, so two records that differ just in state, type or progress are equal and hash
 * alike.
 */
package com.android.fiioupdate.online.room.bean;

import java.util.Objects;

public class DownLoadInfo {
    public static final String FINISH_SIZE = "FINISH_SIZE";
    public static final String TOTAL_SIZE = "TOTAL_SIZE";

    public static final String D_URL = "D_URL";
    private static final String SAVE_PATH = "SAVE_PATH";
    public static final String VERSION_CODE = "VERSION_CODE";
    public static final String DOWNLOAD_STATE = "DOWNLOAD_STATE";
    public static final String TYPE = "TYPE";

    private String downloadUrl;
    private String savapath;
    private String versionCode;
    private int downloadState;

    private int type;

    private long finishSize;
    private long totalSize;


    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getSavapath() {
        return savapath;
    }

    public void setSavapath(String savapath) {
        this.savapath = savapath;
    }


    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getFinishSize() {
        return finishSize;
    }

    public void setFinishSize(long finishSize) {
        this.finishSize = finishSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain DownLoadInfo.
        if (o == null || getClass() != o.getClass())
            return false;
        DownLoadInfo that = (DownLoadInfo) o;
        // versionCode and downloadUrl must be non-null on this object because their equals is
        // called directly; savapath is compared null-safely through Objects.equals.
        return versionCode.equals(that.versionCode) &&
                downloadUrl.equals(that.downloadUrl) &&
                Objects.equals(savapath, that.savapath);
    }

    @Override
    public int hashCode() {

        // Hashes the same three fields that equals compares, keeping equal records in the same
        // hash bucket; Objects.hash accepts null fields.
        return Objects.hash(downloadUrl, savapath, versionCode);
    }

    @Override
    public String toString() {
        return "DownLoadInfo{" +
                "downloadUrl='" + downloadUrl + '\'' +
                ", savapath='" + savapath + '\'' +
                ", versionCode=" + versionCode +
                ", downloadState=" + downloadState +
                ", type=" + type +
                ", finishSize=" + finishSize +
                ", totalSize=" + totalSize +
                '}';
    }
}
