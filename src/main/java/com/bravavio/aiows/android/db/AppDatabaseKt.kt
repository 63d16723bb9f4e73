/*
 * Defines the database name, the schema version and the 9-to-10 migration, and the helpers that
 * open the database, clear it or delete one card. openAppDatabase builds in one of two ways: under
 * a test storage root's cache folder, or under the plain name after a legacy-row move with a
 * custom open helper. Both builds register the migration and wipe the schema when no path exists.
 */
@file:JvmName("AppDatabaseKt")

package com.bravavio.aiows.android.db

import android.content.Context
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.room.withTransaction
import androidx.sqlite.db.SupportSQLiteDatabase
import com.bravavio.aiows.android.common.testing.DeviceTransferLocalTestMode
import java.io.File

const val APP_DATABASE_NAME = "hera_database_v2"
/**
 * Raising this needs a matching Migration, or existing installs lose their rows to the destructive
 * fallback.
 */
const val APP_DATABASE_VERSION = 10

/** Adds the recordingSource column to home_card. */
val ADD_RECORDING_SOURCE: Migration = object : Migration(9, 10) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE home_card ADD COLUMN recordingSource INTEGER")
    }
}

suspend fun AppDatabase.clearUserScopedTables() {
    // Both deletes share one transaction, so a failure leaves neither table half cleared.
    withTransaction {
        cardEntityDao().deleteAll()
        cardDetailEntityDao().deleteAll()
    }
}

fun openAppDatabase(context: Context, dbName: String): AppDatabase {
    val context = context.applicationContext

    val root = DeviceTransferLocalTestMode.storageRoot(context)
    if (root != null) {
        val dir = File(root, "cache")
        // Throws IllegalStateException when the cache folder is missing and cannot be created.
        check(dir.isDirectory || dir.mkdirs())
        val file = File(dir, dbName)
        return Room.databaseBuilder(context, AppDatabase::class.java, file.absolutePath)
            .addMigrations(ADD_RECORDING_SOURCE)
            .fallbackToDestructiveMigration()
            .build()
    }

    // Move legacy card rows off the shared DB name before Room opens the connection.
    LedgerBootstrap.ensureLegacyCardMovedIfOffMain(context, dbName)

    return Room.databaseBuilder(context, AppDatabase::class.java, dbName)
        .addMigrations(ADD_RECORDING_SOURCE)
        .fallbackToDestructiveMigration()
        .openHelperFactory(LedgerBootstrap.preMoveOpenHelperFactory(context, dbName))
        .addCallback(DropLegacyCardOnDestructiveMigration)
        .build()
}

suspend fun deleteCardLocally(context: Context, cardId: String) {
    // A blank id returns before any table is touched.
    if (cardId.isBlank()) return
    val appContext = context.applicationContext
    val db = AppDatabase.getDatabase(appContext)
    db.cardEntityDao().deleteByCardId(cardId)
    db.cardDetailEntityDao().deleteByCardId(cardId)
    // Card file rows live in HeraLedgerDatabase, so they are removed through its own instance.
    HeraLedgerDatabase.getInstance(appContext).cardFileInfoEntityDao().deleteByCardId(cardId)
}
