/*
 * Defines a Room database over four catalog tables, all of which carry a device MAC column. The
 * four tables hold a per-device enumeration record, per-directory scan counts, per-file entries
 * and a per-file-key remote status. When the database opens, Room asks createOpenDelegate for a
 * delegate that creates the tables on a fresh file, clears FTS sync triggers before migrating,
 * checks each live table against the expected columns and starts the invalidation tracker. The
 * same four table names are repeated in createAllTables, dropAllTables, onValidateSchema,
 * createInvalidationTracker and clearAllTables, so adding or renaming a table means changing all
 * five. deviceCatalogDao builds a single DAO lazily, and every caller shares it.
 */
package com.bravavio.aiows.android.db;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DeviceCatalogDatabase_Impl extends DeviceCatalogDatabase {
  // volatile, so a thread reading this field without the lock in deviceCatalogDao sees a DAO that
  // another thread has fully constructed under the lock.
  private volatile DeviceCatalogDao _deviceCatalogDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // The first argument is schema version 3. The first hash string must stay identical to the
    // literal written into room_master_table in createAllTables, because Room compares the stored
    // value with it to detect a schema change that came without a version bump.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(3, "137e9b9acecaf2702e873d6fc2cfb28a", "dad71a1523254023273cda59c2646847") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // The primary key on deviceMac alone allows at most one enumeration row per device.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `catalog_enumeration` (`deviceMac` TEXT NOT NULL, `dirs` TEXT NOT NULL, `enumeratedAt` INTEGER NOT NULL, PRIMARY KEY(`deviceMac`))");
        // The composite key (deviceMac, dir) allows one count-and-timestamp row per directory per
        // device.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `catalog_directory` (`deviceMac` TEXT NOT NULL, `dir` TEXT NOT NULL, `fileCount` INTEGER NOT NULL, `scannedAt` INTEGER NOT NULL, PRIMARY KEY(`deviceMac`, `dir`))");
        // Rows are keyed by device, directory and file name, in that order. sizeBytes is the only
        // nullable column in this table, so a file row may lack a size.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `catalog_file` (`deviceMac` TEXT NOT NULL, `dir` TEXT NOT NULL, `fileName` TEXT NOT NULL, `duration` INTEGER NOT NULL, `sizeBytes` INTEGER, PRIMARY KEY(`deviceMac`, `dir`, `fileName`))");
        // The key is fileKey alone, so one status row exists per key whatever its deviceMac.
        // cardId may be null.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `catalog_remote_status` (`fileKey` TEXT NOT NULL, `deviceMac` TEXT NOT NULL, `status` TEXT NOT NULL, `observedAt` INTEGER NOT NULL, `cardId` TEXT, PRIMARY KEY(`fileKey`))");
        // Bookkeeping table that holds a single row with the fixed id 42. INSERT OR REPLACE
        // rewrites that row instead of adding a second one.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '137e9b9acecaf2702e873d6fc2cfb28a')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Drops only the four entity tables and leaves room_master_table in place.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `catalog_enumeration`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `catalog_directory`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `catalog_file`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `catalog_remote_status`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Runs on every open, so writes through this connection notify observers of the four
        // tracked tables.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Removes full-text-search sync triggers so a migration can alter tables without those
        // triggers firing.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // Each Column records its name, SQL type, NOT NULL flag, primary-key position and default.
        // A position of 0 marks a non-key column, and 1 to n gives the order within PRIMARY KEY.
        final Map<String, TableInfo.Column> _columnsCatalogEnumeration = new HashMap<String, TableInfo.Column>(3);
        _columnsCatalogEnumeration.put("deviceMac", new TableInfo.Column("deviceMac", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogEnumeration.put("dirs", new TableInfo.Column("dirs", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogEnumeration.put("enumeratedAt", new TableInfo.Column("enumeratedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysCatalogEnumeration = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesCatalogEnumeration = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCatalogEnumeration = new TableInfo("catalog_enumeration", _columnsCatalogEnumeration, _foreignKeysCatalogEnumeration, _indicesCatalogEnumeration);
        final TableInfo _existingCatalogEnumeration = TableInfo.read(connection, "catalog_enumeration");
        // TableInfo.equals compares columns, foreign keys and indices. The first table that
        // differs returns a failure whose message holds the expected and found shapes, and the
        // tables after it are not checked.
        if (!_infoCatalogEnumeration.equals(_existingCatalogEnumeration)) {
          return new RoomOpenDelegate.ValidationResult(false, "catalog_enumeration(com.bravavio.aiows.android.db.DeviceCatalogEnumerationEntity).\n"
                  + " Expected:\n" + _infoCatalogEnumeration + "\n"
                  + " Found:\n" + _existingCatalogEnumeration);
        }
        final Map<String, TableInfo.Column> _columnsCatalogDirectory = new HashMap<String, TableInfo.Column>(4);
        _columnsCatalogDirectory.put("deviceMac", new TableInfo.Column("deviceMac", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // Position 2 matches dir being the second column of PRIMARY KEY(deviceMac, dir).
        _columnsCatalogDirectory.put("dir", new TableInfo.Column("dir", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogDirectory.put("fileCount", new TableInfo.Column("fileCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogDirectory.put("scannedAt", new TableInfo.Column("scannedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysCatalogDirectory = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesCatalogDirectory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCatalogDirectory = new TableInfo("catalog_directory", _columnsCatalogDirectory, _foreignKeysCatalogDirectory, _indicesCatalogDirectory);
        final TableInfo _existingCatalogDirectory = TableInfo.read(connection, "catalog_directory");
        if (!_infoCatalogDirectory.equals(_existingCatalogDirectory)) {
          return new RoomOpenDelegate.ValidationResult(false, "catalog_directory(com.bravavio.aiows.android.db.DeviceCatalogDirectoryEntity).\n"
                  + " Expected:\n" + _infoCatalogDirectory + "\n"
                  + " Found:\n" + _existingCatalogDirectory);
        }
        final Map<String, TableInfo.Column> _columnsCatalogFile = new HashMap<String, TableInfo.Column>(5);
        _columnsCatalogFile.put("deviceMac", new TableInfo.Column("deviceMac", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogFile.put("dir", new TableInfo.Column("dir", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        // The positions deviceMac 1, dir 2 and fileName 3 must follow the order of PRIMARY
        // KEY(deviceMac, dir, fileName), or validation fails.
        _columnsCatalogFile.put("fileName", new TableInfo.Column("fileName", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogFile.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The notNull flag is false here to match the nullable sizeBytes INTEGER column.
        _columnsCatalogFile.put("sizeBytes", new TableInfo.Column("sizeBytes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysCatalogFile = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesCatalogFile = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCatalogFile = new TableInfo("catalog_file", _columnsCatalogFile, _foreignKeysCatalogFile, _indicesCatalogFile);
        final TableInfo _existingCatalogFile = TableInfo.read(connection, "catalog_file");
        if (!_infoCatalogFile.equals(_existingCatalogFile)) {
          return new RoomOpenDelegate.ValidationResult(false, "catalog_file(com.bravavio.aiows.android.db.DeviceCatalogFileEntity).\n"
                  + " Expected:\n" + _infoCatalogFile + "\n"
                  + " Found:\n" + _existingCatalogFile);
        }
        final Map<String, TableInfo.Column> _columnsCatalogRemoteStatus = new HashMap<String, TableInfo.Column>(5);
        _columnsCatalogRemoteStatus.put("fileKey", new TableInfo.Column("fileKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // Position 0 because deviceMac is not part of this table's key, unlike in the other three
        // tables.
        _columnsCatalogRemoteStatus.put("deviceMac", new TableInfo.Column("deviceMac", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogRemoteStatus.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogRemoteStatus.put("observedAt", new TableInfo.Column("observedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogRemoteStatus.put("cardId", new TableInfo.Column("cardId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysCatalogRemoteStatus = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesCatalogRemoteStatus = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCatalogRemoteStatus = new TableInfo("catalog_remote_status", _columnsCatalogRemoteStatus, _foreignKeysCatalogRemoteStatus, _indicesCatalogRemoteStatus);
        final TableInfo _existingCatalogRemoteStatus = TableInfo.read(connection, "catalog_remote_status");
        if (!_infoCatalogRemoteStatus.equals(_existingCatalogRemoteStatus)) {
          return new RoomOpenDelegate.ValidationResult(false, "catalog_remote_status(com.bravavio.aiows.android.db.DeviceCatalogRemoteStatusEntity).\n"
                  + " Expected:\n" + _infoCatalogRemoteStatus + "\n"
                  + " Found:\n" + _existingCatalogRemoteStatus);
        }
        // Reached only after all four tables have matched.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because none of the tables has an FTS shadow table and no views are
    // declared.
    final Map<String, String> shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> viewTablesMap = new HashMap<String, Set<String>>(0);
    // The varargs list names the tables whose changes the tracker reports, and it matches the
    // tables created above.
    return new InvalidationTracker(this, shadowTablesMap, viewTablesMap, "catalog_enumeration","catalog_directory","catalog_file","catalog_remote_status");
  }

  @Override
  public void clearAllTables() {
    // The false flag tells Room there are no foreign keys to defer while deleting, which agrees
    // with the empty foreign-key sets in validation.
    super.performClear(false, "catalog_enumeration", "catalog_directory", "catalog_file", "catalog_remote_status");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The DAO implementation reports the converter classes it needs, letting Room check that each
    // one was supplied when the database was built.
    _typeConvertersMap.put(DeviceCatalogDao.class, DeviceCatalogDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // The set is empty because no auto-migration spec classes are declared.
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // The list is empty, so no version step from an earlier schema is handled by auto-migration.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public DeviceCatalogDao deviceCatalogDao() {
    // Fast path without the lock once the DAO exists, which relies on the field being volatile.
    if (_deviceCatalogDao != null) {
      return _deviceCatalogDao;
    } else {
      synchronized(this) {
        // Rechecked under the lock so two threads that both saw null still create only one DAO.
        if(_deviceCatalogDao == null) {
          _deviceCatalogDao = new DeviceCatalogDao_Impl(this);
        }
        // Returning inside the synchronized block hands back the instance this thread or a racing
        // thread stored.
        return _deviceCatalogDao;
      }
    }
  }
}
