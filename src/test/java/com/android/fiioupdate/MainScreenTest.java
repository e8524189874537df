package com.android.fiioupdate;

import static org.junit.Assert.assertEquals;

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
        Device device = new Device("FiiO M11 Plus", "1.0.0");
        device.wifi(false);
        OtaUpdateActivity activity = Robolectric.buildActivity(OtaUpdateActivity.class).setup().get();

        TabLayout tabs = activity.findViewById(R.id.tl_upgrade);
        assertEquals(2, tabs.getTabCount());
        assertEquals(activity.getString(R.string.online_update), tabTitle(tabs, 0));
        assertEquals(activity.getString(R.string.local_update), tabTitle(tabs, 1));
        assertEquals("Current version: 1.0.0",
                ((TextView) activity.findViewById(R.id.tv_current_version)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_menu).getVisibility());
    }

    private static String tabTitle(TabLayout tabs, int position) {
        return ((TextView) tabs.getTabAt(position).getCustomView().findViewById(R.id.tv_upgrade_tab))
                .getText().toString();
    }
}
