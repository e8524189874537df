/*
 * Stand-in for the device the app runs on, under Robolectric: it sets the facts the app reads
 * (model and version properties, Wi-Fi, battery, storage and its free space, the permissions a
 * system app holds) and, as the system would, hands the intents given to startService and
 * bindService to the real services, one instance of each kept for the run.
 */
package com.android.fiioupdate.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import com.android.fiioupdate.Conts;
import com.android.fiioupdate.online.room.db.UpdateDB;
import com.android.fiioupdate.online.service.DownloadService;
import com.android.fiioupdate.online.service.SystemUpdateService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class Device {
    public static final String PRIMARY_STORAGE = "/storage/emulated/0";

    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    /**
     * Boots a device of this model at this firmware version: Wi-Fi connected, battery at 80 %,
     * 4 GiB free on the primary storage.
     */
    public Device(String model, String version) throws IOException {
        SystemProperties.set("ro.product.model", model);
        SystemProperties.set("ro.product.version", version);
        // A new process: the app's statics hold what they hold when its classes first load.
        ReflectionHelpers.setStaticField(Conts.class, "sModelName", model);
        ReflectionHelpers.setStaticField(Conts.class, "IP_COUNTRY", null);
        ReflectionHelpers.setStaticField(UpdateDB.class, "mInstance", null);
        ReflectionHelpers.setStaticField(SystemUpdateService.class, "serviceVersion", "");
        ReflectionHelpers.setStaticField(SystemUpdateService.class, "sIncPatch", null);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.REBOOT, Manifest.permission.INTERACT_ACROSS_USERS);
        wifi(true);
        battery(80, false);
        File primary = new File(PRIMARY_STORAGE);
        primary.mkdirs();
        File sdcard = new File("/sdcard");
        if (!sdcard.exists() && !Files.isSymbolicLink(sdcard.toPath())) {
            Files.createSymbolicLink(sdcard.toPath(), primary.toPath());
        }
        freeSpace(4096);
        addVolume(primary, true);
        Service download = service(DownloadService.class.getName());
        // onBind gets null here, where Android passes the binding intent.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadService.class), download.onBind(null));
    }

    public void wifi(boolean connected) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    public void battery(int capacity, boolean plugged) {
        shadowOf(app.getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, capacity);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(
                BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0));
    }

    /** Free space on the primary storage, in MiB. */
    public void freeSpace(int mib) {
        int blocks = mib * (1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(PRIMARY_STORAGE, blocks * 2, blocks, blocks);
    }

    /** A mounted storage volume at dir. */
    public void addVolume(File dir, boolean primary) {
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder(dir.getName(), dir, dir.getName(), UserHandle.of(0),
                        Environment.MEDIA_MOUNTED).setIsPrimary(primary).setIsEmulated(primary).build());
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(String className) {
        return (T) services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    /**
     * Hands every intent given to startService so far to its service. The host lists the intents
     * given to bindService there too; those (to the bound DownloadService, without extras) are
     * only bound, as the system does.
     */
    public void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            boolean bindOnly = intent.getExtras() == null
                    && DownloadService.class.getName().equals(intent.getComponent().getClassName());
            if (!bindOnly) {
                // Here startId counts across all services, while Android numbers start requests
                // for each service on its own.
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /** Runs the main looper and delivers started services until done holds or millis pass. */
    public boolean idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Services are started only when this loop delivers them, never as soon as the app
            // asks. Stopped services are never destroyed, unlike on a device.
            shadowOf(Looper.getMainLooper()).idle();
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }
}
