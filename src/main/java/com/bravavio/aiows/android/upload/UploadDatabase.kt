/*
 * Persists the upload_tasks queue in a Room database at schema version 7, reached through one
 * lazily built instance held in the companion object. Each migration step only adds columns to
 * upload_tasks, either nullable or with a default, so rows from any older install survive the
 * upgrade. getInstance registers every step from MIGRATIONS and builds with the application
 * context, so the cached instance never keeps the caller's own context.
 */
package com.bravavio.aiows.android.upload

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Android 上传队列的 Room 数据库。
 *
 * 职责边界：
 * - 只负责持久化 upload_tasks，不负责文件检测或直接发起上传请求。
 *
 * 维护约束：
 * - 所有表结构变化都必须同步提升 version 并补 migration，不能只改实体而不迁移旧安装。
 * - 运行时只通过 `getInstance` 访问单例。
 */
@Database(entities = [UploadTaskEntity::class], version = 7, exportSchema = false)
abstract class UploadDatabase : RoomDatabase() {
    /**
     * Room generates the implementation of this accessor; all queries against upload_tasks go
     * through the returned DAO.
     */
    abstract fun uploadTaskDao(): UploadTaskDao

    companion object {
        /**
         * Volatile lets a thread that skips the lock in getInstance see an instance that another
         * thread assigned.
         */
        @Volatile
        private var instance: UploadDatabase? = null

        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite needs a default to add a NOT NULL column, so every row from before
                // version 2 is read as a 'PHONE' upload.
                db.execSQL("ALTER TABLE upload_tasks ADD COLUMN upload_type TEXT NOT NULL DEFAULT 'PHONE'")
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // This column and those added in later steps are nullable, so existing rows simply
                // get NULL.
                db.execSQL("ALTER TABLE upload_tasks ADD COLUMN object_key TEXT")
            }
        }

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE upload_tasks ADD COLUMN recording_session_id TEXT")
            }
        }

        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE upload_tasks ADD COLUMN note TEXT")
            }
        }

        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE upload_tasks ADD COLUMN recording_source INTEGER")
            }
        }

        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // All three columns are added in one 6→7 step, so an install at version 6 gains
                // them together.
                db.execSQL("ALTER TABLE upload_tasks ADD COLUMN upload_owner TEXT")
                db.execSQL("ALTER TABLE upload_tasks ADD COLUMN owned_upload_id TEXT")
                db.execSQL("ALTER TABLE upload_tasks ADD COLUMN upload_content_type TEXT")
            }
        }

        /**
         * Steps must stay consecutive from 1 to 7; Room chains them, e.g. a version-3 install runs
         * 3→4, 4→5, 5→6, 6→7 in order.
         */
        internal val MIGRATIONS = arrayOf(
            MIGRATION_1_2,
            MIGRATION_2_3,
            MIGRATION_3_4,
            MIGRATION_4_5,
            MIGRATION_5_6,
            MIGRATION_6_7,
        )

        /**
         * 获取（或创建）唯一实例，并挂载全部迁移。
         *
         * 维护约束：
         * - 新增 version 时必须把 migration 也接入这里。
         */
        fun getInstance(context: Context): UploadDatabase {
            // The second null check inside the lock stops two threads that both saw null from
            // building two databases.
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    UploadDatabase::class.java,
                    "upload_database",
                ).addMigrations(*MIGRATIONS).build().also { instance = it }
            }
        }
    }
}
