/*
 * Provides one Room database holding the DownLoadInfo table at schema version 1. getInstance
 * builds it lazily on first call and then returns that same instance for the rest of the process.
 */
package com.android.fiioupdate.online.room.db;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.android.fiioupdate.online.room.bean.DownLoadInfo;
import com.android.fiioupdate.online.room.dao.DownLoadInfoDao;

@Database(entities = {DownLoadInfo.class}, version = 1, exportSchema = true)
public abstract class UpdateDB extends RoomDatabase {
    // File name Room uses on device storage; changing it makes the app open a new, empty database
    // and leaves the old records behind.
    public static final String DB_NAME = "update.db";

    // volatile lets a thread that skips the lock still see a fully built instance written by
    // another thread.
    private static volatile UpdateDB mInstance =null;

    public abstract DownLoadInfoDao getDowLoadInfoDao();

    public static UpdateDB getInstance(Context context){
        // Double-checked locking: the outer check avoids the lock once the instance exists, and
        // the inner one stops two threads that both passed the outer check from building two
        // databases.
        if (mInstance ==null){
            synchronized (UpdateDB.class){
                if (mInstance ==null){
                    mInstance = createDB(context);
                }
            }
        }
        return mInstance;
    }

    private static  UpdateDB createDB(Context context){
        // allowMainThreadQueries is what permits DownloadService to call DAO methods directly from
        // its main-thread methods such as startDownload and pause.
        return  Room.databaseBuilder(context, UpdateDB.class,DB_NAME).addCallback(new Callback() {
            @Override
            public void onCreate(@NonNull SupportSQLiteDatabase db)  {
                super.onCreate(db);
            }

            @Override
            public void onOpen(@NonNull SupportSQLiteDatabase db) {
                super.onOpen(db);
            }
        }).allowMainThreadQueries().build();
    }
}
