/*
 * Tests the background side of the online updater: what happens on boot and when Wi-Fi appears,
 * without opening the update screen first. boot sends ACTION_BOOT_COMPLETED to the app. wifiCheck
 * calls every registered ConnectivityManager network callback and waits for the
 * COMMAND_UPDATE_REMOTE_LOG broadcast from SystemUpdateService. The results are read from the
 * update dialog, the notification manager and the "ota_update_dialog_nevershow" system setting.
 * UpdateServer serves the version and log files, and Device fixes the model and the installed
 * version 1.0.0.
 */
package com.android.fiioupdate.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;
import android.widget.TextView;

import com.android.fiioupdate.R;
import com.android.fiioupdate.activity.OtaUpdateActivity;
import com.android.fiioupdate.online.room.bean.DownLoadInfo;
import com.android.fiioupdate.online.room.db.UpdateDB;
import com.android.fiioupdate.online.service.SystemUpdateService;
import com.android.fiioupdate.stubs.Device;
import com.android.fiioupdate.stubs.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The broadcast receivers, system settings, network callbacks and notifications all come from
 * Robolectric shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundCheckTest {
    /**
     * System setting that suppresses the update dialog when it is 1; boot is expected to put it
     * back to 0.
     */
    static final String NEVER_SHOW = "ota_update_dialog_nevershow";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    UpdateServer server;
    Device device;

    @Before
    public void setUp() throws Exception {
        // Files served by the stub are kept under the temporary folder, which the rule deletes
        // after each test.
        server = new UpdateServer(folder.getRoot());
        // The model decides which update host is queried; the serve helper targets the host used
        // for this model.
        device = new Device("FiiO M11 Plus", "1.0.0");
    }

    @After
    public void tearDown() throws Exception {
        // Stopped after each test so one server does not carry over into the next.
        server.stop();
    }

    @Test
    public void bootResetsNeverShowStartsTheNetworkWatchAndAnnouncesADownloadedPackage() throws Exception {
        // Seeds a finished download: the package, its saved log and a database record whose
        // finished size equals its total size (3 of 3 bytes).
        File ota = device.app.getExternalFilesDir("OTA");
        Files.write(new File(ota, "update.zip").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(ota, "log.txt").toPath(), "Saved log".getBytes(StandardCharsets.UTF_8));
        DownLoadInfo info = new DownLoadInfo();
        info.setDownloadUrl("https://m11plus-ltd.vendor-updates.example/M11Plus-LTD-updateEN.zip");
        info.setVersionCode("1.1.0");
        info.setFinishSize(3);
        info.setTotalSize(3);
        UpdateDB.getInstance(device.app).getDowLoadInfoDao().insert(info);
        // Set to 1 first, so the 0 read after boot shows that boot cleared it.
        Settings.System.putInt(device.app.getContentResolver(), NEVER_SHOW, 1);

        boot();
        // The default -1 separates an absent setting from one reset to 0.
        assertEquals(0, Settings.System.getInt(device.app.getContentResolver(), NEVER_SHOW, -1));
        // Boot must leave a network callback registered; wifiCheck later drives exactly these
        // callbacks.
        assertFalse(shadowOf(device.app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
        assertTrue(device.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10_000));
        assertDialog("1.1.0", "Saved log");
        // Boot also broadcasts COMMAND_PACKAGE_EXIST for the package found on disk.
        assertTrue(shadowOf(device.app).getBroadcastIntents().stream().anyMatch(intent ->
                intent.getIntExtra("command", 0) == SystemUpdateService.COMMAND_PACKAGE_EXIST));
        Notification notification = shadowOf(device.app.getSystemService(NotificationManager.class))
                .getNotification(SystemUpdateService.ID_NOTIFICATION);
        assertEquals(device.app.getString(R.string.update_notification_text), shadowOf(notification).getContentTitle());
        // Sending the notification's content intent has to open OtaUpdateActivity.
        notification.contentIntent.send();
        assertEquals(OtaUpdateActivity.class.getName(),
                shadowOf(device.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bootWithoutAPackageShowsNothing() throws Exception {
        // With no package and nothing served, boot neither shows a dialog nor posts a
        // notification.
        boot();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, shadowOf(device.app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void wifiComingUpChecksInTheBackgroundAndTheDialogOffersTheUpdate() throws Exception {
        // Version 1.0.1 is newer than the installed 1.0.0, so the Wi-Fi check reports an update
        // and shows this log.
        serve("versionEN.txt", "1.0.1");
        serve("logEN_US.txt", "Log of 1.0.1");
        boot();
        AlertDialog dialog = wifiCheck();
        assertDialog("1.0.1", "Log of 1.0.1");
        assertNotified();

        // "Update now" closes the dialog and starts OtaUpdateActivity in a new task.
        dialog.findViewById(R.id.btn_update_now).performClick();
        assertFalse(dialog.isShowing());
        Intent main = shadowOf(device.app).getNextStartedActivity();
        assertEquals(OtaUpdateActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        dialog = wifiCheck();
        // "Ignore" only closes the dialog; never-show stays 0, so the next Wi-Fi check shows the
        // dialog again.
        dialog.findViewById(R.id.btn_ignore).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(0, Settings.System.getInt(device.app.getContentResolver(), NEVER_SHOW, 0));

        dialog = wifiCheck();
        // "Never remind" writes 1, after which a Wi-Fi check still runs to the log broadcast but
        // shows no dialog.
        dialog.findViewById(R.id.tv_never_reminders).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, Settings.System.getInt(device.app.getContentResolver(), NEVER_SHOW, 0));
        assertNull(wifiCheck());
    }

    @Test
    public void anS15GetsNoDialog() throws Exception {
        // The S15 is built before boot, so its own host is queried; server.put is used directly
        // because serve always targets the M11 Plus host.
        device = new Device("FiiO S15", "1.0.0");
        server.put("https://s15pack.vendor-updates.example/versionEN.txt", "1.0.1".getBytes(StandardCharsets.UTF_8));
        server.put("https://s15pack.vendor-updates.example/logEN_US.txt", "Log".getBytes(StandardCharsets.UTF_8));
        boot();
        assertNull(wifiCheck());
        // The S15 still gets the update notification; only the dialog is left out.
        assertNotified();
    }

    void boot() throws Exception {
        device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The condition is never true, so this only lets background work run for 300 ms; the false
        // result is ignored.
        device.idleUntil(() -> false, 300);
    }

    /** Wi-Fi becomes available; returns the update dialog once the log has arrived, or null. */
    AlertDialog wifiCheck() throws Exception {
        // Clears earlier dialogs, so a dialog returned here can only come from this check.
        ShadowAlertDialog.reset();
        // Broadcasts sent before this call are counted and skipped below, so an older log
        // broadcast cannot end the wait.
        int broadcasts = shadowOf(device.app).getBroadcastIntents().size();
        for (ConnectivityManager.NetworkCallback callback
                : shadowOf(device.app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            // The network object is a shadow instance with id 1; each registered callback is told
            // that it is available.
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        // Waits up to 20 000 ms for a new COMMAND_UPDATE_REMOTE_LOG broadcast.
        assertTrue(device.idleUntil(() -> shadowOf(device.app).getBroadcastIntents().stream().skip(broadcasts)
                .anyMatch(intent -> intent.getIntExtra("command", 0) == SystemUpdateService.COMMAND_UPDATE_REMOTE_LOG), 20_000));
        // The dialog gets up to 1 000 ms more; the result is ignored so that a missing dialog
        // comes back as null for the caller to assert.
        device.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 1_000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void assertNotified() throws Exception {
        NotificationManager notifications = device.app.getSystemService(NotificationManager.class);
        // Exactly one notification must be posted within 10 000 ms.
        assertTrue(device.idleUntil(() -> shadowOf(notifications).size() == 1, 10_000));
    }

    /**
     * Checks the latest dialog is showing with the given version number and log text.
     */
    void assertDialog(String version, String log) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(version, ((TextView) dialog.findViewById(R.id.tv_find_new_ver_num)).getText().toString());
        assertEquals(log, ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
    }

    void serve(String path, String text) throws Exception {
        // Puts the text at the given path on the M11 Plus update host.
        server.put("https://m11plus-ltd.vendor-updates.example/" + path, text.getBytes(StandardCharsets.UTF_8));
    }
}
