/*
 * Runs an online system update screen. It binds to DownloadService for progress, state, completion
 * and failure callbacks. It also registers a non-exported receiver for Conts.ACTION_BROADCAST,
 * which carries check results from SystemUpdateService. Checks and downloads are requested by
 * enqueueing work on SystemUpdateService with a COMMAND extra; one check also starts by itself
 * when the service connects and the network is up. View changes from the receiver are posted to
 * mHandler. When a download completes, a dialog counts down on the same handler and then calls
 * startUpgrade, while isDownloading decides what the right button does.
 */
package com.android.fiioupdate.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemProperties;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.fiioupdate.Conts;
import com.android.fiioupdate.R;
import com.android.fiioupdate.activity.OtaUpdateActivity;
import com.android.fiioupdate.online.room.bean.DownLoadInfo;
import com.android.fiioupdate.online.service.DownloadService;
import com.android.fiioupdate.online.service.SystemUpdateService;
import com.android.fiioupdate.util.GlobalHandlerFunctions;
import com.android.fiioupdate.utils.FileUtils;
import com.android.fiioupdate.utils.NetworkUtils;

import java.io.File;
import java.util.Objects;

/**
 * Acts as the click listener for all four buttons, as the progress callback registered with
 * DownloadService, and as the Handler.Callback behind its own mHandler.
 */
public class OnLineFragment extends Fragment implements View.OnClickListener, DownloadService.OnDownloadProgressCallback, Handler.Callback {
    private static final String TAG = "FiiOUpdate";
    /**
     * Message code used only for the countdown tick handled in handleMessage.
     */
    private static final int MSG_DIALOG_AFTER_10s_UPDATE = 10;
    /**
     * Flags for showDialog: FLAG_CANCEL gives the countdown dialog with a cancel button, and any
     * other value gives a static message with a confirm button.
     */
    private static final int FLAG_CANCEL = 8;
    private static final int FLAG_CONFIRM = 9;

