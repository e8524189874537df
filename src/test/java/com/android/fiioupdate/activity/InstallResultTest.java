/*
 * Robolectric tests of how OtaUpdateActivity reacts to the result codes UpgradeActivity returns.
 * finishInstall picks a package path, captures the UpgradeActivity started for a result, hands the
 * given code back, runs the main looper and returns the dialog that then shows. A failure gives a
 * toast, removes download records, hides the install button and asks whether to delete the
 * package. A timeout offers a safe-mode reboot, which the ShadowDevicePowerManager stub counts.
 */
package com.android.fiioupdate.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.fiioupdate.R;
import com.android.fiioupdate.online.room.bean.DownLoadInfo;
import com.android.fiioupdate.online.room.dao.DownLoadInfoDao;
import com.android.fiioupdate.online.room.db.UpdateDB;
import com.android.fiioupdate.online.service.DownloadService;
import com.android.fiioupdate.stubs.Device;
import com.android.fiioupdate.stubs.ShadowDevicePowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InstallResultTest {

    @Test
    public void aFailedInstallClearsTheRecordsAndOffersToDeleteThePackage() throws Exception {
        Device device = new Device("FiiO M17", "1.0.0");
        device.wifi(false);
        // The record is inserted before the activity starts, so the failure path can be seen
        // removing it.
        DownLoadInfoDao dao = UpdateDB.getInstance(device.app).getDowLoadInfoDao();
        DownLoadInfo record = new DownLoadInfo();
        record.setDownloadUrl("https://m17pack.vendor-updates.example/M17-updateEN.zip");
        record.setVersionCode("1.0.1");
        dao.insert(record);
        OtaUpdateActivity activity = Robolectric.buildActivity(OtaUpdateActivity.class).setup().get();

        finishInstall(activity, UpgradeActivity.RESULT_FAILURE_CODE);
        assertEquals(activity.getString(R.string.IFIA_title), ShadowToast.getTextOfLatestToast());
        assertNull(dao.checkExist("1.0.1"));
        // A resume for the cleared record finds nothing to resume.
        device.app.startService(new Intent(device.app, DownloadService.class).putExtra("command", 4).putExtra("version", "1.0.1"));
        // deliverStartedServices runs the queued service start, so its handling is done before the
        // views are checked.
        device.deliverStartedServices();
        assertEquals(View.GONE, activity.findViewById(R.id.button_install).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_confirm_update).getVisibility());
        assertEquals(activity.getString(R.string.ask_delete_package),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aTimedOutInstallOffersASafeModeReboot() throws Exception {
        Device device = new Device("FiiO M17", "1.0.0");
        device.wifi(false);
        OtaUpdateActivity activity = Robolectric.buildActivity(OtaUpdateActivity.class).setup().get();

        Dialog dialog = finishInstall(activity, UpgradeActivity.RESULT_OVER_TIME);
        assertEquals(activity.getString(R.string.notify_over_time),
                ((TextView) dialog.findViewById(R.id.tv_dialog_content)).getText().toString());
        // The confirm button triggers exactly one safe-mode reboot and dismisses the dialog.
        dialog.findViewById(R.id.button_dialog).performClick();
        assertEquals(1, ShadowDevicePowerManager.safeModeReboots);
        assertFalse(dialog.isShowing());

        // A second timeout shows a fresh dialog. Cancelling it leaves the count at 1, which shows
        // that cancel does not reboot.
        Dialog again = finishInstall(activity, UpgradeActivity.RESULT_OVER_TIME);
        again.findViewById(R.id.button_cancel).performClick();
        assertFalse(again.isShowing());
        assertEquals(1, ShadowDevicePowerManager.safeModeReboots);
    }

    /** Starts the install screen as the app does and hands its result back; returns the latest dialog. */
    static Dialog finishInstall(OtaUpdateActivity activity, int result) {
        // The path need not exist: the activity only passes it on to the UpgradeActivity it
        // starts.
        activity.onChoseOtaFile("/storage/emulated/0/update.zip");
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(UpgradeActivity.class.getName(), started.getComponent().getClassName());
        shadowOf(activity).receiveResult(started, result, null);
        // The result handler shows its dialog through posted work, so the looper is run before the
        // latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }
}
