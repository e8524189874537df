/*
 * Runs file-list loads for a local update browser on a background thread and relays the results to
 * an OtaLoadListener through a Handler. load and findBinFileFromMediaStore each set
 * isRunningThead, query OtaLocalModel off the main path, then post title, list and finish
 * messages. handleMessage delivers those messages on the constructing thread's looper and clears
 * the flag on finish. back skips the thread and calls the listener directly. The model keeps the
 * current location, so getCurrentDisplayTitle reflects whichever call ran last.
 */
package com.android.fiioupdate.presenter;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import androidx.core.content.ContextCompat;

import com.android.fiioupdate.enitity.FileItem;
import com.android.fiioupdate.listener.OtaLoadListener;
import com.android.fiioupdate.model.OtaLocalModel;

import java.util.List;

public class OtaLocalPresenter implements Handler.Callback {

    private final static String TAG = "FiiOUpdate";

    private final static int MSG_UPDATE_TITLE = 1;
    private final static int MSG_UPDATE_LIST = 2;
    private final static int MSG_LOAD_FINISHED = 3;

    private OtaLoadListener mListener;
    private OtaLocalModel mModel;

    /**
     * Created without an explicit Looper, so it binds to the looper of the thread that builds the
     * presenter, and every listener callback except those from back runs there.
     */
    private Handler mHandler;

    /**
     * Set at the start of each load and cleared only when MSG_LOAD_FINISHED is handled, so a
     * second request made before then is dropped without any callback.
     */
    private boolean isRunningThead = false;

    public OtaLocalPresenter(OtaLoadListener listener) {
        mListener = listener;
        mModel = new OtaLocalModel();
        mHandler = new Handler(this);
    }

    public void load(final Context context, final boolean isRoot, final String parentPath) {
        if (isRunningThead)
            return;
        isRunningThead = true;
        if (mListener != null)
            mListener.onLoadStart();

        new Thread(new Runnable() {
            @Override
            public void run() {
                List<FileItem> fileItems;
                if (isRoot) {
                    fileItems = mModel.getRootList(context);
                } else {
                    fileItems = mModel.getFilePath(parentPath);
                }
                // A null result from the model sends neither title nor list, but the finish
                // message below still goes out, so the flag is reset and the listener still gets
                // onLoadFinished.
                if (fileItems != null) {
                    updateTitle(mModel.getCurrentDisplayTitle());
                    updateFileItems(fileItems);
                }
                updateLoadFinish();
            }
        }).start();
    }

    public void findBinFileFromMediaStore(final Context context) {
        if (isRunningThead)
            return;
        isRunningThead = true;
        if (mListener != null)
            mListener.onLoadStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<FileItem> fileItems = mModel.findBinListFromMediaStore(context);
                if (fileItems != null) {
                    // A fixed title replaces the model's display title for this search result.
                    updateTitle("*.zip");
                    updateFileItems(fileItems);
                }
                updateLoadFinish();
            }
        }).start();
    }

    /**
     * Runs synchronously on the caller's thread and returns false when there is no listener or the
     * model returns null.
     */
    public boolean back() {
        if (mListener != null) {
            List<FileItem> fileItems = mModel.back();
            if (fileItems != null) {
                mListener.onTitleChanged(mModel.getCurrentDisplayTitle());
                mListener.onLoadLoaded(fileItems);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages from one worker arrive in send order, so the listener gets the title, then the
        // list, then the finish.
        switch (msg.what) {
            case MSG_UPDATE_TITLE:
                if (mListener != null)
                    mListener.onTitleChanged((String) msg.obj);
                break;
            case MSG_UPDATE_LIST:
                if (mListener != null)
                    mListener.onLoadLoaded((List<FileItem>) msg.obj);
                break;
            case MSG_LOAD_FINISHED:
                isRunningThead = false;
                if (mListener != null)
                    mListener.onLoadFinished();
                break;
        }
        return false;
    }

    /**
     * Both read and write external storage must be granted; if either is missing the result is
     * false.
     */
    public boolean checkPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
    }

    private void updateTitle(String title) {
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_UPDATE_TITLE;
        msg.obj = title;
        mHandler.sendMessage(msg);
    }

    private void updateFileItems(List<FileItem> fileItems) {
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_UPDATE_LIST;
        msg.obj = fileItems;
        mHandler.sendMessage(msg);
    }

    private void updateLoadFinish() {
        mHandler.sendEmptyMessage(MSG_LOAD_FINISHED);
    }
}
