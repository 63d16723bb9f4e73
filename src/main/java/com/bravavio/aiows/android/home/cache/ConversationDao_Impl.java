/*
 * Maps ConversationEntity objects to and from rows of the conversations table. Each operation runs
 * its statement through Room's DBUtil helpers, which suspend the Kotlin caller until the
 * connection work finishes. Reads pass false for the transaction flag, and writes run inside a
 * transaction. All writes of whole entities share one insert adapter built in the constructor, and
 * all reads share readAll. Every hand-prepared statement is closed in a finally block, so it is
 * released even when binding or stepping throws.
 */
package com.bravavio.aiows.android.home.cache;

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
 * Room DAO for the conversations table.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ConversationDao_Impl implements ConversationDao {
  private final RoomDatabase __db;

  // Built once per DAO and reused by insert and insertAll, so the INSERT text and its 14 bindings
  // live in one place.
  private final EntityInsertAdapter<ConversationEntity> __insertAdapterOfConversationEntity;

  public ConversationDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfConversationEntity = new EntityInsertAdapter<ConversationEntity>() {
      @Override
      protected String createQuery() {
        // INSERT OR REPLACE turns an insert that hits a uniqueness conflict into
        // delete-then-insert, so inserting an existing conversation overwrites it instead of
        // failing. The placeholder order must match the bind indexes 1 to 14 below.
        return "INSERT OR REPLACE INTO `conversations` (`channelId`,`title`,`cardId`,`createdAt`,`updatedAt`,`lastPreview`,`deletedAt`,`titleSource`,`lastMessageAt`,`cardTitle`,`sourceType`,`deviceId`,`deviceName`,`deviceModel`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SQLiteStatement statement, final ConversationEntity entity) {
        // Columns 1 to 5 are bound without null checks. From column 6 on, nullable values go
        // through bindText or an explicit bindNull.
        statement.bindText(1, entity.getChannelId());
        statement.bindText(2, entity.getTitle());
        statement.bindText(3, entity.getCardId());
        statement.bindLong(4, entity.getCreatedAt());
        statement.bindLong(5, entity.getUpdatedAt());
        bindText(statement, 6, entity.getLastPreview());
        // A null deletedAt is stored as SQL NULL, which listActive and findLatestByCardId treat as
        // not trashed.
        if (entity.getDeletedAt() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getDeletedAt());
        }
        bindText(statement, 8, entity.getTitleSource());
        bindText(statement, 9, entity.getLastMessageAt());
        bindText(statement, 10, entity.getCardTitle());
        bindText(statement, 11, entity.getSourceType());
        if (entity.getDeviceId() == null) {
          statement.bindNull(12);
        } else {
          // The Integer deviceId is widened to long for binding, and readAll narrows it back.
          statement.bindLong(12, entity.getDeviceId());
        }
        bindText(statement, 13, entity.getDeviceName());
        bindText(statement, 14, entity.getDeviceModel());
      }
    };
  }

  // Binds NULL for a null string instead of calling bindText with null.
  private static void bindText(final SQLiteStatement statement, final int index, final String value) {
    if (value == null) {
      statement.bindNull(index);
    } else {
      statement.bindText(index, value);
    }
  }

  // Mirror of bindText for reads: a NULL column comes back as null rather than as text.
  private static String readText(final SQLiteStatement stmt, final int index) {
    return stmt.isNull(index) ? null : stmt.getText(index);
  }

  // Shared row mapper for all SELECT * queries. With firstOnly set it returns at most one row, so
  // the single-row lookups get a list of size 0 or 1.
  private static List<ConversationEntity> readAll(final SQLiteStatement _stmt, final boolean firstOnly) {
    // Column positions are looked up by name, so the order of columns in SELECT * does not matter.
    // A column missing from the result throws here, before any row is read.
    final int _cChannelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channelId");
    final int _cTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
    final int _cCardId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cardId");
    final int _cCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
    final int _cUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
    final int _cLastPreview = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastPreview");
    final int _cDeletedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deletedAt");
    final int _cTitleSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "titleSource");
    final int _cLastMessageAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastMessageAt");
    final int _cCardTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cardTitle");
    final int _cSourceType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sourceType");
    final int _cDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
    final int _cDeviceName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceName");
    final int _cDeviceModel = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceModel");
    final List<ConversationEntity> _result = new ArrayList<ConversationEntity>();
    // step() returns false once rows run out, so an empty result yields an empty list, never null.
    while (_stmt.step()) {
      final Long _tmpDeletedAt = _stmt.isNull(_cDeletedAt) ? null : _stmt.getLong(_cDeletedAt);
      // deviceId is read as long and cast to int. A stored value outside the int range would wrap,
      // for example 2147483648 becomes -2147483648.
      final Integer _tmpDeviceId = _stmt.isNull(_cDeviceId) ? null : (int) (_stmt.getLong(_cDeviceId));
      _result.add(new ConversationEntity(
          _stmt.getText(_cChannelId),
          _stmt.getText(_cTitle),
          _stmt.getText(_cCardId),
          _stmt.getLong(_cCreatedAt),
          _stmt.getLong(_cUpdatedAt),
          readText(_stmt, _cLastPreview),
          _tmpDeletedAt,
          readText(_stmt, _cTitleSource),
          readText(_stmt, _cLastMessageAt),
          readText(_stmt, _cCardTitle),
          readText(_stmt, _cSourceType),
          _tmpDeviceId,
          readText(_stmt, _cDeviceName),
          readText(_stmt, _cDeviceModel)));
      // Stops after the row just added, so the statement is not stepped further.
      if (firstOnly) break;
    }
    return _result;
  }

  @Override
  public Object insert(final ConversationEntity conversation,
      final Continuation<? super Unit> $completion) {
    // Read-only false and transaction true, the same flags every write in this DAO uses.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfConversationEntity.insert(_connection, conversation);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object insertAll(final List<ConversationEntity> conversations,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // The adapter inserts each list element with the same statement, all inside this one
      // transaction. An empty list writes nothing.
      __insertAdapterOfConversationEntity.insert(_connection, conversations);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object replaceFirstPage(final List<ConversationEntity> conversations,
      final Continuation<? super Unit> $completion) {
    // The work is defined by the interface's default replaceFirstPage. Wrapping it here makes all
    // of its DAO calls run as one transaction, so other readers see either the old rows or the new
    // ones.
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> ConversationDao.super.replaceFirstPage(conversations, __cont), $completion);
  }

  @Override
  public Object listActive(final Continuation<? super List<ConversationEntity>> $completion) {
    // Trashed rows are excluded. The most recently updated conversation comes first, which
    // updateTitle and touch affect because both set updatedAt.
    final String _sql = "SELECT * FROM conversations WHERE deletedAt IS NULL ORDER BY updatedAt DESC";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        return readAll(_stmt, false);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object findByChannelId(final String channelId, final Continuation<? super ConversationEntity> $completion) {
    final String _sql = "SELECT * FROM conversations WHERE channelId = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindText(1, channelId);
        final List<ConversationEntity> _rows = readAll(_stmt, true);
        // Returns null, not an exception, when no row has this channelId.
        return _rows.isEmpty() ? null : _rows.get(0);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object findLatestByCardId(final String cardId, final Continuation<? super ConversationEntity> $completion) {
    // lastMessageAt is stored as text, so the sort compares strings, not numbers. Ties fall back
    // to updatedAt. Only untrashed HOTEL_ROOM rows with no deviceId qualify.
    final String _sql = "SELECT * FROM conversations WHERE cardId = ? AND sourceType = 'HOTEL_ROOM' AND deviceId IS NULL AND deletedAt IS NULL ORDER BY lastMessageAt DESC, updatedAt DESC LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindText(1, cardId);
        final List<ConversationEntity> _rows = readAll(_stmt, true);
        // LIMIT 1 already caps the result; firstOnly just stops the loop early.
        return _rows.isEmpty() ? null : _rows.get(0);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object updateTitle(final String channelId, final String title, final long updatedAt, final Continuation<? super Unit> $completion) {
    // Also bumps updatedAt, which moves the row up in listActive. An unknown channelId matches no
    // row and raises no error.
    final String _sql = "UPDATE conversations SET title = ?, updatedAt = ? WHERE channelId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindText(1, title);
        _stmt.bindLong(2, updatedAt);
        _stmt.bindText(3, channelId);
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object touch(final String channelId, final String preview, final long updatedAt, final Continuation<? super Unit> $completion) {
    // Same shape as updateTitle, but it replaces lastPreview.
    final String _sql = "UPDATE conversations SET lastPreview = ?, updatedAt = ? WHERE channelId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindText(1, preview);
        _stmt.bindLong(2, updatedAt);
        _stmt.bindText(3, channelId);
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object markTrashed(final String channelId, final long deletedAt, final Continuation<? super Unit> $completion) {
    // Soft delete: the row stays in the table and only leaves listActive. It is removed later by
    // clearTrashed or a full delete.
    final String _sql = "UPDATE conversations SET deletedAt = ? WHERE channelId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindLong(1, deletedAt);
        _stmt.bindText(2, channelId);
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object clearTrashed(final String channelId, final Continuation<? super Unit> $completion) {
    // The deletedAt check means an active row with this channelId is left untouched. Only a row
    // already marked trashed is removed.
    final String _sql = "DELETE FROM conversations WHERE channelId = ? AND deletedAt IS NOT NULL";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindText(1, channelId);
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteAllRows(final Continuation<? super Unit> $completion) {
    // Removes every row, trashed or not, in one statement.
    final String _sql = "DELETE FROM conversations";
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
  public Object deleteByChannelId(final String channelId, final Continuation<? super Unit> $completion) {
    // Hard delete regardless of deletedAt, unlike clearTrashed.
    final String _sql = "DELETE FROM conversations WHERE channelId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindText(1, channelId);
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object clearAllForAccountSwitch(final Continuation<? super Unit> $completion) {
    // Runs the same statement as deleteAllRows, under its own interface method.
    final String _sql = "DELETE FROM conversations";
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

  // Returns an empty list, so the DAO declares no extra type converters: every column maps
  // straight to SQLite text, long or NULL.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
