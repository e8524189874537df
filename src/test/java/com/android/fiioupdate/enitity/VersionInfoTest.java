/*
 * Checks how VersionInfo orders version strings: numeric parts compare as integers, a release
 * outranks a beta, and betas of one base order by the date after "beta", which getBetaDate
 * returns.
 */
package com.android.fiioupdate.enitity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VersionInfoTest {

    @Test
    public void releasesCompareNumberByNumberAndBetasOfOneBaseByTheirDate() {
        assertEquals(1, new VersionInfo("1.10.0").compareTo(new VersionInfo("1.9.0")));
        // The base number decides first, so 9 < 10 makes the 2024 beta older than the 2023 one.
        assertEquals(-1, new VersionInfo("1.9-beta20240101").compareTo(new VersionInfo("1.10-beta20230101")));
        assertEquals(1, new VersionInfo("1.10").compareTo(new VersionInfo("1.9-beta20240101")));
        // Only the sign is asserted, so any positive difference between the two dates passes.
        assertEquals(1, Integer.signum(new VersionInfo("1.2-beta20240301").compareTo(new VersionInfo("1.2-beta20240101"))));
        assertEquals("20240301", new VersionInfo("1.2-beta20240301").getBetaDate());
    }
}
