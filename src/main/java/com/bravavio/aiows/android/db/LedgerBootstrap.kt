/*
 * Copies the rows of a legacy `card` table into the ledger database once per source/ledger pair,
 * before the ledger is opened. Work can start early from a background thread, or from a wrapped
 * open helper that runs the move before every readable or writable database access. Both paths
 * reach ensureLegacyCardMoved. It reads the legacy rows read-only, dedupes them by deviceFileKey,
 * writes them through a temporary Room instance on its own thread, and only then records the pair
 * in completedPairs. A read failure is rethrown, so the pair stays unrecorded and the next access
 * tries again.
 */
package com.bravavio.aiows.android.db

import android.content.Context
import android.database.Cursor
import android.util.Log

import androidx.room.Room
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

import com.bravavio.aiows.android.box.filesync.BoxFileIdentity
import com.bravavio.aiows.android.box.filesync.CardFileInfoMergePolicy
import com.bravavio.aiows.android.common.service.RecordingTelemetry
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * 在账本库打开前，把旧库 `card` 表的行一次性移入账本库。
 * 每个"源->账本"对在进程内只成功执行一次。
 */
object LedgerBootstrap {

    private const val TAG = "LedgerBootstrap"

    /** 串行化"读旧库 + 写账本"整段流程。 */
    private val moveLock = Any()

    /** 已成功移库的"源->账本"对；只在写入账本无异常返回后才登记，失败时下次再试。 */
    private val completedPairs: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** 复制所需的最少 card 列；缺任一列则不移行。 */
    private val requiredMoveColumns = setOf("fileName", "status", "duration")

    /**
     * 只在非主线程执行移库；失败时上报并记录日志，不抛出，由 open 前钩子重试。
     */
    fun ensureLegacyCardMovedIfOffMain(
        context: Context,
        sourceDbName: String = "hera_database_v2",
        ledgerDbName: String = "hera_ledger.db",
    ) {
        // The move opens files and blocks on runBlocking, so main-thread callers get no work here
        // and rely on the open-helper hook instead.
        if (!android.os.Looper.getMainLooper().isCurrentThread) {
            // runCatching catches any Throwable, so a failure here is reported and logged but
            // never reaches the caller.
            runCatching { ensureLegacyCardMoved(context, sourceDbName, ledgerDbName) }
                .onFailure { e ->
                RecordingTelemetry.report(
                    "ledger_move_early_failed",
                    "${e.javaClass.simpleName}: ${e.message}",
                )
                Log.e(TAG, "移库快路径失败（将由 open 前钩子重试）", e)
            }
        }
    }

    /**
     * 返回一个 open helper 工厂：每次取可读/可写数据库前先执行一次性移库。
     */
    fun preMoveOpenHelperFactory(
        context: Context,
        sourceDbName: String = "hera_database_v2",
        ledgerDbName: String = "hera_ledger.db",
    ): SupportSQLiteOpenHelper.Factory {
        // The factory keeps only the application context, not whatever context was passed in.
        val app = context.applicationContext
        return object : SupportSQLiteOpenHelper.Factory {
            override fun create(
                configuration: SupportSQLiteOpenHelper.Configuration,
            ): SupportSQLiteOpenHelper {
                // Actual opening is delegated to the framework helper built from the same
                // configuration; the wrapper only adds the pre-open step.
                val delegate = FrameworkSQLiteOpenHelperFactory().create(configuration)
                // This runs on every readable/writable access, not just the first; after a success
                // the completedPairs check returns at once.
                return PreMoveOpenHelper(delegate) {
                    ensureLegacyCardMoved(app, sourceDbName, ledgerDbName)
                }
            }
        }
    }

    /**
     * 读取旧库 card 行，去重后写入账本并打上完成标记。旧库无可移行时只打标记。
     * 读取失败会抛出，该对不登记，下次再试。
     */
    internal fun ensureLegacyCardMoved(
        context: Context,
        sourceDbName: String = "hera_database_v2",
        ledgerDbName: String = "hera_ledger.db",
    ) {
        // The key joins both names, so "a->b" and "a->c" are tracked and retried independently.
        val key = "$sourceDbName->$ledgerDbName"
        if (key in completedPairs) return
        val appContext = context.applicationContext
        synchronized(moveLock) {
            // Rechecked under the lock because another thread may have finished the same pair
            // while this one waited.
            if (key in completedPairs) return
            val rows = readAllLegacyCardRows(appContext, sourceDbName)
            // Null covers a missing file, a missing table, missing required columns, or no usable
            // rows; the ledger still gets the done mark.
            if (rows == null) {
                runOnDedicatedLedger(appContext, ledgerDbName) { ledger ->
                    runBlocking(Dispatchers.IO) { ledger.markLegacyMoveDone() }
                }
                // Recorded only after the block returns normally; an exception leaves the pair
                // unrecorded and escapes the synchronized block.
                completedPairs.add(key)
                return
            }
            // For example, rows keyed A, A, B and null become the null row, one chosen A row and
            // the B row, giving 3 rows.
            val deduped = dedupeForMove(rows)
            runOnDedicatedLedger(appContext, ledgerDbName) { ledger ->
                runBlocking(Dispatchers.IO) { ledger.mergeIntoLedgerAndMarkDone(deduped) }
            }
            completedPairs.add(key)
            // Reports moved/read counts, e.g. "moved=3/4", so dropped duplicates show up as a gap.
            RecordingTelemetry.report(
                "ledger_move_done",
                "moved=${deduped.size}/${rows.size} source=$sourceDbName",
            )
            Log.w(
                TAG,
                "一次性移库完成: $sourceDbName.card ${rows.size} 行 → $ledgerDbName（去重后 ${deduped.size} 行）",
            )
        }
    }

