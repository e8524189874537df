/*
 * Applies an A/B OTA payload file, whose path comes in the "file" intent extra, while the device
 * UI stays locked down. onCreate maps the product model, disables the keyguard, status bar
 * expansion and navigation, takes two wake locks, arms a 40-minute timeout and parses the file on
 * a pool thread with UpdateVerifierRunnable. The parse result is posted back to the main thread
 * into handleVerifierResult, which checks validity and the MODEL_NAME property before
 * installUpdate binds FiiOUpdateEngineCallback and calls applyPayload. The callback drives
 * pb_progress, reboots when the update needs it, or finishes with a result code. onDestroy undoes
 * the lockdown, releases the wake locks, drops the timeout and unbinds the engine.
 */
package com.android.fiioupdate.activity;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.StatusBarManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.os.UpdateEngine;
import android.os.UpdateEngineCallback;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.android.fiioupdate.R;
import com.android.fiioupdate.online.room.dao.DownLoadInfoDao;
import com.android.fiioupdate.online.room.db.UpdateDB;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UpgradeActivity extends AppCompatActivity {

    private static final String TAG = "FiiOUpdate";
    private static final String NOTIFICATION_CHANNEL_ID = "update";
    /**
     * Put on the notification's intent to OtaUpdateActivity so that screen knows it was opened to
     * resume an update.
     */
    public static final String EXTRA_RESUME_UPDATE = "resume_update";
    private static final String REBOOT_REASON = "reboot-ab-update";
    private static final int NOTIFICATION_ID = 1;
    private static final int PERCENT_MAX = 100;
    public static final String OTA_FILE = "file";

    public static final int REQUEST_CODE = 153;
    /**
     * Failure and timeout codes are passed to setResult before finish; a successful install sets
     * no result, because the device reboots instead.
     */
    public static final int RESULT_FAILURE_CODE = 154;
    public static final int RESULT_OVER_TIME = 155;

    private static final String EXTRA_UPDATE_FILE = "extra_update_file";

    private NotificationManager mNotificationManager;

    private StatusBarManager mStatusBarManager;
    private KeyguardManager.KeyguardLock mKeyguardLock;
    private KeyguardManager mKeyguardManager;

    private PowerManager mPowerManager;
    private File mUpdateFile;
    private ExecutorService mCachedThreadPool = Executors.newCachedThreadPool();
    /**
     * Decides whether showStatus posts or cancels the notification: set true in
     * showInstallationInProgress and back to false when the payload completes.
     */
    private boolean mInstallationInProgress = false;

    private UpdateEngine mUpdateEngine = new UpdateEngine();
    private final FiiOUpdateEngineCallback mFiiOUpdateEngineCallback = new FiiOUpdateEngineCallback();

    private static final String M11PLUS_MODEL_NAME = "FiiO M11 Plus";
    private static final String M11PLUS_LTD_MODEL_NAME = "FiiO M11 Plus LTD";
    private static final String M17_MODEL_NAME = "FiiO M17";
    private static final String M11S_MODEL_NAME = "FiiO M11S";
    private static final String M15S_MODEL_NAME = "FiiO M15S";
    private static final String R7_MODEL_NAME = "FiiO R7";
    private static final String R9_MODEL_NAME = "FiiO R9";
    private static final String M23_MODEL_NAME = "FiiO M23";
    /**
     * Read once when the activity is constructed; falls back to the M11 Plus name when the
     * property is not set.
     */
    private String modelName = SystemProperties.get("ro.product.model",M11PLUS_MODEL_NAME);
    /**
     * Stays 0 when modelName matches none of the eight names, so handleVerifierResult then takes
     * the exact-string branch.
     */
    private int deviceModel;
    private final static int MODEL_M11PLUS = 1;
    private final static int MODEL_M11PLUS_LTD = 2;
    private final static int MODEL_M17 = 3;
    private final static int MODEL_M11S = 4;
    private final static int MODEL_M15S = 5;
    private final static int MODEL_R7 = 6;
    private final static int MODEL_R9 = 7;
    private final static int MODEL_M23 = 8;
    private ProgressBar pb_progress;
    private PowerManager.WakeLock mWakeLock1;
    private PowerManager.WakeLock mWakeLock2;

    private final Handler mHandler = new Handler();
    /**
     * Timeout path: setResult sits in finally, so RESULT_OVER_TIME reaches the caller even when
     * cancel throws; finish then triggers the cleanup in onDestroy.
     */
    private Runnable mOverTimeRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                mUpdateEngine.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                UpgradeActivity.this.setResult(RESULT_OVER_TIME);
                Log.i(TAG, "setResult : " + RESULT_OVER_TIME);
            }
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = this.getWindow();
        // This make the status bar transparent and contents draw behind it
        // 透明状态栏
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Lays content out behind the system bars and hides navigation in sticky immersive mode;
        // setNavigationHide later replaces this set without the light status bar flag.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // 黑色导航栏
        window.setNavigationBarColor(Color.BLACK);
        // 状态栏隐藏
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //make the background transparent
        window.setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.activity_upgrade);

        // Exact-match lookup of the product model; the LTD name must be tested on its own because
        // it is not equal to the plain M11 Plus name.
        if (Objects.equals(modelName, M11PLUS_MODEL_NAME)) {
            deviceModel = MODEL_M11PLUS;
        } else if (Objects.equals(modelName, M11PLUS_LTD_MODEL_NAME)) {
            deviceModel = MODEL_M11PLUS_LTD;
        } else if (Objects.equals(modelName, M17_MODEL_NAME)) {
            deviceModel = MODEL_M17;
        } else if (Objects.equals(modelName, M11S_MODEL_NAME)) {
            deviceModel = MODEL_M11S;
        } else if (Objects.equals(modelName, M15S_MODEL_NAME)) {
            deviceModel = MODEL_M15S;
        } else if (Objects.equals(modelName, R7_MODEL_NAME)) {
            deviceModel = MODEL_R7;
        } else if (Objects.equals(modelName, R9_MODEL_NAME)) {
            deviceModel = MODEL_R9;
        } else if (Objects.equals(modelName, M23_MODEL_NAME)) {
            deviceModel = MODEL_M23;
        }

        Log.i(TAG, "UpgradeActivity deviceModel : " + deviceModel);

        mStatusBarManager = (StatusBarManager) getSystemService(Context.STATUS_BAR_SERVICE);
        // Only blocks pulling down the status bar for now; disableStatusBarWithout(0) widens this
        // to home, back and recents once the file path is known.
        mStatusBarManager.disable(StatusBarManager.DISABLE_EXPAND);
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        mNotificationManager = getSystemService(NotificationManager.class);
        // The channel must exist before showStatus posts any notification on
        // NOTIFICATION_CHANNEL_ID.
        mNotificationManager.createNotificationChannel(new NotificationChannel(
                NOTIFICATION_CHANNEL_ID, "Updating...",
                NotificationManager.IMPORTANCE_DEFAULT));

        pb_progress = findViewById(R.id.pb_progress);
        String file = getIntent().getStringExtra(OTA_FILE);
        // Without a path there is nothing to install, so the activity closes before any wake lock,
        // timeout or lockdown is set up; onDestroy's null checks cover that case.
        if (file == null) {
            finish();
            return;
        }
        mUpdateFile = new File(file);
        // 40 * 60 * 1000 = 2,400,000 ms, so the update is cancelled if it has not rebooted or
        // finished within 40 minutes.
        mHandler.postDelayed(mOverTimeRunnable,40*60*1000);
        disableKeyguard();
        // The dim wake lock keeps the screen on during the install, and the partial one below
        // keeps the CPU running; both are released in onDestroy.
        mWakeLock1 = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "FiiOUpdate");
        mWakeLock1.acquire();
        mWakeLock2 = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FiiOUpdate");
        mWakeLock2.acquire();

        // Set to "true" for the whole upgrade and reset to "false" in onDestroy.
        SystemProperties.set("sys.fiio.home_disabled", "true");
        // A mask of 0 leaves none of the four flags enabled, so expand, home, back and recents are
        // all disabled.
        disableStatusBarWithout(0);
        setNavigationHide();
        // Parsing reads the OTA file, so it runs off the main thread; the result comes back
        // through mHandler.
        mCachedThreadPool.execute(new UpdateVerifierRunnable(mUpdateFile));
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleanup mirrors onCreate: keyguard, status bar, wake locks, the home property, then the
        // timeout, so mOverTimeRunnable cannot fire after the activity is gone.
        enableKeyguard();
        mStatusBarManager.disable(StatusBarManager.DISABLE_NONE);
        if (mWakeLock1 != null) {
            if (mWakeLock1.isHeld()) {
                mWakeLock1.release();
            }
            mWakeLock1 = null;
        }
        if (mWakeLock2 != null) {
            if (mWakeLock2.isHeld()) {
                mWakeLock2.release();
            }
            mWakeLock2 = null;
        }
        SystemProperties.set("sys.fiio.home_disabled", "false");
        mHandler.removeCallbacks(mOverTimeRunnable);
        mUpdateEngine.unbind();
    }

    /**
     * Its callbacks arrive on the main looper, because showInstallationInProgress binds it with a
     * main-looper Handler, so it may touch pb_progress directly.
     */
    public class FiiOUpdateEngineCallback extends UpdateEngineCallback {
        @Override
        public void onStatusUpdate(int status, float percent) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, String.format("onStatusUpdate %d, Percent %.2f", status, percent));
            }

            // On FiiO JM21 running API 33 the bar is split: downloading fills 0–50 and verifying
            // 50–100, e.g. percent 0.4 gives 20 while downloading and 70 while verifying. Other
            // devices map downloading to 0–100 and ignore verifying.
            String fiioProjectModel = SystemProperties.get("ro.product.model");
            boolean isJM21 = false;
            if(fiioProjectModel.equals("FiiO JM21")){
                isJM21 = true;
            }
            boolean isAndroid13 = false;
            if(Build.VERSION.SDK_INT == 33){
                isAndroid13 = true;
            }

            switch (status) {
                case UpdateEngine.UpdateStatusConstants.DOWNLOADING:
                    if (isJM21 && isAndroid13){
                        pb_progress.setProgress((int)(50 * percent));
                    }else{
                        pb_progress.setProgress((int)(PERCENT_MAX * percent));
                    }
                    break;
                case UpdateEngine.UpdateStatusConstants.VERIFYING:
                    if (isJM21 && isAndroid13){
                        pb_progress.setProgress((int)(50 * percent) + 50);
                    }
                    break;
                // The payload is applied and only a reboot remains; rebootNow removes the file and
                // its records first.
                case UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT:
                    rebootNow();
                    break;
            }
        }

        @Override
        public void onPayloadApplicationComplete(int errorCode) {
            Log.w(TAG, String.format("onPayloadApplicationComplete %d", errorCode));
            // Cleared before showStatus, so the notification is cancelled whatever string is
            // passed, on success and on failure alike.
            mInstallationInProgress = false;
            showStatus(errorCode == 0 ? R.string.install_success : R.string.install_failed);
            if(errorCode != 0){
                setResult(RESULT_FAILURE_CODE);
            }
            finish();
        }
    }

    /**
     * Posts the ongoing notification only while an install is in progress; otherwise the status is
     * ignored and the notification is removed.
     */
    private void showStatus(int status) {
        if (mInstallationInProgress) {
            mNotificationManager.notify(NOTIFICATION_ID, createNotification(this, status));
        } else {
            mNotificationManager.cancel(NOTIFICATION_ID);
        }
    }

    private void showInstallNow(UpdateParser.ParsedUpdate update)  {
        installUpdate(update);
    }

    /**
     * Deletes the OTA file and every download record, so after the reboot the downloaded package
     * is not offered again, then reboots with the A/B update reason.
     */
    private void rebootNow() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Rebooting Now.");
        }
        if(mUpdateFile != null){
            boolean deleteSuccess = mUpdateFile.delete();
            Log.i(TAG, "### delete updata file success : " + deleteSuccess);
            DownLoadInfoDao downLoadInfoDao = UpdateDB.getInstance(this).getDowLoadInfoDao();
            downLoadInfoDao.deleteAll();
            Log.i(TAG, "### deleteAll dao");
        }
        mPowerManager.reboot(REBOOT_REASON);
    }

    /**
     * showInstallationInProgress binds the callback before applyPayload, so status updates for
     * this payload are received from the start.
     */
    private void installUpdate(UpdateParser.ParsedUpdate update) {
        showInstallationInProgress();
        mUpdateEngine.applyPayload(update.mUrl, update.mOffset, update.mSize, update.mProps);
    }

    private void showInstallationInProgress() {
        mInstallationInProgress = true;
        pb_progress.setIndeterminate(false);
        pb_progress.setVisibility(View.VISIBLE);
        pb_progress.setMax(PERCENT_MAX);
        showStatus(R.string.install_in_progress);

        Log.i(TAG, " mUpdateEngine : " + mUpdateEngine);
        mUpdateEngine.bind(mFiiOUpdateEngineCallback, new Handler(this.getMainLooper()));
    }

    private class UpdateVerifierRunnable implements Runnable {

        private final File mFile;

        /**
         * Holds the file to parse; run is meant to be started on mCachedThreadPool.
         */
        public UpdateVerifierRunnable(File file) {
            mFile = file;
        }

        @Override
        public void run() {
            UpdateParser.ParsedUpdate result = null;
            try {
                // An IOException leaves result null, which handleVerifierResult treats as a
                // verification failure.
                result = UpdateParser.parse(UpgradeActivity.this, mFile);
            } catch (IOException e) {
                // The goal is to log and consume, not to crash.
                Log.e(TAG, String.format("For file %s", mFile), e);
            }
            UpdateParser.ParsedUpdate finalResult = result;
            // mHandler was created with the activity on the main thread, so handleVerifierResult
            // runs there and may touch views and the update engine.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleVerifierResult(finalResult);
                }
            });
        }
    }

    /**
     * Three gates in order: a parse result exists, it is valid, and its MODEL_NAME property
     * matches this device; any failure sets RESULT_FAILURE_CODE and finishes.
     */
    private void handleVerifierResult(UpdateParser.ParsedUpdate result) {
        if (result == null) {
            showStatus(R.string.verify_failure);
            setResult(RESULT_FAILURE_CODE);
            finish();
            return;
        }
        if (!result.isValid()) {
            showStatus(R.string.verify_failure);
            Log.e(TAG, String.format("Failed verification %s", result));
            setResult(RESULT_FAILURE_CODE);
            finish();
            return;
        }
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, result.toString());
        }
        // Builds the expected property, e.g. "MODEL_NAME=FiiO R7" when modelName is "FiiO R7".
        StringBuilder modelNameProp = new StringBuilder();
        modelNameProp.append("MODEL_NAME=").append(modelName);
        boolean modelMatch = false;
        for (String tmpProp : result.mProps) {
            Log.e(TAG, "tmpProp:" +tmpProp +" tmpModeName:"+modelNameProp);
            Log.e(TAG, "ota update successfully");
            // Only MODEL_NAME entries count. An M11 Plus device accepts a property containing
            // either M11 Plus name, so "MODEL_NAME=FiiO M11 Plus LTD" passes; every other device
            // needs an exact match, so "MODEL_NAME=FiiO R7 Pro" fails on an R7.
            if (tmpProp.startsWith("MODEL_NAME=")){
                if(deviceModel == MODEL_M11PLUS){
                    if (tmpProp.contains(M11PLUS_MODEL_NAME) || tmpProp.contains(M11PLUS_LTD_MODEL_NAME)){
                        modelMatch = true;
                        break;
                    }
                }else if(Objects.equals(modelNameProp.toString(),tmpProp)){
                    modelMatch = true;
                    break;
                }

            }
        }
        // A payload with no MODEL_NAME property at all also lands in the failure branch.
        if (modelMatch) {
            showInstallNow(result);
        } else {
            showStatus(R.string.verify_failure);
            Log.e(TAG, String.format("Failed verification %s,model error!", result));
            setResult(RESULT_FAILURE_CODE);
            finish();
        }
    }

    /**
     * Ongoing, non-cancelable notification whose tap opens OtaUpdateActivity with
     * EXTRA_RESUME_UPDATE set; the PendingIntent uses request code 0 and is immutable.
     */
    private static Notification createNotification(Context context, int status) {
        Intent resumeUpdate = new Intent();
        resumeUpdate.setComponent(new ComponentName(context, OtaUpdateActivity.class));
        resumeUpdate.putExtra(EXTRA_RESUME_UPDATE, true);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0, resumeUpdate, PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentTitle(context.getString(status))
                .setSmallIcon(R.drawable.ic_system_update_alt_black_48dp)
                .setContentIntent(pendingIntent)
                .setShowWhen(false)
                .setOngoing(true)
                .setAutoCancel(false)
                .build();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Log.i(TAG, "back key on press !!!");
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Does nothing if the keyguard was never disabled, e.g. when onCreate returned early for a
     * missing file.
     */
    private synchronized void enableKeyguard() {
        if (mKeyguardLock != null) {
            Log.i(TAG, "reenableKeyguard");
            mKeyguardLock.reenableKeyguard();
        }
    }

    /**
     * The KeyguardLock is created once and reused, so enableKeyguard re-enables the same lock that
     * disabled the keyguard.
     */
    private synchronized void disableKeyguard() {
        if (mKeyguardLock == null) {
            mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            mKeyguardLock = mKeyguardManager.newKeyguardLock("ModeSelection");
        }
        Log.i(TAG, "disableKeyguard");
        mKeyguardLock.disableKeyguard();
    }

    /**
     * Bits set in mask stay enabled: ~mask & flags clears them from the four-flag set, e.g. mask =
     * DISABLE_BACK leaves the back button usable.
     */
    void disableStatusBarWithout(int mask) {
        int flags = StatusBarManager.DISABLE_EXPAND | StatusBarManager.DISABLE_HOME
                | StatusBarManager.DISABLE_BACK | StatusBarManager.DISABLE_RECENT;
        mStatusBarManager.disable(~mask & flags);
    }

    /**
     * Replaces the whole system UI visibility set, so the light status bar flag applied in
     * onCreate is dropped here.
     */
    private void setNavigationHide() {
        int flag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(flag);
    }
}
