/*
 * Builds a catalog of the directories and files a device reports over BLE. It sends text commands
 * and gathers the replies that arrive later through the on* callbacks. Each request turns on a
 * collecting flag and a CompletableDeferred, which the matching closing message (DirSum or
 * FileListEnd) completes. The suspending caller waits on it with a timeout and switches collection
 * off again in finally. When a scan is given an admission check, each directory request is tracked
 * by a GuardedDirectoryRead that can block later scans until it is safe to replace, and
 * catalogRecoveryUpdates signals when that block lifts.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import android.util.Log
import com.ralsanix.ai.box.sdk.ble.BleClient
import com.ralsanix.ai.box.sdk.protocol.McuMessage
import com.bravavio.aiows.android.box.recording.RecordingManager
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * bleClientProvider is called again at each use, so a reconnect between steps yields a different
 * client instance, which GuardedDirectoryRead compares by identity.
 */
internal class DeviceFileCatalog(
    val context: Context,
    val bleClientProvider: () -> BleClient?,
) {

    /**
     * True only inside getDeviceDirectoriesWithCompleteness; onDir and onDirSum ignore messages at
     * any other time.
     */
    @Volatile
    private var isCollectingDirs = false
    /**
     * True only while collectDirectoryOutcomes runs its loop; outside that window onFileInfo drops
     * every file.
     */
    @Volatile
    private var isCollectingFiles = false
    /**
     * Set only for unguarded directory reads; onFileListEnd completes it only when no guarded read
     * is installed.
     */
    @Volatile
    private var fileListEndDeferred: CompletableDeferred<Int>? = null
    /**
     * Ties one directory request to the client instance and session epoch it was issued on, with
     * two signals: submission settles true once the write goes out or false if it is abandoned,
     * and finished receives the count from FileListEnd.
     */
    internal class GuardedDirectoryRead(
        val finished: CompletableDeferred<Int>,
        private val client: BleClient?,
    ) {
        @Volatile var submitted = false
            private set
        val submission = CompletableDeferred<Boolean>()
        /**
         * Captured once at construction; null when there was no client, which makes canReplace
         * always true.
         */
        private val transportEpoch: Long? = client?.currentSessionEpoch()
        /**
         * Cleared in the finally of collectDirectoryOutcomes; from then on the write predicate
         * given to writeGuardedRetryable returns false.
         */
        @Volatile var acceptingWrites = true

        fun onSubmitted() {
            submitted = true
            submission.complete(true)
        }

        /**
         * Returns true whenever the original transport is gone: no client, a different instance,
         * disconnected, or a changed or missing epoch. On the same live session it is replaceable
         * only once submission has settled and the request was never submitted or its FileListEnd
         * arrived. Example: submitted and finished still pending gives false, so a reply may still
         * come and a new read must wait.
         */
        fun canReplace(currentClient: BleClient?): Boolean {
            if (client == null || currentClient !== client || !client.isConnected()) return true
            val epoch = client.currentSessionEpoch()
            if (transportEpoch == null || epoch != transportEpoch) return true
            return submission.isCompleted && (!submitted || finished.isCompleted)
        }
    }

    /**
     * At most one guarded read at a time; while one is installed, onFileListEnd completes its
     * finished signal instead of fileListEndDeferred.
     */
    @Volatile
    private var guardedDirectoryRead: GuardedDirectoryRead? = null
    data class DirectoryListing(
        val dirs: List<String>,
        val complete: Boolean,
    )
    /**
     * Cleared at the start of each directory listing; onDir does not remove duplicates, so the
     * same path can appear twice.
     */
    private val discoveredDirs = CopyOnWriteArrayList<String>()
    /**
     * Cleared at the start of each scan; onFileInfo keeps one entry per dir and fileName pair.
     */
    val discoveredFiles = CopyOnWriteArrayList<DeviceFileSyncManager.DeviceFile>()

    /** Emits when a guarded directory read stops blocking new catalog writes. */
    private val _catalogRecoveryUpdates = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * Emitters use tryEmit so callbacks never suspend; one buffered slot holds a signal for a slow
     * collector, and signals sent with no subscriber are not kept.
     */
    val catalogRecoveryUpdates: SharedFlow<Unit> = _catalogRecoveryUpdates.asSharedFlow()

    /**
     * Completed by onDirSum with the count the device declares; null outside a directory listing.
     */
    @Volatile
    private var dirSumDeferred: CompletableDeferred<Int>? = null

    /**
     * Zero means the next status check always sends a query.
     */
    @Volatile
    private var lastStatusQueryTime = 0L
    private val statusQueryCooldown = 5000L

    /**
     * onStatus updates this for every Status message, whether or not a query is pending.
     */
    var recordingStatusSnapshot: Boolean = false
        private set
    val lastStatusQuerySnapshot: Long
        get() = lastStatusQueryTime

    /**
     * True only when a guarded read has been closed to writes and still cannot be replaced,
     * meaning it was sent on the same live session and its FileListEnd has not yet arrived.
     */
    fun needsFreshCatalogLink(): Boolean =
        guardedDirectoryRead?.let { read ->
            !read.acceptingWrites && !read.canReplace(bleClientProvider())
        } ?: false

    fun onStatus(message: McuMessage.Status) {
        // Values 1 and 2 count as recording; any other value clears the snapshot.
        recordingStatusSnapshot = message.value == 1 || message.value == 2
    }

    fun onDir(message: McuMessage.Dir) {
        Log.d(TAG, "收到目录信息: ${message.name.diagnosticFileToken()}")
        if (isCollectingDirs) {
            discoveredDirs.add(message.name)
            Log.d(TAG, "收集到目录: ${message.name.diagnosticFileToken()}, 当前总数: ${discoveredDirs.size}")
        }
    }

    fun onFileInfo(message: McuMessage.FileInfo) {
        val dir = message.dir
        val fileName = message.fileName
        Log.d(TAG, "收到文件信息: ${"$dir/$fileName".diagnosticFileToken()} (${message.duration}s)")
        if (isCollectingFiles) {
            val file = DeviceFileSyncManager.DeviceFile(dir, fileName, message.duration)
            // Dedupe ignores duration, so a repeated file keeps the duration it was first seen
            // with.
            if (!discoveredFiles.any { it.dir == dir && it.fileName == fileName }) {
                discoveredFiles.add(file)
                Log.d(TAG, "收集到文件: ${file.diagnosticFileToken(null)}, 当前总数: ${discoveredFiles.size}")
            } else {
                Log.d(TAG, "文件已存在，跳过: ${file.diagnosticFileToken(null)}")
            }
        } else {
            Log.d(TAG, "文件收集未激活，忽略文件: ${"$dir/$fileName".diagnosticFileToken()}")
        }
    }

    fun onDirSum(message: McuMessage.DirSum) {
        Log.d(TAG, "收到目录总数: ${message.count}")
        // A second DirSum has no effect, because complete returns false once the deferred is done.
        if (isCollectingDirs) {
            Log.d(TAG, "目录收集完成，期望${message.count}个，实际收集${discoveredDirs.size}个")
            dirSumDeferred?.complete(message.count)
        }
    }

    fun onFileListEnd(message: McuMessage.FileListEnd) {
        Log.d(TAG, "收到目录文件列表结束信号: ${message.count} 个")
        // A guarded read, if installed, takes the end signal; fileListEndDeferred is completed
        // only when there is none.
        val read = guardedDirectoryRead
        if (read == null) {
            fileListEndDeferred?.complete(message.count)
            return
        }
        // The guard accepts the count only after its command was submitted. complete returns false
        // on duplicates, so recovery is emitted once, and only if the scan has already closed
        // writes, which is when canReplace can now become true.
        if (read.submitted && read.finished.complete(message.count) && !read.acceptingWrites) {
            _catalogRecoveryUpdates.tryEmit(Unit)
        }
    }

    fun invalidateRecordingStatusCache() {
        // Setting this to zero makes the next check bypass the cooldown, since now minus 0 always
        // exceeds 5000.
        lastStatusQueryTime = 0L
    }

    /**
     * Within the cooldown it returns the cached snapshot: a query at 10000 and a call at 13000
     * returns early with 2000 ms left. A local recording returns true without stamping the time.
     * Otherwise it sends the query, stamps the time and waits 2 s for onStatus. With no reply it
     * returns the previous snapshot, and on an error it returns false.
     */
    suspend fun checkDeviceRecordingStatus(): Boolean = withContext(Dispatchers.IO) {
        try {
            val now = System.currentTimeMillis()
            
            if (now - lastStatusQueryTime < statusQueryCooldown) {
                Log.d(TAG, "状态查询冷却期中，跳过查询 (剩余${statusQueryCooldown - (now - lastStatusQueryTime)}ms)")
                return@withContext recordingStatusSnapshot
            }

            val recordingManager = RecordingManager.getInstance(context)
            if (recordingManager.isRecording.value) {
                Log.d(TAG, "RecordingManager显示设备正在录音，跳过状态查询")
                return@withContext true
            }

            Log.d(TAG, "发送状态查询命令: APP&STE")
            // A null from the seam means it did not handle the command; with no BLE client the
            // command is skipped, yet the time is still stamped.
            if (DeviceFilePageTestSeam.writeCatalogIfOverridden(context, "APP&STE".toByteArray()) == null) {
                bleClientProvider()?.write("APP&STE".toByteArray())
            }
            lastStatusQueryTime = now
            delay(2000)
            
            Log.d(TAG, "设备录音状态: ${if (recordingStatusSnapshot) "录音中" else "未录音"}")
            recordingStatusSnapshot
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "检查设备录音状态失败: exception=${e.diagnosticException()}")
            false
        }
    }

    /**
     * A full scan with no guard. Any failure gives an empty list, with no partial results.
     */
    suspend fun getDeviceFileList(): List<DeviceFileSyncManager.DeviceFile> = withContext(Dispatchers.IO) {
        try {
            val dirs = getDeviceDirectories()
            Log.d(TAG, "发现目录: $dirs")

            val allFiles = collectFilesForDirectories(dirs)
            Log.d(TAG, "总共发现${allFiles.size}个文件")

            allFiles
        } catch (e: Exception) {
            Log.e(TAG, "获取设备文件列表失败: exception=${e.diagnosticException()}")
            emptyList()
        }
    }

    data class DirectoryFileScanResult(
        val files: List<DeviceFileSyncManager.DeviceFile>,
        val allDirs: List<String>,
        val scannedDirs: List<String>,
        val latestDateDir: String?,
        val incremental: Boolean,
        /** Per-path MCU classification of what `scannedDirs` produced. */
        val outcomes: List<DirScanOutcome> = emptyList(),
        /** True only when the directory listing matched the count the device reported. */
        val enumerationComplete: Boolean = false,
    )

    /** How the scan classified the MCU reply for one directory path. */
    data class DirScanOutcome(
        val dir: String,
        val files: List<DeviceFileSyncManager.DeviceFile>,
        val reportedCount: Int?,
        val collectResult: DirectoryFrameMatcher.DirCollectResult,
    )

    /**
     * Passing stillAdmitted makes every directory read in this scan a guarded one.
     */
    suspend fun scanDirectoriesWithOutcome(
        dirs: List<String>,
        stillAdmitted: (() -> Boolean)? = null,
    ): List<DirScanOutcome> = withContext(Dispatchers.IO) {
        collectDirectoryOutcomes(dirs, stillAdmitted).outcomes
    }

    /**
     * files holds everything collected in the scan; outcomes holds one entry per requested
     * directory, in request order.
     */
    internal data class DirectoryScanBatch(
        val files: List<DeviceFileSyncManager.DeviceFile>,
        val outcomes: List<DirScanOutcome>,
    )

    /**
     * Enumerates the device directories, then scans only the directories the
     * planner selects relative to [previousLatestDir].
     */
    suspend fun getRecentDeviceFileList(previousLatestDir: String?): DirectoryFileScanResult = withContext(Dispatchers.IO) {
        /**
         * Incomplete enumeration does not stop the scan; it is passed on as enumerationComplete.
         * On failure the result is empty, not incremental and not complete.
         */
        try {
            val listing = getDeviceDirectoriesWithCompleteness()
            val allDirs = listing.dirs
            val plan = DeviceFileDirectoryScanPlanner.plan(allDirs, previousLatestDir)
            Log.d(TAG, "增量目录扫描计划: all=$allDirs, previous=$previousLatestDir, scan=${plan.dirsToScan}, latest=${plan.latestDateDir}, enumComplete=${listing.complete}")
            // No admission check, so these reads are unguarded and a timeout moves on to the next
            // directory.
            val batch = collectDirectoryOutcomes(plan.dirsToScan)
            DirectoryFileScanResult(
                files = batch.files,
                allDirs = allDirs,
                scannedDirs = plan.dirsToScan,
                latestDateDir = plan.latestDateDir,
                incremental = plan.incremental,
                outcomes = batch.outcomes,
                enumerationComplete = listing.complete,
            )
        } catch (e: Exception) {
            Log.e(TAG, "获取近期设备文件列表失败: exception=${e.diagnosticException()}")
            DirectoryFileScanResult(emptyList(), emptyList(), emptyList(), null, false)
        }
    }

    /**
     * Drops the completeness flag.
     */
    suspend fun getDeviceDirectories(): List<String> = getDeviceDirectoriesWithCompleteness().dirs

    /**
     * Complete only if DirSum arrives within 10 s and exactly that many unique paths arrive within
     * 500 ms after it. Example: expected 3 and received a, b, b gives size 3 but 2 distinct, so
     * the listing is incomplete. A timeout returns whatever was received.
     */
    suspend fun getDeviceDirectoriesWithCompleteness(): DirectoryListing = withContext(Dispatchers.IO) {
        var directoryListComplete = false
        // Clearing and setting the flag before the write ensures replies that race the write are
        // still collected.
        discoveredDirs.clear()
        isCollectingDirs = true
        val deferred = CompletableDeferred<Int>()
        dirSumDeferred = deferred
        try {
            Log.d(TAG, "开始获取设备目录列表")
            if (DeviceFilePageTestSeam.writeCatalogIfOverridden(context, "APP&LIST_DIRS".toByteArray()) == null) {
                bleClientProvider()?.write("APP&LIST_DIRS".toByteArray())
            }

            val expected = withTimeoutOrNull(10000) { deferred.await() }
            if (expected == null) {
                Log.w(TAG, "等待 DirSum 超时,使用已收到的 ${discoveredDirs.size} 个目录(枚举不完整)")
            } else {
                // 在 500ms 窗口内短暂轮询,等待目录数达到声明数量;一旦达到立即退出。
                val deadline = System.currentTimeMillis() + 500
                // Polls every 50 ms and exits as soon as the count is reached.
                while (discoveredDirs.size < expected && System.currentTimeMillis() < deadline) {
                    delay(50)
                }
                // Only complete when exactly `expected` UNIQUE paths arrived. Raw
                // size can reach the count while a duplicate hides a dropped directory.
                if (expected < 0 || discoveredDirs.size != expected || discoveredDirs.distinct().size != expected) {
                    Log.w(TAG, "目录数量不全:期望 $expected 个,实际 ${discoveredDirs.size} 个")
                } else {
                    directoryListComplete = true
                    Log.d(TAG, "目录收集完整: ${discoveredDirs.size}/$expected")
                }
            }

            Log.d(TAG, "目录收集完成,发现 ${discoveredDirs.size} 个目录: ${discoveredDirs.toString()}")
        } catch (e: Exception) {
            Log.e(TAG, "获取设备目录列表失败: exception=${e.diagnosticException()}")
        } finally {
            // Switching off here means late Dir or DirSum messages are ignored; the list gathered
            // so far is still returned after an exception.
            isCollectingDirs = false
            dirSumDeferred = null
        }
        DirectoryListing(discoveredDirs.toList(), directoryListComplete)
    }

    private suspend fun collectFilesForDirectories(
        dirs: List<String>,
    ): List<DeviceFileSyncManager.DeviceFile> = collectDirectoryOutcomes(dirs).files

    /**
     * Marks directories that were never reached as TIMED_OUT, with no files and no reported count.
     */
    private fun missingDirectoryOutcomes(dirs: List<String>): List<DirScanOutcome> = dirs.map {
        DirScanOutcome(it, emptyList(), null, DirectoryFrameMatcher.DirCollectResult.TIMED_OUT)
    }

    internal suspend fun collectDirectoryOutcomes(
        dirs: List<String>,
        stillAdmitted: (() -> Boolean)? = null,
    ): DirectoryScanBatch {
        // If an earlier guarded read is still live, the whole batch is refused: nothing is sent,
        // discoveredFiles is left untouched and every directory is TIMED_OUT.
        guardedDirectoryRead?.let { if (!it.canReplace(bleClientProvider())) {
            return DirectoryScanBatch(emptyList(), missingDirectoryOutcomes(dirs))
        } }
        guardedDirectoryRead = null
        discoveredFiles.clear()

        // An empty request returns at once without turning file collection on.
        if (dirs.isEmpty()) {
            Log.w(TAG, "没有目录，跳过文件收集")
            return DirectoryScanBatch(emptyList(), emptyList())
        }

        val readCount = dirs.size
        Log.d(TAG, "开始收集文件，目录数量: $readCount, dirs=$dirs")
        isCollectingFiles = true

        // Per-path outcomes of this scan, in the order of `dirs`; directories not
        // reached are filled in as TIMED_OUT.
        val outcomes = ArrayList<DirScanOutcome>()
        return try {
            processDirectories@ for (dir in dirs) {
                Log.d(TAG, "请求目录文件列表: ${dir.diagnosticFileToken()}")
                val command = "APP&LIST&$dir".toByteArray()
                // The client is fetched for each directory, so a reconnect mid-scan is captured by
                // the next guard.
                val client = bleClientProvider()
                // Admission is checked before any state is set up for this directory; stopping
                // here leaves the rest TIMED_OUT.
                if (stillAdmitted?.invoke() == false) break@processDirectories
                val deferred = CompletableDeferred<Int>()
                val packageBound = stillAdmitted != null
                val ownRead = if (packageBound) GuardedDirectoryRead(deferred, client) else null
                // Unguarded reads wait on fileListEndDeferred; guarded reads share the same
                // deferred as ownRead.finished.
                if (!packageBound) fileListEndDeferred = deferred
                guardedDirectoryRead = ownRead
                // With no client the guard is marked submitted before the seam write; if the seam
                // does not accept, queued is not true and the loop still stops.
                if (client == null && ownRead != null) ownRead.onSubmitted()
                val overridden = DeviceFilePageTestSeam.writeCatalogIfOverridden(context, command)
                // The unguarded path always counts as queued, even with no client, and then waits
                // out the 5 s reply timeout.
                val queued = if (ownRead == null) {
                    if (overridden == null && client != null) client.write(command)
                    true
                } else {
                    val admitted = checkNotNull(stillAdmitted)
                    if (overridden == true) ownRead.onSubmitted()
                    when (overridden) {
                        // The first lambda allows a write only while this read is still the
                        // installed guard, still accepting writes and still admitted. The second
                        // settles submission as false and emits recovery if writes are already
                        // closed.
                        null -> client?.writeGuardedRetryable(
                            command,
                            {
                                guardedDirectoryRead === ownRead &&
                                    ownRead.acceptingWrites &&
                                    admitted()
                            },
                            {
                                if (ownRead.submission.complete(false) && !ownRead.acceptingWrites) {
                                    _catalogRecoveryUpdates.tryEmit(Unit)
                                }
                            },
                            ownRead::onSubmitted,
                        )
                        else -> overridden
                    }
                }
                // Queued is null (no client) or false here; settling submission as false lets
                // canReplace pass for this guard.
                if (queued != true) {
                    ownRead?.submission?.complete(false)
                    break@processDirectories
                }
                if (ownRead != null) {
                    // Guarded reads first wait up to 5 s for the write to be confirmed; without it
                    // the scan stops.
                    val didQueue = withTimeoutOrNull(5000) { ownRead.submission.await() } == true
                    if (!didQueue) break@processDirectories
                }
                // Finish on the reported count or on timeout (UNKNOWN) —
                // never on seen>=declared, never without the terminal signal.
                val reported = withTimeoutOrNull(5000) { deferred.await() }
                fileListEndDeferred = null
                // A guarded timeout stops the scan and leaves the guard installed, so finally
                // decides whether it blocks later scans; an unguarded timeout records TIMED_OUT
                // and continues.
                if (ownRead != null && reported == null) break@processDirectories
                guardedDirectoryRead = null
                // discoveredFiles builds up across directories, so each outcome takes only the
                // entries for this path.
                val dirFiles = discoveredFiles.filter { it.dir == dir }
                val seen = dirFiles.size
                val result = DirectoryFrameMatcher.classify(reported, seen)
                when (result) {
                    DirectoryFrameMatcher.DirCollectResult.TIMED_OUT ->
                        Log.w(TAG, "目录 ${dir.diagnosticFileToken()} 等 MCU&LIST 信号超时,已收 $seen 个,继续下一个")
                    DirectoryFrameMatcher.DirCollectResult.COUNT_MISMATCH ->
                        Log.w(TAG, "目录 ${dir.diagnosticFileToken()} 设备报数=$reported 但 App 实收=$seen")
                    DirectoryFrameMatcher.DirCollectResult.COMPLETE ->
                        Log.d(TAG, "目录 ${dir.diagnosticFileToken()} 文件收集完成: $seen 个")
                }
                outcomes.add(DirScanOutcome(dir, dirFiles, reported, result))
            }
            // Outcomes follow the order of dirs, so dropping that many gives the unreached tail:
            // for a, b, c stopped after a, b and c become TIMED_OUT.
            outcomes.addAll(missingDirectoryOutcomes(dirs.drop(outcomes.size)))
            DirectoryScanBatch(discoveredFiles.toList(), outcomes).also {
                Log.d(TAG, "文件收集完成，总共发现${it.files.size}个文件")
            }
        } catch (e: Exception) {
            Log.e(TAG, "文件收集失败: exception=${e.diagnosticException()}")
            outcomes.addAll(missingDirectoryOutcomes(dirs.drop(outcomes.size)))
            DirectoryScanBatch(discoveredFiles.toList(), outcomes)
        } finally {
            isCollectingFiles = false
            fileListEndDeferred = null
            // A guard is still installed only when the loop stopped on it. Writes are closed; if
            // it is replaceable now it is cleared and recovery emitted, otherwise onFileListEnd or
            // the submission callback emits later.
            guardedDirectoryRead?.let {
                it.acceptingWrites = false
                if (it.canReplace(bleClientProvider())) {
                    guardedDirectoryRead = null
                    _catalogRecoveryUpdates.tryEmit(Unit)
                }
            }
        }
    }

    suspend fun isDirectoryEmpty(dir: String): Boolean = withContext(Dispatchers.IO) {
        isDirectoryEmptyTask(dir)
    }

    /**
     * Returns a copy, so later scans that clear the live list do not change it.
     */
    fun getDiscoveredFiles(): List<DeviceFileSyncManager.DeviceFile> = discoveredFiles.toList()

    companion object {
        private const val TAG = "DeviceFileSyncManager"
    }
}