    /** 测试用：清空进程内"已成功移库"的登记，使同一对可再次触发移库。 */
    internal fun resetCompletedPairsForTest() {
        completedPairs.clear()
    }

    /**
     * 去重：无 deviceFileKey 的行全部保留；同一 deviceFileKey 的多行只保留合并策略选出的主行。
     */
    internal fun dedupeForMove(rows: List<CardFileInfoEntity>): List<CardFileInfoEntity> {
        val noKey = rows.filter { it.deviceFileKey == null }
        // Groups of one are kept as they are; larger groups go to the merge policy, and mapNotNull
        // drops any group for which it returns null. Keyless rows come first in the result.
        val sameSync = rows.filter { it.deviceFileKey != null }
            .groupBy { it.deviceFileKey }
            .values.mapNotNull { group ->
                if (group.size == 1) group.first() else CardFileInfoMergePolicy.chooseMaster(group)
            }
        return noKey + sameSync
    }

    /**
     * 以只读方式读取旧库的 card 行。库文件不存在、card 表不存在、缺少必需列或没有行时返回 null；
     * 读取失败时上报并重抛。
     */
    private fun readAllLegacyCardRows(context: Context, dbName: String): List<CardFileInfoEntity>? {
        val file = context.getDatabasePath(dbName)
        if (!file.exists()) return null
        return try {
            // Opened read-only, so the legacy file is never written by the move.
            android.database.sqlite.SQLiteDatabase.openDatabase(
                file.absolutePath,
                null,
                android.database.sqlite.SQLiteDatabase.OPEN_READONLY,
            ).use { db ->
                val diskVersion = readUserVersion(db)
                val columns = readTableColumns(db, "card")
                if (columns.isEmpty()) return@use null
                // Set difference; for example, columns {fileName, status} leave missing =
                // [duration].
                val missing = requiredMoveColumns - columns
                if (missing.isNotEmpty()) {
                    reportMoveSkip(dbName, "required columns missing: ${missing.sorted().joinToString()}, diskVersion=$diskVersion")
                    return@use null
                }

                // An empty result becomes null, so the caller only marks the ledger done.
                queryAllCardRows(db).takeIf { it.isNotEmpty() }
            }
        } catch (e: Throwable) {
            RecordingTelemetry.report(
                "ledger_move_read_failed",
                "$dbName: ${e.javaClass.simpleName}: ${e.message}",
            )
            Log.e(TAG, "读取旧库 card 行失败（fail-closed：中止本次 open，下次触达重试）: $dbName", e)
            throw e
        }
    }

    /**
     * 用独立的单线程 executor 临时建立账本库连接并执行 [block]，结束后关闭连接并停掉 executor。
     */
    private fun runOnDedicatedLedger(
        context: Context,
        ledgerDbName: String,
        block: (HeraLedgerDatabase) -> Unit,
    ) {
        // Room's query and transaction executors both use this one named thread, and it is shut
        // down after the move.
        val executor = java.util.concurrent.Executors.newSingleThreadExecutor { r ->
            Thread(r, "ledger-move")
        }
        try {
            // The build happens inside the outer try so that the executor is shut down even if
            // building fails.
            val bootstrapDb = buildBootstrapLedgerDb(context, ledgerDbName, executor)
            try {
                block(bootstrapDb)
            } finally {
                // Closed in finally, so the temporary connection is released whether the block
                // succeeds or throws.
                bootstrapDb.close()
            }
        } finally {
            executor.shutdown()
        }
    }

    /**
     * Builds a separate ledger instance with the same migrations but no custom open-helper
     * factory, so opening it does not trigger the move again.
     */
    private fun buildBootstrapLedgerDb(
        context: Context,
        ledgerDbName: String,
        executor: java.util.concurrent.Executor,
    ): HeraLedgerDatabase =
        Room.databaseBuilder(context.applicationContext, HeraLedgerDatabase::class.java, ledgerDbName)
            .addMigrations(*HeraLedgerDatabase.MIGRATIONS)
            .setQueryExecutor(executor)
            .setTransactionExecutor(executor)
            .build()

