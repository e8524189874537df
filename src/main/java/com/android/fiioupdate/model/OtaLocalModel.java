/*
 * Finds update .zip packages on device storage, either by querying the media store for any indexed
 * .zip path or by listing directories one level at a time. Browsing keeps a stack of levels, each
 * a one-entry map from a path to the items listed there. getRootList clears the stack and pushes
 * the storage roots, getFilePath pushes each directory it opens, and back pops to the level below.
 * The bottom level is never popped, and back needs at least one level pushed first. Within a
 * directory, subdirectories come before .zip files, each group sorted by name.
 */
package com.android.fiioupdate.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.util.ArrayMap;
import android.util.Log;

import com.android.fiioupdate.R;
import com.android.fiioupdate.enitity.FileItem;
import com.android.fiioupdate.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

public class OtaLocalModel {
    private static final boolean DEBUG = false;
    private Stack<ArrayMap<String, List<FileItem>>> fileItemStack = new Stack<>();
    private static final String TAG = "FiiOUpdate";
    private StorageManager mStorageManager;

    private FileFilter mDirFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            return pathname.isDirectory();
        }
    };

    private FileFilter mBinFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            // The suffix test is case-sensitive on the absolute path, so a file named UPDATE.ZIP
            // is not listed.
            return pathname.isFile() && pathname.getAbsolutePath().endsWith(".zip");
        }
    };

    /**
     * String.compareTo is case-sensitive, so uppercase names sort first: "Zeta" comes before
     * "alpha".
     */
    private Comparator comparator = new Comparator<FileItem>() {

        @Override
        public int compare(FileItem o1, FileItem o2) {
            return o1.getFileName().compareTo(o2.getFileName());
        }
    };


    /**
     * @param context
     * @return fileItem list of type zip
     */

    public List<FileItem> findBinListFromMediaStore(Context context) {
        Uri bookmarkUri = MediaStore.Files.getContentUri("external");
        String[] bookmarkProjection = new String[]{
                "_id",
                "title",
                "_data"
        };
        // Keeps rows whose _data path ends in .zip; no selection arguments or sort order are
        // passed, so rows arrive in the provider's default order.
        String binSelection = "(_data LIKE '%.zip')";
        List<FileItem> fileItemList = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(bookmarkUri, bookmarkProjection,
                binSelection,
                null, null);
        // If the query returns null, an empty list is returned rather than null.
        if (cursor != null) {

            while (cursor.moveToNext()) {
                cursor.getInt(cursor.getColumnIndex("_id"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                String filePath = cursor.getString(cursor.getColumnIndex("_data"));
                // false marks the item as a file, as in getFilePath; the name shown is the indexed
                // title, not the file name from the path.
                FileItem fileItem = new FileItem(false, title, filePath);
                fileItemList.add(fileItem);
            }
            cursor.close();
        }
        return fileItemList;
    }

    public List<FileItem> getRootList(Context context) {
        // Resets browsing so the root level becomes the only entry.
        fileItemStack.clear();
        String[] rootArr = FileUtils.getRootPath(context);

        if (rootArr != null) {
            List<FileItem> fileItems = new ArrayList<>();
            String fileName;
            for (String s : rootArr) {
                String name = new File(s).getName();
                // A root whose last path segment is "0", such as /storage/emulated/0, is labelled
                // internal; every other root is labelled external.
                if (name.equals("0")) {
                    fileName = context.getString(R.string.internal_sd);
                } else {
                    fileName = context.getString(R.string.external_sd);
                }
                FileItem fileItem = new FileItem(true, fileName, s);
                fileItems.add(fileItem);
            }

            ArrayMap<String, List<FileItem>> fileItemArrayMap = new ArrayMap<>(1);
            // This fixed key is what getCurrentDisplayTitle returns while at the root.
            fileItemArrayMap.put("/mnt/", fileItems);
            // 根目录 保证statck最少有一个
            fileItemStack.add(fileItemArrayMap);
            printMap();
            return fileItems;
        } else {
            // With no roots nothing is pushed, so the stack stays empty after the clear above.
            return null;
        }
    }

    /**
     * @param parentPath path for querying files
     * @return List<FileItem>
     * Instruction :
     * <p>
     * 1#match dir and file in parent dir, add dir then file
     * 2#add the stack with the current dir
     */
    public List<FileItem> getFilePath(String parentPath) {

        // The emulated internal path is swapped for /sdcard before listing, so the pushed key, and
        // hence the title, reads /sdcard rather than the path passed in.
        if (parentPath.equals("/storage/emulated/0")) {
            parentPath = "/sdcard";
        }
        Log.i(TAG, " parentPath : " + parentPath);

        File path = new File(parentPath);
        if (path.isDirectory()) {
            File[] dirFiles = path.listFiles(mDirFilter);
            File[] binFiles = path.listFiles(mBinFilter);
            // directory could not be listed
            if (dirFiles == null && binFiles == null) {
                return null;
            }

            List<FileItem> dirFileItems = new ArrayList<>();
            List<FileItem> fileItems = new ArrayList<>();
            for (File dir : dirFiles) {
                FileItem fileItem = new FileItem(true, dir.getName(), dir.getAbsolutePath());
                dirFileItems.add(fileItem);
            }
            for (File bin : binFiles) {
                FileItem fileItem = new FileItem(false, bin.getName(), bin.getAbsolutePath());
                fileItems.add(fileItem);
            }
            Collections.sort(dirFileItems, comparator);
            Collections.sort(fileItems, comparator);
            // Directories go ahead of files: dirs [b, a] and files [x.zip] give [a, b, x.zip].
            fileItems.addAll(0, dirFileItems);
            ArrayMap<String, List<FileItem>> fileItemArrayMap = new ArrayMap<>(1);
            fileItemArrayMap.put(parentPath, fileItems);
            // A level is pushed even if the same path is already on the stack, so opening one
            // folder twice needs two back calls to leave it.
            fileItemStack.add(fileItemArrayMap);
            printMap();
            return fileItems;
        } else {
            // A path that is not a directory returns null and leaves the stack unchanged.
            return null;
        }
    }

    /**
     * The title is the path key of the level currently on top; it is null before getRootList has
     * run.
     */
    public String getCurrentDisplayTitle() {
        if (!fileItemStack.isEmpty()) {
            return fileItemStack.peek().keyAt(0);
        }
        return null;
    }

    /**
     * 回退时查找栈顶
     *
     * @return the items of the previous directory, or null when already at the root
     */
    public List<FileItem> back() {
        // The root level is never popped, so at least one entry stays in the stack for peek. If
        // getRootList never ran, the stack is empty, and pop() throws.
        if (fileItemStack.size() == 1) {
            return null;
        }
        // The previous level's saved list is returned without relisting its directory, so files
        // added or removed since then are not reflected.
        fileItemStack.pop();
        ArrayMap<String, List<FileItem>> fileItemMap = fileItemStack.peek();
        printMap();
        return fileItemMap.valueAt(0);
    }


    private void printMap() {
    }


}
