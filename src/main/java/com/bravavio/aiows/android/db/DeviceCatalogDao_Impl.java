/*
 * Keeps a per-device catalogue in four SQLite tables (enumeration, directory, file and remote
 * status rows, each with a deviceMac column) by binding entity fields into INSERT OR REPLACE
 * statements and turning result rows back into entities. Writes ask DBUtil for a write connection
 * inside a transaction, and reads ask for a read-only connection without one. Three compound
 * operations run the DeviceCatalogDao superclass body inside one transaction. publishRemoteStates
 * also runs the superclass body, but synchronously on the calling thread. All methods share the
 * one RoomDatabase given to the constructor, and every statement a query prepares is closed in a
 * finally block, even when binding or stepping throws.
 */
package com.bravavio.aiows.android.db;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DeviceCatalogDao_Impl extends DeviceCatalogDao {
  // The one database every method hands to DBUtil, which supplies the connection each lambda
  // receives.
  private final RoomDatabase __db;

  // Each insert adapter pairs one INSERT statement with a binder for one entity type. All four are
  // built once in the constructor and reused by every upsert of that type.
  private final EntityInsertAdapter<DeviceCatalogEnumerationEntity> __insertAdapterOfDeviceCatalogEnumerationEntity;

  private final EntityInsertAdapter<DeviceCatalogDirectoryEntity> __insertAdapterOfDeviceCatalogDirectoryEntity;

  private final EntityInsertAdapter<DeviceCatalogFileEntity> __insertAdapterOfDeviceCatalogFileEntity;

  private final EntityInsertAdapter<DeviceCatalogRemoteStatusEntity> __insertAdapterOfDeviceCatalogRemoteStatusEntity;

  public DeviceCatalogDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // In each adapter the bind indexes must follow the column order written in the query, so
    // adding or reordering a column means changing both. OR REPLACE turns each insert into an
    // upsert: in SQLite, a row that clashes with an existing one on a primary or unique key is
    // deleted and the new row is written in its place.
    this.__insertAdapterOfDeviceCatalogEnumerationEntity = new EntityInsertAdapter<DeviceCatalogEnumerationEntity>() {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `catalog_enumeration` (`deviceMac`,`dirs`,`enumeratedAt`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(final SQLiteStatement statement,
          final DeviceCatalogEnumerationEntity entity) {
        // Each nullable text field binds SQL NULL explicitly, so a null value never reaches
        // bindText.
        if (entity.getDeviceMac() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getDeviceMac());
        }
        if (entity.getDirs() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getDirs());
        }
        // enumeratedAt is a primitive long, so it is always bound and can never be NULL in the
        // table.
        statement.bindLong(3, entity.getEnumeratedAt());
      }
    };
    this.__insertAdapterOfDeviceCatalogDirectoryEntity = new EntityInsertAdapter<DeviceCatalogDirectoryEntity>() {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `catalog_directory` (`deviceMac`,`dir`,`fileCount`,`scannedAt`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(final SQLiteStatement statement,
          final DeviceCatalogDirectoryEntity entity) {
        if (entity.getDeviceMac() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getDeviceMac());
        }
        if (entity.getDir() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getDir());
        }
        // fileCount is an int widened to the long that bindLong takes. The same int comes back
        // through a narrowing cast in directories().
        statement.bindLong(3, entity.getFileCount());
        statement.bindLong(4, entity.getScannedAt());
      }
    };
    this.__insertAdapterOfDeviceCatalogFileEntity = new EntityInsertAdapter<DeviceCatalogFileEntity>() {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `catalog_file` (`deviceMac`,`dir`,`fileName`,`duration`,`sizeBytes`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(final SQLiteStatement statement,
          final DeviceCatalogFileEntity entity) {
        if (entity.getDeviceMac() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getDeviceMac());
        }
        if (entity.getDir() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getDir());
        }
        if (entity.getFileName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getFileName());
        }
        // duration is a primitive int and is always bound. sizeBytes is a boxed Long, so an
        // unknown size is stored as NULL rather than 0.
        statement.bindLong(4, entity.getDuration());
        if (entity.getSizeBytes() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getSizeBytes());
        }
      }
    };
    this.__insertAdapterOfDeviceCatalogRemoteStatusEntity = new EntityInsertAdapter<DeviceCatalogRemoteStatusEntity>() {
      @Override
      protected String createQuery() {
        // Unlike the other three tables, the first column here is fileKey rather than deviceMac,
        // so the bind positions differ from the other adapters.
        return "INSERT OR REPLACE INTO `catalog_remote_status` (`fileKey`,`deviceMac`,`status`,`observedAt`,`cardId`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(final SQLiteStatement statement,
          final DeviceCatalogRemoteStatusEntity entity) {
        if (entity.getFileKey() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getFileKey());
        }
        if (entity.getDeviceMac() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getDeviceMac());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getStatus());
        }
        // observedAt is always bound; cardId is the one optional text field of this entity.
        statement.bindLong(4, entity.getObservedAt());
        if (entity.getCardId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getCardId());
        }
      }
    };
  }

  @Override
  public Object upsertEnumeration(final DeviceCatalogEnumerationEntity entity,
      final Continuation<? super Unit> $completion) {
    // A null entity fails at once with NullPointerException, before any connection or transaction
    // is taken.
    if (entity == null) throw new NullPointerException();
    // The arguments false, true ask for a write connection and a transaction, so the row is
    // committed whole or not at all. The result is delivered through the continuation.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfDeviceCatalogEnumerationEntity.insert(_connection, entity);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object upsertDirectory(final DeviceCatalogDirectoryEntity entity,
      final Continuation<? super Unit> $completion) {
    // Same path as upsertEnumeration, for one directory row.
    if (entity == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfDeviceCatalogDirectoryEntity.insert(_connection, entity);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object upsertFiles(final List<DeviceCatalogFileEntity> entities,
      final Continuation<? super Unit> $completion) {
    if (entities == null) throw new NullPointerException();
    // For a list, insert prepares the statement once, then binds and steps it for each entity.
    // Since all of them run inside one transaction, a failure on any element also rolls back the
    // rows before it. An empty list commits a transaction that writes nothing.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfDeviceCatalogFileEntity.insert(_connection, entities);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object upsertRemoteStatuses(final List<DeviceCatalogRemoteStatusEntity> entities,
      final Continuation<? super Unit> $completion) {
    if (entities == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // Same batch and rollback behaviour as upsertFiles, applied to remote status rows.
      __insertAdapterOfDeviceCatalogRemoteStatusEntity.insert(_connection, entities);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public void upsertRemoteStatesNow(final List<DeviceCatalogRemoteStatusEntity> entities) {
    if (entities == null) throw new NullPointerException();
    // Blocking form of upsertRemoteStatuses, with the same SQL and transaction. The calling thread
    // waits until the write is done, and the lambda returns null because there is no value to hand
    // back.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfDeviceCatalogRemoteStatusEntity.insert(_connection, entities);
      return null;
    });
  }

  @Override
  public boolean publishRemoteStates(final List<DeviceCatalogRemoteStatusEntity> entities,
      final Function1<? super Function0<Unit>, Boolean> commitIfCurrent) {
    // The superclass body, with the commitIfCurrent callback it receives, runs inside a write
    // transaction on this thread. As a result, all database work done in that call commits or
    // rolls back together. Its Boolean result is cast and unboxed on the way out.
    return (Boolean) DBUtil.performBlocking(__db, false, true,
        _connection -> DeviceCatalogDao_Impl.super.publishRemoteStates(entities, commitIfCurrent));
  }

  @Override
  public Object replaceDirectory(final String mac, final String dir,
      final List<DeviceCatalogFileEntity> files, final long scannedAt,
      final Continuation<? super Unit> $completion) {
    // performInTransactionSuspending runs the superclass's suspending body inside one transaction,
    // passing it the continuation the transaction provides. Every DAO call made in that body
    // commits together, or, if the body throws, none of them does.
    return DBUtil.performInTransactionSuspending(__db, _cont -> DeviceCatalogDao_Impl.super.replaceDirectory(mac, dir, files, scannedAt, _cont), $completion);
  }

  @Override
  public Object evictDirectories(final String mac, final List<String> dirs,
      final Continuation<? super Unit> $completion) {
    // Same single-transaction wrapping as replaceDirectory, around the superclass's eviction of
    // the listed directories.
    return DBUtil.performInTransactionSuspending(__db, _cont -> DeviceCatalogDao_Impl.super.evictDirectories(mac, dirs, _cont), $completion);
  }

  @Override
  public Object clearAll(final Continuation<? super Unit> $completion) {
    // Same single-transaction wrapping, around the superclass body that clears the catalogue.
    return DBUtil.performInTransactionSuspending(__db, _cont -> DeviceCatalogDao_Impl.super.clearAll(_cont), $completion);
  }

  @Override
  public Object enumeration(final String mac,
      final Continuation<? super DeviceCatalogEnumerationEntity> $completion) {
    // A null mac binds SQL NULL, and deviceMac = NULL is never true in SQL, so such a call finds
    // no row and returns null.
    final String _sql = "SELECT * FROM catalog_enumeration WHERE deviceMac = ?";
    // The arguments true, false ask for a read-only connection with no transaction of its own.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (mac == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mac);
        }
        // Columns are looked up by name in the SELECT * result, so a change in the table's column
        // order does not break the read. A column missing from the result throws instead.
        final int _columnIndexOfDeviceMac = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceMac");
        final int _columnIndexOfDirs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dirs");
        final int _columnIndexOfEnumeratedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "enumeratedAt");
        final DeviceCatalogEnumerationEntity _result;
        // Only the first row returned is read. When the mac has no row, the method returns null
        // rather than throwing.
        if (_stmt.step()) {
          final String _tmpDeviceMac;
          if (_stmt.isNull(_columnIndexOfDeviceMac)) {
            _tmpDeviceMac = null;
          } else {
            _tmpDeviceMac = _stmt.getText(_columnIndexOfDeviceMac);
          }
          final String _tmpDirs;
          if (_stmt.isNull(_columnIndexOfDirs)) {
            _tmpDirs = null;
          } else {
            _tmpDirs = _stmt.getText(_columnIndexOfDirs);
          }
          final long _tmpEnumeratedAt;
          _tmpEnumeratedAt = _stmt.getLong(_columnIndexOfEnumeratedAt);
          _result = new DeviceCatalogEnumerationEntity(_tmpDeviceMac,_tmpDirs,_tmpEnumeratedAt);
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
  public Object directories(final String mac,
      final Continuation<? super List<DeviceCatalogDirectoryEntity>> $completion) {
    final String _sql = "SELECT * FROM catalog_directory WHERE deviceMac = ?";
    // Read-only connection, no transaction, as in enumeration().
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (mac == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mac);
        }
        final int _columnIndexOfDeviceMac = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceMac");
        final int _columnIndexOfDir = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dir");
        final int _columnIndexOfFileCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileCount");
        final int _columnIndexOfScannedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "scannedAt");
        // A mac with no directory rows yields an empty list, never null.
        final List<DeviceCatalogDirectoryEntity> _result = new ArrayList<DeviceCatalogDirectoryEntity>();
        while (_stmt.step()) {
          final DeviceCatalogDirectoryEntity _item;
          final String _tmpDeviceMac;
          if (_stmt.isNull(_columnIndexOfDeviceMac)) {
            _tmpDeviceMac = null;
          } else {
            _tmpDeviceMac = _stmt.getText(_columnIndexOfDeviceMac);
          }
          final String _tmpDir;
          if (_stmt.isNull(_columnIndexOfDir)) {
            _tmpDir = null;
          } else {
            _tmpDir = _stmt.getText(_columnIndexOfDir);
          }
          final int _tmpFileCount;
          // The stored integer is narrowed back to int. A value beyond the int range would wrap,
          // so 2147483648 would read as -2147483648.
          _tmpFileCount = (int) (_stmt.getLong(_columnIndexOfFileCount));
          final long _tmpScannedAt;
          _tmpScannedAt = _stmt.getLong(_columnIndexOfScannedAt);
          _item = new DeviceCatalogDirectoryEntity(_tmpDeviceMac,_tmpDir,_tmpFileCount,_tmpScannedAt);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object files(final String mac,
      final Continuation<? super List<DeviceCatalogFileEntity>> $completion) {
    // Returns every file row of the device across all its directories. Filtering by directory is
    // left to the caller.
    final String _sql = "SELECT * FROM catalog_file WHERE deviceMac = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (mac == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mac);
        }
        final int _columnIndexOfDeviceMac = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceMac");
        final int _columnIndexOfDir = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dir");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileName");
        final int _columnIndexOfDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration");
        final int _columnIndexOfSizeBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sizeBytes");
        final List<DeviceCatalogFileEntity> _result = new ArrayList<DeviceCatalogFileEntity>();
        while (_stmt.step()) {
          final DeviceCatalogFileEntity _item;
          final String _tmpDeviceMac;
          if (_stmt.isNull(_columnIndexOfDeviceMac)) {
            _tmpDeviceMac = null;
          } else {
            _tmpDeviceMac = _stmt.getText(_columnIndexOfDeviceMac);
          }
          final String _tmpDir;
          if (_stmt.isNull(_columnIndexOfDir)) {
            _tmpDir = null;
          } else {
            _tmpDir = _stmt.getText(_columnIndexOfDir);
          }
          final String _tmpFileName;
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null;
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName);
          }
          final int _tmpDuration;
          // duration is narrowed from long to int in the same way as fileCount in directories().
          _tmpDuration = (int) (_stmt.getLong(_columnIndexOfDuration));
          final Long _tmpSizeBytes;
          // isNull is checked before getLong because SQLite's getLong reads a NULL cell as 0. That
          // would lose the difference between an unknown size and a size of 0.
          if (_stmt.isNull(_columnIndexOfSizeBytes)) {
            _tmpSizeBytes = null;
          } else {
            _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes);
          }
          _item = new DeviceCatalogFileEntity(_tmpDeviceMac,_tmpDir,_tmpFileName,_tmpDuration,_tmpSizeBytes);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object remoteStatuses(final String mac,
      final Continuation<? super List<DeviceCatalogRemoteStatusEntity>> $completion) {
    // Same read pattern as files(), mapping the five columns of catalog_remote_status into
    // entities.
    final String _sql = "SELECT * FROM catalog_remote_status WHERE deviceMac = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (mac == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mac);
        }
        final int _columnIndexOfFileKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileKey");
        final int _columnIndexOfDeviceMac = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceMac");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfObservedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "observedAt");
        final int _columnIndexOfCardId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cardId");
        final List<DeviceCatalogRemoteStatusEntity> _result = new ArrayList<DeviceCatalogRemoteStatusEntity>();
        while (_stmt.step()) {
          final DeviceCatalogRemoteStatusEntity _item;
          final String _tmpFileKey;
          if (_stmt.isNull(_columnIndexOfFileKey)) {
            _tmpFileKey = null;
          } else {
            _tmpFileKey = _stmt.getText(_columnIndexOfFileKey);
          }
          final String _tmpDeviceMac;
          if (_stmt.isNull(_columnIndexOfDeviceMac)) {
            _tmpDeviceMac = null;
          } else {
            _tmpDeviceMac = _stmt.getText(_columnIndexOfDeviceMac);
          }
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final long _tmpObservedAt;
          // observedAt is read without a null check, matching the primitive long the adapter
          // always binds.
          _tmpObservedAt = _stmt.getLong(_columnIndexOfObservedAt);
          final String _tmpCardId;
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCardId = null;
          } else {
            _tmpCardId = _stmt.getText(_columnIndexOfCardId);
          }
          _item = new DeviceCatalogRemoteStatusEntity(_tmpFileKey,_tmpDeviceMac,_tmpStatus,_tmpObservedAt,_tmpCardId);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteFilesOfDirectory(final String mac, final String dir,
      final Continuation<? super Unit> $completion) {
    // Removes every file row of one directory of one device. A null mac or dir matches nothing,
    // because = NULL is never true.
    final String _sql = "DELETE FROM catalog_file WHERE deviceMac = ? AND dir = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (mac == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mac);
        }
        _argIndex = 2;
        if (dir == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, dir);
        }
        // One step runs the DELETE to completion; there are no rows to read back.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteDirectories(final String mac, final List<String> dirs,
      final Continuation<? super Unit> $completion) {
    // The SQL is built before the lambda because its placeholder count depends on dirs. For
    // example, dirs = [A, B, C] gives dir IN (?,?,?), with mac bound at position 1 and the three
    // dirs at 2, 3 and 4. A null dirs list throws NullPointerException at size().
    final StringBuilder _sb = new StringBuilder();
    _sb.append("DELETE FROM catalog_directory WHERE deviceMac = ? AND dir IN (");
    final int _inputSize = dirs.size();
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(")");
    final String _sql = _sb.toString();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // The SQL text varies with the list length, so each call prepares its own statement. The
      // count of dirs plus one for mac must stay within SQLite's limit on bound parameters.
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (mac == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mac);
        }
        // Position 1 holds mac, so the list starts at 2. A null entry binds NULL, and dir IN
        // (NULL) is never true, so that entry deletes nothing.
        _argIndex = 2;
        for (String _item : dirs) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, _item);
          }
          _argIndex++;
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteFilesOfDirectories(final String mac, final List<String> dirs,
      final Continuation<? super Unit> $completion) {
    final StringBuilder _sb = new StringBuilder();
    // Built the same way as deleteDirectories, but against catalog_file. Only file rows of the
    // listed directories are removed; their directory rows are left in place.
    _sb.append("DELETE FROM catalog_file WHERE deviceMac = ? AND dir IN (");
    final int _inputSize = dirs.size();
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(")");
    final String _sql = _sb.toString();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (mac == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, mac);
        }
        // Binds mac at position 1 and each dir from position 2 onward, in list order, matching the
        // placeholders appended above.
        _argIndex = 2;
        for (String _item : dirs) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, _item);
          }
          _argIndex++;
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object clearEnumerations(final Continuation<? super Unit> $completion) {
    // Empties catalog_enumeration for every device. Each of the four clear methods deletes one
    // whole table in its own transaction, so running them together atomically is up to the caller.
    final String _sql = "DELETE FROM catalog_enumeration";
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
  public Object clearDirectories(final Continuation<? super Unit> $completion) {
    // Empties catalog_directory for every device, in its own write transaction.
    final String _sql = "DELETE FROM catalog_directory";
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
  public Object clearFiles(final Continuation<? super Unit> $completion) {
    // Empties catalog_file for every device, in its own write transaction.
    final String _sql = "DELETE FROM catalog_file";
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
  public Object clearRemoteStatuses(final Continuation<? super Unit> $completion) {
    // Empties catalog_remote_status for every device, in its own write transaction.
    final String _sql = "DELETE FROM catalog_remote_status";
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

  // Room uses this list to find the type converters the DAO needs. It is empty because every field
  // binds directly as text or integer.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
