/*
 * End-to-end tests of the online update screen OtaUpdateActivity on a stub M11 Plus at version
 * 1.0.0. UpdateServer answers the version, patch, log and package URLs, and can throttle, stop or
 * ignore Range requests. Each test opens the screen and waits on visible results: the log area, a
 * toast, or the countdown dialog shown after a finished download. Download progress and resume
 * points are checked against the DownLoadInfo records in UpdateDB and against the Range headers
 * the server recorded. The countdown leads to UpgradeActivity with the saved update.zip, unless it
 * is cancelled, dismissed with back, or the screen is destroyed.
 */
package com.android.fiioupdate.online;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.fiioupdate.R;
import com.android.fiioupdate.activity.OtaUpdateActivity;
import com.android.fiioupdate.activity.UpgradeActivity;
import com.android.fiioupdate.online.room.bean.DownLoadInfo;
import com.android.fiioupdate.online.room.dao.DownLoadInfoDao;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class OnlineUpdateTest {
    /**
     * Update host used for the M11 Plus; the version, log and patch paths are built on it.
     */
    static final String HOST = "https://m11plus-ltd.vendor-updates.example/";
    static final String PACKAGE = HOST + "M11Plus-LTD-updateEN.zip";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    UpdateServer server;
    Device device;
    OtaUpdateActivity activity;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test; aDownloadThatFailsPartWayStartsAgainAfterACheck replaces
        // it midway.
        server = new UpdateServer(folder.getRoot());
        device = new Device("FiiO M11 Plus", "1.0.0");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void checkWithAMatchingPatchShowsItsVersionAndLog() throws Exception {
        // Two patch blocks, each ending with #end. Only the second has LastVersion "1.0.0", the
        // installed version, so it is chosen, giving version 1.1.0 and a LogUrl whose %s becomes
        // "US" (log_US.txt).
        serve(HOST + "inc/patchEN.txt", "LastVersion=\"0.9.0\"\nNewVersion=\"1.0.5\"\nPatchUrl=\"" + HOST
                + "inc/old.zip\"\nLogUrl=\"" + HOST + "inc/oldlog_%s.txt\"\n#end\n"
                + "LastVersion=\"1.0.0\"\nNewVersion=\"1.1.0\"\nPatchUrl=\"" + HOST
                + "inc/patch.zip\"\nLogUrl=\"" + HOST + "inc/log_%s.txt\"\n#end\n");
        serve(HOST + "inc/log_US.txt", "Patch log");
        open();
        awaitLog();
        assertEquals("New version: 1.1.0", text(R.id.tv_install_version));
        assertEquals("Patch log", text(R.id.tv_update_log));
        // The shown log is also saved as log.txt in the OTA folder.
        assertEquals("Patch log", read(new File(otaDir(), "log.txt")));
    }

    @Test
    public void checkWithoutAPatchComparesTheVersionFileAndFallsBackToTheEnglishLog() throws Exception {
        // The trailing newline must be ignored, and 1.0.10 counts as newer than 1.0.0.
        serve(HOST + "versionEN.txt", "1.0.10\n");
        // No logEN_US.txt is served, so the log is only found through the English fallback file
        // logEN_EN.txt.
        serve(HOST + "logEN_EN.txt", "English log");
        open();
        awaitLog();
        assertEquals("New version: 1.0.10", text(R.id.tv_install_version));
        assertEquals("English log", text(R.id.tv_update_log));
        // Once an update is found, the check button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.button_check_update).getVisibility());
    }

    @Test
    public void checkWithNothingNewerNothingReachableOrNoNetworkSaysSo() throws Exception {
        // 0.9.9 is older than 1.0.0, so the check ends with the latest-version toast and the
        // button enabled again with its normal label.
        serve(HOST + "versionEN.txt", "0.9.9");
        open();
        Button check = activity.findViewById(R.id.button_check_update);
        awaitToast(R.string.is_lastest_version);
        assertTrue(check.isEnabled());
        assertEquals(activity.getString(R.string.check_update), check.getText().toString());

        // With the version file gone, the check also ends with the latest-version toast rather
        // than a separate error.
        server.file(HOST + "versionEN.txt").delete();
        ShadowToast.reset();
        check.performClick();
        // While a check runs, the button is disabled and shows the checking text.
        assertFalse(check.isEnabled());
        assertEquals(activity.getString(R.string.checking_one), check.getText().toString());
        awaitToast(R.string.is_lastest_version);
        assertTrue(check.isEnabled());

        // A beta of 1.0.1 is still reported as the latest version here.
        serve(HOST + "versionEN.txt", "1.0.1-beta20240301");
        ShadowToast.reset();
        check.performClick();
        awaitToast(R.string.is_lastest_version);

        // Without Wi-Fi the toast appears at once and the button is never disabled.
        device.wifi(false);
        check.performClick();
        assertEquals(activity.getString(R.string.wifi_is_activity), ShadowToast.getTextOfLatestToast());
        assertTrue(check.isEnabled());
    }

    @Test
    public void aCountryLookupAnsweringCnAsksForTheCnFiles() throws Exception {
        // Mock country lookup page whose "Country Code" entry is cn; the CN answer makes the check
        // fetch versionCN.txt and logCN_US.txt.
        serve("https://www.ifconfig.io/index.html", "<main><ul>"
                + "<li class=\"list-group-item\"><div>Country Code</div><div>cn</div></li></ul></main>");
        SSLSocketFactory systemTrust = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The lookup uses HttpsURLConnection, so its default socket factory is switched to one
        // that accepts the mock server.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.sslSocketFactory());
        try {
            serve(HOST + "versionCN.txt", "1.0.1");
            serve(HOST + "logCN_US.txt", "CN log");
            open();
            awaitLog();
            assertEquals("CN log", text(R.id.tv_update_log));
        } finally {
            // Restored in finally so that later tests get the system trust again even if an
            // assertion fails.
            HttpsURLConnection.setDefaultSSLSocketFactory(systemTrust);
        }
    }

    @Test
    public void downloadSavesThePackageAndCountsDownToTheInstall() throws Exception {
        // 300 KiB of seeded random bytes, plus version 1.0.1 and its log.
        byte[] pkg = servePackage(PACKAGE, 300 * 1024);
        ActivityController<OtaUpdateActivity> screen = open();
        awaitLog();
        // button_right starts the download; the countdown dialog appears once it completes.
        activity.findViewById(R.id.button_right).performClick();
        Dialog countdown = awaitCountdown();

        File saved = new File(otaDir(), "update.zip");
        assertArrayEquals(pkg, Files.readAllBytes(saved.toPath()));
        assertEquals("Downloading 100.0%", text(R.id.tv_checking));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.pb_progress)).getProgress());
        // The record is found by the version string 1.0.1, and both its total and finished sizes
        // equal the package length.
        DownLoadInfo record = dao().checkExist("1.0.1");
        assertEquals(pkg.length, record.getTotalSize());
        assertEquals(pkg.length, record.getFinishSize());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_install).getVisibility());

        TextView content = countdown.findViewById(R.id.tv_dialog_content);
        // The text goes from 10 down to 1 as the looper is moved on one second at a time; after
        // the tenth second the dialog closes and the install starts.
        for (int second = 10; second >= 1; second--) {
            assertEquals(activity.getString(R.string.update_10s, second), content.getText().toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertFalse(countdown.isShowing());
        Intent install = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(UpgradeActivity.class.getName(), install.getComponent().getClassName());
        assertEquals(saved.getAbsolutePath(), install.getStringExtra("file"));

        // A later download counts down from 10 again; the back key, or leaving, stops it.
        byte[] image = Arrays.copyOf(pkg, 64 * 1024);
        // Command 9 downloads from this URL, so it is served here with the first 64 KiB of the
        // package.
        server.put("https://files.vendor.example/M11Plus-beta-0608.zip", image);
        Intent testImage = new Intent(activity, SystemUpdateService.class).putExtra("command", 9);
        SystemUpdateService.enqueueWork(activity, testImage);
        countdown = awaitCountdown();
        // The new download overwrites the same update.zip.
        assertArrayEquals(image, Files.readAllBytes(saved.toPath()));
        assertEquals(activity.getString(R.string.update_10s, 10),
                ((TextView) countdown.findViewById(R.id.tv_dialog_content)).getText().toString());
        // Back dismisses the countdown; 12 s is more than the 10 s countdown, so a timer still
        // running would have started an install.
        countdown.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // A second countdown is stopped when the screen is paused, stopped and destroyed.
        SystemUpdateService.enqueueWork(activity, testImage);
        awaitCountdown();
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void pauseAndResumeContinueFromTheRecordedSizeAndCancelStopsTheCountdown() throws Exception {
        // 512 KiB, throttled by downloadPartWay, so the download can be interrupted between 30 %
        // and the end.
        byte[] pkg = servePackage(PACKAGE, 512 * 1024);
        Button right = downloadPartWay();
        // The second click pauses the download, and the button shows the download_ok label.
        right.performClick();
        assertTrue(device.idleUntil(() -> right.getText().toString()
                .equals(activity.getString(R.string.download_ok)), 10_000));
        // The finished size saved at pause has to lie strictly between 0 and the package length.
        long recorded = dao().checkExist("1.0.1").getFinishSize();
        assertTrue(recorded > 0 && recorded < pkg.length);

        right.performClick();
        Dialog countdown = awaitCountdown();
        assertArrayEquals(pkg, Files.readAllBytes(new File(otaDir(), "update.zip").toPath()));
        // Resuming has to ask for the bytes from the recorded size onward; rangeRequested uses up
        // the requests it reads.
        assertTrue(rangeRequested("bytes=" + recorded + "-"));

        // button_dialog cancels the countdown, so no install follows even after 12 s.
        countdown.findViewById(R.id.button_dialog).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertFalse(countdown.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void aDownloadThatFailsPartWayStartsAgainAfterACheck() throws Exception {
        byte[] pkg = servePackage(PACKAGE, 512 * 1024);
        Button right = downloadPartWay();
        // Stopping the server halts the download; the failure shows the update_failed toast and an
        // alert whose negative button is pressed.
        server.stop();
        awaitToast(R.string.update_failed);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        server = new UpdateServer(folder.getRoot());
        // The replacement server has ignoreRange set, and the saved file must still equal the
        // whole package byte for byte.
        server.ignoreRange = true;
        activity.findViewById(R.id.button_check_update).performClick();
        awaitLog();
        right.performClick();
        awaitCountdown();
        assertArrayEquals(pkg, Files.readAllBytes(new File(otaDir(), "update.zip").toPath()));
    }

    @Test
    public void aFailedDownloadOffersToDeleteThePackage() throws Exception {
        // The version and log are served but not the package, so the download fails.
        serve(HOST + "versionEN.txt", "1.0.1");
        serve(HOST + "logEN_US.txt", "Log");
        open();
        awaitLog();
        activity.findViewById(R.id.button_right).performClick();
        awaitToast(R.string.update_failed);
        AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
        // The failure asks whether to delete the package; the positive button empties the OTA
        // folder.
        assertEquals(activity.getString(R.string.ask_delete_package), shadowOf(delete).getMessage().toString());
        delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, otaDir().listFiles().length);
    }

    @Test
    public void leavingPausesTheDownloadAndAnUnfinishedOneResumesLater() throws Exception {
        byte[] pkg = servePackage(PACKAGE, 512 * 1024);
        // 2048 bytes per 10 ms slows the download enough to leave it at about 25 %.
        server.bytesPer10ms = 2048;
        ActivityController<OtaUpdateActivity> first = open();
        awaitLog();
        activity.findViewById(R.id.button_right).performClick();
        ProgressBar progress = activity.findViewById(R.id.pb_progress);
        assertTrue(device.idleUntil(() -> progress.getProgress() >= 25, 20_000));
        // button_left closes the screen, and the download record must then reach state 4 with a
        // part-way size.
        activity.findViewById(R.id.button_left).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(device.idleUntil(() -> dao().checkExist("1.0.1").getDownloadState() == 4, 10_000));
        long recorded = dao().checkExist("1.0.1").getFinishSize();
        first.pause().stop().destroy();

        // A new screen shows 1.0.1 without an install button, and the next download resumes from
        // the recorded size.
        open();
        awaitLog();
        assertEquals("New version: 1.0.1", text(R.id.tv_install_version));
        assertEquals(View.GONE, activity.findViewById(R.id.button_install).getVisibility());
        activity.findViewById(R.id.button_right).performClick();
        assertTrue(device.idleUntil(() -> rangeRequested("bytes=" + recorded + "-"), 10_000));
        ProgressBar resumed = activity.findViewById(R.id.pb_progress);
        assertTrue(device.idleUntil(() -> resumed.getProgress() > 0, 10_000));
        // Back also closes the screen and leaves the record in state 4 with fewer bytes than the
        // package.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(device.idleUntil(() -> dao().checkExist("1.0.1").getDownloadState() == 4, 10_000));
        assertTrue(dao().checkExist("1.0.1").getFinishSize() < pkg.length);
    }

    @Test
    public void aFinishedPackageShowsItsLogAndTheInstallButton() throws Exception {
        // Seeds a finished package: the files on disk and a record in state 2 with 3 of 3 bytes
        // and version 1.2.0.
        File ota = otaDir();
        ota.mkdirs();
        Files.write(new File(ota, "update.zip").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(ota, "log.txt").toPath(), "Saved log".getBytes(StandardCharsets.UTF_8));
        DownLoadInfo info = new DownLoadInfo();
        info.setDownloadUrl(PACKAGE);
        info.setSavapath(new File(ota, "update.zip").getAbsolutePath());
        info.setVersionCode("1.2.0");
        info.setDownloadState(2);
        info.setFinishSize(3);
        info.setTotalSize(3);
        dao().insert(info);
        // Nothing is served here, so the version, log and install button can only come from the
        // stored record and log.txt.
        open();
        assertTrue(device.idleUntil(() -> activity.findViewById(R.id.button_install).getVisibility() == View.VISIBLE, 10_000));
        assertEquals("New version: 1.2.0", text(R.id.tv_install_version));
        assertEquals("Saved log", text(R.id.tv_update_log));
    }

    @Test
    public void commandsFiveAndNineFetchTheLogAgainAndDownloadTheTestImage() throws Exception {
        byte[] image = servePackage("https://files.vendor.example/M11Plus-beta-0608.zip", 64 * 1024);
        serve(HOST + "logEN_US.txt", "Log again");
        // Wi-Fi is off while the screen opens, so no check runs until command 5 is enqueued.
        device.wifi(false);
        open();
        device.wifi(true);
        // Command 5 fetches the log again and shows it in the content area.
        SystemUpdateService.enqueueWork(activity, new Intent(activity, SystemUpdateService.class).putExtra("command", 5));
        awaitLog();
        assertEquals("Log again", text(R.id.tv_update_log));

        SystemUpdateService.enqueueWork(activity, new Intent(activity, SystemUpdateService.class).putExtra("command", 9));
        awaitCountdown();
        assertArrayEquals(image, Files.readAllBytes(new File(otaDir(), "update.zip").toPath()));
        // The test image's record is stored under the version "beta".
        assertEquals(image.length, dao().checkExist("beta").getFinishSize());
    }

    /** Opens the screen with the package served slowly and downloads until 30 % is in. */
    Button downloadPartWay() throws Exception {
        // 4096 bytes per 10 ms keeps the download slow enough to stop it after 30 %.
        server.bytesPer10ms = 4096;
        open();
        awaitLog();
        Button right = activity.findViewById(R.id.button_right);
        right.performClick();
        ProgressBar progress = activity.findViewById(R.id.pb_progress);
        assertTrue(device.idleUntil(() -> progress.getProgress() >= 30, 20_000));
        return right;
    }

    /**
     * Building with setup() runs the lifecycle up to resume; the activity field is replaced so
     * that later lookups read this screen.
     */
    ActivityController<OtaUpdateActivity> open() {
        ActivityController<OtaUpdateActivity> controller = Robolectric.buildActivity(OtaUpdateActivity.class).setup();
        activity = controller.get();
        return controller;
    }

    void serve(String url, String text) throws Exception {
        server.put(url, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Serves the version file, its log and a package of random bytes at url. */
    byte[] servePackage(String url, int size) throws Exception {
        serve(HOST + "versionEN.txt", "1.0.1");
        serve(HOST + "logEN_US.txt", "Log of 1.0.1");
        byte[] bytes = new byte[size];
        // Random is seeded with size, so the package bytes are the same on every run.
        new Random(size).nextBytes(bytes);
        server.put(url, bytes);
        return bytes;
    }

    /**
     * The log area becomes visible when a check has found a version and loaded its log.
     */
    void awaitLog() throws Exception {
        View content = activity.findViewById(R.id.ll_content);
        assertTrue(device.idleUntil(() -> content.getVisibility() == View.VISIBLE, 20_000));
    }

    void awaitToast(int text) throws Exception {
        // Passes once the latest toast text equals the given string resource, within 20 000 ms.
        assertTrue(device.idleUntil(() -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()), 20_000));
    }

    Dialog awaitCountdown() throws Exception {
        BooleanSupplier shown = () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only the countdown dialog contains button_dialog, which keeps alert dialogs from
            // matching.
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.button_dialog) != null;
        };
        assertTrue(device.idleUntil(shown, 30_000));
        return ShadowDialog.getLatestDialog();
    }

    boolean rangeRequested(String range) {
        try {
            RecordedRequest request;
            // A zero timeout makes takeRequest return null as soon as no request is queued;
            // requests read here are used up, so a later call only sees newer ones.
            while ((request = server.server.takeRequest(0, java.util.concurrent.TimeUnit.SECONDS)) != null) {
                if (range.equals(request.getHeader("Range"))) {
                    return true;
                }
            }
        } catch (InterruptedException e) {
            // Keeps the interrupt status set for the caller.
            Thread.currentThread().interrupt();
        }
        return false;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The folder where the package and log.txt are saved.
     */
    File otaDir() {
        return device.app.getExternalFilesDir("OTA");
    }

    /**
     * DAO of the app's update database, used to read and seed download records.
     */
    DownLoadInfoDao dao() {
        return UpdateDB.getInstance(device.app).getDowLoadInfoDao();
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
