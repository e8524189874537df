/*
 * Room-style database implementation. createOpenHelper supplies a SupportSQLiteOpenHelper callback
 * that creates the single table at schema version 1 on first creation, and on every open records
 * the database and starts invalidation tracking before passing each event on to any registered
 * Room callbacks. getDowLoadInfoDao builds the DAO lazily, once per instance, and clearAllTables
 * empties the table inside a transaction.
 */
package com.android.fiioupdate.online.room.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.android.fiioupdate.online.room.dao.DownLoadInfoDao;
import com.android.fiioupdate.online.room.dao.DownLoadInfoDao_Impl;

import java.util.HashMap;

/**
 * The class Room.databaseBuilder looks up for UpdateDB: it makes the DownLoadInfo table with the
 * columns DownLoadInfoDao_Impl reads and writes, keyed by D_URL as its UPDATE expects.
 */
public final class UpdateDB_Impl extends UpdateDB {
    /**
     * D_URL is the primary key, so a second row with the same URL conflicts. The integer columns
     * are NOT NULL while the three text columns other than D_URL may be null.
     */
    private static final String CREATE_DOWNLOAD_INFO = "CREATE TABLE IF NOT EXISTS `DownLoadInfo` ("
            + "`D_URL` TEXT NOT NULL, `SAVE_PATH` TEXT, `VERSION_CODE` TEXT, `DOWNLOAD_STATE` INTEGER NOT NULL, "
            + "`TYPE` INTEGER NOT NULL, `FINISH_SIZE` INTEGER NOT NULL, `TOTAL_SIZE` INTEGER NOT NULL, "
            + "PRIMARY KEY(`D_URL`))";

    /**
     * volatile so the double-checked lazy creation below publishes a fully built DAO to other
     * threads.
     */
    private volatile DownLoadInfoDao _downLoadInfoDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 1 passed here is the schema version the open helper compares against the stored one.
        SupportSQLiteOpenHelper.Callback callback = new SupportSQLiteOpenHelper.Callback(1) {
            @Override
            public void onCreate(@NonNull SupportSQLiteDatabase db) {
                // The table is created before the Room callbacks run, so their onCreate already
                // sees it.
                db.execSQL(CREATE_DOWNLOAD_INFO);
                if (mCallbacks != null) {
                    for (Callback roomCallback : mCallbacks) {
                        roomCallback.onCreate(db);
                    }
                }
            }

            @Override
            public void onUpgrade(@NonNull SupportSQLiteDatabase db, int oldVersion, int newVersion) {
            }

            @Override
            public void onOpen(@NonNull SupportSQLiteDatabase db) {
                // mDatabase is set before invalidation tracking starts and before callbacks run,
                // since both work on the opened database.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                if (mCallbacks != null) {
                    for (Callback roomCallback : mCallbacks) {
                        roomCallback.onOpen(db);
                    }
                }
            }
        };
        return configuration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration
                .builder(configuration.context).name(configuration.name).callback(callback).build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only DownLoadInfo is observed; the two empty maps mean there are no shadow tables and no
        // views to track.
        return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "DownLoadInfo");
    }

    @Override
    public void clearAllTables() {
        // The transaction makes the delete all-or-nothing, and endTransaction in finally runs even
        // if the delete throws.
        beginTransaction();
        try {
            getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `DownLoadInfo`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    @Override
    public DownLoadInfoDao getDowLoadInfoDao() {
        // The first check skips locking once the DAO exists; the second check under the lock stops
        // two threads from each building one.
        if (_downLoadInfoDao == null) {
            synchronized (this) {
                if (_downLoadInfoDao == null) {
                    _downLoadInfoDao = new DownLoadInfoDao_Impl(this);
                }
            }
        }
        return _downLoadInfoDao;
    }
}
