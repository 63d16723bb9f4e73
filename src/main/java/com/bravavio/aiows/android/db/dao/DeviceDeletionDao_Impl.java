/*
 * Stores and reads three SQLite tables through Room: device_source_card, device_deletion_task and
 * device_import_proof. Rows in all three carry an ownerFingerprint, a deviceType and a
 * deviceFileKey. Writes go through insert and update adapters that the constructor builds once and
 * every later call reuses. Reads prepare a fresh statement on each call, bind their arguments by
 * 1-based position, turn the rows into entities and close the statement in a finally block. Each
 * public method hands its block to DBUtil.performSuspending and returns Object, as a Kotlin
 * suspend function does, with the real result delivered through the Continuation.
 */
package com.bravavio.aiows.android.db.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteStatement;

import com.bravavio.aiows.android.db.entity.DeviceDeletionTaskEntity;
import com.bravavio.aiows.android.db.entity.DeviceImportProofEntity;
import com.bravavio.aiows.android.db.entity.DeviceSourceCardEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Implements DeviceDeletionDao over one RoomDatabase. Read methods call performSuspending with
 * (true, false), which makes them read-only and runs them outside a transaction. Write methods
 * call it with (false, true), so each runs in its own write transaction. Because of that, a batch
 * insert or an update that throws partway leaves nothing behind.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DeviceDeletionDao_Impl implements DeviceDeletionDao {
  // Lends the connection that every adapter and every query in this class runs on. No method keeps
  // a connection or a statement after its block returns.
  private final RoomDatabase __db;

  // Built with INSERT OR IGNORE, so a card link that clashes with a uniqueness constraint on
  // device_source_card is skipped without error, and the rest of the batch still goes in.
  private final EntityInsertAdapter<DeviceSourceCardEntity> __insertAdapterOfDeviceSourceCardEntity;

  // Built with INSERT OR ABORT, so a task row that clashes with a constraint throws instead of
  // being skipped or replaced. The enclosing write transaction is then rolled back.
  private final EntityInsertAdapter<DeviceDeletionTaskEntity> __insertAdapterOfDeviceDeletionTaskEntity;

  // Uses the same OR ABORT rule as the task adapter: a clashing proof row throws rather than
  // overwriting the stored proof.
  private final EntityInsertAdapter<DeviceImportProofEntity> __insertAdapterOfDeviceImportProofEntity;

  // Rewrites a whole stored task, found by its taskId, and reports how many rows changed.
  private final EntityDeleteOrUpdateAdapter<DeviceDeletionTaskEntity> __updateAdapterOfDeviceDeletionTaskEntity;

  // Each adapter pairs an SQL string with a bind method, and the placeholder positions in the
  // string must match the bind indices one for one. If a column is reordered in one place but not
  // the other, values are written to the wrong columns and nothing reports it.
  public DeviceDeletionDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfDeviceSourceCardEntity = new EntityInsertAdapter<DeviceSourceCardEntity>() {
      @Override
      protected @NonNull String createQuery() {
        // Placeholders 1 to 4 take ownerFingerprint, cardId, deviceType and deviceFileKey, in that
        // order.
        return "INSERT OR IGNORE INTO `device_source_card` (`ownerFingerprint`,`cardId`,`deviceType`,`deviceFileKey`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          final DeviceSourceCardEntity entity) {
        // String fields may be null, so each one is checked and bound as SQL NULL. Whether a NULL
        // is accepted is then up to the table's column constraints.
        if (entity.getOwnerFingerprint() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getOwnerFingerprint());
        }
        if (entity.getCardId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getCardId());
        }
        // deviceType is a primitive int, so it can't be null and is bound as a long without a
        // check.
        statement.bindLong(3, entity.getDeviceType());
        if (entity.getDeviceFileKey() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getDeviceFileKey());
        }
      }
    };
    this.__insertAdapterOfDeviceDeletionTaskEntity = new EntityInsertAdapter<DeviceDeletionTaskEntity>() {
      @Override
      protected @NonNull String createQuery() {
        // Six placeholders, in the column order that the bind method below follows.
        return "INSERT OR ABORT INTO `device_deletion_task` (`taskId`,`ownerFingerprint`,`deviceType`,`deviceFileKey`,`activeSlot`,`payload`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          final DeviceDeletionTaskEntity entity) {
        if (entity.getTaskId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getTaskId());
        }
        if (entity.getOwnerFingerprint() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getOwnerFingerprint());
        }
        statement.bindLong(3, entity.getDeviceType());
        if (entity.getDeviceFileKey() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getDeviceFileKey());
        }
        // activeSlot is a boxed Integer, so it is unboxed only after the null check. A task with
        // no slot is stored as NULL, not as 0.
        if (entity.getActiveSlot() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getActiveSlot());
        }
        if (entity.getPayload() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getPayload());
        }
      }
    };
    this.__insertAdapterOfDeviceImportProofEntity = new EntityInsertAdapter<DeviceImportProofEntity>() {
      @Override
      protected @NonNull String createQuery() {
        // committedAtMillis is the fifth column. latestProof orders by it to choose the newest
        // proof for a file.
        return "INSERT OR ABORT INTO `device_import_proof` (`proofId`,`ownerFingerprint`,`deviceType`,`deviceFileKey`,`committedAtMillis`,`payload`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          final DeviceImportProofEntity entity) {
        if (entity.getProofId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getProofId());
        }
        if (entity.getOwnerFingerprint() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getOwnerFingerprint());
        }
        statement.bindLong(3, entity.getDeviceType());
        if (entity.getDeviceFileKey() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getDeviceFileKey());
        }
        // committedAtMillis is a primitive long, so it is always bound as a number and never as
        // NULL.
        statement.bindLong(5, entity.getCommittedAtMillis());
        if (entity.getPayload() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getPayload());
        }
      }
    };
    this.__updateAdapterOfDeviceDeletionTaskEntity = new EntityDeleteOrUpdateAdapter<DeviceDeletionTaskEntity>() {
      @Override
      protected @NonNull String createQuery() {
        // The SET list writes all six columns, and the WHERE clause finds the row by the taskId
        // the entity already has. The key is written back with the same value, so this call can't
        // be used to rename a task.
        return "UPDATE OR ABORT `device_deletion_task` SET `taskId` = ?,`ownerFingerprint` = ?,`deviceType` = ?,`deviceFileKey` = ?,`activeSlot` = ?,`payload` = ? WHERE `taskId` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          final DeviceDeletionTaskEntity entity) {
        // Binds indices 1 to 6 exactly as the insert adapter does, so both statements write the
        // same values to the same columns.
        if (entity.getTaskId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getTaskId());
        }
        if (entity.getOwnerFingerprint() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getOwnerFingerprint());
        }
        statement.bindLong(3, entity.getDeviceType());
        if (entity.getDeviceFileKey() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getDeviceFileKey());
        }
        if (entity.getActiveSlot() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getActiveSlot());
        }
        if (entity.getPayload() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getPayload());
        }
        // The seventh placeholder is the WHERE taskId. If taskId is null, the test taskId = NULL
        // is never true in SQL, so no row is updated and handle returns 0.
        if (entity.getTaskId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getTaskId());
        }
      }
    };
  }

  // Inserts every link in the list inside one write transaction. With OR IGNORE, links that clash
  // with stored rows are skipped, and the call finishes with Unit whether or not any row was
  // actually added.
  @Override
  public Object rememberCardSources(final List<DeviceSourceCardEntity> links,
      final Continuation<? super Unit> $completion) {
    // A null list is rejected before any database work starts, so a null argument never opens a
    // transaction.
    if (links == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfDeviceSourceCardEntity.insert(_connection, links);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Adds one deletion task. If the row clashes with a stored task, the call throws instead of
  // updating it, so callers that want to change an existing task must use update.
  @Override
  public Object insert(final DeviceDeletionTaskEntity task, final Continuation<? super Unit> $completion) {
    // A null task throws here, before the database is touched.
    if (task == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfDeviceDeletionTaskEntity.insert(_connection, task);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Adds one import proof under the same OR ABORT rule. A clashing proof throws, and the stored
  // proof stays as it was.
  @Override
  public Object insertProof(final DeviceImportProofEntity proof,
      final Continuation<? super Unit> $completion) {
    if (proof == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfDeviceImportProofEntity.insert(_connection, proof);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Completes with the number of rows the UPDATE changed. It is 0 when no stored task has this
  // taskId, so a caller can tell a missing task from a successful update.
  @Override
  public Object update(final DeviceDeletionTaskEntity task, final Continuation<? super Integer>  $completion) {
    if (task == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // handle runs the prepared UPDATE for this one entity and returns SQLite's count of changed
      // rows.
      int _result = __updateAdapterOfDeviceDeletionTaskEntity.handle(_connection, task);
      return _result;
    }, $completion);
  }

  // Finds the stored links for one owner whose cardId is in the given list. The result is in no
  // fixed order, and an ID given twice still matches each row once.
  @Override
  public Object cardSources(final String owner, final List<String> cardIds,
      final Continuation<? super List<DeviceSourceCardEntity>> $completion) {
    // The SQL is built on every call because the number of IN placeholders depends on the list
    // size, so no fixed query string fits all calls.
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT * FROM device_source_card WHERE ownerFingerprint = ? AND cardId IN (");
    // cardIds must not be null, because its size is read here while the SQL is built, before any
    // database work.
    final int _inputSize = cardIds.size();
    // Writes one comma-separated "?" per card ID. For example, three IDs give "... cardId IN
    // (?,?,?)", with owner bound at 1 and the IDs at 2, 3 and 4.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null owner is bound as NULL. The test ownerFingerprint = NULL never matches, so the
        // result is then an empty list.
        if (owner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, owner);
        }
        _argIndex = 2;
        // Binds the IDs in list order, starting at index 2 right after the owner. This order must
        // match the placeholders appended above.
        for (String _item : cardIds) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, _item);
          }
          _argIndex++;
        }
        // SELECT * makes the column positions depend on the table layout, so every index is looked
        // up by name. The lookup throws if a column is missing.
        final int _columnIndexOfOwnerFingerprint = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ownerFingerprint");
        final int _columnIndexOfCardId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cardId");
        final int _columnIndexOfDeviceType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceType");
        final int _columnIndexOfDeviceFileKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceFileKey");
        final List<DeviceSourceCardEntity> _result = new ArrayList<DeviceSourceCardEntity>();
        // Each step moves to the next matching row. When no row matches, the loop body never runs
        // and an empty list is returned.
        while (_stmt.step()) {
          final DeviceSourceCardEntity _item_1;
          final String _tmpOwnerFingerprint;
          if (_stmt.isNull(_columnIndexOfOwnerFingerprint)) {
            _tmpOwnerFingerprint = null;
          } else {
            _tmpOwnerFingerprint = _stmt.getText(_columnIndexOfOwnerFingerprint);
          }
          final String _tmpCardId;
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCardId = null;
          } else {
            _tmpCardId = _stmt.getText(_columnIndexOfCardId);
          }
          final int _tmpDeviceType;
          // The column is read as a long and cast to int, so a stored value outside the int range
          // would wrap around.
          _tmpDeviceType = (int) (_stmt.getLong(_columnIndexOfDeviceType));
          final String _tmpDeviceFileKey;
          if (_stmt.isNull(_columnIndexOfDeviceFileKey)) {
            _tmpDeviceFileKey = null;
          } else {
            _tmpDeviceFileKey = _stmt.getText(_columnIndexOfDeviceFileKey);
          }
          _item_1 = new DeviceSourceCardEntity(_tmpOwnerFingerprint,_tmpCardId,_tmpDeviceType,_tmpDeviceFileKey);
          _result.add(_item_1);
        }
        return _result;
      } finally {
        // The statement is closed in finally, so it is released even if binding or reading a row
        // throws.
        _stmt.close();
      }
    }, $completion);
  }

  // Returns only the cardId of each link recorded for one file of one owner, matched on owner,
  // deviceType and deviceFileKey together.
  @Override
  public Object sourceCards(final String owner, final int deviceType, final String deviceFileKey,
      final Continuation<? super List<String>> $completion) {
    final String _sql = "SELECT cardId FROM device_source_card WHERE ownerFingerprint = ? AND deviceType = ? AND deviceFileKey = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (owner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, owner);
        }
        _argIndex = 2;
        // deviceType is bound at index 2 between the two text parameters, to match the order of
        // the WHERE clause.
        _stmt.bindLong(_argIndex, deviceType);
        _argIndex = 3;
        // A null deviceFileKey is bound as NULL and matches no row, so the caller gets an empty
        // list.
        if (deviceFileKey == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceFileKey);
        }
        final List<String> _result = new ArrayList<String>();
        while (_stmt.step()) {
          final String _item;
          // The query selects a single column, so it is read at index 0 and no name lookup is
          // needed. A NULL cardId is added to the list as null.
          if (_stmt.isNull(0)) {
            _item = null;
          } else {
            _item = _stmt.getText(0);
          }
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Lists every deletion task for one owner. There is no ORDER BY, so callers must not rely on the
  // order of the rows.
  @Override
  public Object tasks(final String ownerFingerprint,
      final Continuation<? super List<DeviceDeletionTaskEntity>> $completion) {
    final String _sql = "SELECT * FROM device_deletion_task WHERE ownerFingerprint = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (ownerFingerprint == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, ownerFingerprint);
        }
        final int _columnIndexOfTaskId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taskId");
        final int _columnIndexOfOwnerFingerprint = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ownerFingerprint");
        final int _columnIndexOfDeviceType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceType");
        final int _columnIndexOfDeviceFileKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceFileKey");
        final int _columnIndexOfActiveSlot = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "activeSlot");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final List<DeviceDeletionTaskEntity> _result = new ArrayList<DeviceDeletionTaskEntity>();
        while (_stmt.step()) {
          final DeviceDeletionTaskEntity _item;
          final String _tmpTaskId;
          if (_stmt.isNull(_columnIndexOfTaskId)) {
            _tmpTaskId = null;
          } else {
            _tmpTaskId = _stmt.getText(_columnIndexOfTaskId);
          }
          final String _tmpOwnerFingerprint;
          if (_stmt.isNull(_columnIndexOfOwnerFingerprint)) {
            _tmpOwnerFingerprint = null;
          } else {
            _tmpOwnerFingerprint = _stmt.getText(_columnIndexOfOwnerFingerprint);
          }
          final int _tmpDeviceType;
          // deviceType goes through the same long-to-int narrowing as in cardSources.
          _tmpDeviceType = (int) (_stmt.getLong(_columnIndexOfDeviceType));
          final String _tmpDeviceFileKey;
          if (_stmt.isNull(_columnIndexOfDeviceFileKey)) {
            _tmpDeviceFileKey = null;
          } else {
            _tmpDeviceFileKey = _stmt.getText(_columnIndexOfDeviceFileKey);
          }
          final Integer _tmpActiveSlot;
          // A NULL activeSlot stays null in the entity instead of becoming 0, so callers can tell
          // an unset slot from slot 0.
          if (_stmt.isNull(_columnIndexOfActiveSlot)) {
            _tmpActiveSlot = null;
          } else {
            _tmpActiveSlot = (int) (_stmt.getLong(_columnIndexOfActiveSlot));
          }
          final String _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getText(_columnIndexOfPayload);
          }
          _item = new DeviceDeletionTaskEntity(_tmpTaskId,_tmpOwnerFingerprint,_tmpDeviceType,_tmpDeviceFileKey,_tmpActiveSlot,_tmpPayload);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Looks up one task by taskId alone, without checking the owner. If no row matches, it completes
  // with null.
  @Override
  public Object task(final String taskId,
      final Continuation<? super DeviceDeletionTaskEntity>  $completion) {
    final String _sql = "SELECT * FROM device_deletion_task WHERE taskId = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (taskId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, taskId);
        }
        final int _columnIndexOfTaskId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taskId");
        final int _columnIndexOfOwnerFingerprint = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ownerFingerprint");
        final int _columnIndexOfDeviceType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceType");
        final int _columnIndexOfDeviceFileKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceFileKey");
        final int _columnIndexOfActiveSlot = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "activeSlot");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final DeviceDeletionTaskEntity _result;
        // Steps only once. When a row exists it is mapped, and any further rows are ignored.
        if (_stmt.step()) {
          final String _tmpTaskId;
          if (_stmt.isNull(_columnIndexOfTaskId)) {
            _tmpTaskId = null;
          } else {
            _tmpTaskId = _stmt.getText(_columnIndexOfTaskId);
          }
          final String _tmpOwnerFingerprint;
          if (_stmt.isNull(_columnIndexOfOwnerFingerprint)) {
            _tmpOwnerFingerprint = null;
          } else {
            _tmpOwnerFingerprint = _stmt.getText(_columnIndexOfOwnerFingerprint);
          }
          final int _tmpDeviceType;
          _tmpDeviceType = (int) (_stmt.getLong(_columnIndexOfDeviceType));
          final String _tmpDeviceFileKey;
          if (_stmt.isNull(_columnIndexOfDeviceFileKey)) {
            _tmpDeviceFileKey = null;
          } else {
            _tmpDeviceFileKey = _stmt.getText(_columnIndexOfDeviceFileKey);
          }
          final Integer _tmpActiveSlot;
          if (_stmt.isNull(_columnIndexOfActiveSlot)) {
            _tmpActiveSlot = null;
          } else {
            _tmpActiveSlot = (int) (_stmt.getLong(_columnIndexOfActiveSlot));
          }
          final String _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getText(_columnIndexOfPayload);
          }
          _result = new DeviceDeletionTaskEntity(_tmpTaskId,_tmpOwnerFingerprint,_tmpDeviceType,_tmpDeviceFileKey,_tmpActiveSlot,_tmpPayload);
        } else {
          // No matching row gives null rather than an exception, so callers must check for null.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Lists every import proof for one owner, in no fixed order.
  @Override
  public Object proofs(final String ownerFingerprint,
      final Continuation<? super List<DeviceImportProofEntity>> $completion) {
    final String _sql = "SELECT * FROM device_import_proof WHERE ownerFingerprint = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (ownerFingerprint == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, ownerFingerprint);
        }
        final int _columnIndexOfProofId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "proofId");
        final int _columnIndexOfOwnerFingerprint = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ownerFingerprint");
        final int _columnIndexOfDeviceType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceType");
        final int _columnIndexOfDeviceFileKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceFileKey");
        final int _columnIndexOfCommittedAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "committedAtMillis");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final List<DeviceImportProofEntity> _result = new ArrayList<DeviceImportProofEntity>();
        while (_stmt.step()) {
          final DeviceImportProofEntity _item;
          final String _tmpProofId;
          if (_stmt.isNull(_columnIndexOfProofId)) {
            _tmpProofId = null;
          } else {
            _tmpProofId = _stmt.getText(_columnIndexOfProofId);
          }
          final String _tmpOwnerFingerprint;
          if (_stmt.isNull(_columnIndexOfOwnerFingerprint)) {
            _tmpOwnerFingerprint = null;
          } else {
            _tmpOwnerFingerprint = _stmt.getText(_columnIndexOfOwnerFingerprint);
          }
          final int _tmpDeviceType;
          _tmpDeviceType = (int) (_stmt.getLong(_columnIndexOfDeviceType));
          final String _tmpDeviceFileKey;
          if (_stmt.isNull(_columnIndexOfDeviceFileKey)) {
            _tmpDeviceFileKey = null;
          } else {
            _tmpDeviceFileKey = _stmt.getText(_columnIndexOfDeviceFileKey);
          }
          final long _tmpCommittedAtMillis;
          // committedAtMillis is read without a null check. SQLite returns 0 from getLong when the
          // stored value is NULL.
          _tmpCommittedAtMillis = _stmt.getLong(_columnIndexOfCommittedAtMillis);
          final String _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getText(_columnIndexOfPayload);
          }
          _item = new DeviceImportProofEntity(_tmpProofId,_tmpOwnerFingerprint,_tmpDeviceType,_tmpDeviceFileKey,_tmpCommittedAtMillis,_tmpPayload);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Lists all proofs for one file, matched on owner, deviceType and deviceFileKey together.
  // latestProof uses the same filter but keeps only the newest row.
  @Override
  public Object proofsForFile(final String owner, final int deviceType,
      final String deviceFileKey,
      final Continuation<? super List<DeviceImportProofEntity>> $completion) {
    final String _sql = "SELECT * FROM device_import_proof WHERE ownerFingerprint = ? AND deviceType = ? AND deviceFileKey = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (owner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, owner);
        }
        _argIndex = 2;
        // Argument order is owner, then deviceType, then deviceFileKey, matching the three
        // placeholders in the WHERE clause.
        _stmt.bindLong(_argIndex, deviceType);
        _argIndex = 3;
        if (deviceFileKey == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceFileKey);
        }
        final int _columnIndexOfProofId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "proofId");
        final int _columnIndexOfOwnerFingerprint = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ownerFingerprint");
        final int _columnIndexOfDeviceType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceType");
        final int _columnIndexOfDeviceFileKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceFileKey");
        final int _columnIndexOfCommittedAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "committedAtMillis");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final List<DeviceImportProofEntity> _result = new ArrayList<DeviceImportProofEntity>();
        while (_stmt.step()) {
          final DeviceImportProofEntity _item;
          final String _tmpProofId;
          if (_stmt.isNull(_columnIndexOfProofId)) {
            _tmpProofId = null;
          } else {
            _tmpProofId = _stmt.getText(_columnIndexOfProofId);
          }
          final String _tmpOwnerFingerprint;
          if (_stmt.isNull(_columnIndexOfOwnerFingerprint)) {
            _tmpOwnerFingerprint = null;
          } else {
            _tmpOwnerFingerprint = _stmt.getText(_columnIndexOfOwnerFingerprint);
          }
          final int _tmpDeviceType;
          _tmpDeviceType = (int) (_stmt.getLong(_columnIndexOfDeviceType));
          final String _tmpDeviceFileKey;
          if (_stmt.isNull(_columnIndexOfDeviceFileKey)) {
            _tmpDeviceFileKey = null;
          } else {
            _tmpDeviceFileKey = _stmt.getText(_columnIndexOfDeviceFileKey);
          }
          final long _tmpCommittedAtMillis;
          _tmpCommittedAtMillis = _stmt.getLong(_columnIndexOfCommittedAtMillis);
          final String _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getText(_columnIndexOfPayload);
          }
          _item = new DeviceImportProofEntity(_tmpProofId,_tmpOwnerFingerprint,_tmpDeviceType,_tmpDeviceFileKey,_tmpCommittedAtMillis,_tmpPayload);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Needs both proofId and ownerFingerprint to match. A proof ID that belongs to another owner
  // therefore gives null, just as an unknown ID does.
  @Override
  public Object proof(final String proofId, final String ownerFingerprint,
      final Continuation<? super DeviceImportProofEntity>  $completion) {
    final String _sql = "SELECT * FROM device_import_proof WHERE proofId = ? AND ownerFingerprint = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (proofId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, proofId);
        }
        // The owner is bound second because the WHERE clause tests proofId first.
        _argIndex = 2;
        if (ownerFingerprint == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, ownerFingerprint);
        }
        final int _columnIndexOfProofId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "proofId");
        final int _columnIndexOfOwnerFingerprint = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ownerFingerprint");
        final int _columnIndexOfDeviceType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceType");
        final int _columnIndexOfDeviceFileKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceFileKey");
        final int _columnIndexOfCommittedAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "committedAtMillis");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final DeviceImportProofEntity _result;
        // At most one row is read. If no proof matches both values, the method completes with
        // null.
        if (_stmt.step()) {
          final String _tmpProofId;
          if (_stmt.isNull(_columnIndexOfProofId)) {
            _tmpProofId = null;
          } else {
            _tmpProofId = _stmt.getText(_columnIndexOfProofId);
          }
          final String _tmpOwnerFingerprint;
          if (_stmt.isNull(_columnIndexOfOwnerFingerprint)) {
            _tmpOwnerFingerprint = null;
          } else {
            _tmpOwnerFingerprint = _stmt.getText(_columnIndexOfOwnerFingerprint);
          }
          final int _tmpDeviceType;
          _tmpDeviceType = (int) (_stmt.getLong(_columnIndexOfDeviceType));
          final String _tmpDeviceFileKey;
          if (_stmt.isNull(_columnIndexOfDeviceFileKey)) {
            _tmpDeviceFileKey = null;
          } else {
            _tmpDeviceFileKey = _stmt.getText(_columnIndexOfDeviceFileKey);
          }
          final long _tmpCommittedAtMillis;
          _tmpCommittedAtMillis = _stmt.getLong(_columnIndexOfCommittedAtMillis);
          final String _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getText(_columnIndexOfPayload);
          }
          _result = new DeviceImportProofEntity(_tmpProofId,_tmpOwnerFingerprint,_tmpDeviceType,_tmpDeviceFileKey,_tmpCommittedAtMillis,_tmpPayload);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns the proof with the largest committedAtMillis for one file, or null when the file has
  // none.
  @Override
  public Object latestProof(final String owner, final int deviceType, final String deviceFileKey,
      final Continuation<? super DeviceImportProofEntity>  $completion) {
    // Sorting descending with LIMIT 1 keeps only the newest proof. For example, stored times 1000
    // and 2500 give the proof committed at 2500. When two proofs share the top time, either one
    // may be returned.
    final String _sql = "SELECT * FROM device_import_proof WHERE ownerFingerprint = ? AND deviceType = ? AND deviceFileKey = ? ORDER BY committedAtMillis DESC LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (owner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, owner);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, deviceType);
        _argIndex = 3;
        if (deviceFileKey == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, deviceFileKey);
        }
        final int _columnIndexOfProofId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "proofId");
        final int _columnIndexOfOwnerFingerprint = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ownerFingerprint");
        final int _columnIndexOfDeviceType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceType");
        final int _columnIndexOfDeviceFileKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceFileKey");
        final int _columnIndexOfCommittedAtMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "committedAtMillis");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final DeviceImportProofEntity _result;
        // LIMIT 1 means at most one row can come back, so a single step is enough.
        if (_stmt.step()) {
          final String _tmpProofId;
          if (_stmt.isNull(_columnIndexOfProofId)) {
            _tmpProofId = null;
          } else {
            _tmpProofId = _stmt.getText(_columnIndexOfProofId);
          }
          final String _tmpOwnerFingerprint;
          if (_stmt.isNull(_columnIndexOfOwnerFingerprint)) {
            _tmpOwnerFingerprint = null;
          } else {
            _tmpOwnerFingerprint = _stmt.getText(_columnIndexOfOwnerFingerprint);
          }
          final int _tmpDeviceType;
          _tmpDeviceType = (int) (_stmt.getLong(_columnIndexOfDeviceType));
          final String _tmpDeviceFileKey;
          if (_stmt.isNull(_columnIndexOfDeviceFileKey)) {
            _tmpDeviceFileKey = null;
          } else {
            _tmpDeviceFileKey = _stmt.getText(_columnIndexOfDeviceFileKey);
          }
          final long _tmpCommittedAtMillis;
          _tmpCommittedAtMillis = _stmt.getLong(_columnIndexOfCommittedAtMillis);
          final String _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getText(_columnIndexOfPayload);
          }
          _result = new DeviceImportProofEntity(_tmpProofId,_tmpOwnerFingerprint,_tmpDeviceType,_tmpDeviceFileKey,_tmpCommittedAtMillis,_tmpPayload);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Deletes one proof matched on both owner and proofId. No error is raised when nothing matches,
  // and the number of deleted rows isn't returned.
  @Override
  public Object removeRedundantProof(final String owner, final String proofId,
      final Continuation<? super Unit> $completion) {
    // Putting the owner in the WHERE clause means a proofId belonging to another owner deletes
    // nothing.
    final String _sql = "DELETE FROM device_import_proof WHERE ownerFingerprint = ? AND proofId = ?";
    // Runs as a write inside a transaction, like the inserts and the update.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (owner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, owner);
        }
        _argIndex = 2;
        if (proofId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, proofId);
        }
        // A DELETE gives back no rows, so one step runs it completely.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // This DAO needs no type converters, because every column maps directly to a String, int,
  // Integer or long.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
