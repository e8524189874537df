/*
 * Splits a version string into a base version and an optional beta date, and orders two such
 * versions. The constructor parses the string once. compareTo uses the beta flags of both sides to
 * choose between a part-by-part base comparison and a beta-date comparison. getProductBuildTime
 * reads the device build date property to fill in a beta date that is left empty.
 */
package com.android.fiioupdate.enitity;

import android.os.SystemProperties;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VersionInfo {
    private String mBaseVersion;
    private boolean isBeta;
    private String mBetaDate;
    private static String DATE_TO_STRING_DETAIAL_PATTERN = "EEE MMM dd HH:mm:ss yyyy";
    /**
     * This is the output format for a build-date fallback. Beta dates are compared as strings, so
     * fixed-width digits keep chronological order.
     */
    private static String STRING_TO_DATE_DETAIAL_PATTERN = "yyyyMMdd";

    /**
     * A "-beta" suffix marks a beta build. For example, "1.2-beta20240301" gives base "1.2" and
     * beta date "20240301". A "-beta" with nothing after it takes the running system's build date.
     */
    public VersionInfo(String version) {
        if (version == null) {
            mBaseVersion = "";
            isBeta = false;  // default is not beta version
            mBetaDate = "";
        } else {
            isBeta = version.contains("-beta");
            if (isBeta) {
                // Uses the first "-beta" occurrence, so everything after it, including any further
                // hyphens, becomes the beta date.
                mBaseVersion = version.substring(0, version.indexOf("-beta"));
                mBetaDate = version.substring(version.indexOf("-beta") + "-beta".length());
                if (mBetaDate.isEmpty()) {
                    mBetaDate = getProductBuildTime();
                }

            } else {
                mBaseVersion = version;
                mBetaDate = "";
            }
        }
    }

    public String getBaseVersion() {
        return mBaseVersion;
    }

    public boolean isBeta() {
        return isBeta;
    }

    public String getBetaDate() {
        return mBetaDate;
    }

    /**
     * Compares versions.
     *
     * @param objectToCompare VersionInfo to compare to.
     * @return <code>-1</code> if this VersionInfo is smaller,
     * <code>0</code> if both are the same or <code>1</code> if
     * parameter's VersionInfo is smaller.
     */
    public int compareTo(VersionInfo objectToCompare) {
        // Base versions are compared part by part, numbers as numbers, so "1.9" sorts before
        // "1.10".
        if (!isBeta && !objectToCompare.isBeta)
            return compareBase(mBaseVersion, objectToCompare.getBaseVersion());
        else if (isBeta && objectToCompare.isBeta) {
            if (mBaseVersion.equals(objectToCompare.getBaseVersion())) {
                // Beta dates are compared as plain strings, so the sign carries the order. For
                // example, "20240301" against "20240315" gives a negative result.
                return mBetaDate.compareTo(objectToCompare.getBetaDate());
            } else {
                return compareBase(mBaseVersion, objectToCompare.getBaseVersion());
            }
        } else if (isBeta && !objectToCompare.isBeta) {
            // This branch never returns 0, so a beta ranks below a release of the same base. For
            // example, "1.2-beta20240301" against "1.2" has a base result of 0 and yields -1.
            return compareBase(mBaseVersion, objectToCompare.getBaseVersion()) <= 0 ? -1 : 1;
        } else {
            // A release against a beta with an equal base gives a base result of 0, which is not
            // below 0, so it yields 1.
            return compareBase(mBaseVersion, objectToCompare.getBaseVersion()) < 0 ? -1 : 1;
        }
    }

    /**
     * Splits on dots and walks the shared prefix, returning the first difference found.
     */
    private static int compareBase(String base, String other) {
        String[] parts = base.split("\\.");
        String[] otherParts = other.split("\\.");
        for (int i = 0; i < Math.min(parts.length, otherParts.length); i++) {
            // Parts are compared as numbers only when both are all digits; otherwise they are
            // compared as strings, so "2a" against "10" ranks "2a" higher. A digit run too long
            // for a long throws NumberFormatException.
            int result = parts[i].matches("\\d+") && otherParts[i].matches("\\d+")
                    ? Long.compare(Long.parseLong(parts[i]), Long.parseLong(otherParts[i]))
                    : parts[i].compareTo(otherParts[i]);
            if (result != 0) {
                return result;
            }
        }
        // With an equal shared prefix, the version with more parts is larger, so "1.2.0" ranks
        // above "1.2".
        return Integer.compare(parts.length, otherParts.length);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("VersionInfo{");
        sb.append("mBaseVersion='").append(mBaseVersion).append('\'');
        sb.append(", isBeta='").append(isBeta).append('\'');
        sb.append(", mBetaDate='").append(mBetaDate).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public static String getProductBuildTime() {
        String buildTime = null;
        try {
            // The "CST " token is removed before the text is handed to the legacy Date string
            // parser on the next lines.
            String dateUtc = SystemProperties.get("ro.vendor.build.date").replace("CST ", "");
            Log.i("FiiOUpdate", "###product build dateUtc  : " + dateUtc);

            SimpleDateFormat dd = new SimpleDateFormat(DATE_TO_STRING_DETAIAL_PATTERN);
            // Uses the deprecated Date(String) parser; a parse failure or a missing property lands
            // in the catch below.
            Date curDate = new Date(dateUtc);
            Log.i("FiiOUpdate", "###product build curDate  : " + dateUtc);

            SimpleDateFormat formatter = new SimpleDateFormat(STRING_TO_DATE_DETAIAL_PATTERN);
            buildTime = formatter.format(curDate);
            Log.i("FiiOUpdate", "### product build time : " + buildTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This is null when anything above threw, and the caller then stores that null as the beta
        // date.
        return buildTime;
    }
}
