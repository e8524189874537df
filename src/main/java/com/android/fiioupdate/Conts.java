/*
 * Works out, for the running device, where to fetch the update version file, the full update
 * package, the changelog template and the incremental patch list, picking a regional variant and,
 * for patch lists, an optional beta variant. The model string is read once from a system property
 * into sModelName, and each public getter switches on it. Known models map to fixed constants. Any
 * other model goes to private builders that derive the host and file name from the text after the
 * brand prefix in the model string. Region comes from a country code when one is known, otherwise
 * from the default locale. getIncPatchUrl stores its country in IP_COUNTRY, which
 * getUpdatePackageUrl and getUpdateLogUrl read, so it should be called before those two.
 */
package com.android.fiioupdate;

import android.content.Context;
import android.os.SystemProperties;
import android.provider.Settings;

import java.util.Locale;

/**
 * Static-only holder: every member is static, and the only mutable state is IP_COUNTRY, which is
 * shared by all callers in the process.
 */
public class Conts {
    public static final String TAG = "FiiOUpdate";

    public static final String ACTION_BROADCAST = "com.android.fiioupdate.broadcast";

    /**
     * File name for a downloaded package; nothing in this class uses it, so its meaning is set by
     * the callers.
     */
    public static final String PACKAGENAME = "update.zip";
    
    /**
     * Compile-time constant, so any `if (DEBUG)` block elsewhere is compiled out while it stays
     * false.
     */
    public static final boolean DEBUG = false;

    // M17
    private static final String M17_MODEL_NAME = "FiiO M17";
    /**
     * Each supported model has up to five URL kinds: version file, package, log template,
     * incremental patch list and beta patch list. Most models have CN, EN and unsuffixed forms; R7
     * and R9 have only the unsuffixed form. The getters below use only the CN and EN forms where
     * they exist, so the unsuffixed constants of the other models go unused in this class.
     */
    public static final String URL_M17_UPDATE_VERSION_CN = "https://m17pack.vendor-updates.example/versionCN.txt";
    public static final String URL_M17_UPDATE_PACKAGE_CN = "https://m17pack.vendor-updates.example/M17-updateCN.zip";
    /**
     * Log URLs keep a %s placeholder, so a caller must String.format the returned value before
     * fetching it.
     */
    public static final String URL_M17_UPDATE_LOG_CN = "https://m17pack.vendor-updates.example/logCN_%s.txt";
    public static final String URL_M17_INC_PATCH_CN = "https://m17pack.vendor-updates.example/inc/patchCN.txt";
    public static final String URL_M17_UPDATE_VERSION_EN = "https://m17pack.vendor-updates.example/versionEN.txt";
    public static final String URL_M17_UPDATE_PACKAGE_EN = "https://m17pack.vendor-updates.example/M17-updateEN.zip";
    public static final String URL_M17_UPDATE_LOG_EN = "https://m17pack.vendor-updates.example/logEN_%s.txt";
    public static final String URL_M17_INC_PATCH_EN = "https://m17pack.vendor-updates.example/inc/patchEN.txt";
    public static final String URL_M17_UPDATE_VERSION = "https://m17pack.vendor-updates.example/version.txt";
    public static final String URL_M17_UPDATE_PACKAGE = "https://m17pack.vendor-updates.example/M17-update.zip";
    public static final String URL_M17_UPDATE_LOG = "https://m17pack.vendor-updates.example/log_%s.txt";
    public static final String URL_M17_INC_PATCH = "https://m17pack.vendor-updates.example/inc/patch.txt";
    public static final String URL_BETA_M17_INC_PATCH_CN = "https://m17pack.vendor-updates.example/beta/patchCN.txt";
    public static final String URL_BETA_M17_INC_PATCH_EN = "https://m17pack.vendor-updates.example/beta/patchEN.txt";
    public static final String URL_BETA_M17_INC_PATCH = "https://m17pack.vendor-updates.example/beta/patch.txt";

