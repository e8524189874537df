/*
 * Robolectric tests of the URL getters in Conts and of its beta flag. model writes the private
 * static sModelName by reflection to pick a device model, then each assertion checks which URL
 * constant a getter returns for a country code, the beta flag and the default locale. The tests
 * change the JVM default locale, which all tests share, so restoreLocale puts it back to US after
 * each test.
 */
package com.android.fiioupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ContsTest {

    @After
    public void restoreLocale() {
        // Without this, a zh-Hans-CN default set by one test would change which URLs later tests
        // see.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void urlsFollowTheModelTheCountryAndTheBetaSetting() {
        // Writing the field directly decides the model without going through how Conts normally
        // fills it.
        model("FiiO M17");
        assertEquals(Conts.URL_M17_UPDATE_VERSION_CN, Conts.getUpdateVersionUrl("CN"));
        assertEquals(Conts.URL_M17_UPDATE_VERSION_EN, Conts.getUpdateVersionUrl("DE"));
        assertEquals(Conts.URL_BETA_M17_INC_PATCH_CN, Conts.getIncPatchUrl(true, "CN"));
        assertEquals(Conts.URL_M17_UPDATE_PACKAGE_CN, Conts.getUpdatePackageUrl());
        assertEquals(Conts.URL_M17_UPDATE_LOG_CN, Conts.getUpdateLogUrl());
        assertEquals(Conts.URL_M17_INC_PATCH_EN, Conts.getIncPatchUrl(false, "DE"));
        assertEquals(Conts.URL_M17_UPDATE_PACKAGE_EN, Conts.getUpdatePackageUrl());

        model("FiiO M11 Plus");
        // With a null country the default locale decides: US gives the EN patch list, and
        // zh-Hans-CN on the next line gives CN.
        assertEquals(Conts.URL_M11PLUS_LTD_INC_PATCH_EN, Conts.getIncPatchUrl(false, null));
        Locale.setDefault(Locale.forLanguageTag("zh-Hans-CN"));
        assertEquals(Conts.URL_M11PLUS_LTD_INC_PATCH_CN, Conts.getIncPatchUrl(false, null));
        assertEquals(Conts.URL_M11PLUS_LTD_UPDATE_LOG_CN, Conts.getUpdateLogUrl());

        model("FiiO R7");
        // The R7 beta list is one URL, whatever the country.
        assertEquals(Conts.URL_BETA_R7_INC_PATCH, Conts.getIncPatchUrl(true, "CN"));
        assertEquals(Conts.URL_BETA_R7_INC_PATCH, Conts.getIncPatchUrl(true, "US"));

        model("FiiO X7");
        // The X7 case checks built URLs literally. The log URL keeps its %s for the caller to
        // fill, and "US" maps to the EN files.
        assertEquals("https://x7pack.vendor-updates.example/versionCN.txt", Conts.getUpdateVersionUrl("CN"));
        assertEquals("https://x7pack.vendor-updates.example/beta/patchEN.txt", Conts.getIncPatchUrl(true, "US"));
        assertEquals("https://x7pack.vendor-updates.example/X7-updateEN.zip", Conts.getUpdatePackageUrl());
        assertEquals("https://x7pack.vendor-updates.example/logEN_%s.txt", Conts.getUpdateLogUrl());

        model("Walkman X");
        // A model Conts does not know yields null from every getter.
        assertNull(Conts.getIncPatchUrl(false, "US"));
        assertNull(Conts.getUpdateVersionUrl("US"));
        assertNull(Conts.getUpdatePackageUrl());
        assertNull(Conts.getUpdateLogUrl());
    }

    @Test
    public void betaNeedsTheSettingAndTheChineseLocale() {
        // The setting alone is not enough under the US default locale; isBeta also needs the
        // Chinese locale set on the next lines.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Conts.SETTINGS_BETA_ENABLE, 1);
        assertFalse(Conts.isBeta(RuntimeEnvironment.getApplication()));
        Locale.setDefault(Locale.forLanguageTag("zh-Hans-CN"));
        assertTrue(Conts.isBeta(RuntimeEnvironment.getApplication()));
        // With the locale still Chinese, clearing the setting turns beta off again.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Conts.SETTINGS_BETA_ENABLE, 0);
        assertFalse(Conts.isBeta(RuntimeEnvironment.getApplication()));
    }

    private static void model(String name) {
        ReflectionHelpers.setStaticField(Conts.class, "sModelName", name);
    }
}
