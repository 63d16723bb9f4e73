/*
 * Room data access for cached_chat_messages, where each row is one message's JSON in a channel,
 * stamped with a timestamp. Writes run on a writable connection inside a transaction, and reads
 * run read-only without one. Each statement is prepared per call and closed in a finally block.
 * Reads return newest-first pages, the oldest stored timestamp and a row count, all scoped by
 * channel_id. replaceMessagesByScope wraps the interface's own default body in a single
 * transaction.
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
 * Room DAO for the cached_chat_messages table.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ChatMessageDao_Impl implements ChatMessageDao {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<CachedChatMessage> __insertAdapterOfCachedChatMessage;

  public ChatMessageDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // REPLACE overwrites an existing row with the same messageId and channel_id pair, so caching a
    // message again updates its content and timestamp.
    this.__insertAdapterOfCachedChatMessage = new EntityInsertAdapter<CachedChatMessage>() {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `cached_chat_messages` (`messageId`,`content_json`,`channel_id`,`timestamp`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(final SQLiteStatement statement, final CachedChatMessage entity) {
        statement.bindText(1, entity.getMessageId());
        statement.bindText(2, entity.getContentJson());
        statement.bindText(3, entity.getChannelId());
        statement.bindLong(4, entity.getTimestamp());
      }
    };
  }

  @Override
  public Object insertMessage(final CachedChatMessage message,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfCachedChatMessage.insert(_connection, message);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object insertMessages(final List<CachedChatMessage> messages,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // The whole list is inserted within one transaction, so a failing row rolls back the rows
      // before it and the cache never holds half a batch.
      __insertAdapterOfCachedChatMessage.insert(_connection, messages);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object replaceMessagesByScope(final String channelId,
      final List<CachedChatMessage> messages, final Continuation<? super Unit> $completion) {
    // The interface's default implementation runs inside one transaction, so all of its steps
    // commit together or not at all. Readers never see the channel between them.
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> ChatMessageDao.super.replaceMessagesByScope(channelId, messages, __cont), $completion);
  }

  @Override
  public Object getMessagesByScope(final String channelId, final int limit,
      final Continuation<? super List<CachedChatMessage>> $completion) {
    // Newest first, so a limit of 20 returns the 20 most recent messages of the channel. SQLite
    // treats a negative limit as no limit.
    final String _sql = "SELECT * FROM cached_chat_messages WHERE channel_id = ? ORDER BY timestamp DESC LIMIT ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindText(1, channelId);
        _stmt.bindLong(2, limit);
        final int _columnIndexOfMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "messageId");
        final int _columnIndexOfContentJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content_json");
        final int _columnIndexOfChannelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channel_id");
        final int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
        final List<CachedChatMessage> _result = new ArrayList<CachedChatMessage>();
        // An unmatched channel gives an empty list, never null. Callers wanting chronological
        // order must reverse it.
        while (_stmt.step()) {
          final String _tmpMessageId = _stmt.getText(_columnIndexOfMessageId);
          final String _tmpContentJson = _stmt.getText(_columnIndexOfContentJson);
          final String _tmpChannelId = _stmt.getText(_columnIndexOfChannelId);
          final long _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp);
          _result.add(new CachedChatMessage(_tmpMessageId, _tmpContentJson, _tmpChannelId, _tmpTimestamp));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object clearMessagesByScope(final String channelId,
      final Continuation<? super Unit> $completion) {
    // Removes every cached message of one channel and leaves the other channels intact.
    final String _sql = "DELETE FROM cached_chat_messages WHERE channel_id = ?";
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
  public Object clearAll(final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM cached_chat_messages";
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
  public Object getOldestTimestampByScope(final String channelId,
      final Continuation<? super Long> $completion) {
    // MIN over no rows still returns one row holding NULL. That is why the NULL check below maps
    // an empty channel to null rather than 0.
    final String _sql = "SELECT MIN(timestamp) FROM cached_chat_messages WHERE channel_id = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindText(1, channelId);
        final Long _result;
        // The step check also covers a statement that yields no row, though MIN always yields one.
        if (_stmt.step() && !_stmt.isNull(0)) {
          _result = _stmt.getLong(0);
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
  public Object getMessageCountByScope(final String channelId,
      final Continuation<? super Integer> $completion) {
    // COUNT always yields one row, and an empty channel gives 0.
    final String _sql = "SELECT COUNT(*) FROM cached_chat_messages WHERE channel_id = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindText(1, channelId);
        final int _result;
        if (_stmt.step()) {
          // The count is read as a long and narrowed to int; the value is unchanged for any count
          // below about 2.1 billion.
          _result = (int) (_stmt.getLong(0));
        } else {
          _result = 0;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
