/*
 * Defines the Room database over the four catalog tables, its schema version and migrations from
 * versions 1 and 2. getInstance lazily builds one shared instance, and a missing migration path
 * falls back to recreating the tables, which drops cached data.
 */
package com.bravavio.aiows.android.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** File name of the catalog cache database. */
const val DEVICE_CATALOG_DATABASE_NAME = "hera_device_catalog.db"

/** Current on-disk schema version. */
const val DEVICE_CATALOG_DATABASE_VERSION = 3

const val MIGRATION_1_2_ADD_SIZE_SQL = "ALTER TABLE catalog_file ADD COLUMN sizeBytes INTEGER"
/**
 * Adds a nullable sizeBytes column to catalog_file, so existing rows get NULL.
 */
val MIGRATION_1_2 =
    object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(MIGRATION_1_2_ADD_SIZE_SQL)
        }
    }

/**
 * Adds a nullable cardId column, so a version-1 database runs both migrations in order to reach
 * version 3.
 */
val MIGRATION_2_3 =
    object : Migration(2, 3) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE catalog_remote_status ADD COLUMN cardId TEXT")
        }
    }

@Database(
    entities = [
        DeviceCatalogFileEntity::class,
        DeviceCatalogDirectoryEntity::class,
        DeviceCatalogEnumerationEntity::class,
        DeviceCatalogRemoteStatusEntity::class,
    ],
    version = DEVICE_CATALOG_DATABASE_VERSION,
    exportSchema = true,
)
abstract class DeviceCatalogDatabase : RoomDatabase() {
    abstract fun deviceCatalogDao(): DeviceCatalogDao

    companion object {
        /**
         * Volatile so that callers which skip the lock still see the published instance.
         */
        @Volatile private var instance: DeviceCatalogDatabase? = null

        fun getInstance(context: Context): DeviceCatalogDatabase =
            instance ?: synchronized(this) {
                // Checked again under the lock so that racing callers build only one database;
                // applicationContext keeps an Activity from being retained.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    DeviceCatalogDatabase::class.java,
                    DEVICE_CATALOG_DATABASE_NAME,
                ).addMigrations(MIGRATION_1_2).addMigrations(MIGRATION_2_3).fallbackToDestructiveMigration().build().also {
                    instance = it
                }
            }
    }
}
