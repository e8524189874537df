/*
 * Callback contract for a file-list load: start, delivered items, finish, and path-title changes.
 */
package com.android.fiioupdate.listener;

import com.android.fiioupdate.enitity.FileItem;

import java.util.List;

public interface OtaLoadListener {

    void onLoadStart();

    void onLoadLoaded(List<FileItem> datas);

    void onLoadFinished();

    void onTitleChanged(String path);
}