    private static final String M15S_MODEL_NAME = "FiiO M15S";
    public static final String URL_M15S_UPDATE_VERSION_CN = "https://m15spack.vendor-updates.example/versionCN.txt";
    public static final String URL_M15S_UPDATE_PACKAGE_CN = "https://m15spack.vendor-updates.example/M15S-updateCN.zip";
    public static final String URL_M15S_UPDATE_LOG_CN = "https://m15spack.vendor-updates.example/logCN_%s.txt";
    public static final String URL_M15S_INC_PATCH_CN = "https://m15spack.vendor-updates.example/inc/patchCN.txt";
    public static final String URL_M15S_UPDATE_VERSION_EN = "https://m15spack.vendor-updates.example/versionEN.txt";
    public static final String URL_M15S_UPDATE_PACKAGE_EN = "https://m15spack.vendor-updates.example/M15S-updateEN.zip";
    public static final String URL_M15S_UPDATE_LOG_EN = "https://m15spack.vendor-updates.example/logEN_%s.txt";
    public static final String URL_M15S_INC_PATCH_EN = "https://m15spack.vendor-updates.example/inc/patchEN.txt";
    public static final String URL_M15S_UPDATE_VERSION = "https://m15spack.vendor-updates.example/version.txt";
    public static final String URL_M15S_UPDATE_PACKAGE = "https://m15spack.vendor-updates.example/M15S-update.zip";
    public static final String URL_M15S_UPDATE_LOG = "https://m15spack.vendor-updates.example/log_%s.txt";
    public static final String URL_M15S_INC_PATCH = "https://m15spack.vendor-updates.example/inc/patch.txt";
    public static final String URL_BETA_M15S_INC_PATCH_CN = "https://m15spack.vendor-updates.example/beta/patchCN.txt";
    public static final String URL_BETA_M15S_INC_PATCH_EN = "https://m15spack.vendor-updates.example/beta/patchEN.txt";
    public static final String URL_BETA_M15S_INC_PATCH = "https://m15spack.vendor-updates.example/beta/patch.txt";

    private static final String M11S_MODEL_NAME = "FiiO M11S";
    public static final String URL_M11S_UPDATE_VERSION_CN = "https://m11spack.vendor-updates.example/versionCN.txt";
    public static final String URL_M11S_UPDATE_PACKAGE_CN = "https://m11spack.vendor-updates.example/M11S-updateCN.zip";
    public static final String URL_M11S_UPDATE_LOG_CN = "https://m11spack.vendor-updates.example/logCN_%s.txt";
    public static final String URL_M11S_INC_PATCH_CN = "https://m11spack.vendor-updates.example/inc/patchCN.txt";
    public static final String URL_M11S_UPDATE_VERSION_EN = "https://m11spack.vendor-updates.example/versionEN.txt";
    public static final String URL_M11S_UPDATE_PACKAGE_EN = "https://m11spack.vendor-updates.example/M11S-updateEN.zip";
    public static final String URL_M11S_UPDATE_LOG_EN = "https://m11spack.vendor-updates.example/logEN_%s.txt";
    public static final String URL_M11S_INC_PATCH_EN = "https://m11spack.vendor-updates.example/inc/patchEN.txt";
    public static final String URL_M11S_UPDATE_VERSION = "https://m11spack.vendor-updates.example/version.txt";
    public static final String URL_M11S_UPDATE_PACKAGE = "https://m11spack.vendor-updates.example/M11S-update.zip";
    public static final String URL_M11S_UPDATE_LOG = "https://m11spack.vendor-updates.example/log_%s.txt";
    public static final String URL_M11S_INC_PATCH = "https://m11spack.vendor-updates.example/inc/patch.txt";
    public static final String URL_BETA_M11S_INC_PATCH_CN = "https://m11spack.vendor-updates.example/beta/patchCN.txt";
    public static final String URL_BETA_M11S_INC_PATCH_EN = "https://m11spack.vendor-updates.example/beta/patchEN.txt";
    public static final String URL_BETA_M11S_INC_PATCH = "https://m11spack.vendor-updates.example/beta/patch.txt";

    private static final String R7_MODEL_NAME = "FiiO R7";
    /**
     * R7 and R9 have no regional variants, so both language branches of every getter return these
     * same constants.
     */
    public static final String URL_R7_UPDATE_VERSION = "https://r7pack.vendor-updates.example/version.txt";
    public static final String URL_R7_UPDATE_PACKAGE = "https://r7pack.vendor-updates.example/R7-update.zip";
    public static final String URL_R7_UPDATE_LOG = "https://r7pack.vendor-updates.example/log_%s.txt";
    public static final String URL_R7_INC_PATCH = "https://r7pack.vendor-updates.example/inc/patch.txt";
    public static final String URL_BETA_R7_INC_PATCH = "https://r7pack.vendor-updates.example/beta/patch.txt";

