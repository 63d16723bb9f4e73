/*
 * Room ledger database over three entities, opened as one shared instance per process, with the
 * migration chain that upgrades old schemas step by step from version 1 up to 7. getInstance takes
 * one of two paths: when the test-mode storage root is non-null, the file sits under that root's
 * "ledger" directory; otherwise it first calls the legacy-move bootstrap and then builds with the
 * bootstrap's open helper factory. The extension functions use one meta key as a completion
 * marker, and the merge writes the marker in the same transaction as the imported rows.
 */
package com.bravavio.aiows.android.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.room.withTransaction
import androidx.sqlite.db.SupportSQLiteDatabase
import com.bravavio.aiows.android.common.testing.DeviceTransferLocalTestMode
import com.bravavio.aiows.android.db.dao.CardFileInfoEntityDao
import com.bravavio.aiows.android.db.dao.DeviceDeletionDao
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import java.io.File

/**
 * Hera **ledger** 数据库：Room 版本化 schema；迁移不使用 destructive fallback。
 */
@Database(
    entities = [CardFileInfoEntity::class, DeviceCatalogFileEntity::class, DeviceCatalogRemoteStatusEntity::class],
    version = HeraLedgerRoomConfig.VERSION,
    exportSchema = false,
)
@TypeConverters(Converters::class)
public abstract class HeraLedgerDatabase : RoomDatabase() {
    /**
     * Room generates these abstract DAO accessors; each returns a DAO bound to this database
     * instance.
     */
    public abstract fun cardFileInfoEntityDao(): CardFileInfoEntityDao

    public abstract fun ledgerMetaDao(): LedgerMetaDao

    public abstract fun deviceDeletionDao(): DeviceDeletionDao

    public companion object {
        /**
         * Volatile lets the unsynchronized first read in getInstance see a fully published
         * reference, which the double-checked locking depends on.
         */
        @Volatile
        private var instance: HeraLedgerDatabase? = null

        /**
         * Room selects migrations by their start and end versions, not by declaration or array
         * order; existing rows get NULL duration and approval 0.
         */
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `card` ADD COLUMN `measuredDurationMs` INTEGER")
                db.execSQL(
                    "ALTER TABLE `card` ADD COLUMN `automaticTranscriptionApproved` INTEGER NOT NULL DEFAULT 0",
                )
            }
        }

        /**
         * SQLite only accepts ADD COLUMN with NOT NULL when a non-null DEFAULT is given, which is
         * also what fills existing rows.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 旧行升级后默认视为已放行。
                db.execSQL(
                    "ALTER TABLE `card` ADD COLUMN `cloudPipelineReleased` INTEGER NOT NULL DEFAULT 1",
                )
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "ALTER TABLE `card` ADD COLUMN `cloudReleaseRequested` INTEGER NOT NULL DEFAULT 0",
                )
                // These two columns are nullable, so existing rows simply hold NULL and need no
                // default.
                db.execSQL("ALTER TABLE `card` ADD COLUMN `sourceDeviceType` INTEGER")
                db.execSQL("ALTER TABLE `card` ADD COLUMN `ownerFingerprint` TEXT")
            }
        }

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The four-column key lets one card link to several device files; only a repeat of
                // all four values conflicts.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `device_source_card` (" +
                        "`ownerFingerprint` TEXT NOT NULL, " +
                        "`cardId` TEXT NOT NULL, " +
                        "`deviceType` INTEGER NOT NULL, " +
                        "`deviceFileKey` TEXT NOT NULL, " +
                        "PRIMARY KEY(`ownerFingerprint`, `cardId`, `deviceType`, `deviceFileKey`))",
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `device_deletion_task` (" +
                        "`taskId` TEXT NOT NULL, " +
                        "`ownerFingerprint` TEXT NOT NULL, " +
                        "`deviceType` INTEGER NOT NULL, " +
                        "`deviceFileKey` TEXT NOT NULL, " +
                        "`activeSlot` INTEGER, " +
                        "`payload` TEXT NOT NULL, " +
                        "PRIMARY KEY(`taskId`))",
                )
                // In SQLite NULLs count as distinct in a unique index, so rows with a NULL
                // activeSlot never collide; only equal non-null slots for the same owner, type and
                // file key do.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "`index_device_deletion_task_ownerFingerprint_deviceType_deviceFileKey_activeSlot` " +
                        "ON `device_deletion_task` (`ownerFingerprint`, `deviceType`, `deviceFileKey`, `activeSlot`)",
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `device_import_proof` (" +
                        "`proofId` TEXT NOT NULL, " +
                        "`ownerFingerprint` TEXT NOT NULL, " +
                        "`deviceType` INTEGER NOT NULL, " +
                        "`deviceFileKey` TEXT NOT NULL, " +
                        "`committedAtMillis` INTEGER NOT NULL, " +
                        "`payload` TEXT NOT NULL, " +
                        "PRIMARY KEY(`proofId`))",
                )
                // Non-unique index: one device file may have several proofs, and this only speeds
                // lookups.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS " +
                        "`index_device_import_proof_ownerFingerprint_deviceType_deviceFileKey` " +
                        "ON `device_import_proof` (`ownerFingerprint`, `deviceType`, `deviceFileKey`)",
                )
            }
        }

        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `card` ADD COLUMN `recordingSourceErrorCode` TEXT")
            }
        }

        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `card` ADD COLUMN `importProcessing` TEXT")
            }
        }

        /** 迁移链 1 → 7（须在各迁移对象之后初始化）。 */
        internal val MIGRATIONS: Array<Migration> = arrayOf(
            MIGRATION_1_2,
            MIGRATION_2_3,
            MIGRATION_3_4,
            MIGRATION_4_5,
            MIGRATION_5_6,
            MIGRATION_6_7,
        )

        /**
         * An absolute path as dbName places the file there; this builder skips the open helper
         * factory used by getInstance's normal path.
         */
        internal fun buildLedgerDb(context: Context, dbName: String = "hera_ledger.db"): HeraLedgerDatabase =
            Room.databaseBuilder(
                context.applicationContext,
                HeraLedgerDatabase::class.java,
                dbName,
            ).addMigrations(*MIGRATIONS)
                .build()

        public fun getInstance(context: Context): HeraLedgerDatabase {
            val app = context.applicationContext
            DeviceTransferLocalTestMode.storageRoot(app)?.let { root ->
                // Test mode: skip the legacy move and the pre-move open helper; keep the
                // ledger under the test storage root.
                val dir = File(root, "ledger").apply {
                    // check throws IllegalStateException when the directory is missing and cannot
                    // be created, so test mode fails instead of opening the database elsewhere.
                    check(isDirectory || mkdirs())
                }
                // Returning from inside the let exits getInstance, so test mode never reaches the
                // bootstrap call below; whichever path builds first keeps the shared instance.
                return instance ?: synchronized(this) {
                    instance ?: buildLedgerDb(
                        app,
                        File(dir, "hera_ledger.db").absolutePath,
                    ).also { built -> instance = built }
                }
            }
            // Runs on every call in normal mode, even when the instance already exists, because it
            // precedes the singleton check.
            LedgerBootstrap.ensureLegacyCardMovedIfOffMain(app)
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    app,
                    HeraLedgerDatabase::class.java,
                    "hera_ledger.db",
                ).addMigrations(*MIGRATIONS)
                    .openHelperFactory(LedgerBootstrap.preMoveOpenHelperFactory(app))
                    .build()
                    .also { built -> instance = built }
            }
        }
    }
}

