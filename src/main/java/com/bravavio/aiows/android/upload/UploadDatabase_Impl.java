/*
 * Creates and validates the SQLite schema behind UploadDatabase: one upload_tasks table keyed by a
 * text taskId, plus two non-unique indexes on status. On a fresh database the open delegate
 * creates the table and indexes and writes the identity hash. On open it compares the live table
 * with the expected columns and indexes, and a mismatch is returned as a failed ValidationResult
 * holding both descriptions. The single DAO is built on first request and reused. Invalidation
 * tracking and clearing both cover only upload_tasks, and no foreign keys, auto migrations or
 * migration specs are declared.
 */
package com.bravavio.aiows.android.upload;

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
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class UploadDatabase_Impl extends UploadDatabase {
  // Volatile so the double-checked creation in uploadTaskDao publishes a fully built DAO to other
  // threads.
  private volatile UploadTaskDao _uploadTaskDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // Version 7 matches @Database(version = 7); the columns are the ones UploadTaskDao_Impl reads
    // and writes.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(7, "5b0c7e3a91d24f8e6a7c2d1b0e9f4a36", "9e3e27fc1c1d7d055d2cffb79465bfd3") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // Columns marked NOT NULL must be given on every insert, while cloud_url, object_key,
        // upload_owner, owned_upload_id and the other nullable columns may be absent. Any change
        // here must be matched in the expected column map, or validation fails on open.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `upload_tasks` (`taskId` TEXT NOT NULL, `local_file_path` TEXT NOT NULL, `card_id` TEXT NOT NULL, `status` TEXT NOT NULL, `cloud_url` TEXT, `retry_count` INTEGER NOT NULL, `failure_reason` TEXT, `file_size_bytes` INTEGER NOT NULL, `md5_checksum` TEXT, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `upload_type` TEXT NOT NULL, `object_key` TEXT, `recording_session_id` TEXT, `note` TEXT, `recording_source` INTEGER, `upload_owner` TEXT, `owned_upload_id` TEXT, `upload_content_type` TEXT, PRIMARY KEY(`taskId`))");
        // This index lets rows be found by status and upload_type together, and the next one by
        // status alone.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_upload_tasks_status_upload_type` ON `upload_tasks` (`status`, `upload_type`)");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_upload_tasks_status` ON `upload_tasks` (`status`)");
        // Records the schema's identity hash, the same string given to the delegate, so Room can
        // compare it on later opens.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5b0c7e3a91d24f8e6a7c2d1b0e9f4a36')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Only upload_tasks is dropped; room_master_table is left in place.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `upload_tasks`");
      }

      // Nothing is seeded on creation; the table starts empty.
      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Runs on every open, so observers of upload_tasks are wired to each new connection.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Full-text sync triggers are removed before a migration; no full-text tables are declared
        // in this schema.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // The capacity of 19 equals the number of columns added below.
        final Map<String, TableInfo.Column> _columnsUploadTasks = new HashMap<String, TableInfo.Column>(19);
        // The third argument is NOT NULL and the fourth is the primary-key position: 1 for taskId,
        // and 0, meaning not part of the key, for every other column.
        _columnsUploadTasks.put("taskId", new TableInfo.Column("taskId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadTasks.put("local_file_path", new TableInfo.Column("local_file_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadTasks.put("card_id", new TableInfo.Column("card_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadTasks.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadTasks.put("cloud_url", new TableInfo.Column("cloud_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadTasks.put("retry_count", new TableInfo.Column("retry_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadTasks.put("failure_reason", new TableInfo.Column("failure_reason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadTasks.put("file_size_bytes", new TableInfo.Column("file_size_bytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadTasks.put("md5_checksum", new TableInfo.Column("md5_checksum", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadTasks.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadTasks.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadTasks.put("upload_type", new TableInfo.Column("upload_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadTasks.put("object_key", new TableInfo.Column("object_key", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadTasks.put("recording_session_id", new TableInfo.Column("recording_session_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadTasks.put("note", new TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadTasks.put("recording_source", new TableInfo.Column("recording_source", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadTasks.put("upload_owner", new TableInfo.Column("upload_owner", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadTasks.put("owned_upload_id", new TableInfo.Column("owned_upload_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUploadTasks.put("upload_content_type", new TableInfo.Column("upload_content_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The expected table has no foreign keys and two ascending, non-unique indexes, matching
        // the CREATE statements.
        final Set<TableInfo.ForeignKey> _foreignKeysUploadTasks = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesUploadTasks = new HashSet<TableInfo.Index>(2);
        _indicesUploadTasks.add(new TableInfo.Index("index_upload_tasks_status_upload_type", false, Arrays.asList("status", "upload_type"), Arrays.asList("ASC", "ASC")));
        _indicesUploadTasks.add(new TableInfo.Index("index_upload_tasks_status", false, Arrays.asList("status"), Arrays.asList("ASC")));
        final TableInfo _infoUploadTasks = new TableInfo("upload_tasks", _columnsUploadTasks, _foreignKeysUploadTasks, _indicesUploadTasks);
        // Reads the table as it exists on disk, including its columns, keys and indexes.
        final TableInfo _existingUploadTasks = TableInfo.read(connection, "upload_tasks");
        // The whole description must be equal; a different type, nullability, key position or
        // index fails validation, and the message shows the expected and found forms.
        if (!_infoUploadTasks.equals(_existingUploadTasks)) {
          return new RoomOpenDelegate.ValidationResult(false, "upload_tasks(com.bravavio.aiows.android.upload.UploadTaskEntity).\n"
                  + " Expected:\n" + _infoUploadTasks + "\n"
                  + " Found:\n" + _existingUploadTasks);
        }
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final Map<String, String> shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> viewTablesMap = new HashMap<String, Set<String>>(0);
    // Only upload_tasks is tracked; there are no shadow or view tables to map.
    return new InvalidationTracker(this, shadowTablesMap, viewTablesMap, "upload_tasks");
  }

  @Override
  public void clearAllTables() {
    // Deletes the rows of upload_tasks and keeps the table.
    super.performClear(false, "upload_tasks");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The DAO's implementation reports which type converters it needs.
    _typeConvertersMap.put(UploadTaskDao.class, UploadTaskDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    // No auto-migration specs are declared, and no auto migrations are listed either, so no
    // version change is handled automatically here.
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public UploadTaskDao uploadTaskDao() {
    // Double-checked: the lock is taken only while the DAO is unset, and at most one DAO is built
    // per database object.
    if (_uploadTaskDao != null) {
      return _uploadTaskDao;
    } else {
      synchronized(this) {
        if(_uploadTaskDao == null) {
          _uploadTaskDao = new UploadTaskDao_Impl(this);
        }
        return _uploadTaskDao;
      }
    }
  }
}
