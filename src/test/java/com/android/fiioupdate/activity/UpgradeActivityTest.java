/*
 * Robolectric tests of UpgradeActivity applying a package through UpdateEngine. ShadowUpdateEngine
 * stands in for the engine: it keeps the bound instance and its apply arguments in static fields
 * and lets tests deliver status and completion callbacks. install starts the activity with the
 * OTA_FILE extra and runs queued work until the activity finishes or an apply with a URL is
 * recorded. The tests cover a full apply ending in a reboot and cleanup, the model check, bad or
 * missing input, and the back key with the forty-minute timeout.
 */
package com.android.fiioupdate.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.os.UpdateEngine;
import android.view.KeyEvent;
import android.widget.ProgressBar;

import com.android.fiioupdate.R;
import com.android.fiioupdate.online.room.bean.DownLoadInfo;
import com.android.fiioupdate.online.room.dao.DownLoadInfoDao;
import com.android.fiioupdate.online.room.db.UpdateDB;
import com.android.fiioupdate.stubs.Device;
import com.android.fiioupdate.stubs.ShadowUpdateEngine;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * A fresh device is built in setUp for each test.
     */
    Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device("FiiO M17", "1.0.0");
        // bound is static and outlives a test, so it is cleared here; otherwise a null check would
        // see the previous test's engine.
        ShadowUpdateEngine.bound = null;
    }

    @Test
    public void aMatchingPackageIsAppliedAndTheDeviceRebootsWhenItIsUpdated() throws Exception {
        // The package sits in the external OTA folder and a download record is inserted, so the
        // cleanup after a successful update can be observed.
        File pkg = UpdateParserTest.zip(new File(device.app.getExternalFilesDir("OTA"), "update.zip"),
                true, true, true, "MODEL_NAME=FiiO M17\n");
        DownLoadInfo record = new DownLoadInfo();
        record.setDownloadUrl("https://m17pack.vendor-updates.example/M17-updateEN.zip");
        record.setVersionCode("1.0.1");
        dao().insert(record);
        // The same file is parsed independently, so the engine's arguments can be compared field
        // by field.
        UpdateParser.ParsedUpdate parsed = UpdateParser.parse(null, pkg);
        UpgradeActivity activity = install(pkg);

        ShadowUpdateEngine engine = ShadowUpdateEngine.bound;
        assertEquals(parsed.mUrl, engine.url);
        assertEquals(parsed.mOffset, engine.offset);
        assertEquals(parsed.mSize, engine.size);
        assertArrayEquals(parsed.mProps, engine.properties);

        engine.deliverStatus(UpdateEngine.UpdateStatusConstants.DOWNLOADING, 0.5f);
        shadowOf(Looper.getMainLooper()).idle();
        // A status progress of 0.5f is shown as 50 on the progress bar.
        assertEquals(50, ((ProgressBar) activity.findViewById(R.id.pb_progress)).getProgress());

        engine.deliverStatus(UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT, 1f);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the engine reports UPDATED_NEED_REBOOT, the package file and its record are gone
        // and the latest reboot reason is reboot-ab-update.
        assertFalse(pkg.exists());
        assertNull(dao().checkExist("1.0.1"));
        List<String> reasons = shadowOf(device.app.getSystemService(PowerManager.class)).getRebootReasons();
        assertEquals("reboot-ab-update", reasons.get(reasons.size() - 1));

        // A completion with code 7 arriving after that still finishes the activity, with
        // RESULT_FAILURE_CODE.
        engine.deliverCompletion(7);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(UpgradeActivity.RESULT_FAILURE_CODE, shadowOf(activity).getResultCode());
    }

    @Test
    public void thePackageMustBeForThisModel() throws Exception {
        // Each row gives the device model, the package's MODEL_NAME line and the expected outcome.
        // An M11 Plus accepts a package marked M11 Plus LTD, but an M11 Plus LTD refuses one
        // marked plain M11 Plus.
        String[][] cases = {
                {"FiiO M17", "MODEL_NAME=FiiO M15S", "refused"},
                {"FiiO M11 Plus", "MODEL_NAME=FiiO M11 Plus LTD", "applied"},
                {"FiiO M11 Plus", "MODEL_NAME=FiiO M11 Plus", "applied"},
                {"FiiO M11 Plus LTD", "MODEL_NAME=FiiO M11 Plus", "refused"},
                {"FiiO M11 Plus LTD", "MODEL_NAME=FiiO M11 Plus LTD", "applied"},
        };
        for (String[] c : cases) {
            // Setting ro.product.model directly overrides the model the Device stub set, for this
            // case only.
            SystemProperties.set("ro.product.model", c[0]);
            // Cleared so each case is judged only by its own apply call.
            ShadowUpdateEngine.bound = null;
            UpgradeActivity activity = install(UpdateParserTest.zip(folder.newFile(), true, true, true, c[1] + "\n"));
            // A case counts as applied only when the engine was bound and received a URL.
            String outcome = ShadowUpdateEngine.bound != null && ShadowUpdateEngine.bound.url != null ? "applied" : "refused";
            assertEquals(c[0] + " / " + c[1], c[2], outcome);
            if (outcome.equals("refused")) {
                assertEquals(UpgradeActivity.RESULT_FAILURE_CODE, shadowOf(activity).getResultCode());
            }
        }
    }

    @Test
    public void anUnreadablePackageFailsAndNoFileJustFinishes() throws Exception {
        File notAZip = folder.newFile();
        Files.write(notAZip.toPath(), new byte[]{1, 2, 3});
        // A file that is not a zip ends with RESULT_FAILURE_CODE and never binds the engine.
        UpgradeActivity failed = install(notAZip);
        assertTrue(failed.isFinishing());
        assertEquals(UpgradeActivity.RESULT_FAILURE_CODE, shadowOf(failed).getResultCode());
        assertNull(ShadowUpdateEngine.bound);

        // Without the OTA_FILE extra the activity finishes with RESULT_CANCELED instead of a
        // failure.
        UpgradeActivity nothing = install(null);
        assertTrue(nothing.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(nothing).getResultCode());
    }

    @Test
    public void backStaysAndAfterFortyMinutesTheEngineIsCancelled() throws Exception {
        UpgradeActivity activity = install(UpdateParserTest.zip(folder.newFile(), true, true, true, "MODEL_NAME=FiiO M17\n"));
        // onKeyDown returns true for back, consuming it, and the activity keeps running.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());

        // After 39 minutes the engine is not yet cancelled. One more minute reaches 40, which
        // cancels it and finishes with RESULT_OVER_TIME.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(39));
        assertFalse(ShadowUpdateEngine.bound.cancelled);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(ShadowUpdateEngine.bound.cancelled);
        assertTrue(activity.isFinishing());
        assertEquals(UpgradeActivity.RESULT_OVER_TIME, shadowOf(activity).getResultCode());
    }

    UpgradeActivity install(File pkg) throws Exception {
        Intent intent = new Intent(device.app, UpgradeActivity.class);
        if (pkg != null) {
            intent.putExtra(UpgradeActivity.OTA_FILE, pkg.getAbsolutePath());
        }
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class, intent).setup().get();
        // idleUntil runs queued work for up to 10000 ms until the activity either finishes or
        // reaches the engine, since parsing and binding run asynchronously.
        assertTrue(device.idleUntil(() -> activity.isFinishing()
                || (ShadowUpdateEngine.bound != null && ShadowUpdateEngine.bound.url != null), 10_000));
        return activity;
    }

    DownLoadInfoDao dao() {
        return UpdateDB.getInstance(device.app).getDowLoadInfoDao();
    }
}