    private static final String R9_MODEL_NAME = "FiiO R9";
    public static final String URL_R9_UPDATE_VERSION = "https://r9pack.vendor-updates.example/version.txt";
    public static final String URL_R9_UPDATE_PACKAGE = "https://r9pack.vendor-updates.example/R9-update.zip";
    public static final String URL_R9_UPDATE_LOG = "https://r9pack.vendor-updates.example/log_%s.txt";
    public static final String URL_R9_INC_PATCH = "https://r9pack.vendor-updates.example/inc/patch.txt";
    public static final String URL_BETA_R9_INC_PATCH = "https://r9pack.vendor-updates.example/beta/patch.txt";

    private static final String M23_MODEL_NAME = "FiiO M23";
    public static final String URL_M23_UPDATE_VERSION_CN = "https://m23pack.vendor-updates.example/versionCN.txt";
    public static final String URL_M23_UPDATE_PACKAGE_CN = "https://m23pack.vendor-updates.example/M23-updateCN.zip";
    public static final String URL_M23_UPDATE_LOG_CN = "https://m23pack.vendor-updates.example/logCN_%s.txt";
    public static final String URL_M23_INC_PATCH_CN = "https://m23pack.vendor-updates.example/inc/patchCN.txt";
    public static final String URL_M23_UPDATE_VERSION_EN = "https://m23pack.vendor-updates.example/versionEN.txt";
    public static final String URL_M23_UPDATE_PACKAGE_EN = "https://m23pack.vendor-updates.example/M23-updateEN.zip";
    public static final String URL_M23_UPDATE_LOG_EN = "https://m23pack.vendor-updates.example/logEN_%s.txt";
    public static final String URL_M23_INC_PATCH_EN = "https://m23pack.vendor-updates.example/inc/patchEN.txt";
    public static final String URL_M23_UPDATE_VERSION = "https://m23pack.vendor-updates.example/version.txt";
    public static final String URL_M23_UPDATE_PACKAGE = "https://m23pack.vendor-updates.example/M23-update.zip";
    public static final String URL_M23_UPDATE_LOG = "https://m23pack.vendor-updates.example/log_%s.txt";
    public static final String URL_M23_INC_PATCH = "https://m23pack.vendor-updates.example/inc/patch.txt";
    public static final String URL_BETA_M23_INC_PATCH_CN = "https://m23pack.vendor-updates.example/beta/patchCN.txt";
    public static final String URL_BETA_M23_INC_PATCH_EN = "https://m23pack.vendor-updates.example/beta/patchEN.txt";
    public static final String URL_BETA_M23_INC_PATCH = "https://m23pack.vendor-updates.example/beta/patch.txt";

    // M11Plus-ltd
    private static final String M11PLUS_LTD_MODEL_NAME = "FiiO M11 Plus LTD";
    public static final String URL_M11PLUS_LTD_UPDATE_VERSION_CN = "https://m11plus-ltd.vendor-updates.example/versionCN.txt";
    public static final String URL_M11PLUS_LTD_UPDATE_PACKAGE_CN = "https://m11plus-ltd.vendor-updates.example/M11Plus-LTD-updateCN.zip";
    public static final String URL_M11PLUS_LTD_UPDATE_LOG_CN = "https://m11plus-ltd.vendor-updates.example/logCN_%s.txt";
    public static final String URL_M11PLUS_LTD_INC_PATCH_CN = "https://m11plus-ltd.vendor-updates.example/inc/patchCN.txt";
    public static final String URL_M11PLUS_LTD_UPDATE_VERSION_EN = "https://m11plus-ltd.vendor-updates.example/versionEN.txt";
    public static final String URL_M11PLUS_LTD_UPDATE_PACKAGE_EN = "https://m11plus-ltd.vendor-updates.example/M11Plus-LTD-updateEN.zip";
    public static final String URL_M11PLUS_LTD_UPDATE_LOG_EN = "https://m11plus-ltd.vendor-updates.example/logEN_%s.txt";
    public static final String URL_M11PLUS_LTD_INC_PATCH_EN = "https://m11plus-ltd.vendor-updates.example/inc/patchEN.txt";
    public static final String URL_M11PLUS_LTD_UPDATE_VERSION = "https://m11plus-ltd.vendor-updates.example/version.txt";
    public static final String URL_M11PLUS_LTD_UPDATE_PACKAGE = "https://m11plus-ltd.vendor-updates.example/M11Plus-LTD-update.zip";
    public static final String URL_M11PLUS_LTD_UPDATE_LOG = "https://m11plus-ltd.vendor-updates.example/log_%s.txt";
    public static final String URL_M11PLUS_LTD_INC_PATCH = "https://m11plus-ltd.vendor-updates.example/inc/patch.txt";
    public static final String URL_BETA_M11PLUS_LTD_INC_PATCH_CN = "https://m11plus-ltd.vendor-updates.example/beta/patchCN.txt";
    public static final String URL_BETA_M11PLUS_LTD_INC_PATCH_EN = "https://m11plus-ltd.vendor-updates.example/beta/patchEN.txt";
    public static final String URL_BETA_M11PLUS_LTD_INC_PATCH = "https://m11plus-ltd.vendor-updates.example/beta/patch.txt";

