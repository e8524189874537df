/*
 * Robolectric tests of the main OtaUpdateActivity screen. A Device stub fixes the model and
 * current version and turns Wi-Fi off before the activity is built. The first test checks the two
 * tabs, the version text and the hidden menu. The second checks that a storage-permission grant
 * keeps both tabs and that an install result hides the install button.
 */
package com.android.fiioupdate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.fiioupdate.activity.OtaUpdateActivity;
import com.android.fiioupdate.stubs.Device;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void opensWithBothTabsAndTheCurrentVersion() throws Exception {
        // The device must be set up before the activity is built, because the version text
        // asserted below is filled in at creation.
        Device device = new Device("FiiO M11 Plus", "1.0.0");
        device.wifi(false);
        OtaUpdateActivity activity = Robolectric.buildActivity(OtaUpdateActivity.class).setup().get();

        TabLayout tabs = activity.findViewById(R.id.tl_upgrade);
        assertEquals(2, tabs.getTabCount());
        assertEquals(activity.getString(R.string.online_update), tabTitle(tabs, 0));
        assertEquals(activity.getString(R.string.local_update), tabTitle(tabs, 1));
        assertEquals("Current version: 1.0.0",
                ((TextView) activity.findViewById(R.id.tv_current_version)).getText().toString());
        // Under this test's default configuration the menu is hidden; BetaUpdateTest, running
        // under zh-Hans-CN, sees it visible.
        assertEquals(View.GONE, activity.findViewById(R.id.iv_menu).getVisibility());
    }

    @Test
    public void aPermissionGrantKeepsTheTwoTabsAndTheFragmentsTheResultsReach() throws Exception {
        new Device("FiiO M11 Plus", "1.0.0").wifi(false);
        OtaUpdateActivity activity = Robolectric.buildActivity(OtaUpdateActivity.class).setup().get();
        // Calls the permission callback directly with request code 3 and a granted
        // READ_EXTERNAL_STORAGE.
        activity.onRequestPermissionsResult(3, new String[]{"android.permission.READ_EXTERNAL_STORAGE"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs the work posted by the permission result before counting the tabs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tl_upgrade)).getTabCount());

        activity.onChoseOtaFile("/sdcard/update.zip");
        // Hands result code 154 back for the activity that onChoseOtaFile started.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), 154, null);
        assertEquals(View.GONE, activity.findViewById(R.id.button_install).getVisibility());
    }

    private static String tabTitle(TabLayout tabs, int position) {
        // Tab titles live in each tab's custom view, so the text is read from tv_upgrade_tab
        // rather than from the tab itself.
        return ((TextView) tabs.getTabAt(position).getCustomView().findViewById(R.id.tv_upgrade_tab))
                .getText().toString();
    }
}
