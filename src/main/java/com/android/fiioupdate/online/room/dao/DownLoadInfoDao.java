package com.android.fiioupdate.online.room.dao;

import com.android.fiioupdate.online.room.bean.DownLoadInfo;

import java.util.List;

/**
 * Persistence for DownLoadInfo rows.
 */
public interface DownLoadInfoDao {

    /**
     * Looks up a record by version code, as every caller passes it.
     */
    DownLoadInfo checkExist(String versionCode);


    List<DownLoadInfo> findLastestDownLoadInfo(String versionCode);


    long insert(DownLoadInfo downLoadInfo);

    /**
     * Unlike insert, this replaces an existing conflicting row.
     */
    long insertReplace(DownLoadInfo downLoadInfo);
    //删除所有
    void deleteAll();
    //更新
    void update(DownLoadInfo downLoadInfo);
}