    /**
     * No URL constants exist for this model, so every getter sends it through the default
     * builders, which derive its host and file name from the model text.
     */
    private static final String S15 = "FiiO S15";

    public static final String URL_UPDATE_TEST = "https://file.vendor-updates.example/M11Plus-beta-0608.zip";

    /**
     * Key read as an integer from Settings.System by isBeta; only a stored value of 1 turns beta
     * on.
     */
    public static final String SETTINGS_BETA_ENABLE = "settings.beta.enable";

    /**
     * Read once when the class loads, so a later change to the property is not seen until the
     * process restarts. The fallback is the same literal that every switch routes, together with
     * M11PLUS_LTD_MODEL_NAME, to the M11PLUS_LTD URLs.
     */
    private static String sModelName = SystemProperties.get("ro.product.model", "FiiO M11 Plus");

    /**
     * Null until getIncPatchUrl runs; while it is null, the package and log getters decide the
     * region from the locale.
     */
    private static String IP_COUNTRY;

    /**
     * Exact, case-sensitive comparison with the model read at class load.
     */
    public static boolean isS15() {
        return S15.equals(sModelName);
    }
    

    /**
     * True only when the default locale's language and country both match zh_CN. zh_TW, zh_HK or a
     * bare zh locale all count as not Chinese, and the getters then choose the EN branch.
     */
    public static boolean isChinese() {
        // zh_CN, also when the locale carries a script, as zh_Hans_CN does.
        return Locale.getDefault().getLanguage().equals(Locale.SIMPLIFIED_CHINESE.getLanguage())
                && Locale.getDefault().getCountry().equals(Locale.SIMPLIFIED_CHINESE.getCountry());
    }

    /**
     * The builders below share one scheme. The model text is lowercased, split on the lowercase
     * brand prefix, and element 1 is trimmed to give the host label. Example: a model consisting
     * of the prefix followed by " Z9" splits into an empty string and " z9", so the host label is
     * "z9". If the model lacks the prefix, the split result has no element 1. The index then
     * throws, the empty catch swallows the exception, and null is returned.
     */
    private static String getCNUpdateVersionPath(String updateStr) {
        String path = null;
        try {
            // split takes a regex, so if the prefix appears twice, only the text between the first
            // and second occurrence is used.
            path = String.format("https://%spack.vendor-updates.example/versionCN.txt", updateStr.toLowerCase().split("fiio")[1].trim());
        } catch (Exception e) {

        }
        // Null here means the model text did not contain the prefix. Callers pass this value on
        // unchanged, so a getter can return null.
        return path;
    }

    private static String getENUpdateVersionPath(String updateStr) {
        String path = null;
        try {
            path = String.format("https://%spack.vendor-updates.example/versionEN.txt", updateStr.toLowerCase().split("fiio")[1].trim());
        } catch (Exception e) {

        }
        return path;
    }

    /**
     * Two parts are derived from the model. The host label is lowercased as in the version
     * builder. The file name part is uppercased with Locale.ROOT, so the split is done on the
     * uppercase prefix.
     */
    private static String getCNUpdatePackagePath(String updateStr) {
        String path = null;
        try {
            // Example: prefix followed by " Z9" gives host label "z9" and file name
            // "Z9-updateCN.zip", joined into one URL by the two %s arguments.
            path = String.format("https://%spack.vendor-updates.example/%s-updateCN.zip", updateStr.toLowerCase().split("fiio")[1].trim(),
                    updateStr.toUpperCase(Locale.ROOT).split("FIIO")[1].trim());
        } catch (Exception e) {

        }
        return path;
    }

