/*
 * Checks under Robolectric that ScanDirctoryUtils.scanFolders keeps only sub-folders and certain
 * zip files from a temporary folder, and that scanExternalDirs returns one labelled entry per
 * external files dir of the app.
 */
package com.android.fiioupdate.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.android.fiioupdate.R;
import com.android.fiioupdate.enitity.ScanFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ScanDirctoryUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void scanFoldersKeepsFoldersAndZipFiles() throws Exception {
        File dir = folder.newFolder("scan");
        new File(dir, "sub").mkdir();
        // The expected map below keeps only the lower-case update.zip, so the upper-case name and
        // the text file must both be dropped.
        for (String name : new String[]{"update.zip", "UPDATE.ZIP", "readme.txt"}) {
            new File(dir, name).createNewFile();
        }
        // A TreeMap sorts by name, so the expected string holds whatever order scanFolders
        // returns.
        Map<String, Boolean> found = new TreeMap<>();
        for (ScanFile file : ScanDirctoryUtils.scanFolders(dir)) {
            found.put(file.getFileName(), file.isDir());
            assertEquals(new File(dir, file.getFileName()).getAbsolutePath(), file.getFilePath());
        }
        assertEquals("{sub=true, update.zip=false}", found.toString());
    }

    @Test
    public void scanExternalDirsLabelsEachExternalFilesDir() {
        Context context = RuntimeEnvironment.getApplication();
        List<ScanFile> dirs = ScanDirctoryUtils.scanExternalDirs(context);
        // The first entry must carry the external_sd label.
        assertEquals(context.getExternalFilesDirs(null).length, dirs.size());
        assertEquals(context.getString(R.string.external_sd), dirs.get(0).getFileName());
    }
}