    /**
     * Built without a Looper argument, so it uses the looper of the thread that constructs the
     * fragment; countdown ticks and posted receiver work run there.
     */
    private final Handler mHandler = new Handler(this);
    private Button button_check_update;
    private ProgressBar pb_progress;
    private Button button_left;
    private Button button_right;
    private Button button_install;
    private LinearLayout ll_confirm_update;
    private TextView tv_current_version;
    private DownloadService mDownloadService;
    private TextView tv_install_version;
    private TextView tv_update_log;
    private TextView tv_checking;
    private LinearLayout ll_update_info;
    /**
     * Chooses the right button's action: false enqueues a new download, true toggles pause and
     * resume using the button's tag.
     */
    private boolean isDownloading = false;
    private LinearLayout ll_content;
    private Dialog mDialog;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layoutOnLine = inflater.inflate(R.layout.fragment_online, null);
        // Views are looked up before binding and registering, so service callbacks and broadcasts
        // find the fields already set.
        initView(layoutOnLine);
        initService();
        return layoutOnLine;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeMessages(MSG_DIALOG_AFTER_10s_UPDATE);
        // Unbinding does not call onServiceDisconnected, so the service is told to stop calling here.
        if (mDownloadService != null) {
            mDownloadService.setOnDownloadProgressCallback(null);
        }
        // Undoes initService with the same context, which is still available because the fragment
        // is not yet detached in onDestroy.
        unbindDownloadService();
        unRegisterUpdateBroadcast();
    }

    private void initView(View layoutOnLine) {
        button_check_update = layoutOnLine.findViewById(R.id.button_check_update);
        button_check_update.setOnClickListener(this);
        tv_current_version = layoutOnLine.findViewById(R.id.tv_current_version);
        // The system version property is formatted into the current_version string.
        String version = SystemProperties.get("ro.product.version");
        tv_current_version.setText(String.format(getString(R.string.current_version), version));
        ll_update_info = layoutOnLine.findViewById(R.id.ll_update_info);
        tv_checking = layoutOnLine.findViewById(R.id.tv_checking);
        pb_progress = layoutOnLine.findViewById(R.id.pb_progress);
        ll_content = layoutOnLine.findViewById(R.id.ll_content);
        ll_confirm_update = layoutOnLine.findViewById(R.id.ll_confirm_update);
        tv_install_version = layoutOnLine.findViewById(R.id.tv_install_version);
        tv_update_log = layoutOnLine.findViewById(R.id.tv_update_log);
        // Lets a long update log scroll inside the TextView's fixed height.
        tv_update_log.setMovementMethod(ScrollingMovementMethod.getInstance());
        button_left = layoutOnLine.findViewById(R.id.button_left);
        button_right = layoutOnLine.findViewById(R.id.button_right);
        button_left.setOnClickListener(this);
        button_right.setOnClickListener(this);
        button_install = layoutOnLine.findViewById(R.id.button_install);
        button_install.setOnClickListener(this);
    }

    /**
     * Binding must pair with unbindDownloadService, and registering with
     * unRegisterUpdateBroadcast; both pairs are released in onDestroy.
     */
    public void initService() {
        bindDownloadService();
        registerUpdateBroadcast();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_check_update:
                // Without network only a toast is shown. With network, startDetectPatch disables
                // the button until a broadcast ends the check: COMMAND_IS_LASTEST or
                // COMMAND_ERROR_CODE re-enables it, and COMMAND_UPDATE_REMOTE_LOG hides it.
                if (NetworkUtils.checkNetWork(getContext())) {
                    startDetectPatch();
                    Intent service = new Intent(getContext(), SystemUpdateService.class);
                    service.putExtra(SystemUpdateService.COMMAND, SystemUpdateService.COMMAND_CHECK_REMOTE_UPDATING);
                    SystemUpdateService.enqueueWork(getContext(), service);
                } else {
                    Toast.makeText(getContext(), R.string.wifi_is_activity, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.button_left:
                // pauseDownload does nothing and returns false when no download runs or the
                // service is not bound; the activity is finished either way.
                pauseDownload();
                if (getActivity() != null) {
                    getActivity().finish();
                }
                break;
            case R.id.button_right:
                if (!isDownloading) {
                    // Only enqueues the request; isDownloading turns true later, when the first
                    // onProgressUpdate arrives.
                    if (NetworkUtils.checkNetWork(getContext())) {
                        Intent intent = new Intent(getContext(), SystemUpdateService.class);
                        intent.putExtra(SystemUpdateService.COMMAND, SystemUpdateService.COMMAND_START_DOWNLOAD);
                        SystemUpdateService.enqueueWork(getContext(), intent);
                    } else {
                        Toast.makeText(getContext(), R.string.wifi_is_activity, Toast.LENGTH_SHORT).show();
                    }
                }else {
                    // tag holds the last download state: 6 = downloading, 4 = paused
                    Integer status = (Integer) v.getTag();
                    // A null tag means updateButtonDisplay has not reported a state yet, so the
                    // click does nothing.
                    if (status!=null){
                        if (mDownloadService!=null){
                            DownLoadInfo currentDownLoadInfo = mDownloadService.getCurrentDownLoadInfo();
                            if (status==6) {
                                Log.i(TAG, "pause download !");
                                mDownloadService.pause(currentDownLoadInfo);
                            } else if (status==4) {
                                Log.i(TAG, "resume download !");
                                mDownloadService.continueDownload(currentDownLoadInfo);
                            }
                        }
                    }
                }
                break;
            case R.id.button_install:
                startUpgrade();
                break;
        }
    }

    /**
     * Connects the fragment to DownloadService and triggers the first update check.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "onServiceConnected: bind : " + name);
            // The cast only works for a local binder, so DownloadService must run in this process.
            DownloadService.DownloadBinder downloadBinder = (DownloadService.DownloadBinder) service;
            mDownloadService = downloadBinder.getMyService();
            mDownloadService.setOnDownloadProgressCallback(OnLineFragment.this);
            // Starts a check as soon as the screen is bound, with no click needed; when offline it
            // stays silent, with no toast as the button path shows.
            if (NetworkUtils.checkNetWork(getContext())) {
                startDetectPatch();
                Intent intentCheck = new Intent(getContext(), SystemUpdateService.class);
                intentCheck.putExtra(SystemUpdateService.COMMAND, SystemUpdateService.COMMAND_CHECK_REMOTE_UPDATING);
                SystemUpdateService.enqueueWork(getContext(), intentCheck);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected: unbind : " + name);
            if (mDownloadService != null) {
                mDownloadService.setOnDownloadProgressCallback(null);
            }
        }
    };


    /**
     * BIND_AUTO_CREATE creates DownloadService if it is not running; onServiceConnected fires
     * later, asynchronously.
     */
    private void bindDownloadService() {
        Intent intent = new Intent(getContext(), DownloadService.class);
        getContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindDownloadService() {
        getContext().unbindService(mServiceConnection);
    }

    /**
     * Returns whether a pause was requested, so callers can tell if a running download was
     * stopped.
     */
    public boolean pauseDownload() {
        if (isDownloading && mDownloadService != null) {
            DownLoadInfo currentDownLoadInfo = mDownloadService.getCurrentDownLoadInfo();
            mDownloadService.pause(currentDownLoadInfo);
            return true;
        }
        return false;
    }

    /**
     * The null check covers calls made before initView has set the button.
     */
    private void startDetectPatch() {
        if (button_check_update != null) {
            button_check_update.setText(getString(R.string.checking_one));
            button_check_update.setEnabled(false);
        }
    }

    private void stopDetectPatch() {
        if (button_check_update != null) {
            button_check_update.setText(getString(R.string.check_update));
            button_check_update.setEnabled(true);
        }
    }

    /**
     * Checks battery first, then free space, then that the package file exists; each failed check
     * returns early. Called from the install button and at the end of the countdown.
     */
    private void startUpgrade() {
        if (!GlobalHandlerFunctions.isBatteryStatusOk(getContext())) {
            Log.e(TAG, "battery is low !");
            Toast.makeText(getContext(), getString(R.string.keep_30), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!GlobalHandlerFunctions.isSdcardStatusOk()) {
            Log.e(TAG, "storage is low !");
            Toast.makeText(getContext(), getString(R.string.error_no_free_space_title), Toast.LENGTH_SHORT).show();
            return;
        }
        // The package is expected at the app's external OTA folder under Conts.PACKAGENAME; if it
        // is missing, nothing happens and no message is shown.
        File file = new File(getContext().getExternalFilesDir("OTA"), Conts.PACKAGENAME);
        if (file.exists()) {
            ((OtaUpdateActivity) getActivity()).onChoseOtaFile(file.getAbsolutePath());
        }
    }

    //显示当前版本号，false 隐藏检测按钮
    private void showCurrentVersion(boolean isVisible) {
        // Guards the posted receiver work, which can run after the activity has gone.
        if (getContext() != null && getActivity() != null && !getActivity().isDestroyed()) {
            int visible = isVisible ? View.VISIBLE : View.GONE;
            tv_current_version.setVisibility(visible);
            button_check_update.setVisibility(visible);
            button_check_update.setText(getString(R.string.check_update));
        }
    }

    //显示升级信息和日志
    private void showUpdateLog(boolean isVisible, String androidVersion, String content) {
        int visible = isVisible ? View.VISIBLE : View.GONE;
        ll_confirm_update.setVisibility(visible);
        ll_content.setVisibility(visible);
        // Text is only replaced when showing with a version. Hiding, as in onDownloadFailure with
        // nulls, leaves the old text in place.
        if (isVisible && androidVersion != null) {
            Log.i(TAG, "showUpdateLog : " + androidVersion);
            Log.i(TAG, "get the log !!!! \n" + content);
            tv_install_version.setText(String.format(getString(R.string.install_version), androidVersion));
            tv_update_log.setText(content);
        }
    }

    /**
     * Only states 4 and 6 change the buttons. The state is stored as the right button's tag, which
     * onClick reads back; for example, 6 shows pause, and the next click calls pause. Other states
     * leave labels and tag unchanged.
     */
    private void updateButtonDisplay(int status) {
        switch (status) {
            case 4:
                button_left.setText(getString(R.string.download_cancel));
                button_right.setText(getString(R.string.download_ok));
                button_right.setTag(status);
                break;
            case 6:
                button_left.setText(getString(R.string.download_cancel));
                button_right.setText(getString(R.string.download_pause));
                button_right.setTag(status);
                break;
        }
    }


    /**
     * Reverses showInstallButton and clears isDownloading, so the next right-button click enqueues
     * COMMAND_START_DOWNLOAD again.
     */
    public void hideInstallButton() {
        button_install.setVisibility(View.GONE);
        ll_confirm_update.setVisibility(View.VISIBLE);
        button_right.setText(getString(R.string.install_now));
        isDownloading = false;
    }

    //显示更新按钮
    private void showInstallButton() {
        // Hides the confirm buttons and the progress area, leaving only the install action.
        button_install.setVisibility(View.VISIBLE);
        ll_confirm_update.setVisibility(View.GONE);
        ll_update_info.setVisibility(View.GONE);
    }


    /**
     * Treats progress as a fraction: 0.375 passes 37.5 to the percent text and sets the bar to 37,
     * since the int cast truncates.
     */
    private void updateProgressView(float progress) {
        if (getActivity() != null) {
            tv_checking.setText(String.format(getString(R.string.downloading_percent), progress * 100));
            pb_progress.setProgress((int) (progress * 100));
        }
    }

    // Toast最新版本
    private void showLastestToast() {
        Toast.makeText(getContext(), R.string.is_lastest_version, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProgressUpdate(float progress) {
        // The progress area shows itself on the first progress update.
        if (ll_update_info.getVisibility() != View.VISIBLE) {
            ll_update_info.setVisibility(View.VISIBLE);
        }
        // isDownloading is only set here and cleared in hideInstallButton and on a failure; a
        // completion does not clear it.
        isDownloading = true;
        updateProgressView(progress);
    }

    @Override
    public void onUpdateDownState(int status) {
        updateButtonDisplay(status);
    }

    @Override
    public void onDownloadComplete(DownLoadInfo downLoadInfo) {
        showDialog(getActivity(), getString(R.string.update_10s), FLAG_CANCEL);
        showInstallButton();
    }

    @Override
    public void onDownloadFailure() {
        // Resets the screen to its checking state, reports the failure, then offers to delete the
        // downloaded files.
        isDownloading = false;
        showUpdateLog(false, null, null);
        showCurrentVersion(true);
        Toast.makeText(getContext(), R.string.update_failed, Toast.LENGTH_SHORT).show();
        showNotifyDeleteDialog();
    }

    /**
     * Runs only for Conts.ACTION_BROADCAST and dispatches on the COMMAND extra; a command matching
     * no branch is ignored.
     */
    private final BroadcastReceiver mUpdateBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Objects.equals(action, Conts.ACTION_BROADCAST)) {
                int command = intent.getIntExtra(SystemUpdateService.COMMAND, SystemUpdateService.COMMAND_NULL);
                if (command == SystemUpdateService.COMMAND_CHECK_REMOTE_LOG) {
                    // forward the request back to the update service
                    Intent service = new Intent(getContext(), SystemUpdateService.class);
                    service.putExtra(SystemUpdateService.COMMAND, SystemUpdateService.COMMAND_CHECK_REMOTE_LOG);
                    SystemUpdateService.enqueueWork(getContext(), service);
                } else if (command == SystemUpdateService.COMMAND_UPDATE_REMOTE_LOG) {
                    // new version available: show its log
                    String updateFile = intent.getStringExtra("file");
                    String androidVersion = intent.getStringExtra("version");
                    // A null log means no log could be read from the given file; the view stays as
                    // it is and only an error is logged.
                    String log = FileUtils.getLogFromFile(updateFile);
                    if (log != null) {
                        if (mHandler != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showUpdateLog(true, androidVersion, log);
                                    // Hides the version and check button, so the right button now
                                    // starts the download.
                                    showCurrentVersion(false);
                                }
                            });
                        }
                    } else {
                        Log.e(TAG, "Update Log not found !");
                    }
                } else if (command == SystemUpdateService.COMMAND_PACKAGE_EXIST) {
                    // package ready: show its log and the install button
                    String updateFile = intent.getStringExtra("file");
                    String androidVersion = intent.getStringExtra("version");
                    // Unlike the branch above, a null log here is dropped without logging.
                    String log = FileUtils.getLogFromFile(updateFile);
                    if (log != null) {
                        if (mHandler != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showUpdateLog(true, androidVersion, log);
                                    showCurrentVersion(false);
                                    // The package is already present, so the screen goes straight
                                    // to the install button instead of offering a download.
                                    showInstallButton();
                                }
                            });
                        }
                    }
                } else if (command == SystemUpdateService.COMMAND_IS_LASTEST) {
                    // no update available
                    if (mHandler != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                stopDetectPatch();
                                showLastestToast();
                            }
                        });
                    }
                } else if (command == SystemUpdateService.COMMAND_ERROR_CODE) {
                    // error reported by the update service
                    int errorLevel = intent.getIntExtra("code", -1);
                    // -1 is the default when the intent has no code, so only real codes are
                    // logged. Either way the user sees the same toast as for COMMAND_IS_LASTEST.
                    if (errorLevel != -1) {
                        Log.e(TAG, "SystemUpdateService receive error code : " + errorLevel);
                    }
                    if (mHandler != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                stopDetectPatch();
                                showLastestToast();
                            }
                        });
                    }
                }
            }

        }
    };

    private void registerUpdateBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Conts.ACTION_BROADCAST);
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action to the receiver.
        getContext().registerReceiver(mUpdateBroadcast, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    private void unRegisterUpdateBroadcast() {
        getContext().unregisterReceiver(mUpdateBroadcast);
    }

    public void showNotifyDeleteDialog() {
        // Built against the activity on each failure, so each failure shows a new dialog.
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(getActivity());
        normalDialog.setTitle(getString(R.string.IFIA_title));
        normalDialog.setMessage(getString(R.string.ask_delete_package));
        normalDialog.setPositiveButton(getString(R.string.IFIA_btn_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes only entries directly inside the OTA folder; File.delete fails
                        // on a non-empty subdirectory, so such an entry is left, and each result
                        // is logged.
                        File folderFile = getActivity().getExternalFilesDir("OTA");
                        Log.i(TAG, "delete folder : " + folderFile);
                        if (folderFile != null && folderFile.exists()) {
                            File[] files = folderFile.listFiles();
                            for (File file : files) {
                                boolean isDeleted = file.delete();
                                Log.i(TAG, "delete folder result : " + isDeleted);
                            }
                        }
                    }
                });
        // The negative button keeps the files; the dialog closes by itself.
        normalDialog.setNegativeButton(getString(R.string.IFIA_btn_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        normalDialog.show();
    }

    /**
     * Countdown state shared by showDialog and handleMessage: time is the remaining seconds,
     * time_control lets ticks continue, and tv_dialog_content is the text view of the current
     * dialog.
     */
    private int time = 10;
    private boolean time_control = false;
    private TextView tv_dialog_content;


    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Countdown tick: each message shows the current value of time, decrements it and
            // re-posts itself one second later. With time = 10 the text shows 10 down to 1, then
            // on the eleventh tick the dialog closes and startUpgrade runs. Clearing time_control
            // stops the chain at its next tick, which is how the cancel button and the back key
            // abort it; onDestroy removes the pending tick.
            case MSG_DIALOG_AFTER_10s_UPDATE:
                if (tv_dialog_content != null && time_control) {
                    if (time >= 1) {
                        tv_dialog_content.setText(String.format(getResources().getString(R.string.update_10s), time));
                        --time;
                        mHandler.sendEmptyMessageDelayed(MSG_DIALOG_AFTER_10s_UPDATE, 1000);
                    } else {
                        time_control = false;
                        if (mDialog != null) {
                            mDialog.dismiss();
                        }
                        startUpgrade();
                    }
                }
                break;
        }
        // Returning false also lets the Handler's own handleMessage run, which does nothing for a
        // plain Handler.
        return false;
    }


    private void showDialog(Context context, String msg, int flag) {
        // A new dialog is made on each call and replaces mDialog. It is shown before its content
        // is set, so the view lookups below must follow setContentView.
        mDialog = new Dialog(context, R.style.Dialog_theme);
        mDialog.show();
        mDialog.getWindow().setContentView(R.layout.dialog_warn);
        tv_dialog_content = mDialog.findViewById(R.id.tv_dialog_content);
        Button button_dialog = mDialog.findViewById(R.id.button_dialog);
        if (flag == FLAG_CANCEL) {
            button_dialog.setText(R.string.cancel);
            // Closing the dialog with the back key stops the countdown as the cancel button does.
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    time = 10;
                    time_control = false;
                }
            });
            // Always starts from 10, also after a completed countdown has left time at 0.
            startUpdateAfterTenSeconds(10);
        } else {
            // Without the countdown, msg is shown as is, and the button only closes the dialog.
            button_dialog.setText(R.string.confirm);
            tv_dialog_content.setText(msg);
        }
        button_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss does not run the cancel listener, so the cancel button resets time and
                // time_control itself.
                if (flag == FLAG_CANCEL) {
                    time = 10;
                    time_control = false;
                    mDialog.dismiss();
                } else {
                    mDialog.dismiss();
                }
            }
        });
    }

    /**
     * Opens the gate and sends the first tick at once, so the first number appears without a
     * one-second delay.
     */
    private void startUpdateAfterTenSeconds(int time_input) {
        time = time_input;
        time_control = true;
        mHandler.sendEmptyMessage(MSG_DIALOG_AFTER_10s_UPDATE);
    }


}