    private static String getENUpdatePackagePath(String updateStr) {
        String path = null;
        try {
            path = String.format("https://%spack.vendor-updates.example/%s-updateEN.zip", updateStr.toLowerCase().split("fiio")[1].trim(),
                    updateStr.toUpperCase(Locale.ROOT).split("FIIO")[1].trim());
        } catch (Exception e) {

        }
        return path;
    }

    /**
     * The log builders format only the scheme and host label, then append the rest as plain text.
     */
    private static String getCNUpdateLogPath(String updateStr) {
        String path = null;
        try {
            // If the whole pattern were passed to String.format at once, its second %s would have
            // no argument and format would throw, so the method would return null. Formatting only
            // the first part avoids this.
            path = String.format("https://%s", updateStr.toLowerCase().split("fiio")[1].trim());
            // The appended literal keeps its %s unformatted, so the result is a template of the
            // same shape as the URL_*_UPDATE_LOG constants.
            path += "pack.vendor-updates.example/logCN_%s.txt";
        } catch (Exception e) {

        }
        return path;
    }

    /**
     * Same two-step build as getCNUpdateLogPath, with the EN file name, so the returned template
     * still holds one %s.
     */
    private static String getENUpdateLogPath(String updateStr) {
        String path = null;
        try {
            path = String.format("https://%s", updateStr.toLowerCase().split("fiio")[1].trim());
            path += "pack.vendor-updates.example/logEN_%s.txt";
        } catch (Exception e) {

        }
        return path;
    }

    /**
     * Public builder for the non-beta CN patch list, using the same host derivation and
     * null-on-failure rule as the private builders.
     */
    public static String getCNIncPatchPath(String updateStr) {
        String path = null;
        try {
            path = String.format("https://%spack.vendor-updates.example/inc/patchCN.txt", updateStr.toLowerCase().split("fiio")[1].trim());
        } catch (Exception e) {

        }
        return path;
    }

    /**
     * Like getCNIncPatchPath, but under the beta path.
     */
    public static String getCNIncPatchPathBeta(String updateStr) {
        String path = null;
        try {
            path = String.format("https://%spack.vendor-updates.example/beta/patchCN.txt", updateStr.toLowerCase().split("fiio")[1].trim());
        } catch (Exception e) {

        }
        return path;
    }

    /**
     * EN counterpart of getCNIncPatchPath; returns null when the model text lacks the prefix.
     */
    public static String getENIncPatchPath(String updateStr) {
        String path = null;
        try {
            path = String.format("https://%spack.vendor-updates.example/inc/patchEN.txt", updateStr.toLowerCase().split("fiio")[1].trim());
        } catch (Exception e) {

        }
        return path;
    }

    /**
     * EN counterpart of getCNIncPatchPathBeta.
     */
    public static String getENIncPatchPathBeta(String updateStr) {
        String path = null;
        try {
            path = String.format("https://%spack.vendor-updates.example/beta/patchEN.txt", updateStr.toLowerCase().split("fiio")[1].trim());
        } catch (Exception e) {

        }
        return path;
    }

