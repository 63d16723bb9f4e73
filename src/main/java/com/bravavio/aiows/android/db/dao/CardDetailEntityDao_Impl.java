/*
 * Room data access for card_detail_table, where each row holds a card's JSON for one user along
 * with an update time. Every call takes a connection from Room's pool through DBUtil or FlowUtil
 * and prepares its own statement. It closes that statement in a finally block, so a failed step
 * still releases it. The lookup and the flow share readOne to turn a row into a CardDetailEntity.
 * Writes go through Room, so they wake the observing flows.
 */
package com.bravavio.aiows.android.db.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import com.bravavio.aiows.android.db.entity.CardDetailEntity;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CardDetailEntityDao_Impl implements CardDetailEntityDao {
  private final RoomDatabase __db;

  // Built once in the constructor and reused by every insert; it prepares the REPLACE statement
  // and binds one entity into it.
  private final EntityInsertAdapter<CardDetailEntity> __insertAdapterOfCardDetailEntity;

  public CardDetailEntityDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // REPLACE: a row for the same card_id is overwritten, user_id included.
    this.__insertAdapterOfCardDetailEntity = new EntityInsertAdapter<CardDetailEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `card_detail_table` (`card_id`,`card_json`,`user_id`,`updated_at`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final CardDetailEntity entity) {
        statement.bindText(1, entity.getCard_id());
        statement.bindText(2, entity.getCard_json());
        statement.bindText(3, entity.getUser_id());
        // Columns are bound in the order of the INSERT column list, so positions 1 to 4 must keep
        // matching it.
        statement.bindLong(4, entity.getUpdated_at());
      }
    };
  }

  @Override
  public Object insert(final CardDetailEntity entity, final Continuation<? super Unit> $completion) {
    // The flags ask for a writable connection inside a transaction, so the replace commits as one
    // unit.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfCardDetailEntity.insert(_connection, entity);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object queryByCardId(final String cardId, final String uid,
      final Continuation<? super CardDetailEntity> $completion) {
    final String _sql = "SELECT * FROM card_detail_table WHERE card_id = ? AND user_id = ?";
    // The flags ask for a read-only connection with no transaction, since only one SELECT runs.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindText(1, cardId);
        _stmt.bindText(2, uid);
        // The cardId and uid pair narrows the result to one user's copy, so a card stored under
        // another user reads as null.
        return readOne(_stmt);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Flow<CardDetailEntity> observeByCardId(final String cardId, final String uid) {
    final String _sql = "SELECT * FROM card_detail_table WHERE card_id = ? AND user_id = ?";
    // Re-runs whenever card_detail_table is written through Room.
    return FlowUtil.createFlow(__db, false, new String[] {"card_detail_table"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindText(1, cardId);
        _stmt.bindText(2, uid);
        return readOne(_stmt);
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public Object deleteByCardId(final String cardId, final Continuation<? super Unit> $completion) {
    // Only card_id filters this delete, so it removes the card whatever its user_id holds.
    final String _sql = "DELETE FROM card_detail_table WHERE card_id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindText(1, cardId);
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    // Empties the whole table for every user at once.
    final String _sql = "DELETE FROM card_detail_table";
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

  /** The first row of the statement as an entity, or null when there is none. */
  private static CardDetailEntity readOne(final SQLiteStatement _stmt) {
    // Columns are looked up by name before stepping, so SELECT * works in any column order. A
    // missing column throws rather than reading the wrong index.
    final int _columnIndexOfCardId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "card_id");
    final int _columnIndexOfCardJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "card_json");
    final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user_id");
    final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updated_at");
    // Only the first row is read; any further matches are ignored.
    if (!_stmt.step()) {
      return null;
    }
    return new CardDetailEntity(
        _stmt.getText(_columnIndexOfCardId),
        _stmt.getText(_columnIndexOfCardJson),
        _stmt.getText(_columnIndexOfUserId),
        _stmt.getLong(_columnIndexOfUpdatedAt));
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Every column binds as plain text or long, so no type converters are needed.
    return Collections.emptyList();
  }
}