/** 独立账本库文件名（与业务库分离） */
const val LEDGER_DATABASE_NAME = "hera_ledger.db"

/** 旧版 → 账本迁移是否已执行完毕的标记 key */
const val LEDGER_META_MOVE_V1_DONE = "move_v1_done"

/**
 * Only the marker row's presence counts; its stored value is never read.
 */
suspend fun HeraLedgerDatabase.isLegacyMoveDone(): Boolean = ledgerMetaDao().get(LEDGER_META_MOVE_V1_DONE) != null

suspend fun HeraLedgerDatabase.markLegacyMoveDone() {
    ledgerMetaDao().put(LedgerMetaEntity(LEDGER_META_MOVE_V1_DONE, "1"))
}

/**
 * 事务内合并插入账本行，并标记迁移完成（失败整体回滚）。
 * - [CardFileInfoEntity.deviceFileKey] 非空（箱门）：交给 upsertBoxFileLedger 合并。
 * - 为空的行：与既有同 fileName 的行（忽略 id）相等则跳过，否则直接 insert。
 */
suspend fun HeraLedgerDatabase.mergeIntoLedgerAndMarkDone(rows: List<CardFileInfoEntity>) {
    // Any exception rolls back every insert and the marker together, leaving the ledger as it was
    // before the call.
    withTransaction {
        val dao = cardFileInfoEntityDao()
        for (row in rows) {
            // id 置 0，交由账本库重新分配
            val clean = row.copy(id = 0L)
            if (clean.deviceFileKey == null) {
                // 按 file_name 查已有行，内容相同则跳过
                val existing = dao.queryAllByFileName(clean.fileName)
                // Rows are compared ignoring id: an existing row with id 5 and otherwise equal
                // fields causes a skip, but any differing field inserts another row with the same
                // fileName; a repeat later in the same list sees the earlier insert and is
                // skipped.
                if (existing.none { it.copy(id = 0L) == clean }) {
                    dao.insert(clean)
                }
            } else {
                dao.upsertBoxFileLedger(clean)
            }
        }
        // Written inside the transaction, so the marker is set only if every row succeeded; an
        // empty list still marks the move done.
        markLegacyMoveDone()
    }
}
