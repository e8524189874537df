/*
 * Runs one system-update command per intent on the IntentService worker thread. Depending on the
 * command it checks for an update package already stored locally, asks the server for a newer
 * firmware, fetches the update log, or hands a download to DownloadService. A remote check first
 * looks for an incremental patch that matches the installed firmware, using a country code derived
 * from the device's IP address; if no patch matches and the build is not beta, it falls back to a
 * full-version query and a numeric version comparison. Results go out as broadcasts on
 * Conts.ACTION_BROADCAST with a COMMAND extra. A found update also writes its log to OTA/log.txt
 * and posts a dialog on the main thread. Static serviceVersion and sIncPatch carry the chosen
 * target from a check to a later start-download command.
 */
package com.android.fiioupdate.online.service;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.android.fiioupdate.Conts;
import com.android.fiioupdate.R;
import com.android.fiioupdate.activity.OtaUpdateActivity;
import com.android.fiioupdate.enitity.IncPatchInfo;
import com.android.fiioupdate.enitity.VersionInfo;
import com.android.fiioupdate.online.receiver.SystemUpdateReceiver;
import com.android.fiioupdate.online.room.bean.DownLoadInfo;
import com.android.fiioupdate.online.room.dao.DownLoadInfoDao;
import com.android.fiioupdate.online.room.db.UpdateDB;
import com.android.fiioupdate.utils.FileUtils;
import com.android.fiioupdate.utils.NetworkUtils;
import com.android.fiioupdate.view.CustomOtaUpdateDialog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SystemUpdateService extends IntentService {
    private static final String TAG = "FiiOUpdate";
    private static final String OTA_FILE_NAME = "update.zip";

    /**
     * Extra key read from incoming intents and also written into outgoing broadcasts and
     * DownloadService intents, so all the command values below share one numbering.
     */
    public static final String COMMAND = "command";
    //系统升级service intent commandType--start
    //空
    public static final int COMMAND_NULL = 0;
    //检查本地升级
    public static final int COMMAND_CHECK_LOCAL_UPDATING = 1;
    //检查远端升级
    public static final int COMMAND_CHECK_REMOTE_UPDATING = 2;
    //开始下载
    public static final int COMMAND_START_DOWNLOAD = 3;
    //断点续传
    public static final int COMMAND_RESUME_DOWNLOAD = 4;
    //检查远端升级log
    public static final int COMMAND_CHECK_REMOTE_LOG = 5;
    //获取远端升级log
    public static final int COMMAND_UPDATE_REMOTE_LOG = 6;
    //检测到已经下载好了升级包
    public static final int COMMAND_PACKAGE_EXIST = 7;
    //检测到当前已经是最新的了
    public static final int COMMAND_IS_LASTEST = 8;
    //测试下载一个升级包
    public static final int COMMAND_CHECK_TEST_DOWNLOAD = 9;
    //系统升级service intent command type--end

    //错误码--start
    public static final int COMMAND_ERROR_CODE = 101;
    //无法连接网络
    public static final int ERROR_CODE_NORESPONSE = 258;
    //网络环境错误，检测失败
    public static final int ERROR_CODE_FAILURE = 257;
    //错误码--end
    private boolean isBackground = false;

    /**
     * Starts the service directly; the intent needs a COMMAND extra, because without one it
     * resolves to COMMAND_NULL and is ignored.
     */
    public static void enqueueWork(Context context, Intent work) {
        context.startService(work);
    }


    public SystemUpdateService() {
        super("SystemUpdateService");
    }


    public static final int ID_NOTIFICATION = 20201207;
    public static final String TAG_NOTIFICATION = "system_update";
    /**
     * Target version chosen by the last check; it is static, so it survives between intents in the
     * same process. startDownload() depends on an earlier check having set it.
     */
    private static String serviceVersion = "";

    /**
     * Incremental patch matched by the last check. When set, its URL replaces the full-package URL
     * at download time; a full-version check resets it to null.
     */
    private static IncPatchInfo sIncPatch = null;

    private static final int JOB_ID = 1000;

    /**
     * Dialog work is posted here so it runs on the UI thread, while the check code runs on the
     * worker thread or on OkHttp callback threads.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());


    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "onHandleWork: " + intent + ":" + hashCode());
        // Only five commands are dispatched here; resume, log-update, package-exist and is-latest
        // values appear only on outgoing broadcasts or DownloadService intents.
        int command = intent.getIntExtra(SystemUpdateService.COMMAND, SystemUpdateService.COMMAND_NULL);
        Log.i(TAG, ">>>>command : " + command);
        // Stored in a field and read later by onReceiveLogInfo, which may run on an OkHttp thread;
        // it sees whatever value the most recent intent set.
        isBackground = intent.getBooleanExtra("background", false);
        switch (command) {
            case COMMAND_CHECK_LOCAL_UPDATING:
                checkLocalUpdate();
                break;
            case COMMAND_CHECK_REMOTE_UPDATING:
                checkServiceUpdate();
                break;
            case COMMAND_START_DOWNLOAD:
                startDownload();
                break;
            case COMMAND_CHECK_REMOTE_LOG:
                getUpdateLog();
                break;
            case COMMAND_CHECK_TEST_DOWNLOAD:
                startDonwloadTestImage();
                break;
            default:
                break;
        }
    }

    /**
     * Offline check: it reports only when update.zip exists and the database holds a record newer
     * than the running firmware. If either is missing it returns false and sends nothing. Note
     * that getLatestDownloadInfo may clear the table as a side effect.
     */
    private boolean checkLocalUpdate() {
        Log.i(TAG, "check loacal update");
        boolean isLocalOtaFileExist = isLocalOtaFileExist();
        Log.i(TAG, "isLocalOtaFileExist: " + isLocalOtaFileExist);
        if (isLocalOtaFileExist) {
            //之前是否下载完成？
            DownLoadInfo info = getLatestDownloadInfo();
            Log.i(TAG, "lastest download info : " + info);
            if (info != null) {
                // log.txt is the file written by onReceiveLogInfo during an earlier remote check;
                // its text is reused here for the dialog.
                File file = new File(getExternalFilesDir("OTA"), "log.txt");
                serviceVersion = info.getVersionCode();
                Intent infoIntent = new Intent(Conts.ACTION_BROADCAST);
                infoIntent.putExtra("version", serviceVersion);
                infoIntent.putExtra("file", file.getAbsolutePath());
                // Equal sizes mean the package is complete. For example, 300 of 500 bytes instead
                // reports the log command, so the UI can offer to continue the download.
                if (info.getFinishSize() == info.getTotalSize()) {
                    Log.i(TAG, "had already download finish!");
                    infoIntent.putExtra(COMMAND, COMMAND_PACKAGE_EXIST);
                } else {
                    Log.i(TAG, "download not finish !");
                    infoIntent.putExtra(COMMAND, COMMAND_UPDATE_REMOTE_LOG);
                }
                sendBroadcast(infoIntent);

                //start show the update log
                mMainHandler.post(()-> showOTAUpdateDialog(serviceVersion, FileUtils.getLogFromFile(file.getAbsolutePath())));
                //show notification
                startUpdatePackageNotification();
                return true;
            }
        }
        return false;
    }

    /**
     * Reuses the local-package path when a valid record exists; otherwise it queries the server
     * through getIncPatchInfo, whose outcome arrives only as a broadcast.
     */
    private boolean checkServiceUpdate() {
        Log.i(TAG, "check service update");
        boolean isLocalOtaFileExist = isLocalOtaFileExist();
        Log.i(TAG, "isLocalOtaFileExist: " + isLocalOtaFileExist);
        if (!isLocalOtaFileExist) {
            //本地不存在升级包
            getIncPatchInfo();

        } else if (isLocalOtaFileExist) {
            //本地存在升级包,之前是否下载完成？
            DownLoadInfo info = getLatestDownloadInfo();
            Log.i(TAG, "lastest download info : " + info);
            if (info != null) {
                File file = new File(getExternalFilesDir("OTA"), "log.txt");
                serviceVersion = info.getVersionCode();
                Intent infoIntent = new Intent(Conts.ACTION_BROADCAST);
                infoIntent.putExtra("version", serviceVersion);
                infoIntent.putExtra("file", file.getAbsolutePath());
                if (info.getFinishSize() == info.getTotalSize()) {
                    Log.i(TAG, "had already download finish!");
                    infoIntent.putExtra(COMMAND, COMMAND_PACKAGE_EXIST);
                } else {
                    Log.i(TAG, "download not finish !");
                    infoIntent.putExtra(COMMAND, COMMAND_UPDATE_REMOTE_LOG);
                }
                sendBroadcast(infoIntent);

                //start show the update log
                mMainHandler.post(()-> showOTAUpdateDialog(serviceVersion, FileUtils.getLogFromFile(file.getAbsolutePath())));
                //show notification
                startUpdatePackageNotification();
                return true;
            }
            //else 出现了错误，重新从服务器端获取最新版本的版本号
            getIncPatchInfo();
        }
        // Also returned after an asynchronous request has been started. onHandleIntent ignores the
        // value, and results reach the UI only through broadcasts.
        return false;
    }

    /**
     * 判断是否存在OTA
     */
    private boolean isLocalOtaFileExist() {
        // getExternalFilesDir returns null when external storage is unavailable; that case is
        // treated as no package present.
        File downloadFolder = getExternalFilesDir("OTA");
        if (downloadFolder != null) {
            // A folder that does not exist is created and false is returned, because a new folder
            // cannot already hold the package.
            if (downloadFolder.exists()) {
                String[] names = downloadFolder.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return Objects.equals(name, OTA_FILE_NAME);
                    }
                });
                // Only an entry named exactly update.zip counts; other files in the folder are
                // ignored.
                return names != null && names.length != 0;
            } else {
                //否则创建
                downloadFolder.mkdir();
            }
        }
        return false;
    }

    /**
     * Fresh download. The URL comes from the matched incremental patch if there is one, otherwise
     * from the full-package URL in Conts.
     */
    private void startDownload(String newVersion) {
        Intent downloadIntent = new Intent(this, DownloadService.class);
        downloadIntent.putExtra(COMMAND, COMMAND_START_DOWNLOAD);
        downloadIntent.putExtra("patchUrl", sIncPatch == null ? Conts.getUpdatePackageUrl() : sIncPatch.getPatchUrl());
        downloadIntent.putExtra("version",newVersion);
        SystemUpdateService.this.startService(downloadIntent);
    }

    /**
     * A resume passes only the command and the version, with no URL.
     */
    private void resumeDownload(String version) {
        Intent downloadIntent = new Intent(this, DownloadService.class);
        downloadIntent.putExtra(COMMAND, COMMAND_RESUME_DOWNLOAD);
        downloadIntent.putExtra("version",version);
        SystemUpdateService.this.startService(downloadIntent);
    }

    /**
     * 开始下载测试升级镜像
     */
    private void startDonwloadTestImage(){
        // Downloads a fixed test image labelled "beta", independent of serviceVersion and
        // sIncPatch.
        Intent downloadIntent = new Intent(this, DownloadService.class);
        downloadIntent.putExtra(COMMAND, COMMAND_START_DOWNLOAD);
        downloadIntent.putExtra("patchUrl", "https://files.vendor.example/M11Plus-beta-0608.zip");
        downloadIntent.putExtra("version","beta");
        SystemUpdateService.this.startService(downloadIntent);
    }

    /**
     * Full-version check, used when no incremental patch applies. With no network, or while a
     * request is already in flight, it returns without any broadcast.
     */
    private void checkServiceVersion(String country) {
        Log.i(TAG,"checkServiceVersion666!");
        if(!NetworkUtils.checkNetWork(this)){
            Log.e(TAG,"network is unavaiable");
            return;
        }
        // isChecking is set before the request is enqueued and cleared in every callback path, so
        // repeated intents start at most one request at a time.
        if(isChecking) return;
        isChecking = true;
        OkHttpClient httpClient = new OkHttpClient();
        String requestUrl = Conts.getUpdateVersionUrl(country);
        // A null URL for this country is treated as a detection failure so the UI leaves its
        // waiting state.
        if(requestUrl == null){
            Log.e(TAG,"getUpdateVersionUrl is null");
            isChecking = false;
            sendDetectFailureBroadcast();
            return;
        }
        Request request = new Request.Builder().get().url(requestUrl).build();
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "checkServiceVersion onFailure : " + e);
                isChecking = false;
                sendDetectFailureBroadcast();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    // The body is expected to be a bare version string such as "1.3.0"; trim
                    // removes the trailing newline or spaces before comparison.
                    String newVersion = response.body().string().trim();
                    Log.i(TAG, "checkServiceVersion : " + newVersion);
                    serviceVersion = newVersion;
                    // Clearing the patch makes a later start-download use the full-package URL for
                    // this version.
                    sIncPatch = null;
                    verifyVersion(serviceVersion);
                } else {
                    Log.e(TAG, "checkServiceVersion onResponse: exception");
                    Log.e(TAG, "checkServiceVersion -- response is successful : " + response.isSuccessful() + " | body : " + response.body());
                    // The body was not consumed on this path, so the response is closed to release
                    // the connection.
                    response.close();
                    sendDetectFailureBroadcast();
                }
                isChecking = false;
            }
        });
    }

    /**
     * Acts only on a version set by an earlier check, and returns silently when serviceVersion is
     * empty.
     */
    private void startDownload() {
        String newVersion = serviceVersion;
        if (newVersion == null || newVersion.isEmpty()) return;
        Log.i(TAG, "Find new image, start Download!");
        //决定是否下载，如果不是断点续传
        DownLoadInfoDao downLoadInfoDao = UpdateDB.getInstance(this).getDowLoadInfoDao();
        DownLoadInfo info = downLoadInfoDao.checkExist(newVersion);
        if (info != null) {
            //判断内部存储是否被删除了
            if (!validateTheDownLoadInfo(info)) {
                Log.i(TAG, "validate the downloadinfo failure, clear the dB, and reDownload");
                downLoadInfoDao.deleteAll();
                info = null;
            }
        }
        // There are three outcomes: no record starts a fresh download, a partial record resumes,
        // and a complete record with its file still present does nothing.
        if (info == null) {
            //重新下载
            startDownload(newVersion);
        } else if (info.getTotalSize() != info.getFinishSize()) {
            //断点续传
            resumeDownload(newVersion);
        }
    }

    /**
     * True when any task of this app has a base activity from this package, not only
     * OtaUpdateActivity; on API levels below 21 it always returns false.
     */
    public static boolean isOtaUpdateActivityRunning(final Context context) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);

        // api 21 以上
        if (Build.VERSION.SDK_INT >= 21) {
            // getAppTasks lists only the calling app's own tasks, so the package check acts as a
            // guard.
            List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
            for (ActivityManager.AppTask task : appTasks) {
                ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                // 判断 当前 task 是否属于当前的 APP
                if (info != null &&
                        info.baseActivity != null && info.baseActivity.getPackageName() != null &&
                        info.baseActivity.getPackageName().equals(context.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Created on first use and reused, so the isShowing check can stop a second dialog from
     * opening.
     */
    private CustomOtaUpdateDialog mCustomOtaUpdateDialog;
    public void showOTAUpdateDialog(String version, String content) {
        // The skip checks run in order: device type, the "never remind" setting, a dialog already
        // showing, then the app's UI being open.
        if(Conts.isS15()) return;
        // The value 1 is written by onNeverReminders below, which suppresses the dialog until the
        // setting is reset.
        if (Settings.System.getInt(getContentResolver(), SystemUpdateReceiver.SETTINGS_OTA_UPDATE_DIALOG_SHOW, 0) == 1) {
            return;
        }

        if (mCustomOtaUpdateDialog != null && mCustomOtaUpdateDialog.isShowing()) {
            return;
        }

        //如果ota update 界面正在运行，就不触发 ota update dialog
        if (isOtaUpdateActivityRunning(this)) {
            return;
        }

        if (mCustomOtaUpdateDialog == null) {
            mCustomOtaUpdateDialog = new CustomOtaUpdateDialog(this);
        }
        mCustomOtaUpdateDialog.showDialog(version, content, null, new CustomOtaUpdateDialog.OnCustomOtaUpdateDialogCallback() {
            @Override
            public void onSure(String id) {
                Intent intent = new Intent();
                ComponentName componentName = new ComponentName("com.android.fiioupdate", "com.android.fiioupdate.activity.OtaUpdateActivity");
                intent.setComponent(componentName);
                // NEW_TASK is required because the activity is started from a service context
                // rather than from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityAsUser(intent, UserHandle.CURRENT);
            }

            @Override
            public void onIgnore() {

            }

            @Override
            public void onNeverReminders() {
                // Persists in system settings, so the choice outlives this service and is checked
                // by the test at the top of this method.
                Settings.System.putInt(getContentResolver(), SystemUpdateReceiver.SETTINGS_OTA_UPDATE_DIALOG_SHOW, 1);
            }
        });
    }

    /**
     * True while a full-version request is in flight; guards checkServiceVersion only.
     */
    private boolean isChecking = false;
    /**
     * Runs on an OkHttp callback thread. A newer version leads to a log fetch, an equal or older
     * one broadcasts IS_LASTEST, and a parse error broadcasts failure.
     */
    private void verifyVersion(String newVersion) {
        String currentVersion = getCurrentFirmwareVersion();
        Log.i(TAG,"verifyVersion > currentVersion : " + currentVersion);
        try {
            boolean need = needDownload(newVersion, currentVersion);
            if (need) {
                serviceVersion = newVersion;
                Log.i(TAG, "verifyVersion needDownload update log");
                // Uses the default log URL template from Conts, not a patch-specific log URL.
                getUpdateLog();
            } else {
                //更新UI 界面，发送广播，告诉device activity
                Intent infoIntent = new Intent(Conts.ACTION_BROADCAST);
                infoIntent.putExtra(COMMAND, COMMAND_IS_LASTEST);
                getApplicationContext().sendBroadcast(infoIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendDetectFailureBroadcast();
        }
    }

    /**
     * 检查内部存储是否被删除了文件
     */
    private boolean validateTheDownLoadInfo(DownLoadInfo info) {
        // Only checks that the file exists; its size is not compared with the record.
        File file = new File(info.getSavapath());
        if (!file.exists()) {
            return false;
        }
        return true;
    }

    private String getCurrentFirmwareVersion() {
        // On beta builds the build time is appended, so the string matches an incremental patch's
        // base version only for that exact build.
        String firmwareVersion = SystemProperties.get("ro.product.version");
        if (firmwareVersion.contains("beta")) {
            firmwareVersion += VersionInfo.getProductBuildTime();
        }
        return firmwareVersion;
    }

    /**
     * 决定新的版本是否需要下载
     */
    private boolean needDownload(String newVersion, String oldVersion) throws Exception {
        // Compares exactly three dot-separated numeric parts, left to right. For example, "1.10.0"
        // against "1.9.5" gives 10 > 9, so true, because the parts are compared as numbers, not
        // text. Equal versions, or any part count other than three, give false. A non-numeric part
        // throws NumberFormatException, which callers catch.
        String[] newParts = newVersion.split("\\.");
        String[] oldParts = oldVersion.split("\\.");
        if (newParts.length == 3 && oldParts.length == 3) {
            for (int i = 0; i < newParts.length; i++) {
                int x = Integer.parseInt(newParts[i]);
                int y = Integer.parseInt(oldParts[i]);
                if (x > y) {
                    return true;
                } else if (x < y) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * 获取升级log
     */
    private void getUpdateLog(){
        getUpdateLog(Conts.getUpdateLogUrl());
    }

    /**
     * url is a format template whose %s receives the locale's country code, for example "DE". A
     * non-HTTP scheme or missing network ends the fetch silently.
     */
    private void getUpdateLog(String url) {
        if(!NetworkUtils.checkNetWork(this)) return;
        if(url == null) return;
        if(!(url.startsWith("http://") || url.startsWith("https://"))){
            Log.e(TAG,"logUrl not start with http or https");
            return;
        }

        Locale locale = getResources().getConfiguration().locale;
        String country = locale.getCountry();
        String requestUrl = String.format(url, country);
        OkHttpClient httpClient = new OkHttpClient();
        Request request = new Request.Builder().get().url(requestUrl).build();
        Call call = httpClient.newCall(request);
        Log.i(TAG, "getUpdateLog start !");
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //如果没有成功，下载默认的英文log
                Log.i(TAG, "onFailure : " + e);
                // On failure it retries with the English log through the same template before
                // giving up.
                getUpdateDefaultLog(url);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    String infoStr = response.body().string();
                    // The log text is handed on as is; onReceiveLogInfo saves it and notifies the
                    // UI.
                    onReceiveLogInfo(infoStr);
                } else {
                    Log.e(TAG, "getUpdateLog onResponse: exception");
                    Log.e(TAG, "getUpdateLog -- response is successful : " + response.isSuccessful() + " | body : " + response.body());
                    response.close();
                    //如果没有成功，下载默认的英文log
                    getUpdateDefaultLog(url);
                }
            }
        });
    }

    /**
     * 获取升级英文日志
     */
    private void getUpdateDefaultLog() {
        getUpdateDefaultLog(Conts.getUpdateLogUrl());
    }

    /**
     * Last attempt at a log. Unlike the localized path there is no scheme check here, and a
     * failure now broadcasts a detection error.
     */
    private void getUpdateDefaultLog(String url) {
        if(!NetworkUtils.checkNetWork(this)) return;
        if(url == null) return;
        // The country placeholder is filled with the fixed code "EN".
        String requestUrl = String.format(url, "EN");
        OkHttpClient httpClient = new OkHttpClient();
        Request request = new Request.Builder().get().url(requestUrl).build();
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "onFailure : " + e);
                //出现了错误，更新dialog界面
                sendDetectFailureBroadcast();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    String infoStr = response.body().string();
                    onReceiveLogInfo(infoStr);
                } else {
                    Log.e(TAG, "getUpdateDefaultLog onResponse: exception");
                    Log.e(TAG, "getUpdateDefaultLog -- response is successful : " + response.isSuccessful() + " | body : " + response.body());
                    response.close();
                    sendDetectFailureBroadcast();
                }
            }
        });
    }

    /**
     * Runs getIpCountry synchronously on the worker thread before building the request, so each
     * lookup's timeout adds to the wait. A missing network or a null URL returns with no
     * broadcast.
     */
    private void getIncPatchInfo() {
        if (!NetworkUtils.checkNetWork(this)) {
            return;
        }
        boolean isBeta = Conts.isBeta(this);
        String country = getIpCountry();
        Log.i(TAG,"country:"+country);
        String requestUrl = Conts.getIncPatchUrl(isBeta, country);
        Log.i(TAG, "getIncPatchInfo >> requestUrl : " + requestUrl);
        if (requestUrl == null) return;
        OkHttpClient httpClient = new OkHttpClient();
        Request request = new Request.Builder().get().url(requestUrl).build();
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "getIncPatchInfo onFailure : " + e);
                // Non-beta builds fall back to the full-version check using the same country; beta
                // builds have no fallback and report failure.
                if(isBeta == false){
                    checkServiceVersion(country);
                }else{
                    sendDetectFailureBroadcast();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    String content = response.body().string();
                    // The first entry in list order that passes validateIncPatch wins.
                    List<IncPatchInfo> infos =  IncPatchInfo.getPatchInfo(content);
                    Log.i(TAG, "receive inc patch info \n " + infos);

                    IncPatchInfo validateInfo = null;
                    if((validateInfo = validateIncPatch(infos)) != null){
                        Log.e(TAG, "Inc Patch match ! " + validateInfo);
                        sIncPatch = validateInfo;
                        // The target becomes the version the patch produces, and the log is
                        // fetched from the patch's own log URL instead of the default.
                        serviceVersion = validateInfo.getCurrentVersion();
                        //request the log
                        getUpdateLog(validateInfo.getLogUrl());
                    }else{
                        Log.e(TAG, "Inc Patch not match!");
                        if(isBeta == false){
                            checkServiceVersion(country);
                        }else{
                            sendDetectFailureBroadcast();
                        }
                    }
                } else {
                    Log.e(TAG, "getIncPatchInfo onResponse: exception");
                    Log.e(TAG, "getIncPatchInfo -- response is successful : " + response.isSuccessful() + " | body : " + response.body());
                    response.close();
                    if(isBeta == false){
                        checkServiceVersion(country);
                    }else{
                        sendDetectFailureBroadcast();
                    }
                }
            }
        });
    }

    /**
     * Scrapes an IP-lookup page. Inside main, each li with class exactly list-group-item and
     * exactly two divs, the first reading "Country Code", supplies the upper-cased text of the
     * second; the last such li wins. A 5000 ms timeout applies.
     */
    public String getIpCountry(){
        String ipCountry = null;
        try {
            Document doc = Jsoup.connect("https://www.ifconfig.io")
                    .timeout(5000)
                    .get();
            Element body = doc.body();
            if(body != null){
                Element main = body.selectFirst("main");
                if(main != null){
                    Elements lis = main.select("li");
                    if(lis != null){
                        for(Element li:lis){
                            if("list-group-item".equals(li.className())){
                                Elements divs = li.select("div");
                                if(divs != null && divs.size() == 2 && "Country Code".equals(divs.get(0).text())){
                                   ipCountry = divs.get(1).text().toUpperCase();
                                }
                            }
                        }
                    }
                }
            }

        }catch (Exception e){
            Log.e(TAG,"getIpCountryError: "+e.getMessage());
        }finally {
            Log.i(TAG,"IP_COUNTRY:"+ipCountry);
            if(ipCountry == null){
                return getIpCountry2();
            }
        }
        return ipCountry;
    }

    /**
     * Second lookup: it returns the td text of the first table row whose th reads "Country (ISO
     * code)", not upper-cased, or null if none is found or the request fails.
     */
    public String getIpCountry2(){
        try {
            Document doc = Jsoup.connect("https://ifconfig.co")
                    .timeout(5000)
                    .get();
            Element body = doc.body();
            if(body != null){
                Elements trs = body.select("tr");
                if(trs != null){
                    for(Element tr:trs){
                        Element th = tr.selectFirst("th");
                        if(th != null && "Country (ISO code)".equals(th.text())){
                            Element td = tr.selectFirst("td");
                            if(td != null){
                                return td.text();
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            Log.e(TAG,"getIpCountryError22: "+e.getMessage());
        }
        return null;
    }

    /**
     * Accepts the first patch that has a non-empty URL and whose base version equals the running
     * firmware string exactly; returns null if none qualifies.
     */
    private IncPatchInfo validateIncPatch(List<IncPatchInfo> infos) {
        String firmwareVersion = getCurrentFirmwareVersion();
        for (IncPatchInfo info : infos) {
            Log.i(TAG, "validateIncPatch , firmwareVersioon : " + firmwareVersion + " incversion : " + info.getLastVersion());
            if (info.getPatchUrl() != null && !info.getPatchUrl().isEmpty()
                    && Objects.equals(firmwareVersion, info.getLastVersion())) {
                return info;
            }
        }
        return null;
    }


    //找到本地数据库中，最近的下载任务（不一定下载完成）
    private DownLoadInfo getLatestDownloadInfo() {
        // Picks the first record, in the DAO's order, whose version is newer than the running
        // firmware; records that fail to parse count as not newer.
        Log.i(TAG, "## getLatestDownloadInfo");
        DownLoadInfoDao downLoadInfoDao = UpdateDB.getInstance(this).getDowLoadInfoDao();
        List<DownLoadInfo> infos = downLoadInfoDao.findLastestDownLoadInfo(getCurrentFirmwareVersion());
        DownLoadInfo latest = null;

        String currentVersion = getCurrentFirmwareVersion();
        Log.i(TAG, "## currentVersion : " + currentVersion);

        for (DownLoadInfo info : infos) {
            boolean need = false;
            try {
                need = needDownload(info.getVersionCode(), currentVersion);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (need) {
                latest = info;
                break;
            }
        }
        Log.i(TAG, "## find out lastest : " + latest);
        // When no newer record exists, the whole table is cleared, so this lookup also removes
        // stale entries.
        if(latest == null){
            downLoadInfoDao.deleteAll();
        }

        return latest;
    }

    /**
     * Always reports ERROR_CODE_FAILURE, whatever the cause: a network error, a bad response, a
     * null URL or a parse error.
     */
    private void sendDetectFailureBroadcast() {
        //发送广播 以显示错误界面
        Intent infoIntent = new Intent(Conts.ACTION_BROADCAST);
        infoIntent.putExtra(COMMAND, COMMAND_ERROR_CODE);
        infoIntent.putExtra("code", SystemUpdateService.ERROR_CODE_FAILURE);
        getApplicationContext().sendBroadcast(infoIntent);
    }

    /**
     * Overwrites OTA/log.txt with the log, then broadcasts its path with serviceVersion and posts
     * the dialog. A write failure is only printed, and the broadcast still goes out.
     */
    private void onReceiveLogInfo(String infoStr) {
        //write to file
        File logFile = new File(getExternalFilesDir("OTA"), "log.txt");
        FileOutputStream outStream = null;
        BufferedOutputStream outBuffer = null;
        try {
            logFile.createNewFile();
            // Opened with append set to false, so each new log replaces the previous one.
            outStream = new FileOutputStream(logFile, false);
            outBuffer = new BufferedOutputStream(outStream);
            // Both branches write every byte of the string; the empty case writes nothing and
            // leaves an empty file.
            if (infoStr.length() == 0) {
                outBuffer.write(infoStr.getBytes());
            } else {
                outBuffer.write(infoStr.getBytes(), 0, infoStr.getBytes().length);
            }
            outBuffer.flush();
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            // The buffer was already flushed above, so closing the underlying stream first loses
            // no data.
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outBuffer != null) {
                try {
                    outBuffer.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        //更新UI 界面，发送广播，告诉device activity
        Intent infoIntent = new Intent(Conts.ACTION_BROADCAST);
        infoIntent.putExtra(COMMAND, COMMAND_UPDATE_REMOTE_LOG);
        infoIntent.putExtra("file", logFile.getAbsolutePath());
        // Sends serviceVersion as it stands when the log arrives: the patch's target version or
        // the full version from the server.
        infoIntent.putExtra("version", serviceVersion);
        getApplicationContext().sendBroadcast(infoIntent);

        //start show the update log
        mMainHandler.post(()-> showOTAUpdateDialog(serviceVersion, FileUtils.getLogFromFile(logFile.getAbsolutePath())));

        Log.i(TAG, "download update log finish !");

        // The notification is posted only when the intent that ran last asked for background mode.
        if (isBackground) {
            //show notification
            startUpdatePackageNotification();
        }
    }


    private void startUpdatePackageNotification() {

        Log.i(TAG, "startUpdatePackageNotification");
        Intent intent = new Intent(this, OtaUpdateActivity.class);

        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls, and
        // FLAG_IMMUTABLE stops other apps from changing it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 4097, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, TAG_NOTIFICATION)
                .setSmallIcon(R.drawable.ota_update)
                .setContentTitle(getString(R.string.update_notification_text))
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        //适配Android 8以上
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        // NotificationChannel needs API 26 or higher. Registering a channel with an existing ID
        // again is allowed, and the fixed ID_NOTIFICATION replaces the earlier ongoing
        // notification instead of stacking a new one.
        NotificationChannel channel = new NotificationChannel(TAG_NOTIFICATION, getString(R.string.update_notification_text), NotificationManager.IMPORTANCE_HIGH);
        notificationManagerCompat.createNotificationChannel(channel);
        notificationManagerCompat.notify(ID_NOTIFICATION, builder.build());
    }
}
