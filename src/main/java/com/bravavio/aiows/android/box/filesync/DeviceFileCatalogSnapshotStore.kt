/*
 * Keeps a per-device cache in a local database: the day-directory list a device last enumerated,
 * the files seen in each directory snapshot, and a remote status (optionally with a card id) per
 * file key. Writers replace a whole enumeration or a whole directory and then prune. A new
 * enumeration drops snapshot directories it no longer lists, and a directory write trims the
 * snapshots to the MAX_DIRECTORIES largest names. Readers combine the enumeration with the
 * snapshot files into eligibility facts, or report stale directories against the TTL. All DAO work
 * runs inside runCatching and failures go through logFailure, which rethrows cancellation; any
 * other failure becomes an empty or unknown result.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import android.util.Log

import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.db.DeviceCatalogDao
import com.bravavio.aiows.android.db.DeviceCatalogDatabase
import com.bravavio.aiows.android.db.DeviceCatalogEnumerationEntity
import com.bravavio.aiows.android.db.DeviceCatalogFileEntity
import com.bravavio.aiows.android.db.DeviceCatalogRemoteStatusEntity

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 设备视频目录快照存储（目录快照 + 云卡线索 + 枚举目录清单）。
 *
 * 所有数据以 deviceMac 为作用域；deviceMac 为空或空白时写入直接跳过、读取返回未知/空结果。
 * 读写失败只记日志并按未知处理（取消异常照常抛出）。
 */
object DeviceFileCatalogSnapshotStore {

    private const val TAG = "DeviceCatalogSnapshot"

    /** 目录快照有效期（毫秒）：超期的目录由 missingDirectories 返回，需重新读取。 */
    const val SNAPSHOT_TTL_MS = 7L * 24 * 60 * 60 * 1000

    /** 每台设备保留的目录快照上限，超出时淘汰最老的日期。 */
    const val MAX_DIRECTORIES = 400

    /**
     * 返回 [wanted] 中尚无快照、或快照时间距 [now] 超过 [ttlMs] 的目录。纯函数。
     */
    internal fun directoriesNeedingScan(
        wanted: List<String>,
        snapshots: Map<String, Long>,
        now: Long,
        ttlMs: Long = SNAPSHOT_TTL_MS,
    ): List<String> = wanted.filter { snapshots[it]?.let { scanned -> now - scanned <= ttlMs } != true }

    /**
     * The database singleton is looked up again on every call, so each operation uses whatever
     * instance getInstance returns for the given context.
     */
    private fun dao(context: Context) = DeviceCatalogDatabase.getInstance(context).deviceCatalogDao()

    /**
     * 超上限裁剪的纯函数：按目录名降序保留前 [limit] 个，返回其余（最老的）目录。
     */
    internal fun directoriesToEvict(
        known: Collection<String>,
        limit: Int = MAX_DIRECTORIES,
    ): List<String> {
        // Example: 402 names with limit 400 are sorted descending, and drop(400) returns the two
        // smallest names. These are the oldest dates only when names sort chronologically.
        if (known.size <= limit) return emptyList()
        return known.sortedDescending().drop(limit)
    }

    /**
     * An empty list encodes to "", which decodeDirs turns into an empty list rather than null. A
     * known-empty enumeration therefore stays distinct from a missing one.
     */
    internal fun encodeDirs(dirs: List<String>): String = dirs.joinToString("\n")

    /**
     * Null comes back only when no raw string exists. Trimming and dropping blanks means names
     * with surrounding spaces do not round-trip unchanged.
     */
    internal fun decodeDirs(raw: String?): List<String>? =
        raw?.split("\n")?.map { it.trim() }?.filter { it.isNotEmpty() }

    /**
     * 整批覆盖设备枚举目录清单，并从快照移除不在本次清单中的目录。
     */
    suspend fun writeCompleteEnumeration(context: Context, deviceMac: String?, dirs: List<String>, now: Long = System.currentTimeMillis()) {
        val mac = deviceMac?.takeIf { it.isNotBlank() } ?: return
        runCatching {
            val dao = dao(context)
            // The new enumeration is stored before pruning, so a later prune failure still leaves
            // the fresh list in place.
            dao.upsertEnumeration(DeviceCatalogEnumerationEntity(mac, encodeDirs(dirs), now))
            // Example: the enumeration is [a, b] and the snapshots hold [a, c], so c is evicted
            // with its files and a is kept.
            val dead = dao.directories(mac).map { it.dir }.filter { it !in dirs }
            if (dead.isNotEmpty()) {
                Log.d(TAG, "设备上已不存在的目录 ${dead.size} 个,从快照移除")
                dao.evictDirectories(mac, dead)
            }
        }.onFailure { logFailure("写目录枚举", it) }
    }

