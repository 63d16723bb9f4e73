/*
 * Reads and writes CardEntity rows in the Room-managed home_card table. A single insert adapter
 * turns an entity into an INSERT OR REPLACE row. Each reader turns rows back into entities through
 * the same Converters instance, so the payload text written on insert is read back the same way.
 * Plain reads run read-only outside a transaction, and raw writes and deletes run as write
 * transactions. The preserving and batch operations hand the interface's own default bodies to
 * Room, so each runs inside one transaction. The paged readers share a source filter and a keyset
 * order of meeting_at then card_id, both descending: a caller pages with queryFirstPage, then
 * queryPageAfter using the last row's pair, and asks hasOlderThan whether more rows remain.
 */
package com.bravavio.aiows.android.db.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteStatement;

import com.bravavio.aiows.android.common.network.bean.Payload;
import com.bravavio.aiows.android.db.Converters;
import com.bravavio.aiows.android.db.entity.CardEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.flow.Flow;

/**
 * Each method builds its SQL text first, then passes a lambda to DBUtil or FlowUtil, which
 * supplies the connection. Inside that lambda the statement is prepared, bound with 1-based
 * indices, stepped, and closed in a finally block, so no statement outlives the call even when
 * binding or reading throws.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CardEntityDao_Impl implements CardEntityDao {
  // Database that supplies the connections and transactions for every method. Together with the
  // adapter and converters, it is all the state this class shares between calls.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by both single and list inserts. Its SQL column list
  // and its bind positions must stay in step, because a shifted index would write a value into the
  // wrong column.
  private final EntityInsertAdapter<CardEntity> __insertAdapterOfCardEntity;

  // Payload codec shared by the insert binding and by every row reader in this class. The instance
  // is created here rather than passed in, and both directions must agree on the text form stored
  // in the payload column.
  private final Converters __converters = new Converters();

  // Only stores the database and builds the adapter. No SQL runs at construction, because every
  // statement is prepared later inside the per-call lambdas.
  public CardEntityDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfCardEntity = new EntityInsertAdapter<CardEntity>() {
      @Override
      protected String createQuery() {
        // OR REPLACE means a new row that clashes with an existing one on a primary key or unique
        // constraint deletes the old row first. Inserting a known card therefore overwrites all
        // eleven columns, including any the entity leaves null, rather than merging with what was
        // stored.
        return "INSERT OR REPLACE INTO `home_card` (`card_id`,`card_type`,`type`,`user_id`,`title`,`created_at`,`updated_at`,`embedding`,`payload`,`meeting_at`,`recordingSource`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Placeholder numbers follow the column order in createQuery, from 1 for card_id to 11 for
      // recordingSource. Each nullable text field binds SQL NULL when absent, never an empty
      // string, so readers see the same null back.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final CardEntity entity) {
        if (entity.getCard_id() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getCard_id());
        }
        if (entity.getCard_type() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getCard_type());
        }
        if (entity.getType() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getType());
        }
        if (entity.getUser_id() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getUser_id());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getTitle());
        }
        if (entity.getCreated_at() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getCreated_at());
        }
        if (entity.getUpdated_at() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getUpdated_at());
        }
        if (entity.getEmbedding() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getEmbedding());
        }
        // The Payload object is stored as text produced by the converter. If the converter returns
        // null, column 9 gets NULL, and readers then hand null to toPayload.
        final String _tmp = __converters.fromPayload(entity.getPayload());
        if (_tmp == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, _tmp);
        }
        // meeting_at comes from a primitive long, so it is always bound and never NULL. It is also
        // the first key of every paging order and cursor comparison below.
        statement.bindLong(10, entity.getMeeting_at());
        // recordingSource is a boxed Integer, so a missing source is stored as NULL. Such a row
        // never satisfies recordingSource IN (...) and appears in filtered reads only when
        // includeAllSources is true.
        final Integer _tmpRecordingSource = entity.getRecordingSource();
        if (_tmpRecordingSource == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, _tmpRecordingSource);
        }
      }
    };
  }

  // Writes one entity through the adapter on a writable connection inside a transaction; the flags
  // false, true mean not read-only and in a transaction. This method adds no logic of its own,
  // whereas insert runs the interface's default body.
  @Override
  public Object insertRaw(final CardEntity cardEntity, final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfCardEntity.insert(_connection, cardEntity);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Passes the whole list to the adapter within one transaction. An exception on any element rolls
  // back the rows already written by the same call, and an empty list writes nothing.
  @Override
  public Object batchInsertRaw(final List<CardEntity> cardEntities,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfCardEntity.insert(_connection, cardEntities);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Runs the interface's default insert with the continuation Room supplies. Every read and write
  // made by that body then commits or rolls back together, instead of each statement committing on
  // its own.
  @Override
  public Object insert(final CardEntity cardEntity, final Continuation<? super Unit> $completion) {
    return DBUtil.performInTransactionSuspending(__db,
        (__cont) -> CardEntityDao.super.insert(cardEntity, __cont), $completion);
  }

  // Runs the interface's default batch insert in one transaction, so a partially applied list is
  // never left behind when the body fails.
  @Override
  public Object batchInsert(final List<CardEntity> cardEntities,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performInTransactionSuspending(__db,
        (__cont) -> CardEntityDao.super.batchInsert(cardEntities, __cont), $completion);
  }

  // displayCurrent is handed unchanged to the default body. This wrapper contributes only the
  // surrounding transaction, not any decision about what to keep.
  @Override
  public Object upsertPreservingTranscript(final CardEntity cardEntity,
      final Function0<Boolean> displayCurrent, final Continuation<? super Unit> $completion) {
    return DBUtil.performInTransactionSuspending(__db,
        (__cont) -> CardEntityDao.super.upsertPreservingTranscript(cardEntity, displayCurrent, __cont),
        $completion);
  }

  // Runs the default body in one transaction, so its reads and writes are not split by another
  // writer between them, and a failure leaves the table as it was before the call.
  @Override
  public Object updateIfExistsPreservingTranscript(final CardEntity cardEntity,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performInTransactionSuspending(__db,
        (__cont) -> CardEntityDao.super.updateIfExistsPreservingTranscript(cardEntity, __cont),
        $completion);
  }

  // Runs the list form in a single transaction. The callback and the list reach the default body
  // exactly as passed, and the whole list commits or rolls back as a unit.
  @Override
  public Object batchUpsertPreservingTranscript(final List<CardEntity> cardEntities,
      final Function0<Boolean> displayCurrent, final Continuation<? super Unit> $completion) {
    return DBUtil.performInTransactionSuspending(__db,
        (__cont) -> CardEntityDao.super.batchUpsertPreservingTranscript(cardEntities, displayCurrent,
            __cont), $completion);
  }

  // All five inputs plus the continuation are forwarded in the same order to the default body.
  // Keeping that order matters, because the two lists and the set have compatible types only by
  // position.
  @Override
  public Object replaceAllPreservingTranscript(final List<CardEntity> incoming,
      final List<Integer> recordingSources, final boolean acceptConfirmedEmpty,
      final Set<String> emptyReplacementCandidateIds, final Function0<Boolean> displayCurrent,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performInTransactionSuspending(__db,
        (__cont) -> CardEntityDao.super.replaceAllPreservingTranscript(incoming, recordingSources,
            acceptConfirmedEmpty, emptyReplacementCandidateIds, displayCurrent, __cont), $completion);
  }

  // Same wrapping as the whole-table variant, with authoritativeEnd forwarded as well. The
  // transaction makes the replacement of the window appear to other readers as one step.
  @Override
  public Object replaceWindowPreservingTranscript(final List<CardEntity> incoming,
      final List<Integer> recordingSources, final boolean acceptConfirmedEmpty,
      final Set<String> emptyReplacementCandidateIds, final boolean authoritativeEnd,
      final Function0<Boolean> displayCurrent, final Continuation<? super Unit> $completion) {
    return DBUtil.performInTransactionSuspending(__db,
        (__cont) -> CardEntityDao.super.replaceWindowPreservingTranscript(incoming, recordingSources,
            acceptConfirmedEmpty, emptyReplacementCandidateIds, authoritativeEnd, displayCurrent, __cont),
        $completion);
  }

  // Returns every row whose card_id is in the list. The list size fixes how many placeholders are
  // written, so the SQL text differs for each list length. The query has no ORDER BY, so callers
  // must not rely on row order. An id listed twice still matches its row only once.
  @Override
  public Object queryByCardIds(final List<String> cardIds,
      final Continuation<? super List<CardEntity>> $completion) {
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT * FROM home_card WHERE card_id IN (");
    final int _inputSize = cardIds.size();
    // appendPlaceholders writes "?" separated by commas. For example, 3 ids give "IN (?,?,?)",
    // bound at positions 1 to 3.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The flags true, false mean a read-only connection used outside a transaction; that is the
    // same pair used by every plain read below.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        for (String _item : cardIds) {
          // A null id binds NULL. card_id = NULL is never true in SQL, so a null entry adds no row
          // to the result.
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, _item);
          }
          _argIndex++;
        }
        // Column positions are looked up by name once, before the loop. A missing column throws
        // instead of silently reading another field, and the positions stay valid for every row of
        // this statement.
        final int _columnIndexOfCardId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "card_id");
        final int _columnIndexOfCardType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "card_type");
        final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
        final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user_id");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "created_at");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updated_at");
        final int _columnIndexOfEmbedding = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "embedding");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final int _columnIndexOfMeetingAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "meeting_at");
        final int _columnIndexOfRecordingSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingSource");
        final List<CardEntity> _result = new ArrayList<CardEntity>();
        // Each step advances to the next matching row. The loop ends when step returns false, so
        // no match yields an empty list, not null.
        while (_stmt.step()) {
          final CardEntity _item_1;
          final String _tmpCard_id;
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCard_id = null;
          } else {
            _tmpCard_id = _stmt.getText(_columnIndexOfCardId);
          }
          final String _tmpCard_type;
          if (_stmt.isNull(_columnIndexOfCardType)) {
            _tmpCard_type = null;
          } else {
            _tmpCard_type = _stmt.getText(_columnIndexOfCardType);
          }
          final String _tmpType;
          if (_stmt.isNull(_columnIndexOfType)) {
            _tmpType = null;
          } else {
            _tmpType = _stmt.getText(_columnIndexOfType);
          }
          final String _tmpUser_id;
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmpUser_id = null;
          } else {
            _tmpUser_id = _stmt.getText(_columnIndexOfUserId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpCreated_at;
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreated_at = null;
          } else {
            _tmpCreated_at = _stmt.getText(_columnIndexOfCreatedAt);
          }
          final String _tmpUpdated_at;
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdated_at = null;
          } else {
            _tmpUpdated_at = _stmt.getText(_columnIndexOfUpdatedAt);
          }
          final String _tmpEmbedding;
          if (_stmt.isNull(_columnIndexOfEmbedding)) {
            _tmpEmbedding = null;
          } else {
            _tmpEmbedding = _stmt.getText(_columnIndexOfEmbedding);
          }
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfPayload);
          }
          // Payload text, or null, goes through the same converter used on insert, so a stored
          // payload comes back as the object type the entity holds.
          final Payload _tmpPayload = __converters.toPayload(_tmp);
          final long _tmpMeeting_at;
          // No null check is made here because the entity field is a primitive. SQLite's getLong
          // yields 0 for a NULL cell, so such a row would read back with meeting_at 0.
          _tmpMeeting_at = _stmt.getLong(_columnIndexOfMeetingAt);
          final Integer _tmpRecordingSource;
          if (_stmt.isNull(_columnIndexOfRecordingSource)) {
            _tmpRecordingSource = null;
          } else {
            // The stored integer is read as a long and narrowed. The cast keeps the low 32 bits,
            // which round-trips any value originally written from an Integer.
            _tmpRecordingSource = (int) (_stmt.getLong(_columnIndexOfRecordingSource));
          }
          // Constructor arguments follow the same eleven-column order as the insert, so a row read
          // here matches the entity that was bound.
          _item_1 = new CardEntity(_tmpCard_id,_tmpCard_type,_tmpType,_tmpUser_id,_tmpTitle,_tmpCreated_at,_tmpUpdated_at,_tmpEmbedding,_tmpPayload,_tmpMeeting_at,_tmpRecordingSource);
          _result.add(_item_1);
        }
        return _result;
      } finally {
        // Closed in finally so the prepared statement is released even if a column lookup, a
        // converter or the entity constructor throws.
        _stmt.close();
      }
    }, $completion);
  }

  // Returns the newest limit rows that pass the source filter, sorted by meeting_at, then card_id,
  // both descending. The last row's pair is the cursor a caller passes to queryPageAfter for the
  // next page.
  @Override
  public Object queryFirstPage(final int limit, final List<Integer> recordingSources,
      final boolean includeAllSources, final Continuation<? super List<CardEntity>> $completion) {
    final StringBuilder _stringBuilder = new StringBuilder();
    // The leading ? is a switch bound to 1 or 0. With 1 the whole condition is true and the source
    // list is ignored. With 0 only rows whose recordingSource appears in the list pass. With an
    // empty list and 0, no row passes.
    _stringBuilder.append("SELECT * FROM home_card WHERE (? OR recordingSource IN (");
    final int _inputSize = recordingSources.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // card_id breaks ties between equal meeting_at values. This gives the keyset cursor a strict
    // order whenever card_ids are distinct, so no tied row is skipped or repeated between pages.
    _stringBuilder.append(")) ORDER BY meeting_at DESC, card_id DESC LIMIT ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // SQLite has no boolean type, so the flag is bound as the integer 1 or 0, which the OR
        // treats as true or false.
        final long _tmp = includeAllSources ? 1L : 0L;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        for (Integer _item : recordingSources) {
          // A null source binds NULL, which equals no stored value, so it widens the filter by
          // nothing.
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindLong(_argIndex, _item);
          }
          _argIndex++;
        }
        // Later parameters sit after the variable list. For example, with 3 sources the flag is at
        // 1, the sources at 2 to 4, and the limit at 2 + 3 = 5.
        _argIndex = 2 + _inputSize;
        // The page size is bound as a parameter, not spliced into the text. In SQLite a negative
        // LIMIT means no upper bound, and 0 returns no rows.
        _stmt.bindLong(_argIndex, limit);
        final int _columnIndexOfCardId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "card_id");
        final int _columnIndexOfCardType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "card_type");
        final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
        final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user_id");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "created_at");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updated_at");
        final int _columnIndexOfEmbedding = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "embedding");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final int _columnIndexOfMeetingAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "meeting_at");
        final int _columnIndexOfRecordingSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingSource");
        final List<CardEntity> _result = new ArrayList<CardEntity>();
        while (_stmt.step()) {
          final CardEntity _item_1;
          final String _tmpCard_id;
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCard_id = null;
          } else {
            _tmpCard_id = _stmt.getText(_columnIndexOfCardId);
          }
          final String _tmpCard_type;
          if (_stmt.isNull(_columnIndexOfCardType)) {
            _tmpCard_type = null;
          } else {
            _tmpCard_type = _stmt.getText(_columnIndexOfCardType);
          }
          final String _tmpType;
          if (_stmt.isNull(_columnIndexOfType)) {
            _tmpType = null;
          } else {
            _tmpType = _stmt.getText(_columnIndexOfType);
          }
          final String _tmpUser_id;
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmpUser_id = null;
          } else {
            _tmpUser_id = _stmt.getText(_columnIndexOfUserId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpCreated_at;
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreated_at = null;
          } else {
            _tmpCreated_at = _stmt.getText(_columnIndexOfCreatedAt);
          }
          final String _tmpUpdated_at;
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdated_at = null;
          } else {
            _tmpUpdated_at = _stmt.getText(_columnIndexOfUpdatedAt);
          }
          final String _tmpEmbedding;
          if (_stmt.isNull(_columnIndexOfEmbedding)) {
            _tmpEmbedding = null;
          } else {
            _tmpEmbedding = _stmt.getText(_columnIndexOfEmbedding);
          }
          final String _tmp_1;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfPayload);
          }
          final Payload _tmpPayload = __converters.toPayload(_tmp_1);
          final long _tmpMeeting_at;
          _tmpMeeting_at = _stmt.getLong(_columnIndexOfMeetingAt);
          final Integer _tmpRecordingSource;
          if (_stmt.isNull(_columnIndexOfRecordingSource)) {
            _tmpRecordingSource = null;
          } else {
            _tmpRecordingSource = (int) (_stmt.getLong(_columnIndexOfRecordingSource));
          }
          _item_1 = new CardEntity(_tmpCard_id,_tmpCard_type,_tmpType,_tmpUser_id,_tmpTitle,_tmpCreated_at,_tmpUpdated_at,_tmpEmbedding,_tmpPayload,_tmpMeeting_at,_tmpRecordingSource);
          _result.add(_item_1);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Counts the rows that pass the same source filter used by the paged reads. It is useful for
  // comparing a loaded total against the filtered table size.
  @Override
  public Object countForSources(final List<Integer> recordingSources, final boolean includeAllSources,
      final Continuation<? super Integer> $completion) {
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT COUNT(*) FROM home_card WHERE (? OR recordingSource IN (");
    // Nothing follows the source list in this query, so no trailing index arithmetic is needed
    // after the loop.
    StringUtil.appendPlaceholders(_stringBuilder, recordingSources.size());
    _stringBuilder.append("))");
    final String _sql = _stringBuilder.toString();
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        final long _tmp = includeAllSources ? 1L : 0L;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        for (Integer _item : recordingSources) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindLong(_argIndex, _item);
          }
          _argIndex++;
        }
        final Integer _result;
        // COUNT(*) yields one row, so the null branches are reached only if step returns no row or
        // the cell is NULL. The caller receives a nullable Integer either way.
        if (_stmt.step()) {
          final Integer _tmp_1;
          if (_stmt.isNull(0)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = (int) (_stmt.getLong(0));
          }
          _result = _tmp_1;
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns the card_id of every row passing the source filter, with no ORDER BY, so the order is
  // unspecified. A NULL card_id would appear as a null element.
  @Override
  public Object idsForSources(final List<Integer> recordingSources, final boolean includeAllSources,
      final Continuation<? super List<String>> $completion) {
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT card_id FROM home_card WHERE (? OR recordingSource IN (");
    StringUtil.appendPlaceholders(_stringBuilder, recordingSources.size());
    _stringBuilder.append("))");
    final String _sql = _stringBuilder.toString();
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        final long _tmp = includeAllSources ? 1L : 0L;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        for (Integer _item : recordingSources) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindLong(_argIndex, _item);
          }
          _argIndex++;
        }
        final List<String> _result = new ArrayList<String>();
        while (_stmt.step()) {
          final String _item_1;
          if (_stmt.isNull(0)) {
            _item_1 = null;
          } else {
            // Column 0 is the only selected column, so it is read by position instead of by name
            // lookup.
            _item_1 = _stmt.getText(0);
          }
          _result.add(_item_1);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Fetches the next page strictly after the cursor in the descending order. For example, with
  // cursor (100, "b"), (100, "a") and (99, "z") qualify, while (100, "b") itself and (100, "c") do
  // not. The limit caps the page size.
  @Override
  public Object queryPageAfter(final long cursorMeetingAt, final String cursorCardId,
      final int limit, final List<Integer> recordingSources, final boolean includeAllSources,
      final Continuation<? super List<CardEntity>> $completion) {
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT * FROM home_card WHERE (? OR recordingSource IN (");
    final int _inputSize = recordingSources.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // The cursor test keeps rows with a smaller meeting_at, or an equal meeting_at with a smaller
    // card_id. It is the exact mirror of the ORDER BY, so pages neither overlap nor leave gaps.
    _stringBuilder.append(")) AND (meeting_at < ");
    _stringBuilder.append("?");
    _stringBuilder.append(" OR (meeting_at = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND card_id < ");
    _stringBuilder.append("?");
    _stringBuilder.append(")) ORDER BY meeting_at DESC, card_id DESC LIMIT ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        final long _tmp = includeAllSources ? 1L : 0L;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        for (Integer _item : recordingSources) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindLong(_argIndex, _item);
          }
          _argIndex++;
        }
        // With 2 sources the flag is at 1, the sources at 2 and 3, the first meeting_at at 4, the
        // second at 5, card_id at 6, and the limit at 7. The cursor time is bound twice because it
        // appears in two comparisons.
        _argIndex = 2 + _inputSize;
        _stmt.bindLong(_argIndex, cursorMeetingAt);
        _argIndex = 3 + _inputSize;
        _stmt.bindLong(_argIndex, cursorMeetingAt);
        _argIndex = 4 + _inputSize;
        // A null cursor id makes card_id < NULL never true, so only rows with a strictly smaller
        // meeting_at are returned, and rows tied with the cursor time are left out.
        if (cursorCardId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, cursorCardId);
        }
        _argIndex = 5 + _inputSize;
        _stmt.bindLong(_argIndex, limit);
        final int _columnIndexOfCardId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "card_id");
        final int _columnIndexOfCardType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "card_type");
        final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
        final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user_id");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "created_at");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updated_at");
        final int _columnIndexOfEmbedding = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "embedding");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final int _columnIndexOfMeetingAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "meeting_at");
        final int _columnIndexOfRecordingSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingSource");
        final List<CardEntity> _result = new ArrayList<CardEntity>();
        while (_stmt.step()) {
          final CardEntity _item_1;
          final String _tmpCard_id;
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCard_id = null;
          } else {
            _tmpCard_id = _stmt.getText(_columnIndexOfCardId);
          }
          final String _tmpCard_type;
          if (_stmt.isNull(_columnIndexOfCardType)) {
            _tmpCard_type = null;
          } else {
            _tmpCard_type = _stmt.getText(_columnIndexOfCardType);
          }
          final String _tmpType;
          if (_stmt.isNull(_columnIndexOfType)) {
            _tmpType = null;
          } else {
            _tmpType = _stmt.getText(_columnIndexOfType);
          }
          final String _tmpUser_id;
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmpUser_id = null;
          } else {
            _tmpUser_id = _stmt.getText(_columnIndexOfUserId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpCreated_at;
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreated_at = null;
          } else {
            _tmpCreated_at = _stmt.getText(_columnIndexOfCreatedAt);
          }
          final String _tmpUpdated_at;
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdated_at = null;
          } else {
            _tmpUpdated_at = _stmt.getText(_columnIndexOfUpdatedAt);
          }
          final String _tmpEmbedding;
          if (_stmt.isNull(_columnIndexOfEmbedding)) {
            _tmpEmbedding = null;
          } else {
            _tmpEmbedding = _stmt.getText(_columnIndexOfEmbedding);
          }
          final String _tmp_1;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfPayload);
          }
          final Payload _tmpPayload = __converters.toPayload(_tmp_1);
          final long _tmpMeeting_at;
          _tmpMeeting_at = _stmt.getLong(_columnIndexOfMeetingAt);
          final Integer _tmpRecordingSource;
          if (_stmt.isNull(_columnIndexOfRecordingSource)) {
            _tmpRecordingSource = null;
          } else {
            _tmpRecordingSource = (int) (_stmt.getLong(_columnIndexOfRecordingSource));
          }
          _item_1 = new CardEntity(_tmpCard_id,_tmpCard_type,_tmpType,_tmpUser_id,_tmpTitle,_tmpCreated_at,_tmpUpdated_at,_tmpEmbedding,_tmpPayload,_tmpMeeting_at,_tmpRecordingSource);
          _result.add(_item_1);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns every filtered row from the newest down to the anchor, including the anchor itself,
  // with no limit. Its predicate is the complement of queryPageAfter's for the same pair, so the
  // window and the pages after it together cover each filtered row once.
  @Override
  public Object queryWindowDownTo(final long anchorMeetingAt, final String anchorCardId,
      final List<Integer> recordingSources, final boolean includeAllSources,
      final Continuation<? super List<CardEntity>> $completion) {
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT * FROM home_card WHERE (? OR recordingSource IN (");
    final int _inputSize = recordingSources.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // For example, with anchor (100, "b"), the rows (101, "a"), (100, "b") and (100, "c") qualify,
    // but (100, "a") and (99, "z") do not. The >= keeps the anchor row in the window.
    _stringBuilder.append(")) AND (meeting_at > ");
    _stringBuilder.append("?");
    _stringBuilder.append(" OR (meeting_at = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND card_id >= ");
    _stringBuilder.append("?");
    _stringBuilder.append(")) ORDER BY meeting_at DESC, card_id DESC");
    final String _sql = _stringBuilder.toString();
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        final long _tmp = includeAllSources ? 1L : 0L;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        for (Integer _item : recordingSources) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindLong(_argIndex, _item);
          }
          _argIndex++;
        }
        // Same layout as the page query without the trailing limit. With n sources, the anchor
        // time sits at 2 + n and 3 + n and the anchor id at 4 + n.
        _argIndex = 2 + _inputSize;
        _stmt.bindLong(_argIndex, anchorMeetingAt);
        _argIndex = 3 + _inputSize;
        _stmt.bindLong(_argIndex, anchorMeetingAt);
        _argIndex = 4 + _inputSize;
        // A null anchor id makes the equality branch never true, so only rows strictly newer than
        // the anchor time are returned.
        if (anchorCardId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, anchorCardId);
        }
        final int _columnIndexOfCardId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "card_id");
        final int _columnIndexOfCardType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "card_type");
        final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
        final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user_id");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "created_at");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updated_at");
        final int _columnIndexOfEmbedding = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "embedding");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final int _columnIndexOfMeetingAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "meeting_at");
        final int _columnIndexOfRecordingSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingSource");
        final List<CardEntity> _result = new ArrayList<CardEntity>();
        while (_stmt.step()) {
          final CardEntity _item_1;
          final String _tmpCard_id;
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCard_id = null;
          } else {
            _tmpCard_id = _stmt.getText(_columnIndexOfCardId);
          }
          final String _tmpCard_type;
          if (_stmt.isNull(_columnIndexOfCardType)) {
            _tmpCard_type = null;
          } else {
            _tmpCard_type = _stmt.getText(_columnIndexOfCardType);
          }
          final String _tmpType;
          if (_stmt.isNull(_columnIndexOfType)) {
            _tmpType = null;
          } else {
            _tmpType = _stmt.getText(_columnIndexOfType);
          }
          final String _tmpUser_id;
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmpUser_id = null;
          } else {
            _tmpUser_id = _stmt.getText(_columnIndexOfUserId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpCreated_at;
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreated_at = null;
          } else {
            _tmpCreated_at = _stmt.getText(_columnIndexOfCreatedAt);
          }
          final String _tmpUpdated_at;
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdated_at = null;
          } else {
            _tmpUpdated_at = _stmt.getText(_columnIndexOfUpdatedAt);
          }
          final String _tmpEmbedding;
          if (_stmt.isNull(_columnIndexOfEmbedding)) {
            _tmpEmbedding = null;
          } else {
            _tmpEmbedding = _stmt.getText(_columnIndexOfEmbedding);
          }
          final String _tmp_1;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfPayload);
          }
          final Payload _tmpPayload = __converters.toPayload(_tmp_1);
          final long _tmpMeeting_at;
          _tmpMeeting_at = _stmt.getLong(_columnIndexOfMeetingAt);
          final Integer _tmpRecordingSource;
          if (_stmt.isNull(_columnIndexOfRecordingSource)) {
            _tmpRecordingSource = null;
          } else {
            _tmpRecordingSource = (int) (_stmt.getLong(_columnIndexOfRecordingSource));
          }
          _item_1 = new CardEntity(_tmpCard_id,_tmpCard_type,_tmpType,_tmpUser_id,_tmpTitle,_tmpCreated_at,_tmpUpdated_at,_tmpEmbedding,_tmpPayload,_tmpMeeting_at,_tmpRecordingSource);
          _result.add(_item_1);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Asks whether any filtered row lies past the cursor, using the same predicate as queryPageAfter
  // but with no limit. A true answer means another page call would return at least one row.
  @Override
  public Object hasOlderThan(final long cursorMeetingAt, final String cursorCardId,
      final List<Integer> recordingSources, final boolean includeAllSources,
      final Continuation<? super Boolean> $completion) {
    final StringBuilder _stringBuilder = new StringBuilder();
    // EXISTS stops at the first matching row and yields 1 or 0, so the answer costs no more than
    // finding one row.
    _stringBuilder.append("SELECT EXISTS(SELECT 1 FROM home_card WHERE (? OR recordingSource IN (");
    final int _inputSize = recordingSources.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")) AND (meeting_at < ");
    _stringBuilder.append("?");
    _stringBuilder.append(" OR (meeting_at = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND card_id < ");
    _stringBuilder.append("?");
    _stringBuilder.append(")))");
    final String _sql = _stringBuilder.toString();
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        final long _tmp = includeAllSources ? 1L : 0L;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        for (Integer _item : recordingSources) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindLong(_argIndex, _item);
          }
          _argIndex++;
        }
        _argIndex = 2 + _inputSize;
        _stmt.bindLong(_argIndex, cursorMeetingAt);
        _argIndex = 3 + _inputSize;
        _stmt.bindLong(_argIndex, cursorMeetingAt);
        _argIndex = 4 + _inputSize;
        if (cursorCardId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, cursorCardId);
        }
        final Boolean _result;
        if (_stmt.step()) {
          final Integer _tmp_1;
          if (_stmt.isNull(0)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = (int) (_stmt.getLong(0));
          }
          // The 0 or 1 from EXISTS becomes false or true. Null is returned only when no row or a
          // NULL cell comes back, so callers must handle a nullable Boolean.
          _result = _tmp_1 == null ? null : _tmp_1 != 0;
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns the whole table with no source filter. Rows are sorted by created_at descending as
  // stored text, so the order is chronological only when every created_at string uses the same
  // sortable format.
  @Override
  public Object queryAll(final Continuation<? super List<CardEntity>> $completion) {
    final String _sql = "SELECT * FROM home_card ORDER BY created_at DESC";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfCardId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "card_id");
        final int _columnIndexOfCardType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "card_type");
        final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
        final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user_id");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "created_at");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updated_at");
        final int _columnIndexOfEmbedding = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "embedding");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final int _columnIndexOfMeetingAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "meeting_at");
        final int _columnIndexOfRecordingSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingSource");
        final List<CardEntity> _result = new ArrayList<CardEntity>();
        while (_stmt.step()) {
          final CardEntity _item;
          final String _tmpCard_id;
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCard_id = null;
          } else {
            _tmpCard_id = _stmt.getText(_columnIndexOfCardId);
          }
          final String _tmpCard_type;
          if (_stmt.isNull(_columnIndexOfCardType)) {
            _tmpCard_type = null;
          } else {
            _tmpCard_type = _stmt.getText(_columnIndexOfCardType);
          }
          final String _tmpType;
          if (_stmt.isNull(_columnIndexOfType)) {
            _tmpType = null;
          } else {
            _tmpType = _stmt.getText(_columnIndexOfType);
          }
          final String _tmpUser_id;
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmpUser_id = null;
          } else {
            _tmpUser_id = _stmt.getText(_columnIndexOfUserId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpCreated_at;
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreated_at = null;
          } else {
            _tmpCreated_at = _stmt.getText(_columnIndexOfCreatedAt);
          }
          final String _tmpUpdated_at;
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdated_at = null;
          } else {
            _tmpUpdated_at = _stmt.getText(_columnIndexOfUpdatedAt);
          }
          final String _tmpEmbedding;
          if (_stmt.isNull(_columnIndexOfEmbedding)) {
            _tmpEmbedding = null;
          } else {
            _tmpEmbedding = _stmt.getText(_columnIndexOfEmbedding);
          }
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfPayload);
          }
          final Payload _tmpPayload = __converters.toPayload(_tmp);
          final long _tmpMeeting_at;
          _tmpMeeting_at = _stmt.getLong(_columnIndexOfMeetingAt);
          final Integer _tmpRecordingSource;
          if (_stmt.isNull(_columnIndexOfRecordingSource)) {
            _tmpRecordingSource = null;
          } else {
            _tmpRecordingSource = (int) (_stmt.getLong(_columnIndexOfRecordingSource));
          }
          _item = new CardEntity(_tmpCard_id,_tmpCard_type,_tmpType,_tmpUser_id,_tmpTitle,_tmpCreated_at,_tmpUpdated_at,_tmpEmbedding,_tmpPayload,_tmpMeeting_at,_tmpRecordingSource);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object getCount(final Continuation<? super Integer> $completion) {
    // Counts every row in the table, ignoring recording sources, unlike countForSources.
    final String _sql = "SELECT COUNT(*) FROM home_card";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final Integer _result;
        if (_stmt.step()) {
          final Integer _tmp;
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

  // Returns a cold Flow whose query runs when collected and runs again whenever Room reports
  // home_card as changed. Any insert, replace or delete on the table therefore re-runs the count.
  @Override
  public Flow<Integer> observeCardTableChanges() {
    final String _sql = "SELECT COUNT(*) FROM home_card";
    // The false means the count is not wrapped in a transaction. The table array lists what Room
    // watches for invalidation, and only home_card is included.
    return FlowUtil.createFlow(__db, false, new String[] {"home_card"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final Integer _result;
        if (_stmt.step()) {
          final Integer _tmp;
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
    });
  }

  // Looks up one card by id, with LIMIT 1 so at most one row is read. It returns null when nothing
  // matches, including when cardId is null, since card_id = NULL is never true.
  @Override
  public Object queryByCardId(final String cardId,
      final Continuation<? super CardEntity> $completion) {
    final String _sql = "SELECT * FROM home_card WHERE card_id = ? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (cardId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, cardId);
        }
        final int _columnIndexOfCardId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "card_id");
        final int _columnIndexOfCardType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "card_type");
        final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
        final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user_id");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "created_at");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updated_at");
        final int _columnIndexOfEmbedding = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "embedding");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final int _columnIndexOfMeetingAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "meeting_at");
        final int _columnIndexOfRecordingSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingSource");
        final CardEntity _result;
        // A single step replaces the loop, because only the first matching row is wanted.
        if (_stmt.step()) {
          final String _tmpCard_id;
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCard_id = null;
          } else {
            _tmpCard_id = _stmt.getText(_columnIndexOfCardId);
          }
          final String _tmpCard_type;
          if (_stmt.isNull(_columnIndexOfCardType)) {
            _tmpCard_type = null;
          } else {
            _tmpCard_type = _stmt.getText(_columnIndexOfCardType);
          }
          final String _tmpType;
          if (_stmt.isNull(_columnIndexOfType)) {
            _tmpType = null;
          } else {
            _tmpType = _stmt.getText(_columnIndexOfType);
          }
          final String _tmpUser_id;
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmpUser_id = null;
          } else {
            _tmpUser_id = _stmt.getText(_columnIndexOfUserId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpCreated_at;
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreated_at = null;
          } else {
            _tmpCreated_at = _stmt.getText(_columnIndexOfCreatedAt);
          }
          final String _tmpUpdated_at;
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdated_at = null;
          } else {
            _tmpUpdated_at = _stmt.getText(_columnIndexOfUpdatedAt);
          }
          final String _tmpEmbedding;
          if (_stmt.isNull(_columnIndexOfEmbedding)) {
            _tmpEmbedding = null;
          } else {
            _tmpEmbedding = _stmt.getText(_columnIndexOfEmbedding);
          }
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfPayload);
          }
          final Payload _tmpPayload = __converters.toPayload(_tmp);
          final long _tmpMeeting_at;
          _tmpMeeting_at = _stmt.getLong(_columnIndexOfMeetingAt);
          final Integer _tmpRecordingSource;
          if (_stmt.isNull(_columnIndexOfRecordingSource)) {
            _tmpRecordingSource = null;
          } else {
            _tmpRecordingSource = (int) (_stmt.getLong(_columnIndexOfRecordingSource));
          }
          _result = new CardEntity(_tmpCard_id,_tmpCard_type,_tmpType,_tmpUser_id,_tmpTitle,_tmpCreated_at,_tmpUpdated_at,_tmpEmbedding,_tmpPayload,_tmpMeeting_at,_tmpRecordingSource);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Removes every row in one write transaction. Collectors of observeCardTableChanges see the
  // table change afterwards.
  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM home_card";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // A single step runs the DELETE. Its boolean result is ignored because a DELETE returns no
        // rows.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Deletes the row with this exact card_id inside a write transaction. A null id or an unknown id
  // deletes nothing and raises no error.
  @Override
  public Object deleteByCardId(final String cardId, final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM home_card WHERE card_id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (cardId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, cardId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Deletes rows whose card_id starts with the prefix, matched with LIKE. The '%' is appended in
  // SQL, so "ab" becomes the pattern "ab%".
  @Override
  public Object deleteByCardIdPrefix(final String prefix,
      final Continuation<? super Unit> $completion) {
    // The prefix is a LIKE pattern, not a literal. A % or _ inside it still acts as a wildcard,
    // and SQLite's default LIKE ignores case for ASCII letters. A null prefix makes NULL || '%'
    // NULL, which matches no row.
    final String _sql = "DELETE FROM home_card WHERE card_id LIKE ? || '%'";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (prefix == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, prefix);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Forwards to the interface's DefaultImpls helper, passing this DAO along with both entities.
  // This wrapper opens no connection or transaction of its own.
  @Override
  public void applyPreservedLocalFields(final CardEntity existing, final CardEntity incoming) {
    CardEntityDao.DefaultImpls.applyPreservedLocalFields(this, existing, incoming);
  }

  // Returns an empty list, meaning no converter has to be supplied from outside; the Converters
  // instance used above is created in the field declaration.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
