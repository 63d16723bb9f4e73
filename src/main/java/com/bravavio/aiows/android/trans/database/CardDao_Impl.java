/*
 * Implements the card cache data access on a RoomDatabase over the cached_cards table. Most
 * queries filter on a recordingId and sessionId pair, and list reads come back ordered by the
 * index column. Writes run through DBUtil.performSuspending as writable transactions, and one-shot
 * reads run read-only outside a transaction. observeCards returns a Flow that Room reruns when
 * cached_cards changes. One insert adapter, built in the constructor, holds the INSERT OR REPLACE
 * text and column binding that both insert methods share. The read paths rebuild CachedCard from
 * each row by looking up column positions by name.
 */
package com.bravavio.aiows.android.trans.database;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CardDao_Impl implements CardDao {
  // The database every operation here runs against. It is given once at construction and used as
  // both the connection source and the transaction owner.
  private final RoomDatabase __db;

  // Shared by insertCard and insertCards, so both use the same statement text and binding order.
  private final EntityInsertAdapter<CachedCard> __insertAdapterOfCachedCard;

  public CardDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // The adapter turns each CachedCard into one execution of the statement from createQuery, with
    // values bound by bind.
    this.__insertAdapterOfCachedCard = new EntityInsertAdapter<CachedCard>() {
      @Override
      protected String createQuery() {
        // OR REPLACE means that a row clashing with an existing row on a unique or primary key
        // constraint replaces it instead of failing. The column list order fixes the 1-based
        // parameter positions used in bind.
        return "INSERT OR REPLACE INTO `cached_cards` (`id`,`recordingId`,`sessionId`,`index`,`speaker`,`speakerName`,`content_preview`,`content_full`,`beginTime`,`time`,`isFinal`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SQLiteStatement statement,
          final CachedCard entity) {
        // Each nullable reference field is bound as SQL NULL when absent, because bindText and
        // bindLong take non-null values.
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
        // index is bound with no null branch because getIndex maps to a primitive int column in
        // the read paths.
        statement.bindLong(4, entity.getIndex());
        if (entity.getSpeaker() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getSpeaker());
        }
        if (entity.getSpeakerName() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getSpeakerName());
        }
        if (entity.getContentPreview() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getContentPreview());
        }
        if (entity.getContentFull() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getContentFull());
        }
        // beginTime and time are nullable Long values. They are stored as integers or NULL.
        if (entity.getBeginTime() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getBeginTime());
        }
        if (entity.getTime() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getTime());
        }
        // The Boolean is stored as an integer: true becomes 1, false becomes 0, and null stays
        // NULL. The read paths reverse this.
        final Integer _tmp = entity.isFinal() == null ? null : (entity.isFinal() ? 1 : 0);
        if (_tmp == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, _tmp);
        }
      }
    };
  }

  @Override
  public Object insertCards(final List<CachedCard> cards,
      final Continuation<? super Unit> $completion) {
    // The arguments false and true request a writable connection inside a transaction, so the
    // whole list is inserted atomically. Unit.INSTANCE is the result handed to the suspended
    // caller.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfCachedCard.insert(_connection, cards);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object insertCard(final CachedCard card, final Continuation<? super Unit> $completion) {
    // Same path as insertCards, for a single row in its own transaction.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfCachedCard.insert(_connection, card);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object replaceCards(final String recordingId, final String sessionId,
      final List<CachedCard> cards, final Continuation<? super Unit> $completion) {
    // Runs the interface's own replaceCards body inside one transaction. Whatever steps that body
    // takes then commit or roll back together. The lambda receives a fresh continuation so the
    // body can suspend within the transaction.
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> CardDao.super.replaceCards(recordingId, sessionId, cards, __cont), $completion);
  }

  @Override
  public Object getCards(final String recordingId, final String sessionId,
      final Continuation<? super List<CachedCard>> $completion) {
    // Backticks quote index because INDEX is an SQL keyword. The ORDER BY returns rows in
    // ascending index order.
    final String _sql = "SELECT * FROM cached_cards WHERE recordingId = ? AND sessionId = ? ORDER BY `index`";
    // The arguments true and false request a read-only connection without a transaction.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null argument is bound as NULL. Since NULL = NULL is not true in SQL, a null
        // recordingId or sessionId matches no rows, and the result is an empty list.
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
        // Column positions are found by name once, before stepping. getColumnIndexOrThrow throws
        // if the result set lacks a named column.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfRecordingId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingId");
        final int _columnIndexOfSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sessionId");
        final int _columnIndexOfIndex = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "index");
        final int _columnIndexOfSpeaker = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "speaker");
        final int _columnIndexOfSpeakerName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "speakerName");
        final int _columnIndexOfContentPreview = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content_preview");
        final int _columnIndexOfContentFull = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content_full");
        final int _columnIndexOfBeginTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "beginTime");
        final int _columnIndexOfTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "time");
        final int _columnIndexOfIsFinal = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isFinal");
        // The result starts empty, so no matching rows gives an empty list, never null.
        final List<CachedCard> _result = new ArrayList<CachedCard>();
        while (_stmt.step()) {
          final CachedCard _item;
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
          final int _tmpIndex;
          // index is read with no null check to fill a primitive int. The cast keeps only the low
          // 32 bits of the stored long.
          _tmpIndex = (int) (_stmt.getLong(_columnIndexOfIndex));
          final String _tmpSpeaker;
          if (_stmt.isNull(_columnIndexOfSpeaker)) {
            _tmpSpeaker = null;
          } else {
            _tmpSpeaker = _stmt.getText(_columnIndexOfSpeaker);
          }
          final String _tmpSpeakerName;
          if (_stmt.isNull(_columnIndexOfSpeakerName)) {
            _tmpSpeakerName = null;
          } else {
            _tmpSpeakerName = _stmt.getText(_columnIndexOfSpeakerName);
          }
          final String _tmpContentPreview;
          if (_stmt.isNull(_columnIndexOfContentPreview)) {
            _tmpContentPreview = null;
          } else {
            _tmpContentPreview = _stmt.getText(_columnIndexOfContentPreview);
          }
          final String _tmpContentFull;
          if (_stmt.isNull(_columnIndexOfContentFull)) {
            _tmpContentFull = null;
          } else {
            _tmpContentFull = _stmt.getText(_columnIndexOfContentFull);
          }
          final Long _tmpBeginTime;
          if (_stmt.isNull(_columnIndexOfBeginTime)) {
            _tmpBeginTime = null;
          } else {
            _tmpBeginTime = _stmt.getLong(_columnIndexOfBeginTime);
          }
          final Long _tmpTime;
          if (_stmt.isNull(_columnIndexOfTime)) {
            _tmpTime = null;
          } else {
            _tmpTime = _stmt.getLong(_columnIndexOfTime);
          }
          // isFinal goes from integer to Integer to Boolean. A stored 1 or any nonzero value gives
          // true, 0 gives false, and NULL gives null.
          final Integer _tmp;
          if (_stmt.isNull(_columnIndexOfIsFinal)) {
            _tmp = null;
          } else {
            _tmp = (int) (_stmt.getLong(_columnIndexOfIsFinal));
          }
          final Boolean _tmpIsFinal;
          if (_tmp == null) {
            _tmpIsFinal = null;
          } else {
            _tmpIsFinal = _tmp != 0;
          }
          // Constructor argument order mirrors the INSERT column order.
          _item = new CachedCard(_tmpId,_tmpRecordingId,_tmpSessionId,_tmpIndex,_tmpSpeaker,_tmpSpeakerName,_tmpContentPreview,_tmpContentFull,_tmpBeginTime,_tmpTime,_tmpIsFinal);
          _result.add(_item);
        }
        return _result;
      } finally {
        // The statement is closed in finally, so it is released even if a column lookup or read
        // throws.
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Flow<List<CachedCard>> observeCards(final String recordingId, final String sessionId) {
    // Same query as getCards. The observed version binds its arguments again each time the flow
    // reruns.
    final String _sql = "SELECT * FROM cached_cards WHERE recordingId = ? AND sessionId = ? ORDER BY `index`";
    // The false argument runs each query outside a transaction. The table array names cached_cards
    // as the table whose changes cause Room to rerun the lambda and emit a new list.
    return FlowUtil.createFlow(__db, false, new String[] {"cached_cards"}, (_connection) -> {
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
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfRecordingId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingId");
        final int _columnIndexOfSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sessionId");
        final int _columnIndexOfIndex = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "index");
        final int _columnIndexOfSpeaker = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "speaker");
        final int _columnIndexOfSpeakerName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "speakerName");
        final int _columnIndexOfContentPreview = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content_preview");
        final int _columnIndexOfContentFull = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content_full");
        final int _columnIndexOfBeginTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "beginTime");
        final int _columnIndexOfTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "time");
        final int _columnIndexOfIsFinal = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isFinal");
        // Each emission is a fresh list holding the full current match set, not a diff.
        final List<CachedCard> _result = new ArrayList<CachedCard>();
        while (_stmt.step()) {
          final CachedCard _item;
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
          final int _tmpIndex;
          // Same int narrowing as in getCards.
          _tmpIndex = (int) (_stmt.getLong(_columnIndexOfIndex));
          final String _tmpSpeaker;
          if (_stmt.isNull(_columnIndexOfSpeaker)) {
            _tmpSpeaker = null;
          } else {
            _tmpSpeaker = _stmt.getText(_columnIndexOfSpeaker);
          }
          final String _tmpSpeakerName;
          if (_stmt.isNull(_columnIndexOfSpeakerName)) {
            _tmpSpeakerName = null;
          } else {
            _tmpSpeakerName = _stmt.getText(_columnIndexOfSpeakerName);
          }
          final String _tmpContentPreview;
          if (_stmt.isNull(_columnIndexOfContentPreview)) {
            _tmpContentPreview = null;
          } else {
            _tmpContentPreview = _stmt.getText(_columnIndexOfContentPreview);
          }
          final String _tmpContentFull;
          if (_stmt.isNull(_columnIndexOfContentFull)) {
            _tmpContentFull = null;
          } else {
            _tmpContentFull = _stmt.getText(_columnIndexOfContentFull);
          }
          final Long _tmpBeginTime;
          if (_stmt.isNull(_columnIndexOfBeginTime)) {
            _tmpBeginTime = null;
          } else {
            _tmpBeginTime = _stmt.getLong(_columnIndexOfBeginTime);
          }
          final Long _tmpTime;
          if (_stmt.isNull(_columnIndexOfTime)) {
            _tmpTime = null;
          } else {
            _tmpTime = _stmt.getLong(_columnIndexOfTime);
          }
          // Same 0/1/NULL to Boolean mapping as in getCards.
          final Integer _tmp;
          if (_stmt.isNull(_columnIndexOfIsFinal)) {
            _tmp = null;
          } else {
            _tmp = (int) (_stmt.getLong(_columnIndexOfIsFinal));
          }
          final Boolean _tmpIsFinal;
          if (_tmp == null) {
            _tmpIsFinal = null;
          } else {
            _tmpIsFinal = _tmp != 0;
          }
          // One CachedCard per row, built in INSERT column order.
          _item = new CachedCard(_tmpId,_tmpRecordingId,_tmpSessionId,_tmpIndex,_tmpSpeaker,_tmpSpeakerName,_tmpContentPreview,_tmpContentFull,_tmpBeginTime,_tmpTime,_tmpIsFinal);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public Object getCard(final String recordingId, final String sessionId, final int index,
      final Continuation<? super CachedCard> $completion) {
    // Adds an exact index match to the recording and session filter. For example, recordingId r,
    // sessionId s and index 3 select only the row stored with index 3 under that pair.
    final String _sql = "SELECT * FROM cached_cards WHERE recordingId = ? AND sessionId = ? AND `index` = ?";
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
        // The int index is widened to a long for binding and is never null.
        _stmt.bindLong(_argIndex, index);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfRecordingId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordingId");
        final int _columnIndexOfSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sessionId");
        final int _columnIndexOfIndex = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "index");
        final int _columnIndexOfSpeaker = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "speaker");
        final int _columnIndexOfSpeakerName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "speakerName");
        final int _columnIndexOfContentPreview = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content_preview");
        final int _columnIndexOfContentFull = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content_full");
        final int _columnIndexOfBeginTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "beginTime");
        final int _columnIndexOfTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "time");
        final int _columnIndexOfIsFinal = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isFinal");
        // Only the first row is read. If several rows share the same three values, which one is
        // returned depends on SQLite's scan order, since there is no ORDER BY.
        final CachedCard _result;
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
          final int _tmpIndex;
          _tmpIndex = (int) (_stmt.getLong(_columnIndexOfIndex));
          final String _tmpSpeaker;
          if (_stmt.isNull(_columnIndexOfSpeaker)) {
            _tmpSpeaker = null;
          } else {
            _tmpSpeaker = _stmt.getText(_columnIndexOfSpeaker);
          }
          final String _tmpSpeakerName;
          if (_stmt.isNull(_columnIndexOfSpeakerName)) {
            _tmpSpeakerName = null;
          } else {
            _tmpSpeakerName = _stmt.getText(_columnIndexOfSpeakerName);
          }
          final String _tmpContentPreview;
          if (_stmt.isNull(_columnIndexOfContentPreview)) {
            _tmpContentPreview = null;
          } else {
            _tmpContentPreview = _stmt.getText(_columnIndexOfContentPreview);
          }
          final String _tmpContentFull;
          if (_stmt.isNull(_columnIndexOfContentFull)) {
            _tmpContentFull = null;
          } else {
            _tmpContentFull = _stmt.getText(_columnIndexOfContentFull);
          }
          final Long _tmpBeginTime;
          if (_stmt.isNull(_columnIndexOfBeginTime)) {
            _tmpBeginTime = null;
          } else {
            _tmpBeginTime = _stmt.getLong(_columnIndexOfBeginTime);
          }
          final Long _tmpTime;
          if (_stmt.isNull(_columnIndexOfTime)) {
            _tmpTime = null;
          } else {
            _tmpTime = _stmt.getLong(_columnIndexOfTime);
          }
          final Integer _tmp;
          if (_stmt.isNull(_columnIndexOfIsFinal)) {
            _tmp = null;
          } else {
            _tmp = (int) (_stmt.getLong(_columnIndexOfIsFinal));
          }
          final Boolean _tmpIsFinal;
          if (_tmp == null) {
            _tmpIsFinal = null;
          } else {
            _tmpIsFinal = _tmp != 0;
          }
          _result = new CachedCard(_tmpId,_tmpRecordingId,_tmpSessionId,_tmpIndex,_tmpSpeaker,_tmpSpeakerName,_tmpContentPreview,_tmpContentFull,_tmpBeginTime,_tmpTime,_tmpIsFinal);
        } else {
          // No matching row, including when either id argument is null, gives a null result
          // instead of an exception.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object getCardCount(final String recordingId, final String sessionId,
      final Continuation<? super Integer> $completion) {
    // COUNT(*) always yields exactly one row. The result is 0 when nothing matches, including when
    // a null id is bound.
    final String _sql = "SELECT COUNT(*) FROM cached_cards WHERE recordingId = ? AND sessionId = ?";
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
        // The count sits in column 0 of that single row. It is narrowed from long to int.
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

  @Override
  public Object deleteCards(final String recordingId, final String sessionId,
      final Continuation<? super Unit> $completion) {
    // Removes every row for the pair. Rows for other recordings or sessions are untouched.
    final String _sql = "DELETE FROM cached_cards WHERE recordingId = ? AND sessionId = ?";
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
        // A single step executes the DELETE. There are no result rows to read.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteCard(final String recordingId, final String sessionId, final int index,
      final Continuation<? super Unit> $completion) {
    // Deletes at most the rows that match all three values. A missing row leaves the table
    // unchanged without error.
    final String _sql = "DELETE FROM cached_cards WHERE recordingId = ? AND sessionId = ? AND `index` = ?";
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
        // The index is bound as a long like the id filters. A null id still matches nothing, for
        // the same SQL NULL reason.
        _stmt.bindLong(_argIndex, index);
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object clearAll(final Continuation<? super Unit> $completion) {
    // No WHERE clause, so every cached card for every recording and session is removed in one
    // statement.
    final String _sql = "DELETE FROM cached_cards";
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
    // For each distinct id, keeps the row with the smallest rowid and deletes the rest. For
    // example, three rows with id a and rowids 4, 7 and 9 leave only rowid 4. GROUP BY puts all
    // NULL ids in one group, so only one NULL-id row survives.
    final String _sql = "\n"
            + "        DELETE FROM cached_cards WHERE rowid NOT IN (\n"
            + "            SELECT MIN(rowid) FROM cached_cards GROUP BY id\n"
            + "        )\n"
            + "    ";
    // Runs as a writable transaction like the other deletes, so the subquery and the DELETE see
    // one consistent table.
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

  // The returned list is empty, so no type converter classes are needed by this DAO.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
