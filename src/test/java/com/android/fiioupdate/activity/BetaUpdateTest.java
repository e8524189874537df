/*
 * Robolectric tests, run under the zh-Hans-CN qualifier, of the beta program. They check that the
 * menu opens BetaUpdateActivity and that its result closes the main screen. They check that
 * joining and leaving flip the SETTINGS_BETA_ENABLE system setting, and that joining also clears
 * download records and the downloaded package. They check that with beta on, an update check reads
 * the beta patch list served by the UpdateServer stub.
 */
package com.android.fiioupdate.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.fiioupdate.Conts;
import com.android.fiioupdate.R;
import com.android.fiioupdate.online.room.bean.DownLoadInfo;
import com.android.fiioupdate.online.room.dao.DownLoadInfoDao;
import com.android.fiioupdate.online.room.db.UpdateDB;
import com.android.fiioupdate.stubs.Device;
import com.android.fiioupdate.stubs.UpdateServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "b+zh+Hans+CN")
public class BetaUpdateTest {
    /**
     * Backing directory for the UpdateServer stub's files, removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theMenuOpensTheBetaScreenAndItsResultClosesTheMainScreen() throws Exception {
        Device device = new Device("FiiO M11 Plus", "1.0.0");
        device.wifi(false);
        OtaUpdateActivity activity = Robolectric.buildActivity(OtaUpdateActivity.class).setup().get();
        View menu = activity.findViewById(R.id.iv_menu);
        // The menu is visible here, under the Chinese configuration, while MainScreenTest sees it
        // hidden.
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem beta = popup.getMenu().findItem(R.id.item_beta_update);
        // Calls the popup's listener directly with the beta item; true means the click was
        // handled.
        assertTrue(shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(beta));

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BetaUpdateActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(BetaUpdateActivity.REQUEST_CODE, started.requestCode);
        // Returning RESULT_CODE for the request makes the main screen finish.
        shadowOf(activity).receiveResult(started.intent, BetaUpdateActivity.RESULT_CODE, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void joiningClearsTheDownloadsAndConfirmsAndLeavingJustCloses() throws Exception {
        Device device = new Device("FiiO M11 Plus", "1.0.0");
        // A download record and a file in the external OTA folder are created first, so the join
        // can be seen removing both.
        DownLoadInfoDao dao = UpdateDB.getInstance(device.app).getDowLoadInfoDao();
        DownLoadInfo record = new DownLoadInfo();
        record.setDownloadUrl("https://m11plus-ltd.vendor-updates.example/M11Plus-LTD-updateCN.zip");
        record.setVersionCode("1.0.1");
        dao.insert(record);
        File update = new File(device.app.getExternalFilesDir("OTA"), "update.zip");
        update.createNewFile();

        BetaUpdateActivity join = Robolectric.buildActivity(BetaUpdateActivity.class).setup().get();
        // The setting starts unset, so this first confirm joins the program and writes 1.
        join.findViewById(R.id.btn_confirm).performClick();
        assertEquals(1, Settings.System.getInt(device.app.getContentResolver(), Conts.SETTINGS_BETA_ENABLE, 0));
        assertNull(dao.checkExist("1.0.1"));
        assertFalse(update.exists());
        assertEquals(BetaUpdateActivity.RESULT_CODE, shadowOf(join).getResultCode());
        // After joining, a confirmation dialog is shown. Its positive button starts the other
        // app's MainActivity and finishes this screen.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the button click posts before checking the started activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.android.aboutfiio.activity.MainActivity",
                shadowOf(join).getNextStartedActivity().getComponent().getClassName());
        assertTrue(join.isFinishing());

        // The setting is now 1, so the same button on a fresh screen leaves the program: it writes
        // 0 and finishes at once.
        BetaUpdateActivity leave = Robolectric.buildActivity(BetaUpdateActivity.class).setup().get();
        leave.findViewById(R.id.btn_confirm).performClick();
        assertEquals(0, Settings.System.getInt(device.app.getContentResolver(), Conts.SETTINGS_BETA_ENABLE, 1));
        assertEquals(BetaUpdateActivity.RESULT_CODE, shadowOf(leave).getResultCode());
        assertTrue(leave.isFinishing());
        // The latest dialog is still the one from joining, so leaving showed no dialog.
        assertTrue(ShadowDialog.getLatestDialog() == confirm);
    }

    @Test
    public void withBetaOnACheckAsksForTheBetaPatchList() throws Exception {
        UpdateServer server = new UpdateServer(folder.getRoot());
        try {
            Device device = new Device("FiiO M11 Plus", "1.0.0");
            // The setting is written before the activity exists, so its first check already uses
            // the beta list.
            Settings.System.putInt(device.app.getContentResolver(), Conts.SETTINGS_BETA_ENABLE, 1);
            String host = "https://m11plus-ltd.vendor-updates.example/";
            // The patch list is key="value" lines ending in #end. LogUrl keeps a %s that the app
            // fills with CN, which is why log_CN.txt is served below.
            server.put(host + "beta/patchCN.txt", ("LastVersion=\"1.0.0\"\nNewVersion=\"1.1.0-beta\"\nPatchUrl=\""
                    + host + "beta/patch.zip\"\nLogUrl=\"" + host + "beta/log_%s.txt\"\n#end\n").getBytes(StandardCharsets.UTF_8));
            server.put(host + "beta/log_CN.txt", "Beta log".getBytes(StandardCharsets.UTF_8));
            OtaUpdateActivity activity = Robolectric.buildActivity(OtaUpdateActivity.class).setup().get();
            TextView log = activity.findViewById(R.id.tv_update_log);
            // idleUntil keeps running queued work for up to 20000 ms until the fetched log text
            // appears.
            assertTrue(device.idleUntil(() -> log.getText().toString().equals("Beta log"), 20_000));
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            server.stop();
        }
    }
}
