/*
 * Reads and writes rows of cached_results through Room's connection API. Each public method
 * prepares one SQL statement, binds its arguments by position, steps it and closes it inside
 * DBUtil.performSuspending, which runs the block on the database and resumes the caller's
 * continuation with the block's return value. Writes go through one shared INSERT OR REPLACE
 * adapter or a DELETE statement and run in a writable transaction; reads run read-only without
 * one. Rows are selected by recordingId and sessionId, optionally narrowed by resultType, and are
 * mapped back to CachedResult column by column.
 */
package com.bravavio.aiows.android.trans.database;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room DAO for the cached_results table, written by hand in the form Room 2.7 generates; every
 * query binds null for a null id argument.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ResultDao_Impl implements ResultDao {
  // The database every call runs against; it is set once in the constructor.
  private final RoomDatabase __db;

  // Built once and shared by insertResult, insertResults and updateResult, so all three write with
  // the same SQL and binding.
  private final EntityInsertAdapter<CachedResult> __insertAdapterOfCachedResult;

  public ResultDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // The adapter supplies the insert SQL and fills its placeholders from one entity; no query
    // runs while the DAO is being constructed.
    this.__insertAdapterOfCachedResult = new EntityInsertAdapter<CachedResult>() {
      @Override
      protected String createQuery() {
        // Nine placeholders, one per listed column in order, so bind must fill positions 1 to 9 in
        // that same order. With OR REPLACE, a row that conflicts with a unique or primary key of
        // the table replaces the old row; without such a conflict, a new row is added.
        return "INSERT OR REPLACE INTO `cached_results` (`id`,`recordingId`,`sessionId`,`resultType`,`textPreview`,`textFull`,`actionItemsJson`,`itemCount`,`hasShimmer`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SQLiteStatement statement,
          final CachedResult entity) {
        // Each nullable text field binds SQL NULL when absent and its text otherwise, at the
        // position of its column.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getRecordingId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getRecordingId());
        }
        if (entity.getSessionId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getSessionId());
        }
        if (entity.getResultType() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getResultType());
        }
        if (entity.getTextPreview() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getTextPreview());
        }
        if (entity.getTextFull() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getTextFull());
        }
        if (entity.getActionItemsJson() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getActionItemsJson());
        }
        // itemCount is a nullable number bound as a 64-bit integer, so a missing count stays NULL
        // rather than becoming 0.
        if (entity.getItemCount() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getItemCount());
        }
        // hasShimmer is a non-null boolean stored as 1 or 0, so it has no null branch; the reads
        // map any non-zero value back to true.
        final int _tmp = entity.getHasShimmer() ? 1 : 0;
        statement.bindLong(9, _tmp);
      }
    };
  }

  @Override
  public Object insertResult(final CachedResult result, final Continuation<? super Unit> $completion) {
    // The flags ask for a writable connection inside a transaction. The lambda returns Unit to
    // match the continuation's Unit result.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfCachedResult.insert(_connection, result);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object insertResults(final List<CachedResult> results,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // Every element of the list is written within this one transaction; an empty list writes
      // nothing.
      __insertAdapterOfCachedResult.insert(_connection, results);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object updateResult(final CachedResult result, final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // This uses the same INSERT OR REPLACE as insertResult, with no UPDATE statement. The row is
      // therefore written in full and, when it conflicts with no unique key, is added as a new
      // row.
      __insertAdapterOfCachedResult.insert(_connection, result);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object getResults(final String recordingId, final String sessionId,
      final Continuation<? super List<CachedResult>> $completion) {
    // cached_results has no createdAt column; rows come back in insertion (rowid) order.
    final String _sql = "SELECT * FROM cached_results WHERE recordingId = ? AND sessionId = ? ORDER BY rowid ASC";
    // Read-only and outside a transaction. The statement is closed in finally, whether the mapping
    // finishes or throws.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null argument binds NULL, and since NULL = NULL is not true in SQL, such a call
        // matches no rows and returns an empty list.
        if (recordingId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, recordingId);
        }
        _argIndex = 2;
        if (sessionId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, sessionId);
        }
        // Indexes are resolved by name once before stepping, so the loop reads by index. A column
        // absent from the SELECT * result throws here, before any row is mapped.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfRecordingId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingId");
        final int _columnIndexOfSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sessionId");
        final int _columnIndexOfResultType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "resultType");
        final int _columnIndexOfTextPreview = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "textPreview");
        final int _columnIndexOfTextFull = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "textFull");
        final int _columnIndexOfActionItemsJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "actionItemsJson");
        final int _columnIndexOfItemCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "itemCount");
        final int _columnIndexOfHasShimmer = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "hasShimmer");
        final List<CachedResult> _result = new ArrayList<CachedResult>();
        // step() returns true for each row and false after the last, so with no match the returned
        // list is empty, not null.
        while (_stmt.step()) {
          final CachedResult _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpRecordingId;
          if (_stmt.isNull(_columnIndexOfRecordingId)) {
            _tmpRecordingId = null;
          } else {
            _tmpRecordingId = _stmt.getText(_columnIndexOfRecordingId);
          }
          final String _tmpSessionId;
          if (_stmt.isNull(_columnIndexOfSessionId)) {
            _tmpSessionId = null;
          } else {
            _tmpSessionId = _stmt.getText(_columnIndexOfSessionId);
          }
          final String _tmpResultType;
          if (_stmt.isNull(_columnIndexOfResultType)) {
            _tmpResultType = null;
          } else {
            _tmpResultType = _stmt.getText(_columnIndexOfResultType);
          }
          final String _tmpTextPreview;
          if (_stmt.isNull(_columnIndexOfTextPreview)) {
            _tmpTextPreview = null;
          } else {
            _tmpTextPreview = _stmt.getText(_columnIndexOfTextPreview);
          }
          final String _tmpTextFull;
          if (_stmt.isNull(_columnIndexOfTextFull)) {
            _tmpTextFull = null;
          } else {
            _tmpTextFull = _stmt.getText(_columnIndexOfTextFull);
          }
          final String _tmpActionItemsJson;
          if (_stmt.isNull(_columnIndexOfActionItemsJson)) {
            _tmpActionItemsJson = null;
          } else {
            _tmpActionItemsJson = _stmt.getText(_columnIndexOfActionItemsJson);
          }
          final Integer _tmpItemCount;
          if (_stmt.isNull(_columnIndexOfItemCount)) {
            _tmpItemCount = null;
          } else {
            // Stored as a 64-bit integer and narrowed to int, so a value outside the int range
            // keeps only its low 32 bits: 4294967297 becomes 1.
            _tmpItemCount = (int) (_stmt.getLong(_columnIndexOfItemCount));
          }
          final boolean _tmpHasShimmer;
          final int _tmp;
          // hasShimmer is read without an isNull check, matching its non-null binding.
          _tmp = (int) (_stmt.getLong(_columnIndexOfHasShimmer));
          _tmpHasShimmer = _tmp != 0;
          // Constructor arguments follow the column order of the table, the same order that bind
          // uses.
          _item = new CachedResult(_tmpId,_tmpRecordingId,_tmpSessionId,_tmpResultType,_tmpTextPreview,_tmpTextFull,_tmpActionItemsJson,_tmpItemCount,_tmpHasShimmer);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object getResult(final String recordingId, final String sessionId, final String resultType,
      final Continuation<? super CachedResult> $completion) {
    // LIMIT 1 has no ORDER BY, so when several rows share the three keys, SQLite picks which one
    // comes back; removeDuplicates leaves one row per key.
    final String _sql = "SELECT * FROM cached_results WHERE recordingId = ? AND sessionId = ? AND resultType = ? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (recordingId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, recordingId);
        }
        _argIndex = 2;
        if (sessionId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, sessionId);
        }
        _argIndex = 3;
        if (resultType == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, resultType);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfRecordingId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingId");
        final int _columnIndexOfSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sessionId");
        final int _columnIndexOfResultType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "resultType");
        final int _columnIndexOfTextPreview = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "textPreview");
        final int _columnIndexOfTextFull = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "textFull");
        final int _columnIndexOfActionItemsJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "actionItemsJson");
        final int _columnIndexOfItemCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "itemCount");
        final int _columnIndexOfHasShimmer = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "hasShimmer");
        final CachedResult _result;
        // A single step: a matching row maps to a CachedResult, and no row leaves the result null.
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpRecordingId;
          if (_stmt.isNull(_columnIndexOfRecordingId)) {
            _tmpRecordingId = null;
          } else {
            _tmpRecordingId = _stmt.getText(_columnIndexOfRecordingId);
          }
          final String _tmpSessionId;
          if (_stmt.isNull(_columnIndexOfSessionId)) {
            _tmpSessionId = null;
          } else {
            _tmpSessionId = _stmt.getText(_columnIndexOfSessionId);
          }
          final String _tmpResultType;
          if (_stmt.isNull(_columnIndexOfResultType)) {
            _tmpResultType = null;
          } else {
            _tmpResultType = _stmt.getText(_columnIndexOfResultType);
          }
          final String _tmpTextPreview;
          if (_stmt.isNull(_columnIndexOfTextPreview)) {
            _tmpTextPreview = null;
          } else {
            _tmpTextPreview = _stmt.getText(_columnIndexOfTextPreview);
          }
          final String _tmpTextFull;
          if (_stmt.isNull(_columnIndexOfTextFull)) {
            _tmpTextFull = null;
          } else {
            _tmpTextFull = _stmt.getText(_columnIndexOfTextFull);
          }
          final String _tmpActionItemsJson;
          if (_stmt.isNull(_columnIndexOfActionItemsJson)) {
            _tmpActionItemsJson = null;
          } else {
            _tmpActionItemsJson = _stmt.getText(_columnIndexOfActionItemsJson);
          }
          final Integer _tmpItemCount;
          if (_stmt.isNull(_columnIndexOfItemCount)) {
            _tmpItemCount = null;
          } else {
            _tmpItemCount = (int) (_stmt.getLong(_columnIndexOfItemCount));
          }
          final boolean _tmpHasShimmer;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfHasShimmer));
          _tmpHasShimmer = _tmp != 0;
          _result = new CachedResult(_tmpId,_tmpRecordingId,_tmpSessionId,_tmpResultType,_tmpTextPreview,_tmpTextFull,_tmpActionItemsJson,_tmpItemCount,_tmpHasShimmer);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object getResultCount(final String recordingId, final String sessionId,
      final Continuation<? super Integer> $completion) {
    // COUNT(*) returns exactly one row even with no matches, so a pair with nothing cached yields
    // 0.
    final String _sql = "SELECT COUNT(*) FROM cached_results WHERE recordingId = ? AND sessionId = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (recordingId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, recordingId);
        }
        _argIndex = 2;
        if (sessionId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, sessionId);
        }
        final Integer _result;
        if (_stmt.step()) {
          final Integer _tmp;
          // Column 0 holds the count, read as a long and narrowed to Integer.
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            _tmp = (int) (_stmt.getLong(0));
          }
          _result = _tmp;
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteResults(final String recordingId, final String sessionId, final Continuation<? super Unit> $completion) {
    // Deletes the rows of every result type for the pair; as in the reads, a null argument matches
    // nothing.
    final String _sql = "DELETE FROM cached_results WHERE recordingId = ? AND sessionId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (recordingId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, recordingId);
        }
        _argIndex = 2;
        if (sessionId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, sessionId);
        }
        // A DELETE returns no rows, so one step executes it; the number of removed rows is not
        // reported.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteResult(final String recordingId, final String sessionId, final String resultType, final Continuation<? super Unit> $completion) {
    // Narrower than deleteResults: it removes only the rows of one result type for the pair.
    final String _sql = "DELETE FROM cached_results WHERE recordingId = ? AND sessionId = ? AND resultType = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (recordingId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, recordingId);
        }
        _argIndex = 2;
        if (sessionId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, sessionId);
        }
        _argIndex = 3;
        if (resultType == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, resultType);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object clearAll(final Continuation<? super Unit> $completion) {
    // No WHERE clause, so it removes every row of every recording and session.
    final String _sql = "DELETE FROM cached_results";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object removeDuplicates(final Continuation<? super Unit> $completion) {
    // Keeps the highest rowid per recordingId, sessionId and resultType.
    final String _sql = "\n"
            + "        DELETE FROM cached_results \n"
            + "        WHERE rowid NOT IN (\n"
            + "            SELECT MAX(rowid) \n"
            + "            FROM cached_results \n"
            + "            GROUP BY recordingId, sessionId, resultType\n"
            + "        )\n"
            + "    ";
    // Example: rows with rowid 3, 5 and 8 share recordingId r, sessionId s and resultType summary.
    // MAX(rowid) is 8, so 3 and 5 are deleted. GROUP BY places the NULLs of a column in one group,
    // so rows with null keys are deduplicated together as well.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // This DAO uses no type converters.
  public static List<Class<?>> getRequiredConverters() {
    // An empty, immutable list.
    return Collections.emptyList();
  }
}
