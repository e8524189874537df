/*
 * Parses a newline-separated text listing of incremental patches into read-only value objects.
 * Each object gives the version a device must already have, the version after the patch is
 * applied, a patch URL and a log URL. Parsing is a single pass over the lines: key lines fill four
 * local slots, and a line starting with "#end" emits one entry only when all four slots are set.
 */
package com.android.fiioupdate.enitity;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IncPatchInfo {
    private static final String TAG = "FiiOUpdate";
    private static final String LAST_VERSION = "LastVersion=";
    private static final String NEW_VERSION = "NewVersion=";
    private static final String PATCH_URL = "PatchUrl=";
    private static final String LOG_URL = "LogUrl=";
    private static final String END_TAG = "#end";
    /**
     * Matches the first double-quoted span on a line; group 1 is the text between the quotes.
     */
    private static final String QUOTED_VALUE_PATTERN = "\"([^\"]*)\"";

    /**
     * patch version requirement
     */
    private String mLastVersion;

    /**
     * current version of patch after apply
     */
    private String mCurrentVersion;

    /**
     * patch file info
     */
    private String mPatchUrl;
    private String mLogUrl;

    private IncPatchInfo(String lastVersion, String currentVersion, String patchUrl, String logUrl) {
        mLastVersion = lastVersion;
        mCurrentVersion = currentVersion;
        mPatchUrl = patchUrl;
        mLogUrl = logUrl;
    }

    /**
     * Never returns null; on null, empty or unusable input the result is an empty list. Keys must
     * start the line exactly and are case-sensitive, so indented or lower-case keys are ignored.
     */
    public static List<IncPatchInfo> getPatchInfo(String data) {
        List<IncPatchInfo> list = new ArrayList<>();
        if (data == null || data.isEmpty()) {
            Log.e(TAG, "getPatchInfo >> data is null or empty!");
            return list;
        }

        String[] sp = data.split("\n");
        // Reachable when the data is only newlines, for example "\n\n", because split drops
        // trailing empty strings.
        if (sp.length == 0) {
            Log.e(TAG, "getPatchInfo >> data after split is null or empty!");
            return list;
        }

        String lastVersion = null;
        String currentVersion = null;
        String patchUrl = null;
        String logUrl = null;
        Matcher m = null;
        Pattern pattern = Pattern.compile(QUOTED_VALUE_PATTERN);

        for (String str : sp) {
            if (str.startsWith(LAST_VERSION)) {
                // A LastVersion line starts a new block, so fields collected by an earlier block
                // that never reached a complete "#end" are discarded here.
                lastVersion = logUrl = patchUrl = currentVersion = null;
                m = pattern.matcher(str);
                if (m.find()) {
                    // group(0) still includes the quotes, and replaceAll strips them, so
                    // LastVersion="1.2" yields 1.2. Only the first quoted value on the line is
                    // kept, and a trailing carriage return after the closing quote is ignored.
                    lastVersion = m.group(0).replaceAll(QUOTED_VALUE_PATTERN, "$1");
                }
            } else if (str.startsWith(NEW_VERSION)) {
                m = pattern.matcher(str);
                if (m.find()) {
                    currentVersion = m.group(0).replaceAll(QUOTED_VALUE_PATTERN, "$1");
                }
            } else if (str.startsWith(PATCH_URL)) {
                m = pattern.matcher(str);
                if (m.find()) {
                    patchUrl = m.group(0).replaceAll(QUOTED_VALUE_PATTERN, "$1");
                }
            } else if (str.startsWith(LOG_URL)) {
                m = pattern.matcher(str);
                if (m.find()) {
                    logUrl = m.group(0).replaceAll(QUOTED_VALUE_PATTERN, "$1");
                }
            } else if (str.startsWith(END_TAG) && lastVersion != null && currentVersion != null
                    && patchUrl != null && logUrl != null) {
                // An "#end" reached while any field is still null adds nothing and leaves the
                // fields as they are until the next LastVersion line clears them.
                list.add(new IncPatchInfo(lastVersion, currentVersion, patchUrl, logUrl));
                // Clearing after each emit means every block needs all four keys again; none carry
                // over from the previous block.
                lastVersion = logUrl = patchUrl = currentVersion = null;
            }
        }

        return list;
    }

    public String getLastVersion() {
        return mLastVersion;
    }

    public String getCurrentVersion() {
        return mCurrentVersion;
    }

    public String getPatchUrl() {
        return mPatchUrl;
    }

    public String getLogUrl() {
        return mLogUrl;
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("IncPatchInfo{");
        sb.append("mLastVersion='").append(mLastVersion).append('\'');
        sb.append(", mCurrentVersion='").append(mCurrentVersion).append('\'');
        sb.append(", mPatchUrl='").append(mPatchUrl).append('\'');
        sb.append(", mLogUrl='").append(mLogUrl).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
