/*
 * Stores download records in a SQLite table named DownLoadInfo through Room and reads them back. A
 * single RoomDatabase is shared by every method: the constructor builds reusable statement
 * adapters once, and each write method wraps its adapter call in a transaction that is committed
 * only if the statement returns without throwing. Reads bind a version code, walk a cursor and
 * copy each of the seven columns into a fresh DownLoadInfo. Each write and query first asserts it
 * is not running inside a suspending transaction, then opens its own transaction or cursor.
 */
package com.android.fiioupdate.online.room.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.android.fiioupdate.online.room.bean.DownLoadInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements the DownLoadInfoDao interface by hand-written SQL over the seven columns D_URL,
 * SAVE_PATH, VERSION_CODE, DOWNLOAD_STATE, TYPE, FINISH_SIZE and TOTAL_SIZE, with the same column
 * order used in every INSERT and UPDATE.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DownLoadInfoDao_Impl implements DownLoadInfoDao {
  // Database handle used for transactions, assertions and cursor queries; every adapter below is
  // bound to this same instance.
  private final RoomDatabase __db;

  // Insert adapter whose conflict policy is ABORT, used by insert.
  private final EntityInsertionAdapter<DownLoadInfo> __insertionAdapterOfDownLoadInfo;

  // Second insert adapter, identical except for its REPLACE conflict policy, used by
  // insertReplace.
  private final EntityInsertionAdapter<DownLoadInfo> __insertionAdapterOfDownLoadInfo_1;

  // Update adapter that rewrites every column of the row matched by D_URL.
  private final EntityDeletionOrUpdateAdapter<DownLoadInfo> __updateAdapterOfDownLoadInfo;

  // Reusable statement that empties the whole table; acquired and released around each deleteAll
  // call.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Only builds the adapters; their SQL is compiled lazily by Room when first acquired, so
  // constructing this object does not touch the database.
  public DownLoadInfoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDownLoadInfo = new EntityInsertionAdapter<DownLoadInfo>(__db) {
      @Override
      public String createQuery() {
        // With OR ABORT, a constraint conflict makes the statement fail and raises an exception,
        // which leaves insert's transaction unmarked as successful so it rolls back.
        return "INSERT OR ABORT INTO `DownLoadInfo` (`D_URL`,`SAVE_PATH`,`VERSION_CODE`,`DOWNLOAD_STATE`,`TYPE`,`FINISH_SIZE`,`TOTAL_SIZE`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DownLoadInfo value) {
        // The three string columns are bound as SQL NULL when their getter returns null, because
        // bindString does not accept null.
        if (value.getDownloadUrl() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getDownloadUrl());
        }
        if (value.getSavapath() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSavapath());
        }
        if (value.getVersionCode() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getVersionCode());
        }
        // The four numeric fields are bound unconditionally as longs, so they are never stored as
        // NULL.
        stmt.bindLong(4, value.getDownloadState());
        stmt.bindLong(5, value.getType());
        stmt.bindLong(6, value.getFinishSize());
        stmt.bindLong(7, value.getTotalSize());
      }
    };
    this.__insertionAdapterOfDownLoadInfo_1 = new EntityInsertionAdapter<DownLoadInfo>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, SQLite deletes any row that conflicts on a unique constraint before
        // inserting, so the call succeeds instead of failing.
        return "INSERT OR REPLACE INTO `DownLoadInfo` (`D_URL`,`SAVE_PATH`,`VERSION_CODE`,`DOWNLOAD_STATE`,`TYPE`,`FINISH_SIZE`,`TOTAL_SIZE`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DownLoadInfo value) {
        if (value.getDownloadUrl() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getDownloadUrl());
        }
        if (value.getSavapath() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSavapath());
        }
        if (value.getVersionCode() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getVersionCode());
        }
        stmt.bindLong(4, value.getDownloadState());
        stmt.bindLong(5, value.getType());
        stmt.bindLong(6, value.getFinishSize());
        stmt.bindLong(7, value.getTotalSize());
      }
    };
    this.__updateAdapterOfDownLoadInfo = new EntityDeletionOrUpdateAdapter<DownLoadInfo>(__db) {
      @Override
      public String createQuery() {
        // The URL is bound twice: as the new value and as the WHERE key. Because both come from
        // the same object, this only rewrites the row whose D_URL already equals the object's URL
        // and cannot change a row's URL.
        return "UPDATE OR ABORT `DownLoadInfo` SET `D_URL` = ?,`SAVE_PATH` = ?,`VERSION_CODE` = ?,`DOWNLOAD_STATE` = ?,`TYPE` = ?,`FINISH_SIZE` = ?,`TOTAL_SIZE` = ? WHERE `D_URL` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DownLoadInfo value) {
        if (value.getDownloadUrl() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getDownloadUrl());
        }
        if (value.getSavapath() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSavapath());
        }
        if (value.getVersionCode() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getVersionCode());
        }
        stmt.bindLong(4, value.getDownloadState());
        stmt.bindLong(5, value.getType());
        stmt.bindLong(6, value.getFinishSize());
        stmt.bindLong(7, value.getTotalSize());
        // A null URL binds NULL here, and D_URL = NULL is never true in SQL, so such an update
        // matches no rows and changes nothing.
        if (value.getDownloadUrl() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getDownloadUrl());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause: every row in the table is removed.
        final String _query = "DELETE FROM DownLoadInfo";
        return _query;
      }
    };
  }

  @Override
  public long insert(DownLoadInfo downLoadInfo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the SQLite row ID of the new row; a conflict throws instead of returning.
      long _result = __insertionAdapterOfDownLoadInfo.insertAndReturnId(downLoadInfo);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Always ends the transaction, so an exception from the adapter rolls the insert back rather
      // than leaving the transaction open.
      __db.endTransaction();
    }
  }

  @Override
  public long insertReplace(DownLoadInfo downLoadInfo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // On replace, the returned row ID belongs to the newly inserted row, not the deleted one.
      long _result = __insertionAdapterOfDownLoadInfo_1.insertAndReturnId(downLoadInfo);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(DownLoadInfo downLoadInfo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The affected-row count returned by handle is discarded, so an update that matches no row
      // finishes silently without an error.
      __updateAdapterOfDownLoadInfo.handle(downLoadInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction begins and released in the finally block
    // after it ends, so the shared statement is handed back even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  // Returns the first row whose VERSION_CODE equals the argument, or null when none does. The
  // query has no ORDER BY, so if several rows match, which one is returned follows SQLite's scan
  // order.
  @Override
  public DownLoadInfo checkExist(String VersionCode) {
    final String _sql = "SELECT * FROM DownLoadInfo WHERE VERSION_CODE=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null argument binds NULL, and VERSION_CODE = NULL is never true, so the method then
    // returns null.
    if (VersionCode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, VersionCode);
    }
    __db.assertNotSuspendingTransaction();
    // Runs the query on the calling thread and opens the cursor directly; the cursor and the
    // pooled RoomSQLiteQuery are both released in the finally block.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once; getColumnIndexOrThrow throws if the result
      // set lacks a column, so a schema mismatch fails here rather than returning half-filled
      // objects.
      final int _cursorIndexOfDownloadUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "D_URL");
      final int _cursorIndexOfSavapath = CursorUtil.getColumnIndexOrThrow(_cursor, "SAVE_PATH");
      final int _cursorIndexOfVersionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "VERSION_CODE");
      final int _cursorIndexOfDownloadState = CursorUtil.getColumnIndexOrThrow(_cursor, "DOWNLOAD_STATE");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "TYPE");
      final int _cursorIndexOfFinishSize = CursorUtil.getColumnIndexOrThrow(_cursor, "FINISH_SIZE");
      final int _cursorIndexOfTotalSize = CursorUtil.getColumnIndexOrThrow(_cursor, "TOTAL_SIZE");
      final DownLoadInfo _result;
      // moveToFirst is false for an empty result, which is how the null return is chosen.
      if(_cursor.moveToFirst()) {
        _result = new DownLoadInfo();
        final String _tmpDownloadUrl;
        if (_cursor.isNull(_cursorIndexOfDownloadUrl)) {
          _tmpDownloadUrl = null;
        } else {
          _tmpDownloadUrl = _cursor.getString(_cursorIndexOfDownloadUrl);
        }
        _result.setDownloadUrl(_tmpDownloadUrl);
        final String _tmpSavapath;
        if (_cursor.isNull(_cursorIndexOfSavapath)) {
          _tmpSavapath = null;
        } else {
          _tmpSavapath = _cursor.getString(_cursorIndexOfSavapath);
        }
        _result.setSavapath(_tmpSavapath);
        final String _tmpVersionCode;
        if (_cursor.isNull(_cursorIndexOfVersionCode)) {
          _tmpVersionCode = null;
        } else {
          _tmpVersionCode = _cursor.getString(_cursorIndexOfVersionCode);
        }
        _result.setVersionCode(_tmpVersionCode);
        final int _tmpDownloadState;
        // Integer and long columns are read without a null check; in Android's cursor a NULL value
        // there reads back as 0.
        _tmpDownloadState = _cursor.getInt(_cursorIndexOfDownloadState);
        _result.setDownloadState(_tmpDownloadState);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        _result.setType(_tmpType);
        final long _tmpFinishSize;
        _tmpFinishSize = _cursor.getLong(_cursorIndexOfFinishSize);
        _result.setFinishSize(_tmpFinishSize);
        final long _tmpTotalSize;
        _tmpTotalSize = _cursor.getLong(_cursorIndexOfTotalSize);
        _result.setTotalSize(_tmpTotalSize);
      } else {
        // Null signals that no record with this version code is stored.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every row whose VERSION_CODE differs from the argument, as a list that is empty rather
  // than null when nothing matches. Rows whose VERSION_CODE is NULL are never included, because
  // NULL != x is not true in SQL, and a null argument likewise returns an empty list.
  @Override
  public List<DownLoadInfo> findLastestDownLoadInfo(String VersionCode) {
    final String _sql = "SELECT * FROM DownLoadInfo WHERE VERSION_CODE!=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (VersionCode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, VersionCode);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDownloadUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "D_URL");
      final int _cursorIndexOfSavapath = CursorUtil.getColumnIndexOrThrow(_cursor, "SAVE_PATH");
      final int _cursorIndexOfVersionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "VERSION_CODE");
      final int _cursorIndexOfDownloadState = CursorUtil.getColumnIndexOrThrow(_cursor, "DOWNLOAD_STATE");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "TYPE");
      final int _cursorIndexOfFinishSize = CursorUtil.getColumnIndexOrThrow(_cursor, "FINISH_SIZE");
      final int _cursorIndexOfTotalSize = CursorUtil.getColumnIndexOrThrow(_cursor, "TOTAL_SIZE");
      // The list is sized up front from the cursor's row count, since every row becomes exactly
      // one item.
      final List<DownLoadInfo> _result = new ArrayList<DownLoadInfo>(_cursor.getCount());
      // moveToNext starts before the first row, so the loop visits each row once, in SQLite's
      // unspecified order.
      while(_cursor.moveToNext()) {
        final DownLoadInfo _item;
        _item = new DownLoadInfo();
        final String _tmpDownloadUrl;
        if (_cursor.isNull(_cursorIndexOfDownloadUrl)) {
          _tmpDownloadUrl = null;
        } else {
          _tmpDownloadUrl = _cursor.getString(_cursorIndexOfDownloadUrl);
        }
        _item.setDownloadUrl(_tmpDownloadUrl);
        final String _tmpSavapath;
        if (_cursor.isNull(_cursorIndexOfSavapath)) {
          _tmpSavapath = null;
        } else {
          _tmpSavapath = _cursor.getString(_cursorIndexOfSavapath);
        }
        _item.setSavapath(_tmpSavapath);
        final String _tmpVersionCode;
        if (_cursor.isNull(_cursorIndexOfVersionCode)) {
          _tmpVersionCode = null;
        } else {
          _tmpVersionCode = _cursor.getString(_cursorIndexOfVersionCode);
        }
        _item.setVersionCode(_tmpVersionCode);
        final int _tmpDownloadState;
        _tmpDownloadState = _cursor.getInt(_cursorIndexOfDownloadState);
        _item.setDownloadState(_tmpDownloadState);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        _item.setType(_tmpType);
        final long _tmpFinishSize;
        _tmpFinishSize = _cursor.getLong(_cursorIndexOfFinishSize);
        _item.setFinishSize(_tmpFinishSize);
        final long _tmpTotalSize;
        _tmpTotalSize = _cursor.getLong(_cursorIndexOfTotalSize);
        _item.setTotalSize(_tmpTotalSize);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Every mapped column is a String, int or long, which SQLite stores natively, so no type
  // converters are required and the list is empty.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