    /**
     * Unlike the package and log getters, this one uses the country argument only and does not
     * store it in IP_COUNTRY.
     */
    public static String getUpdateVersionUrl(String ip_country) {
        String versionUrl = null;
        // The CN branch is taken when the country is exactly "CN", or when no country is known and
        // the locale is zh_CN. Any other non-null country, such as "US", selects EN even on a
        // zh_CN device.
        if ("CN".equals(ip_country) || (ip_country == null && isChinese())) {
            // Switching on a String compares with equals, so a model that differs from a case
            // label only in case or spacing falls to default and goes through the builder.
            switch (sModelName) {
                case M17_MODEL_NAME:
                    versionUrl = URL_M17_UPDATE_VERSION_CN;
                    break;
                case M15S_MODEL_NAME:
                    versionUrl = URL_M15S_UPDATE_VERSION_CN;
                    break;
                case M11PLUS_LTD_MODEL_NAME:
                // Shares the LTD URLs; this literal is also the fallback value of sModelName.
                case "FiiO M11 Plus":
                    versionUrl = URL_M11PLUS_LTD_UPDATE_VERSION_CN;
                    break;
                case M11S_MODEL_NAME:
                    versionUrl = URL_M11S_UPDATE_VERSION_CN;
                    break;
                case R7_MODEL_NAME:
                    versionUrl = URL_R7_UPDATE_VERSION;
                    break;
                case R9_MODEL_NAME:
                    versionUrl = URL_R9_UPDATE_VERSION;
                    break;
                case M23_MODEL_NAME:
                    versionUrl = URL_M23_UPDATE_VERSION_CN;
                    break;
                default:
                    // May return null for an unrecognised model without the brand prefix.
                    versionUrl = getCNUpdateVersionPath(sModelName);
                    break;
            }
        } else {
            switch (sModelName) {
                case M17_MODEL_NAME:
                    versionUrl = URL_M17_UPDATE_VERSION_EN;
                    break;
                case M15S_MODEL_NAME:
                    versionUrl = URL_M15S_UPDATE_VERSION_EN;
                    break;
                case M11PLUS_LTD_MODEL_NAME:
                case "FiiO M11 Plus":
                    versionUrl = URL_M11PLUS_LTD_UPDATE_VERSION_EN;
                    break;
                case M11S_MODEL_NAME:
                    versionUrl = URL_M11S_UPDATE_VERSION_EN;
                    break;
                case R7_MODEL_NAME:
                    versionUrl = URL_R7_UPDATE_VERSION;
                    break;
                case R9_MODEL_NAME:
                    versionUrl = URL_R9_UPDATE_VERSION;
                    break;
                case M23_MODEL_NAME:
                    versionUrl = URL_M23_UPDATE_VERSION_EN;
                    break;
                default:
                    // Same fallback rule as the CN branch: null if the model text lacks the
                    // prefix.
                    versionUrl = getENUpdateVersionPath(sModelName);
                    break;
            }
        }
        return versionUrl;
    }

    /**
     * Takes no country argument and reads IP_COUNTRY instead, so the region follows the country
     * passed to the most recent getIncPatchUrl call. Before any such call, the region follows the
     * locale.
     */
    public static String getUpdatePackageUrl() {
        String packageUrl = null;
        // Because of the `IP_COUNTRY == null` test, a stored non-CN country always wins over a
        // Chinese locale.
        if ("CN".equals(IP_COUNTRY) || (IP_COUNTRY == null && isChinese())) {
            switch (sModelName) {
                case M17_MODEL_NAME:
                    packageUrl = URL_M17_UPDATE_PACKAGE_CN;
                    break;
                case M15S_MODEL_NAME:
                    packageUrl = URL_M15S_UPDATE_PACKAGE_CN;
                    break;
                case M11PLUS_LTD_MODEL_NAME:
                case "FiiO M11 Plus":
                    packageUrl = URL_M11PLUS_LTD_UPDATE_PACKAGE_CN;
                    break;
                case M11S_MODEL_NAME:
                    packageUrl = URL_M11S_UPDATE_PACKAGE_CN;
                    break;
                case R7_MODEL_NAME:
                    packageUrl = URL_R7_UPDATE_PACKAGE;
                    break;
                case R9_MODEL_NAME:
                    packageUrl = URL_R9_UPDATE_PACKAGE;
                    break;
                case M23_MODEL_NAME:
                    packageUrl = URL_M23_UPDATE_PACKAGE_CN;
                    break;
                default:
                    // The default builder yields a CN file name with an uppercased model suffix,
                    // which can differ in case from the constant names used for the known models.
                    packageUrl = getCNUpdatePackagePath(sModelName);
                    break;
            }
        } else {
            switch (sModelName) {
                case M17_MODEL_NAME:
                    packageUrl = URL_M17_UPDATE_PACKAGE_EN;
                    break;
                case M15S_MODEL_NAME:
                    packageUrl = URL_M15S_UPDATE_PACKAGE_EN;
                    break;
                case M11PLUS_LTD_MODEL_NAME:
                case "FiiO M11 Plus":
                    packageUrl = URL_M11PLUS_LTD_UPDATE_PACKAGE_EN;
                    break;
                case M11S_MODEL_NAME:
                    packageUrl = URL_M11S_UPDATE_PACKAGE_EN;
                    break;
                case R7_MODEL_NAME:
                    packageUrl = URL_R7_UPDATE_PACKAGE;
                    break;
                case R9_MODEL_NAME:
                    packageUrl = URL_R9_UPDATE_PACKAGE;
                    break;
                case M23_MODEL_NAME:
                    packageUrl = URL_M23_UPDATE_PACKAGE_EN;
                    break;
                default:
                    packageUrl = getENUpdatePackagePath(sModelName);
                    break;
            }
        }
        return packageUrl;
    }
    
