/*
 * Defines the Room database behind the ledger. It creates, drops and validates five tables: card,
 * ledger_meta, device_deletion_task, device_import_proof and device_source_card. It also hands out
 * DAO implementations that are built on first use. Room calls createOpenDelegate when the database
 * opens; the delegate builds the tables on a fresh file, checks the live schema against the
 * expected TableInfo after migrations, and starts invalidation tracking on each open. The five
 * table names are repeated in createAllTables, dropAllTables, onValidateSchema,
 * createInvalidationTracker and clearAllTables. Adding or renaming a table therefore means
 * changing every one of these lists, and also the version and the identity hash.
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

import com.bravavio.aiows.android.db.dao.CardFileInfoEntityDao;
import com.bravavio.aiows.android.db.dao.CardFileInfoEntityDao_Impl;
import com.bravavio.aiows.android.db.dao.DeviceDeletionDao;
import com.bravavio.aiows.android.db.dao.DeviceDeletionDao_Impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class HeraLedgerDatabase_Impl extends HeraLedgerDatabase {
    // Each DAO field starts null and is set at most once, by its accessor. The field is volatile
    // so that the unlocked null check in the accessor sees an instance that another thread
    // published inside the synchronized block.
    private volatile CardFileInfoEntityDao _cardFileInfoEntityDao;

    private volatile LedgerMetaDao _ledgerMetaDao;

    private volatile DeviceDeletionDao _deviceDeletionDao;

    @Override
    @NonNull
    protected RoomOpenDelegate createOpenDelegate() {
        // The first argument, 7, is the schema version that migrations are counted against. The
        // first hash is the identity that createAllTables writes to room_master_table; Room
        // compares the stored identity with it on open, which catches a schema change made without
        // a version bump. Room also accepts the second hash as a legacy identity.
        final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(7, "122366dcbb6a8f7b51842e0d9c3512da", "27af5c0f08559117744036c36ab8b8ed") {
            @Override
            public void createAllTables(@NonNull final SQLiteConnection connection) {
                // Three columns have SQL defaults: cloudPipelineReleased is 1,
                // cloudReleaseRequested is 0 and automaticTranscriptionApproved is 0. These
                // default texts must match the defaultValue strings in onValidateSchema exactly,
                // or validation reports a mismatch on this table.
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `card` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `status` INTEGER NOT NULL, `cloudPipelineReleased` INTEGER NOT NULL DEFAULT 1, `cloudReleaseRequested` INTEGER NOT NULL DEFAULT 0, `sourceDeviceType` INTEGER, `ownerFingerprint` TEXT, `importProcessing` TEXT, `fileName` TEXT NOT NULL, `deviceFileKey` TEXT, `deviceMac` TEXT, `deviceDir` TEXT, `recordingId` TEXT, `duration` INTEGER NOT NULL, `cardId` TEXT, `uploadUrl` TEXT, `objectKey` TEXT, `sessionId` TEXT, `title` TEXT, `createdAt` INTEGER NOT NULL, `audioFilePath` TEXT, `transcriptFilePath` TEXT, `lastFlushAt` INTEGER, `failureReason` TEXT, `lastErrorAt` INTEGER, `recordingSourceErrorCode` TEXT, `measuredDurationMs` INTEGER, `automaticTranscriptionApproved` INTEGER NOT NULL DEFAULT 0)");
                // SQLite treats NULLs as distinct in a unique index. Any number of cards may
                // therefore have a null deviceFileKey, but a second card with the same non-null
                // key violates the index.
                SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_card_deviceFileKey` ON `card` (`deviceFileKey`)");
                // meta_key is the whole primary key, so there is at most one row per key.
                // LedgerMetaDao_Impl relies on this: its INSERT OR REPLACE overwrites the value
                // stored for an existing key.
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `ledger_meta` (`meta_key` TEXT NOT NULL, `meta_value` TEXT NOT NULL, PRIMARY KEY(`meta_key`))");
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `device_deletion_task` (`taskId` TEXT NOT NULL, `ownerFingerprint` TEXT NOT NULL, `deviceType` INTEGER NOT NULL, `deviceFileKey` TEXT NOT NULL, `activeSlot` INTEGER, `payload` TEXT NOT NULL, PRIMARY KEY(`taskId`))");
                // The unique key includes the nullable activeSlot, and NULLs count as distinct.
                // Two tasks with the same owner, type and file key and activeSlot 3 conflict. Two
                // such tasks with a null activeSlot both insert.
                SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_device_deletion_task_ownerFingerprint_deviceType_deviceFileKey_activeSlot` ON `device_deletion_task` (`ownerFingerprint`, `deviceType`, `deviceFileKey`, `activeSlot`)");
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `device_import_proof` (`proofId` TEXT NOT NULL, `ownerFingerprint` TEXT NOT NULL, `deviceType` INTEGER NOT NULL, `deviceFileKey` TEXT NOT NULL, `committedAtMillis` INTEGER NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`proofId`))");
                // This index is not unique, so several proofs may share the same owner, type and
                // file key. Because of its column order it helps lookups that filter on
                // ownerFingerprint first.
                SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_device_import_proof_ownerFingerprint_deviceType_deviceFileKey` ON `device_import_proof` (`ownerFingerprint`, `deviceType`, `deviceFileKey`)");
                // The composite primary key lets one card link to many device files and one device
                // file link to many cards. Only an exact duplicate of all four values is rejected.
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `device_source_card` (`ownerFingerprint` TEXT NOT NULL, `cardId` TEXT NOT NULL, `deviceType` INTEGER NOT NULL, `deviceFileKey` TEXT NOT NULL, PRIMARY KEY(`ownerFingerprint`, `cardId`, `deviceType`, `deviceFileKey`))");
                // The master table holds a single row under a fixed id. INSERT OR REPLACE rewrites
                // that row, so a rebuilt schema records the current identity hash rather than
                // adding a second row.
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '122366dcbb6a8f7b51842e0d9c3512da')");
            }

            @Override
            public void dropAllTables(@NonNull final SQLiteConnection connection) {
                // Drops only the five entity tables and leaves room_master_table in place. The
                // rows in these tables are lost, and createAllTables must run afterwards before
                // the database can be used.
                SQLite.execSQL(connection, "DROP TABLE IF EXISTS `card`");
                SQLite.execSQL(connection, "DROP TABLE IF EXISTS `ledger_meta`");
                SQLite.execSQL(connection, "DROP TABLE IF EXISTS `device_deletion_task`");
                SQLite.execSQL(connection, "DROP TABLE IF EXISTS `device_import_proof`");
                SQLite.execSQL(connection, "DROP TABLE IF EXISTS `device_source_card`");
            }

            @Override
            public void onCreate(@NonNull final SQLiteConnection connection) {
            }

            @Override
            public void onOpen(@NonNull final SQLiteConnection connection) {
                // Runs on every open, so the invalidation tracker is set up on this connection
                // before any queries are observed. Without this, observers of the tracked tables
                // would not be told when those tables change.
                internalInitInvalidationTracker(connection);
            }

            @Override
            public void onPreMigrate(@NonNull final SQLiteConnection connection) {
                // Removes FTS sync triggers before migrations run. This schema declares no FTS
                // tables, as the empty shadow-table map in createInvalidationTracker shows.
                DBUtil.dropFtsSyncTriggers(connection);
            }

            @Override
            public void onPostMigrate(@NonNull final SQLiteConnection connection) {
            }

            @Override
            @NonNull
            public ValidationResult onValidateSchema(@NonNull final SQLiteConnection connection) {
                // Each table's expected shape is built and compared with what TableInfo.read finds
                // in the file. The first mismatch returns a failure that shows both the expected
                // and the found shape, and later tables are not checked. Column arguments are
                // name, type, notNull, primary-key position and default: position 0 means the
                // column is not in the key, and 1 and up is its 1-based place in the key.
                final Map<String, TableInfo.Column> _columnsCard = new HashMap<String, TableInfo.Column>(27);
                _columnsCard.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCard.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // The default is stored as SQL text. "1" here must match DEFAULT 1 in the CREATE
                // statement.
                _columnsCard.put("cloudPipelineReleased", new TableInfo.Column("cloudPipelineReleased", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY));
                _columnsCard.put("cloudReleaseRequested", new TableInfo.Column("cloudReleaseRequested", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
                _columnsCard.put("sourceDeviceType", new TableInfo.Column("sourceDeviceType", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCard.put("ownerFingerprint", new TableInfo.Column("ownerFingerprint", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCard.put("importProcessing", new TableInfo.Column("importProcessing", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCard.put("fileName", new TableInfo.Column("fileName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCard.put("deviceFileKey", new TableInfo.Column("deviceFileKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCard.put("deviceMac", new TableInfo.Column("deviceMac", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCard.put("deviceDir", new TableInfo.Column("deviceDir", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCard.put("recordingId", new TableInfo.Column("recordingId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCard.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCard.put("cardId", new TableInfo.Column("cardId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCard.put("uploadUrl", new TableInfo.Column("uploadUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCard.put("objectKey", new TableInfo.Column("objectKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCard.put("sessionId", new TableInfo.Column("sessionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCard.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCard.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCard.put("audioFilePath", new TableInfo.Column("audioFilePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCard.put("transcriptFilePath", new TableInfo.Column("transcriptFilePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCard.put("lastFlushAt", new TableInfo.Column("lastFlushAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCard.put("failureReason", new TableInfo.Column("failureReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCard.put("lastErrorAt", new TableInfo.Column("lastErrorAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCard.put("recordingSourceErrorCode", new TableInfo.Column("recordingSourceErrorCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCard.put("measuredDurationMs", new TableInfo.Column("measuredDurationMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCard.put("automaticTranscriptionApproved", new TableInfo.Column("automaticTranscriptionApproved", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
                final Set<TableInfo.ForeignKey> _foreignKeysCard = new HashSet<TableInfo.ForeignKey>(0);
                final Set<TableInfo.Index> _indicesCard = new HashSet<TableInfo.Index>(1);
                // Must match the index created in createAllTables in name, uniqueness, columns and
                // order.
                _indicesCard.add(new TableInfo.Index("index_card_deviceFileKey", true, Arrays.asList("deviceFileKey"), Arrays.asList("ASC")));
                final TableInfo _infoCard = new TableInfo("card", _columnsCard, _foreignKeysCard, _indicesCard);
                final TableInfo _existingCard = TableInfo.read(connection, "card");
                // TableInfo equality compares columns, foreign keys and indices. A changed type,
                // nullability, default or index on the live table therefore fails validation, even
                // if the table still exists.
                if (!_infoCard.equals(_existingCard)) {
                    return new ValidationResult(false, "card(com.bravavio.aiows.android.db.entity.CardFileInfoEntity).\n"
                            + " Expected:\n" + _infoCard + "\n"
                            + " Found:\n" + _existingCard);
                }
                final Map<String, TableInfo.Column> _columnsLedgerMeta = new HashMap<String, TableInfo.Column>(2);
                _columnsLedgerMeta.put("meta_key", new TableInfo.Column("meta_key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLedgerMeta.put("meta_value", new TableInfo.Column("meta_value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final Set<TableInfo.ForeignKey> _foreignKeysLedgerMeta = new HashSet<TableInfo.ForeignKey>(0);
                final Set<TableInfo.Index> _indicesLedgerMeta = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoLedgerMeta = new TableInfo("ledger_meta", _columnsLedgerMeta, _foreignKeysLedgerMeta, _indicesLedgerMeta);
                final TableInfo _existingLedgerMeta = TableInfo.read(connection, "ledger_meta");
                if (!_infoLedgerMeta.equals(_existingLedgerMeta)) {
                    return new ValidationResult(false, "ledger_meta(com.bravavio.aiows.android.db.LedgerMetaEntity).\n"
                            + " Expected:\n" + _infoLedgerMeta + "\n"
                            + " Found:\n" + _existingLedgerMeta);
                }
                final Map<String, TableInfo.Column> _columnsDeviceDeletionTask = new HashMap<String, TableInfo.Column>(6);
                _columnsDeviceDeletionTask.put("taskId", new TableInfo.Column("taskId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDeviceDeletionTask.put("ownerFingerprint", new TableInfo.Column("ownerFingerprint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDeviceDeletionTask.put("deviceType", new TableInfo.Column("deviceType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDeviceDeletionTask.put("deviceFileKey", new TableInfo.Column("deviceFileKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDeviceDeletionTask.put("activeSlot", new TableInfo.Column("activeSlot", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDeviceDeletionTask.put("payload", new TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final Set<TableInfo.ForeignKey> _foreignKeysDeviceDeletionTask = new HashSet<TableInfo.ForeignKey>(0);
                final Set<TableInfo.Index> _indicesDeviceDeletionTask = new HashSet<TableInfo.Index>(1);
                // The column list order must match the CREATE INDEX order, with activeSlot last.
                // Reordering either one breaks validation.
                _indicesDeviceDeletionTask.add(new TableInfo.Index("index_device_deletion_task_ownerFingerprint_deviceType_deviceFileKey_activeSlot", true, Arrays.asList("ownerFingerprint", "deviceType", "deviceFileKey", "activeSlot"), Arrays.asList("ASC", "ASC", "ASC", "ASC")));
                final TableInfo _infoDeviceDeletionTask = new TableInfo("device_deletion_task", _columnsDeviceDeletionTask, _foreignKeysDeviceDeletionTask, _indicesDeviceDeletionTask);
                final TableInfo _existingDeviceDeletionTask = TableInfo.read(connection, "device_deletion_task");
                if (!_infoDeviceDeletionTask.equals(_existingDeviceDeletionTask)) {
                    return new ValidationResult(false, "device_deletion_task(com.bravavio.aiows.android.db.entity.DeviceDeletionTaskEntity).\n"
                            + " Expected:\n" + _infoDeviceDeletionTask + "\n"
                            + " Found:\n" + _existingDeviceDeletionTask);
                }
                final Map<String, TableInfo.Column> _columnsDeviceImportProof = new HashMap<String, TableInfo.Column>(6);
                _columnsDeviceImportProof.put("proofId", new TableInfo.Column("proofId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDeviceImportProof.put("ownerFingerprint", new TableInfo.Column("ownerFingerprint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDeviceImportProof.put("deviceType", new TableInfo.Column("deviceType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDeviceImportProof.put("deviceFileKey", new TableInfo.Column("deviceFileKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDeviceImportProof.put("committedAtMillis", new TableInfo.Column("committedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDeviceImportProof.put("payload", new TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final Set<TableInfo.ForeignKey> _foreignKeysDeviceImportProof = new HashSet<TableInfo.ForeignKey>(0);
                final Set<TableInfo.Index> _indicesDeviceImportProof = new HashSet<TableInfo.Index>(1);
                // false marks this index as non-unique, matching the plain CREATE INDEX in
                // createAllTables.
                _indicesDeviceImportProof.add(new TableInfo.Index("index_device_import_proof_ownerFingerprint_deviceType_deviceFileKey", false, Arrays.asList("ownerFingerprint", "deviceType", "deviceFileKey"), Arrays.asList("ASC", "ASC", "ASC")));
                final TableInfo _infoDeviceImportProof = new TableInfo("device_import_proof", _columnsDeviceImportProof, _foreignKeysDeviceImportProof, _indicesDeviceImportProof);
                final TableInfo _existingDeviceImportProof = TableInfo.read(connection, "device_import_proof");
                if (!_infoDeviceImportProof.equals(_existingDeviceImportProof)) {
                    return new ValidationResult(false, "device_import_proof(com.bravavio.aiows.android.db.entity.DeviceImportProofEntity).\n"
                            + " Expected:\n" + _infoDeviceImportProof + "\n"
                            + " Found:\n" + _existingDeviceImportProof);
                }
                final Map<String, TableInfo.Column> _columnsDeviceSourceCard = new HashMap<String, TableInfo.Column>(4);
                // Positions 1 to 4 follow the PRIMARY KEY column order in createAllTables. Listing
                // cardId first in either place would make the key differ and fail validation.
                _columnsDeviceSourceCard.put("ownerFingerprint", new TableInfo.Column("ownerFingerprint", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDeviceSourceCard.put("cardId", new TableInfo.Column("cardId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDeviceSourceCard.put("deviceType", new TableInfo.Column("deviceType", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDeviceSourceCard.put("deviceFileKey", new TableInfo.Column("deviceFileKey", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY));
                final Set<TableInfo.ForeignKey> _foreignKeysDeviceSourceCard = new HashSet<TableInfo.ForeignKey>(0);
                final Set<TableInfo.Index> _indicesDeviceSourceCard = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoDeviceSourceCard = new TableInfo("device_source_card", _columnsDeviceSourceCard, _foreignKeysDeviceSourceCard, _indicesDeviceSourceCard);
                final TableInfo _existingDeviceSourceCard = TableInfo.read(connection, "device_source_card");
                if (!_infoDeviceSourceCard.equals(_existingDeviceSourceCard)) {
                    return new ValidationResult(false, "device_source_card(com.bravavio.aiows.android.db.entity.DeviceSourceCardEntity).\n"
                            + " Expected:\n" + _infoDeviceSourceCard + "\n"
                            + " Found:\n" + _existingDeviceSourceCard);
                }
                // Reached only when all five tables match their expected shape.
                return new ValidationResult(true, null);
            }
        };
        return _openDelegate;
    }

    @Override
    @NonNull
    protected InvalidationTracker createInvalidationTracker() {
        // Both maps are empty because the schema has no FTS shadow tables and no views to map onto
        // base tables.
        final Map<String, String> shadowTablesMap = new HashMap<String, String>(0);
        final Map<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
        // Writes to any of these tables notify observers. A table left out of this list would
        // change silently for live queries.
        return new InvalidationTracker(this, shadowTablesMap, viewTables, "card", "ledger_meta", "device_deletion_task", "device_import_proof", "device_source_card");
    }

    @Override
    public void clearAllTables() {
        // Deletes every row but keeps the tables. The false flag tells Room there are no foreign
        // keys whose checks must be deferred during the delete, which holds because no table
        // declares one.
        super.performClear(false, "card", "ledger_meta", "device_deletion_task", "device_import_proof", "device_source_card");
    }

    @Override
    @NonNull
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Maps each DAO interface to the type converters its implementation needs.
        // LedgerMetaDao_Impl needs none.
        final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(CardFileInfoEntityDao.class, CardFileInfoEntityDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(LedgerMetaDao.class, LedgerMetaDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(DeviceDeletionDao.class, DeviceDeletionDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    @NonNull
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // No auto-migration specs are declared, so the set is empty.
        final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    @NonNull
    public List<Migration> getAutoMigrations(
            @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // No automatic migrations are declared for any version step.
        final List<Migration> _autoMigrations = new ArrayList<Migration>();
        return _autoMigrations;
    }

    @Override
    public CardFileInfoEntityDao cardFileInfoEntityDao() {
        // Fast path: once the DAO exists, it is returned without taking the lock.
        if (_cardFileInfoEntityDao != null) {
            return _cardFileInfoEntityDao;
        } else {
            // Locks on the database and checks again. If two threads both see null, only the first
            // to enter creates the DAO, and the second returns that same instance.
            synchronized(this) {
                if(_cardFileInfoEntityDao == null) {
                    _cardFileInfoEntityDao = new CardFileInfoEntityDao_Impl(this);
                }
                return _cardFileInfoEntityDao;
            }
        }
    }

    @Override
    public LedgerMetaDao ledgerMetaDao() {
        // Same double-checked creation as cardFileInfoEntityDao, guarded by the same database
        // monitor.
        if (_ledgerMetaDao != null) {
            return _ledgerMetaDao;
        } else {
            synchronized(this) {
                if(_ledgerMetaDao == null) {
                    _ledgerMetaDao = new LedgerMetaDao_Impl(this);
                }
                return _ledgerMetaDao;
            }
        }
    }

    @Override
    public DeviceDeletionDao deviceDeletionDao() {
        // Same double-checked creation; all three accessors share this one lock.
        if (_deviceDeletionDao != null) {
            return _deviceDeletionDao;
        } else {
            synchronized(this) {
                if(_deviceDeletionDao == null) {
                    _deviceDeletionDao = new DeviceDeletionDao_Impl(this);
                }
                return _deviceDeletionDao;
            }
        }
    }
}
