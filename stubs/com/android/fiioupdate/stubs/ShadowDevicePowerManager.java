/*
 * Part of the device stand-in: the host's PowerManager shadow records reboot(reason) but not a
 * reboot into safe mode; this one records that too.
 */
package com.android.fiioupdate.stubs;

import android.os.PowerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowPowerManager;

@Implements(PowerManager.class)
public class ShadowDevicePowerManager extends ShadowPowerManager {
    public static int safeModeReboots;

    @Implementation
    protected void rebootSafeMode() {
        safeModeReboots++;
    }

    @Resetter
    public static void resetSafeMode() {
        safeModeReboots = 0;
    }
}