    /**
     * 整目录替换该日期的文件快照，随后按 [MAX_DIRECTORIES] 淘汰最老的目录。
     */
    suspend fun writeCompleteDirectory(
        context: Context,
        deviceMac: String?,
        dir: String,
        files: List<DeviceFileSyncManager.DeviceFile>,
        now: Long = System.currentTimeMillis(),
    ) {
        val mac = deviceMac?.takeIf { it.isNotBlank() } ?: return
        val dayDir = dir.takeIf { it.isNotBlank() } ?: return
        runCatching {
            val dao = dao(context)
            // The scan time now is stored with the directory, and missingDirectories later
            // measures the TTL from it.
            dao.replaceDirectory(
                mac,
                dayDir,
                files.map { DeviceCatalogFileEntity(mac, dayDir, it.fileName, it.duration, it.catalogSizeBytes) },
                now,
            )
            // Eviction runs after the write, so the new directory counts toward the limit. If its
            // name is among the smallest, it can be evicted at once.
            val evicted = directoriesToEvict(dao.directories(mac).map { it.dir })
            if (evicted.isNotEmpty()) {
                Log.d(TAG, "目录快照超上限,淘汰最老的 ${evicted.size} 个日期")
                dao.evictDirectories(mac, evicted)
            }
        }.onFailure { logFailure("写目录快照 $dayDir", it) }
    }

    /** 写入远端状态（upsert，不删除已有条目）。 */
    suspend fun writeRemoteStatuses(context: Context, deviceMac: String?, statuses: Map<String, DeviceFileRemoteStatus>, now: Long = System.currentTimeMillis()) {
        val mac = deviceMac?.takeIf { it.isNotBlank() } ?: return
        // An empty map returns before touching the database.
        if (statuses.isEmpty()) return
        runCatching {
            dao(context).upsertRemoteStatuses(
                statuses.map { (key, status) ->
                    DeviceCatalogRemoteStatusEntity(key, mac, status.name, now)
                },
            )
        }.onFailure { logFailure("写远端状态", it) }
    }

    /**
     * 在 IO 线程写入云卡线索（状态 + cardId）。提交经账号纪元闸门：仅当 [owner] 仍是当前纪元时才落库。
     */
    suspend fun writeRemoteStates(
        context: Context,
        deviceMac: String?,
        states: Map<String, DeviceFileRemoteState>,
        owner: AccountEpochToken?,
        now: Long = System.currentTimeMillis(),
    ): Unit = withContext(Dispatchers.IO) {
        val mac = deviceMac?.takeIf { it.isNotBlank() } ?: return@withContext
        if (states.isEmpty()) return@withContext
        // The gates are fetched outside runCatching, so a failure here reaches the caller instead
        // of being logged.
        val epochs = AccountEpochGates.get(context)
        runCatching {
            // The predicate returns false outright when owner is null. Otherwise it defers to
            // commitIfCurrent with the commit value the DAO passes in.
            dao(context).publishRemoteStates(
                states.map { (key, state) ->
                    DeviceCatalogRemoteStatusEntity(key, mac, state.status.name, now, state.cardId)
                },
            ) { commit -> owner != null && epochs.commitIfCurrent(owner, commit) }
        }.onFailure { logFailure("写云卡线索", it) }
    }

    /** 读云卡线索（fileKey→DeviceFileRemoteState），无法识别的状态按 UNKNOWN。 */
    suspend fun readRemoteStates(context: Context, deviceMac: String?): Map<String, DeviceFileRemoteState> {
        val mac = deviceMac?.takeIf { it.isNotBlank() } ?: return emptyMap()
        return runCatching {
            dao(context).remoteStatuses(mac).associate {
                // valueOf throws for names it does not recognise, and those become UNKNOWN. If
                // file keys repeat, associate keeps the last row.
                it.fileKey to DeviceFileRemoteState(runCatching { DeviceFileRemoteStatus.valueOf(it.status) }.getOrDefault(DeviceFileRemoteStatus.UNKNOWN), it.cardId)
            }
        }.getOrElse { logFailure("读云卡线索", it); emptyMap() }
    }

    /** The card id last recorded in the cloud-card clues for [deviceFileKey], if any. */
    suspend fun cardIdHint(context: Context, deviceMac: String?, deviceFileKey: String): String? =
        readRemoteStates(context, deviceMac)[deviceFileKey]?.cardId?.takeIf { it.isNotBlank() }

    /** 无枚举事实或读取失败时返回的未知事实：目录清单未知、无目录文件。 */
    private val UNKNOWN_FACTS = DeviceFileEligibility.Facts(null, emptyMap())

