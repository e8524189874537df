/*
 * Static device-readiness checks. One decides whether the battery state is acceptable, and the
 * other whether primary shared storage has at least 2048 MiB free.
 */
package com.android.fiioupdate.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;

import java.io.File;

public class GlobalHandlerFunctions {

    private static final String TAG = "GlobalHandlerFunctions";
    private static final String ExternIsCharging = "extern.charge.connect";

    /**
     * Returns true if the override resource is set. Otherwise it is true if capacity is at least
     * 30%, the device is plugged in, or the system setting read below equals 1. For example, 25%
     * on battery with the setting absent gives false.
     */
    public static boolean isBatteryStatusOk(Context context) {
        // framework boolean resource; when set, the battery check is skipped
        if (context.getResources().getBoolean(17891685))
            return true;

        boolean ret = false;

        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        int battery_cap = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        boolean charging = isCharging(context);

        int Externcharging = Settings.System.getInt(context.getContentResolver(), ExternIsCharging, 0);


        Log.i(TAG, "current battery capacity: " + battery_cap + ", charging status: " + charging + ", extern charging status: " + Externcharging);

        if (battery_cap >= 30 || charging || Externcharging == 1) {
            ret = true;
        }
        return ret;
    }

    public static boolean isCharging(Context context) {
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // A null receiver returns the last sticky battery intent. EXTRA_PLUGGED is 0 on battery,
        // and a missing extra gives -1, which also counts as charging.
        boolean isCharging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) != 0;
        Log.d(TAG, "isCharging = " + isCharging);
        return isCharging;
    }

    public static boolean isSdcardStatusOk() {
        boolean ret = false;

        File path = new File("/storage/emulated/0");
        if (!path.exists()) {
            Log.i(TAG, "sdcard is not exists !!!");
            return ret;
        }

        StatFs sf = new StatFs(path.getPath());
        long blockSize = sf.getBlockSize();
        long freeBlocks = sf.getAvailableBlocks();
        // Free bytes are converted to MiB; for example, 4096-byte blocks with 524288 available
        // gives 2048, exactly the threshold below.
        int freeSize = (int)(freeBlocks * blockSize / 1024 / 1024);
        Log.i(TAG, "blockSize: " + blockSize + ", freeBlocks: " + freeBlocks + ", freeSize: " + freeSize + "M");

        if (freeSize >= 2048) {
            ret = true;
        }
        return ret;
    }
}
