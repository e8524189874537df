package com.android.fiioupdate.util;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

    /**
     * Paths of the mounted storage volumes, the primary one first as the system lists it
     * (/storage/emulated/0); null when none is mounted.
     */
    public static String[] getRootPath(Context context) {
        // Only mounted volumes that have a directory count. An unmounted or removed card is left
        // out, so the array can be shorter than the volume list.
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        List<String> roots = new ArrayList<>();
        for (StorageVolume volume : storageManager.getStorageVolumes()) {
            File dir = volume.getDirectory();
            if (dir != null && Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                roots.add(dir.getAbsolutePath());
            }
        }
        return roots.isEmpty() ? null : roots.toArray(new String[0]);
    }
}