    /**
     * 读出分类所需事实：枚举目录清单 + 快照中各目录的文件。
     */
    suspend fun readFacts(context: Context, deviceMac: String?): DeviceFileEligibility.Facts {
        val mac = deviceMac?.takeIf { it.isNotBlank() } ?: return UNKNOWN_FACTS
        return runCatching {
            val dao = dao(context)
            val enumeration = dao.enumeration(mac)
            // This return leaves readFacts from inside the inline runCatching lambda. With no
            // enumeration row, the facts report an unknown directory list rather than an empty
            // one.
            val observed = decodeDirs(enumeration?.dirs)
                ?: return UNKNOWN_FACTS // 无枚举事实→未知
            // The snapshot files are taken as stored and are not filtered by the enumeration just
            // read.
            val directories = completeDirectoryFiles(dao, mac)
            DeviceFileEligibility.Facts(observed, directories)
        }.getOrElse { logFailure("读目录快照", it); UNKNOWN_FACTS }
    }

    /** 读快照中各目录的文件，失败时返回空。 */
    internal suspend fun readObservedCompleteDirectories(context: Context, deviceMac: String) = runCatching {
        // Unlike the public readers, this does not check deviceMac for blankness.
        completeDirectoryFiles(dao(context), deviceMac)
    }.getOrElse {
        logFailure("读已观测完整目录", it)
        emptyMap()
    }

    /**
     * 快照目录 → 该目录的文件列表；只收录在目录快照中的目录，无文件的目录映射为空列表。
     */
    private suspend fun completeDirectoryFiles(dao: DeviceCatalogDao, mac: String): Map<String, List<DeviceFileSyncManager.DeviceFile>> {
        val observed = dao.directories(mac).mapTo(HashSet()) { it.dir }
        // File rows whose directory has no snapshot row are excluded.
        val live = dao.files(mac)
            .filter { it.dir in observed }
        val byDir = live.groupBy({ it.dir }, { DeviceFileSyncManager.DeviceFile(it.dir, it.fileName, it.duration, catalogSizeBytes = it.sizeBytes) })
        // A snapshotted directory with no files maps to an empty list. "Scanned and empty" thus
        // differs from "never scanned", where the key is absent.
        return observed.associateWith { byDir[it].orEmpty() }
    }

    /**
     * 目录完整性：返回 [dirs] 中尚无快照、或快照超出 [SNAPSHOT_TTL_MS] 的目录，需重新读取。
     * 读取失败时返回全部 [dirs]。
     */
    suspend fun missingDirectories(context: Context, deviceMac: String?, dirs: List<String>, now: Long = System.currentTimeMillis()): List<String> {
        // A missing or blank MAC treats every requested directory as needing a scan.
        val mac = deviceMac?.takeIf { it.isNotBlank() } ?: return dirs
        if (dirs.isEmpty()) return emptyList()
        return runCatching {
            val scannedAt = dao(context).directories(mac).associate { it.dir to it.scannedAt }
            // Example: a directory scanned 8 days ago is 691,200,000 ms old, which exceeds
            // 604,800,000, so it is returned. A directory exactly 7 days old stays fresh because
            // the check is <=.
            directoriesNeedingScan(dirs, scannedAt, now)
        }.getOrElse {
            logFailure("读目录快照完整性", it)
            dirs
        }
    }

    /** 读远端状态（fileKey→状态），无法识别的状态按 UNKNOWN。 */
    suspend fun readRemoteStatuses(context: Context, deviceMac: String?): Map<String, DeviceFileRemoteStatus> {
        val mac = deviceMac?.takeIf { it.isNotBlank() } ?: return emptyMap()
        return runCatching {
            dao(context).remoteStatuses(mac).associate {
                // This matches readRemoteStates, but only the status is kept and the card id is
                // dropped.
                it.fileKey to (runCatching { DeviceFileRemoteStatus.valueOf(it.status) }.getOrDefault(DeviceFileRemoteStatus.UNKNOWN))
            }
        }.getOrElse {
            logFailure("读远端状态", it)
            emptyMap()
        }
    }

    /** 清库。 */
    suspend fun clearAll(context: Context) {
        // No device is passed to the DAO here, unlike every other operation.
        runCatching { dao(context).clearAll() }.onFailure { logFailure("清库", it) }
    }

    private fun logFailure(what: String, error: Throwable) {
        // runCatching also catches cancellation, so rethrowing it here keeps coroutine
        // cancellation propagating out of every caller.
        if (error is CancellationException) throw error
        // The log call itself is guarded, so a throwing Log cannot turn a handled failure into a
        // crash.
        runCatching { Log.w(TAG, "$what 失败,按未知处理: ${error.message}") }
    }
}