    /**
     * Returns a template still holding %s, for both the constants and the builders. Like
     * getUpdatePackageUrl, it takes its region from IP_COUNTRY.
     */
    public static String getUpdateLogUrl() {
        String logUrl = null;
        // Same region rule as getUpdatePackageUrl, so the log and the package always come from the
        // same region for the same stored country.
        if ("CN".equals(IP_COUNTRY) || (IP_COUNTRY == null && isChinese())) {
            switch (sModelName) {
                case M17_MODEL_NAME:
                    logUrl = URL_M17_UPDATE_LOG_CN;
                    break;
                case M15S_MODEL_NAME:
                    logUrl = URL_M15S_UPDATE_LOG_CN;
                    break;
                case M11PLUS_LTD_MODEL_NAME:
                case "FiiO M11 Plus":
                    logUrl = URL_M11PLUS_LTD_UPDATE_LOG_CN;
                    break;
                case M11S_MODEL_NAME:
                    logUrl = URL_M11S_UPDATE_LOG_CN;
                    break;
                case R7_MODEL_NAME:
                    logUrl = URL_R7_UPDATE_LOG;
                    break;
                case R9_MODEL_NAME:
                    logUrl = URL_R9_UPDATE_LOG;
                    break;
                case M23_MODEL_NAME:
                    logUrl = URL_M23_UPDATE_LOG_CN;
                    break;
                default:
                    // getCNUpdateLogPath returns null only when the model text lacks the prefix;
                    // otherwise it returns a template shaped like the constants.
                    logUrl = getCNUpdateLogPath(sModelName);
                    break;
            }
        } else {
            switch (sModelName) {
                case M17_MODEL_NAME:
                    logUrl = URL_M17_UPDATE_LOG_EN;
                    break;
                case M15S_MODEL_NAME:
                    logUrl = URL_M15S_UPDATE_LOG_EN;
                    break;
                case M11PLUS_LTD_MODEL_NAME:
                case "FiiO M11 Plus":
                    logUrl = URL_M11PLUS_LTD_UPDATE_LOG_EN;
                    break;
                case M11S_MODEL_NAME:
                    logUrl = URL_M11S_UPDATE_LOG_EN;
                    break;
                case R7_MODEL_NAME:
                    logUrl = URL_R7_UPDATE_LOG;
                    break;
                case R9_MODEL_NAME:
                    logUrl = URL_R9_UPDATE_LOG;
                    break;
                case M23_MODEL_NAME:
                    logUrl = URL_M23_UPDATE_LOG_EN;
                    break;
                default:
                    logUrl = getENUpdateLogPath(sModelName);
                    break;
            }
        }
        return logUrl;
    }

