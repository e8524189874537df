/*
 * On boot completion, records that boot finished, resets the update dialog's never-show setting if
 * the device has been up under two minutes, starts UpdateNetworkService and queues a local-update
 * check on SystemUpdateService. Any other action is only logged.
 */
package com.android.fiioupdate.online.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.android.fiioupdate.online.service.SystemUpdateService;
import com.android.fiioupdate.online.service.UpdateNetworkService;

/**
 * 开机完成后启动联网服务，并派发检查新版本的任务
 */
public class SystemUpdateReceiver extends BroadcastReceiver {
    public static final String SETTINGS_OTA_UPDATE_DIALOG_SHOW = "ota_update_dialog_nevershow";

    /**
     * Static, so it is held per process and starts false again in a new process.
     */
    public static boolean isBootCompleted = false;
    private static final String TAG = "FiiOUpdate";

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Log.i(TAG, "SystemUpdateReceiver receive : " + action);
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            isBootCompleted = true;
            // 判断系统启动时间，启动时间<2min 则更新设置为状态为 0
            if (SystemClock.elapsedRealtime() < 2 * 60 * 1000) {
                Settings.System.putInt(context.getContentResolver(), SETTINGS_OTA_UPDATE_DIALOG_SHOW, 0);
            }
            Intent intentService =
                new Intent(context, UpdateNetworkService.class);
            context.startService(intentService);
            //检查新版本 通知
            Intent checkIntent =
                new Intent(context, SystemUpdateService.class);
            // The command extra tells SystemUpdateService which task to run for this work item.
            checkIntent.putExtra(SystemUpdateService.COMMAND, SystemUpdateService.COMMAND_CHECK_LOCAL_UPDATING);
            SystemUpdateService.enqueueWork(
                context,
                checkIntent);

        }

    }

}