    /** 在取可读/可写数据库前先执行 [preOpen]，其余调用直接转给 [delegate]。 */
    private class PreMoveOpenHelper(
        private val delegate: SupportSQLiteOpenHelper,
        private val preOpen: () -> Unit,
    ) : SupportSQLiteOpenHelper {

        override val databaseName: String? get() = delegate.databaseName

        override fun setWriteAheadLoggingEnabled(enabled: Boolean) {
            delegate.setWriteAheadLoggingEnabled(enabled)
        }

        // If preOpen throws, the getter throws too and no database is handed out.
        override val writableDatabase: SupportSQLiteDatabase get() {
            preOpen()
            return delegate.writableDatabase
        }

        override val readableDatabase: SupportSQLiteDatabase get() {
            preOpen()
            return delegate.readableDatabase
        }

        // Only the delegate is closed; preOpen holds nothing to release.
        override fun close() {
            delegate.close()
        }
    }

    /** 把跳过移库的原因上报到 telemetry 并记录日志。 */
    private fun reportMoveSkip(dbName: String, detail: String) {
        val basis = "$dbName: $detail"
        RecordingTelemetry.report("ledger_move_skip", basis)
        Log.w(TAG, "跳过一次性移库: $basis")
    }

    /** 读取库的 user_version，读不到时为 0。 */
    private fun readUserVersion(db: android.database.sqlite.SQLiteDatabase): Int =
        db.rawQuery("PRAGMA user_version", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    /** 读取指定表的列名集合；表不存在时为空集。 */
    private fun readTableColumns(db: android.database.sqlite.SQLiteDatabase, table: String): Set<String> =
        db.rawQuery("PRAGMA table_info($table)", null).use { c ->
            val nameIdx = c.getColumnIndex("name")
            // If the name column is absent, the loop still consumes the cursor but adds nothing,
            // so the result is an empty set.
            buildSet { while (c.moveToNext()) if (nameIdx >= 0) add(c.getString(nameIdx)) }
        }

    /** 读取 card 表全部行；缺少必需值的行跳过并上报。 */
    private fun queryAllCardRows(db: android.database.sqlite.SQLiteDatabase): List<CardFileInfoEntity> =
        db.rawQuery("SELECT * FROM card", null).use { c ->
            buildList {
                while (c.moveToNext()) {
                    // A row that fails conversion is skipped and reported on its own; the other
                    // rows are still moved.
                    val row = c.toMoveRow()
                    if (row != null) {
                        add(row)
                    } else {
                        RecordingTelemetry.report("ledger_move_skip_row", "missing required row value")
                    }
                }
            }
        }

    /**
     * 把当前行按列名转换为待移入的实体；fileName 为空或空白、status 或 duration 缺失时返回 null。
     * 缺少 recordingId 时由 fileName 推导。
     */
    private fun android.database.Cursor.toMoveRow(): CardFileInfoEntity? {
        // A blank name such as "  " counts as missing, so the row is dropped.
        val fileName = stringOrNull("fileName")?.takeIf { it.isNotBlank() } ?: return null
        val status = intOrNull("status") ?: return null
        val duration = intOrNull("duration") ?: return null
        return CardFileInfoEntity(
            id = 0L,
            status = status,
            fileName = fileName,
            duration = duration,
            deviceFileKey = stringOrNull("deviceFileKey"),
            deviceMac = stringOrNull("deviceMac"),
            deviceDir = stringOrNull("deviceDir"),
            recordingId = stringOrNull("recordingId") ?: BoxFileIdentity.recordingId(fileName),
            cardId = stringOrNull("cardId"),
            uploadUrl = stringOrNull("uploadUrl"),
            objectKey = stringOrNull("objectKey"),
            sessionId = stringOrNull("sessionId"),
            title = stringOrNull("title"),
            createdAt = longOrNull("createdAt") ?: 0L,
            audioFilePath = stringOrNull("audioFilePath"),
            transcriptFilePath = stringOrNull("transcriptFilePath"),
            lastFlushAt = longOrNull("lastFlushAt"),
            failureReason = stringOrNull("failureReason"),
            lastErrorAt = longOrNull("lastErrorAt"),
        )
    }

    private fun Cursor.stringOrNull(columnName: String): String? {
        // Lookup is by column name; an absent column or an SQL NULL value both give null.
        val index = getColumnIndex(columnName)
        return if (index >= 0 && !isNull(index)) getString(index) else null
    }

    private fun Cursor.intOrNull(columnName: String): Int? {
        val index = getColumnIndex(columnName)
        return if (index >= 0 && !isNull(index)) getInt(index) else null
    }

    private fun Cursor.longOrNull(columnName: String): Long? {
        val index = getColumnIndex(columnName)
        return if (index >= 0 && !isNull(index)) getLong(index) else null
    }
}