    /**
     * Picks a patch list by model, region and the beta flag. As a side effect, it records the
     * country for the package and log getters.
     */
    public static String getIncPatchUrl(boolean isBeta, String ip_country) {
        String patchUrl = null;
        // Stored before the branch and even when null. Passing null therefore resets the package
        // and log getters to locale-based region choice.
        IP_COUNTRY = ip_country;
        // Example: ip_country "CN" with isBeta true on the M23_MODEL_NAME model gives
        // URL_BETA_M23_INC_PATCH_CN. With ip_country null on an en_US locale and isBeta false, the
        // same model gives URL_M23_INC_PATCH_EN.
        if ("CN".equals(ip_country) || (ip_country == null && isChinese())) {
            switch (sModelName) {
                case M17_MODEL_NAME:
                    // isBeta here is the caller's flag and does not call the isBeta(Context)
                    // method. The caller decides whether beta applies.
                    if (isBeta) {
                        patchUrl = URL_BETA_M17_INC_PATCH_CN;
                    } else {
                        patchUrl = URL_M17_INC_PATCH_CN;
                    }
                    break;
                case M15S_MODEL_NAME:
                    if (isBeta) {
                        patchUrl = URL_BETA_M15S_INC_PATCH_CN;
                    } else {
                        patchUrl = URL_M15S_INC_PATCH_CN;
                    }
                    break;
                case M11PLUS_LTD_MODEL_NAME:
                case "FiiO M11 Plus":
                    if (isBeta) {
                        patchUrl = URL_BETA_M11PLUS_LTD_INC_PATCH_CN;
                    } else {
                        patchUrl = URL_M11PLUS_LTD_INC_PATCH_CN;
                    }
                    break;
                case M11S_MODEL_NAME:
                    if (isBeta) {
                        patchUrl = URL_BETA_M11S_INC_PATCH_CN;
                    } else {
                        patchUrl = URL_M11S_INC_PATCH_CN;
                    }
                    break;
                case R7_MODEL_NAME:
                    if (isBeta) {
                        patchUrl = URL_BETA_R7_INC_PATCH;
                    } else {
                        patchUrl = URL_R7_INC_PATCH;
                    }
                    break;
                case R9_MODEL_NAME:
                    if (isBeta) {
                        patchUrl = URL_BETA_R9_INC_PATCH;
                    } else {
                        patchUrl = URL_R9_INC_PATCH;
                    }
                    break;
                case M23_MODEL_NAME:
                    if (isBeta) {
                        patchUrl = URL_BETA_M23_INC_PATCH_CN;
                    } else {
                        patchUrl = URL_M23_INC_PATCH_CN;
                    }
                    break;
                // Unknown models use the public builders, which return null when the model text
                // lacks the prefix.
                default:
                    if (isBeta) {
                        patchUrl = getCNIncPatchPathBeta(sModelName);
                    } else {
                        patchUrl = getCNIncPatchPath(sModelName);
                    }
                    break;
            }
        } else {
            // EN branch: same case layout as the CN branch. R7 and R9 again map to their
            // unsuffixed constants.
            switch (sModelName) {
                case M17_MODEL_NAME:
                    if (isBeta) {
                        patchUrl = URL_BETA_M17_INC_PATCH_EN;
                    } else {
                        patchUrl = URL_M17_INC_PATCH_EN;
                    }
                    break;
                case M15S_MODEL_NAME:
                    if (isBeta) {
                        patchUrl = URL_BETA_M15S_INC_PATCH_EN;
                    } else {
                        patchUrl = URL_M15S_INC_PATCH_EN;
                    }
                    break;
                case M11PLUS_LTD_MODEL_NAME:
                case "FiiO M11 Plus":
                    if (isBeta) {
                        patchUrl = URL_BETA_M11PLUS_LTD_INC_PATCH_EN;
                    } else {
                        patchUrl = URL_M11PLUS_LTD_INC_PATCH_EN;
                    }
                    break;
                case M11S_MODEL_NAME:
                    if (isBeta) {
                        patchUrl = URL_BETA_M11S_INC_PATCH_EN;
                    } else {
                        patchUrl = URL_M11S_INC_PATCH_EN;
                    }
                    break;
                case R7_MODEL_NAME:
                    if (isBeta) {
                        patchUrl = URL_BETA_R7_INC_PATCH;
                    } else {
                        patchUrl = URL_R7_INC_PATCH;
                    }
                    break;
                case R9_MODEL_NAME:
                    if (isBeta) {
                        patchUrl = URL_BETA_R9_INC_PATCH;
                    } else {
                        patchUrl = URL_R9_INC_PATCH;
                    }
                    break;
                case M23_MODEL_NAME:
                    if (isBeta) {
                        patchUrl = URL_BETA_M23_INC_PATCH_EN;
                    } else {
                        patchUrl = URL_M23_INC_PATCH_EN;
                    }
                    break;
                default:
                    if (isBeta) {
                        patchUrl = getENIncPatchPathBeta(sModelName);
                    } else {
                        patchUrl = getENIncPatchPath(sModelName);
                    }
                    break;
            }

        }
        return patchUrl;
    }

    /**
     * Beta requires both a zh_CN default locale and the settings flag. It ignores IP_COUNTRY, so a
     * device with a zh_CN locale but a stored non-CN country can still report beta, while
     * getIncPatchUrl picks the EN list.
     */
    public static boolean isBeta(Context context) {
        boolean flag = false;
        // Returns before touching the content resolver, so on non-Chinese locales the setting is
        // never read.
        if (!isChinese()) {
            return false;
        }
        // A missing setting reads as the default 0. Any stored value other than 1, for example 2,
        // leaves flag false.
        if (Settings.System.getInt(context.getContentResolver(), SETTINGS_BETA_ENABLE, 0) == 0x1) {
            flag = true;
        }
        return flag;
    }

}
