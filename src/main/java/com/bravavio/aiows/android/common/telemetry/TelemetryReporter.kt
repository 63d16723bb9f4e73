/*
 * Queues analytics events in memory, mirrors the queue to SharedPreferences as Gson JSON, and
 * sends it to the backend in batches from a single background coroutine with exponential backoff.
 * Events enter through track and aiQuestionSent, which enqueue asynchronously, or through
 * enqueueConfirmed, which persists synchronously and rolls back on failure. Each entry records its
 * owner and usage epoch, which are checked again at enqueue, restore and send, so data from a
 * previous account or from before an opt-out is discarded. The buffer and the delivery counters
 * are guarded by `lock`. kick lets only one worker run at a time, and retryExhausted blocks new
 * workers until onRecoverySignal or clearForAccountSwitch resets it.
 */
package com.bravavio.aiows.android.common.telemetry

import android.content.Context
import android.os.Build
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.utils.LogRedact
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx3.await
import retrofit2.HttpException

/**
 * 前端埋点上报 + 本地队列。
 *
 *  - 事件先进内存缓冲，并镜像到 SharedPreferences（key [KEY_PENDING_QUEUE]，Gson JSON）。
 *  - 攒到 [FLUSH_THRESHOLD] 条立即 flush，否则 debounce [FLUSH_DEBOUNCE_MS] 后 flush；
 *    失败指数退避重试，一轮最多 8 次发送，耗尽后等待恢复信号。
 *  - 每条事件绑定 owner 与 usage epoch，不符的条目在恢复/发送前丢弃。
 */
object TelemetryReporter {

    private const val TAG = "Telemetry"

    /**
     * Maximum number of queued entries; trimToCapLocked drops the oldest beyond this, and also
     * while the serialized JSON exceeds TelemetryQueuePolicy.MAX_BYTES.
     */
    private const val QUEUE_CAP = 1000
    /**
     * Upper bound per request; a batch is further cut to the leading run of entries that share the
     * same captured client info.
     */
    private const val MAX_BATCH = 100
    /**
     * Checked only in track: reaching this size flushes without the debounce delay.
     */
    private const val FLUSH_THRESHOLD = 20
    private const val FLUSH_DEBOUNCE_MS = 3000L
    private const val MAX_ID_LEN = 64    // flow_id/object_id 长度上限
    /**
     * Backoff starts here and doubles after each retried send: 5s, 10s, 20s, 40s, 80s, 160s, then
     * is capped at RETRY_MAX_MS (300s).
     */
    private const val RETRY_BASE_MS = 5_000L
    private const val RETRY_MAX_MS = 5 * 60_000L

    /**
     * Supplies the account that owns new events; every ownership check compares against its
     * answer, which is null while no source is attached.
     */
    fun interface AccountOwnershipSource {
        fun currentOwner(): TelemetryOwner?
    }

    /**
     * SupervisorJob keeps one failing launch from cancelling the scope; IO suits the synchronous
     * preference writes done inside these jobs.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val gson = Gson()

    @Volatile private var ownershipSource: AccountOwnershipSource? = null
    /**
     * Read by track before it launches, so an event keeps the session that was current when it was
     * tracked.
     */
    @Volatile private var sessionId: String = newSessionId()
    @Volatile private var fixtureRetryDelayMs: Long? = null
    /**
     * Set and cleared only under lock inside kick and the worker's finally block, so at most one
     * worker coroutine exists.
     */
    @Volatile private var workerRunning = false
    /**
     * Set when a worker uses up its attempts with no recovery signal; while true, kick starts
     * nothing.
     */
    @Volatile private var retryExhausted = false
    /**
     * Set when opt-out cannot durably store a new epoch; while true, enqueueing is refused and
     * sameUsageEpoch is false, so the worker drops every entry. Only a later successful onOptOut
     * write clears it.
     */
    @Volatile private var usageEpochWriteFailed = false

    /**
     * Guards buffer and all counters below; the volatile flags above are also read outside it.
     */
    private val lock = Any()
    private val buffer = mutableListOf<PersistedTelemetryEntry>()
    /**
     * Counters are read from preferences once, lazily, before the first change, so stored totals
     * are extended rather than overwritten.
     */
    private var countersLoaded = false
    private var evictedEvents = 0L
    private var expiredEvents = 0L
    private var roundsExhausted = 0L
    private var acknowledgedEvents = 0L
    private var rejectedEvents = 0L
    private var persistenceFailures = 0L
    /**
     * Bumped by onRecoverySignal and clearForAccountSwitch; a running worker compares it with its
     * own copy to tell whether recovery happened during its run.
     */
    private var recoveryVersion = 0L

    private fun newSessionId(): String =
        "sess_" + java.util.UUID.randomUUID().toString()

    fun attachOwnershipSource(source: AccountOwnershipSource) {
        ownershipSource = source
    }

    /** 账号身份变化时换新 session id。 */
    fun onAccountIdentityChanged() {
        // Affects only events tracked after this call, because track captures the id up front.
        sessionId = newSessionId()
    }

    internal fun statisticsAllowed(): Boolean =
        !usageEpochWriteFailed && SharedPreferencesUtil.isUsageStatsEnabled

    /**
     * An epoch that was never written reads as "initial"; entries stored without an epoch are
     * treated the same way in sameUsageEpoch.
     */
    internal fun currentUsageEpoch(): String =
        SharedPreferencesUtil.getString(KEY_USAGE_EPOCH, "initial")

    /**
     * True only if the entry's epoch (null counts as "initial") equals the stored one and the last
     * epoch write did not fail.
     */
    private fun PersistedTelemetryEntry.sameUsageEpoch(): Boolean =
        !usageEpochWriteFailed && (usageEpoch ?: "initial") == currentUsageEpoch()

    /**
     * 测试夹具用的重试延迟注入；本构建中不可用，调用即抛出。
     */
    internal fun configureFixtureRetryDelay(context: Context, millis: Long) {
        check(false)
        fixtureRetryDelayMs = millis
    }

    internal fun owner(): TelemetryOwner? = ownershipSource?.currentOwner()

    /** 入队一条已确认事件并同步持久化；持久化失败时回滚并返回 false。 */
    internal fun enqueueConfirmed(
        event: TelemetryEvent,
        owner: TelemetryOwner,
        capturedClientInfo: TelemetryClientInfo? = captureClientInfo(),
        usageEpoch: String = currentUsageEpoch(),
    ): Boolean {
        if (!SharedPreferencesUtil.isUsageStatsEnabled || usageEpochWriteFailed) return false
        synchronized(lock) {
            // The caller's epoch (by default read at call time) must still be current, otherwise
            // an opt-out has happened in between.
            if (usageEpoch != currentUsageEpoch()) return false
            if (!TelemetryOwnership.isCurrent(owner, ownershipSource?.currentOwner())) return false
            // A repeated eventId is not added twice; the queue is re-persisted, so the return
            // value still reports whether the current queue is on disk.
            if (buffer.any { it.event?.eventId == event.eventId }) {
                return persistLocked()
            }
            // Copy taken before adding, so a failed write restores exactly the earlier contents,
            // including entries that trimming may have removed.
            val previous = buffer.toList()
            buffer += PersistedTelemetryEntry(
                event,
                owner,
                capturedClientInfo = capturedClientInfo,
                usageEpoch = usageEpoch,
            )
            trimToCapLocked()
            if (!persistLocked()) {
                buffer.clear()
                buffer.addAll(previous)
                return false
            }
        }
        // Runs after the lock is released because kick takes the lock itself.
        kick(debounce = true)
        return true
    }

    /** 清除重试耗尽标记并推进恢复版本，重新唤起 worker。 */
    fun onRecoverySignal() {
        synchronized(lock) {
            // Clearing the flag lets kick start a worker again; bumping the version lets a worker
            // that is already at its attempt limit reset and keep sending instead of stopping.
            retryExhausted = false
            recoveryVersion += 1
        }
        kick(debounce = false)
        RecordingPipelineTelemetry.retryPending()
    }

    /** 投递计数快照。 */
    internal fun deliverySnapshot(): Map<String, Long> = synchronized(lock) {
        // Built under lock so all values come from one consistent moment; retry_exhausted is
        // reported as 0 or 1.
        mapOf(
            "pending" to buffer.size.toLong(),
            "capacity_evictions" to evictedEvents,
            "ttl_evictions" to expiredEvents,
            "rejected" to rejectedEvents,
            "acknowledged" to acknowledgedEvents,
            "exhausted_rounds" to roundsExhausted,
            "persistence_failures" to persistenceFailures,
            "retry_exhausted" to retryExhausted.let { if (it) 1L else 0L },
        )
    }

    /**
     * 启动时加载投递计数并恢复持久化队列（丢弃 owner / usage epoch 不符或已在内存中的条目）。
     */
    fun init() {
        // Runs asynchronously, so events tracked right after startup can reach the buffer before
        // restored ones do.
        scope.launch {
            synchronized(lock) {
                loadCountersLocked()
            }
            // Old queue data under the legacy key is discarded, not migrated; any error is
            // ignored.
            runCatching { SharedPreferencesUtil.removeKey(LEGACY_QUEUE_KEY) }
            val persisted = loadPersisted()
            if (persisted.isEmpty()) return@launch
            // After filterRestorable, ownership and epoch are checked again under lock against the
            // state at that moment, since the owner or epoch can change while the stored queue is
            // being read.
            val kept = TelemetryOwnership.filterRestorable(persisted, ownershipSource?.currentOwner())
            val skipped = persisted.size - kept.size
            if (skipped > 0) Log.i(TAG, "telemetry restore dropped $skipped entr(y/ies) failing ownership check")
            synchronized(lock) {
                val ownershipOnly = kept.filter {
                    TelemetryOwnership.isCurrent(it.owner, ownershipSource?.currentOwner()) &&
                        it.sameUsageEpoch()
                }
                // Entries whose eventId is already in memory are skipped, so an event is never
                // queued twice after a restart.
                val known = buffer.mapTo(HashSet()) { it.event?.eventId }
                val restored = ownershipOnly.filter { it.event?.eventId !in known }
                // Restored entries go first because they are older, so FIFO eviction removes them
                // before newer events.
                buffer.addAll(0, restored)
                trimToCapLocked()
                // Rewrites storage with the merged and filtered queue, which removes the dropped
                // entries from disk.
                persistLocked()
            }
            // Based on kept, not on what was restored; if everything was filtered out, the worker
            // finds an empty buffer and exits.
            if (kept.isNotEmpty()) kick(debounce = false)
        }
    }

    /**
     * 跟踪事件。未指定 [expectedOwner] 时使用当前 owner；无 owner 时不记录。
     */
    fun track(
        eventName: String,
        payload: Map<String, String> = emptyMap(),
        flowId: String? = null,
        objectId: String? = null,
        result: String? = null,
        expectedOwner: TelemetryOwner? = null,
    ) {
        if (!SharedPreferencesUtil.isUsageStatsEnabled) return
        val owner = expectedOwner ?: owner() ?: return
        if (!TelemetryOwnership.isCurrent(owner, ownershipSource?.currentOwner())) return
        // Session, client info, epoch and timestamp are captured on the caller's thread, so the
        // event reflects the moment of the call and not the moment the coroutine runs.
        val capturedSession = sessionId
        val capturedClient = captureClientInfo()
        val capturedEpoch = currentUsageEpoch()
        val capturedTs = nowIso()
        val safeFlow = sanitizeId(flowId, "flow_id")
        val safeObject = sanitizeId(objectId, "object_id")
        scope.launch {
            val event = TelemetryEvent(
                eventId = java.util.UUID.randomUUID().toString(),
                eventName = eventName,
                payload = payload,
                sessionId = capturedSession,
                clientTs = capturedTs,
                flowId = safeFlow,
                objectId = safeObject,
                result = result,
            )
            var shouldKick = false
            synchronized(lock) {
                // Owner or epoch may have changed before this coroutine runs; in that case the
                // event is silently dropped.
                if (!TelemetryOwnership.isCurrent(owner, ownershipSource?.currentOwner())) return@launch
                if (usageEpochWriteFailed || capturedEpoch != currentUsageEpoch()) return@launch
                buffer += PersistedTelemetryEntry(
                    event,
                    owner,
                    capturedClientInfo = capturedClient,
                    usageEpoch = capturedEpoch,
                )
                trimToCapLocked()
                // The write result is ignored: if it fails, the entry lives only in memory and
                // persistenceFailures is incremented.
                persistLocked()
                // For example, the 20th buffered entry starts a flush immediately; fewer entries
                // wait for the debounce.
                shouldKick = buffer.size >= FLUSH_THRESHOLD
            }
            // 达到阈值立即 flush，否则 debounce
            kick(debounce = !shouldKick)
        }
    }

    /**
     * 提问发送埋点。`queryText` 本身不上传，只在端上做 sha256 哈希，后端拿到的仅是 `query_hash`；
     * `has_meeting_anchor` 为布尔。
     */
    fun aiQuestionSent(
        queryText: String,
        entryPoint: String,
        hasMeetingAnchor: Boolean,
        conversationId: String?,
    ) {
        // Blank text produces no event at all.
        if (queryText.isBlank()) return
        if (!SharedPreferencesUtil.isUsageStatsEnabled || owner() == null) return
        // conversationId becomes the flow id and goes through sanitizeId, so an id longer than 64
        // characters is dropped while the event is still sent.
        track(
            eventName = "ai_question_sent",
            payload = mapOf(
                "query_hash" to TelemetryHash.sha256Hex(queryText),
                "entry_point" to entryPoint,
                "has_meeting_anchor" to hasMeetingAnchor.toString(),
            ),
            flowId = conversationId,
        )
    }

    /**
     * 超过 [MAX_ID_LEN] 的 id 丢弃该字段而非截断。
     */
    private fun sanitizeId(id: String?, field: String): String? {
        // Null and blank ids both become null; for example, a 65-character id also becomes null,
        // and the event keeps all its other fields.
        if (id.isNullOrBlank()) return null
        if (id.length > MAX_ID_LEN) {
            Log.w(TAG, "telemetry $field too long (${id.length} > $MAX_ID_LEN), dropping the field")
            return null
        }
        return id
    }

    /**
     * 退出统计：同步推进 usage epoch，再异步清空本地队列。
     */
    fun onOptOut() {
        // A fresh random epoch is written synchronously, which makes every queued entry stale. If
        // the write fails, usageEpochWriteFailed blocks tracking and marks every entry stale
        // instead.
        usageEpochWriteFailed = !SharedPreferencesUtil.putStringSync(
            KEY_USAGE_EPOCH,
            java.util.UUID.randomUUID().toString(),
        )
        RecordingPipelineTelemetry.onStatisticsOptOut()
        // The buffer is cleared asynchronously; until then, a running worker already drops the
        // entries because their epoch no longer matches.
        scope.launch {
            synchronized(lock) {
                buffer.clear()
                persistLocked()
            }
        }
    }

    /** 账号切换：清空队列并同步删除持久化副本，删除失败则抛出。 */
    fun clearForAccountSwitch() {
        RecordingPipelineTelemetry.clearConfirmed()
        synchronized(lock) {
            // Memory is cleared before the storage removal; if the commit fails and this throws,
            // the in-memory queue stays empty anyway.
            buffer.clear()
            // Reset so a worker can start again for the next account.
            retryExhausted = false
            recoveryVersion += 1
            if (!SharedPreferencesUtil.removeKeySync(KEY_PENDING_QUEUE)) {
                throw IllegalStateException("telemetry queue clear commit failed")
            }
        }
    }

    /** 切到后台时立即触发 flush。 */
    fun flushOnBackground() {
        // Skips the debounce; does nothing if a worker is already running or retries are
        // exhausted.
        kick(debounce = false)
    }

    /** 单 worker：已在运行或重试已耗尽时不再启动。 */
    private fun kick(debounce: Boolean) {
        // Check and set happen under one lock, so two concurrent kicks start at most one
        // coroutine.
        synchronized(lock) {
            if (workerRunning || retryExhausted) return
            workerRunning = true
        }
        scope.launch {
            // Events that arrive during the debounce join the same batch.
            if (debounce) delay(FLUSH_DEBOUNCE_MS)
            // Recovery version at worker start; a later difference means onRecoverySignal or an
            // account switch happened during this run.
            var localRecovery = synchronized(lock) { recoveryVersion }
            var rounds = 0
            var delayMs = RETRY_BASE_MS
            try {
                while (true) {
                    if (!SharedPreferencesUtil.isUsageStatsEnabled) return@launch
                    val hasBuffer = synchronized(lock) { buffer.isNotEmpty() }
                    if (!hasBuffer) return@launch
                    // rounds counts real sends since the last completed batch. After 8 sends that had
                    // to be retried without a recovery signal, retryExhausted is set and kick
                    // refuses to start a new worker until onRecoverySignal clears it.
                    if (rounds >= TelemetryQueuePolicy.MAX_ATTEMPTS) {
                        // At the attempt limit: if a recovery happened since the last check,
                        // rounds and backoff reset and sending continues; otherwise the worker
                        // marks exhaustion, counts and stores it, and stops.
                        val resumed = synchronized(lock) {
                            if (recoveryVersion != localRecovery) {
                                localRecovery = recoveryVersion
                                true
                            } else {
                                retryExhausted = true
                                roundsExhausted += 1
                                persistCountersLocked()
                                false
                            }
                        }
                        if (resumed) {
                            rounds = 0
                            delayMs = RETRY_BASE_MS
                        } else {
                            Log.w(TAG, "telemetry retry round exhausted; ${deliverySnapshot()}")
                            return@launch
                        }
                    }
                    // Owner read once per iteration, outside the lock, and used to filter the
                    // whole buffer.
                    val owner = ownershipSource?.currentOwner()
                    val batch = synchronized(lock) {
                        val before = buffer.size
                        // Trimming again here applies the TTL expiry to entries that waited;
                        // storage is rewritten only if something was removed.
                        trimToCapLocked()
                        if (buffer.size != before) persistLocked()
                        val invalid =
                            buffer.filterNot {
                                TelemetryOwnership.isCurrent(it.owner, owner) && it.sameUsageEpoch()
                            }
                        if (invalid.isNotEmpty()) {
                            Log.i(TAG, "telemetry dropping ${invalid.size} stale-generation entr(y/ies)")
                            // Removal compares references, so only the entries found stale are
                            // removed, even if an equal entry exists.
                            buffer.removeAll { entry -> invalid.any { it === entry } }
                            persistLocked()
                        }
                        if (buffer.isEmpty()) {
                            null
                        } else {
                            // The batch is the leading run with equal client info, at most
                            // MAX_BATCH entries; for example, infos A, A, B, A give a batch of
                            // two, and B goes out in the next iteration. Entries without client
                            // info group together.
                            val clientInfo = buffer.first().capturedClientInfo
                            buffer.takeWhile { it.capturedClientInfo == clientInfo }.take(MAX_BATCH)
                        }
                    } ?: return@launch
                    // Checked again because the owner or epoch may change between leaving the lock
                    // and sending; an invalid batch is dropped without counting an attempt.
                    val valid =
                        TelemetryOwnership.isCurrent(batch.first().owner, ownershipSource?.currentOwner()) &&
                            batch.first().sameUsageEpoch()
                    val result =
                        if (!valid) SendResult.DROP else {
                            rounds += 1
                            send(batch)
                        }
                    when (result) {
                        SendResult.SENT, SendResult.DROP -> {
                            synchronized(lock) {
                                // 只删除本轮快照项（按引用比较）。
                                buffer.removeAll { entry -> batch.any { it === entry } }
                                persistLocked()
                            }
                            // Any batch that completes, whether sent or dropped, resets the
                            // attempt count and the backoff.
                            rounds = 0
                            delayMs = RETRY_BASE_MS
                        }
                        SendResult.RETRY -> {
                            // A configured fixture delay replaces the backoff value when set.
                            val totalDelay = fixtureRetryDelayMs ?: delayMs
                            // No sleep after the final attempt, so the limit check at the top of
                            // the loop runs at once.
                            if (rounds < TelemetryQueuePolicy.MAX_ATTEMPTS) delay(totalDelay)
                            // Doubling with a cap: 160s becomes 300s rather than 320s.
                            delayMs = (delayMs * 2).coerceAtMost(RETRY_MAX_MS)
                        }
                    }
                }
            } finally {
                // Clears the flag under the same lock that kick uses. If the buffer found empty
                // just before an enqueue whose kick was refused because the worker was still
                // running, the pending check here starts a new worker.
                val finishedPending = synchronized(lock) {
                    workerRunning = false
                    buffer.isNotEmpty()
                }
                if (
                    finishedPending &&
                    !retryExhausted &&
                    SharedPreferencesUtil.isUsageStatsEnabled
                ) {
                    kick(debounce = false)
                }
            }
        }
    }

    private enum class SendResult { SENT, DROP, RETRY }

    /** 发送一批事件到后端，返回发送结果分类（见 [SendResult]）。 */
    private suspend fun send(events: List<PersistedTelemetryEntry>): SendResult {
        // Entries without an event are left out of the request; if none remain, the batch is
        // dropped.
        val concreteEvents = events.mapNotNull { it.event }
        if (concreteEvents.isEmpty()) return SendResult.DROP
        // Placeholder client info when the first entry captured none.
        val client = events.first().capturedClientInfo ?: TelemetryClientInfo(
            appVersion = "unknown",
            build = "unknown",
            flavor = "unknown",
            os = "unknown",
            locale = "unknown",
        )
        // Every batch carries the current eviction and exhaustion totals in its client info.
        val snapshot = deliverySnapshot()
        val enriched = client.copy(
            pipelineQueueDroppedCapacity = snapshot["capacity_evictions"].toString(),
            pipelineQueueDroppedExpired = snapshot["ttl_evictions"].toString(),
            pipelineQueueRetryExhausted = snapshot["exhausted_rounds"].toString(),
        )
        val req = com.bravavio.aiows.android.common.telemetry.TelemetryBatchRequest(
            events = concreteEvents,
            clientInfo = enriched,
        )
        return try {
            // A batch whose first owner has no fingerprint is dropped, because the request token
            // cannot be built.
            val owner = events.first().owner ?: return SendResult.DROP
            val fingerprint = owner.fingerprint ?: return SendResult.DROP
            val token = AccountEpochToken(owner.generation, fingerprint)
            val response = ApiClient.apiService.reportTelemetryBatch(req, token).await()
            val data = response.data
            // The acknowledgement must account for every event. With 10 events, 7 accepted, 2
            // duplicates and 1 rejected sum to 10, so the result is SENT; 7 + 2 + 0 gives RETRY,
            // and the whole batch is resent later with the same event IDs.
            if (
                !response.success ||
                data == null ||
                data.accepted < 0 ||
                data.duplicates < 0 ||
                data.rejected < 0 ||
                data.accepted + data.duplicates + data.rejected != concreteEvents.size
            ) {
                Log.w(TAG, "telemetry missing complete per-event ACK; retaining fixed event IDs")
                return SendResult.RETRY
            }
            synchronized(lock) {
                // Duplicates count as acknowledged because the server already holds those events.
                acknowledgedEvents += (data.accepted + data.duplicates).toLong()
                rejectedEvents += data.rejected.toLong()
                persistCountersLocked()
            }
            logRejections(response, concreteEvents)
            Log.i(TAG, "telemetry ACK accepted=${data.accepted} duplicates=${data.duplicates} rejected=${data.rejected}")
            SendResult.SENT
        } catch (t: Throwable) {
            // TelemetryRetryPolicy decides which failures are final; those batches are dropped and
            // every other throwable leads to a retry.
            if (com.bravavio.aiows.android.common.telemetry.TelemetryRetryPolicy.isPermanentReject(t)) {
                Log.w(TAG, "telemetry batch rejected (4xx), dropping ${concreteEvents.size}: ${describe(t)}")
                SendResult.DROP
            } else {
                // 其余失败视为瞬态，由调用方退避重试。
                Log.w(TAG, "telemetry flush transient failure, will retry: ${describe(t)}")
                SendResult.RETRY
            }
        }
    }

    /** 服务端拒收时逐条打印被拒事件的下标、事件名与错误码。 */
    private fun logRejections(response: TelemetryBatchResponse, batch: List<TelemetryEvent>) {
        // Error indexes refer to positions in the request's event list; an index outside that list
        // is logged as "?".
        val data = response.data ?: return
        if (data.rejected <= 0) return
        Log.e(
            TAG,
            "\ud83d\udd34 telemetry REJECTED ${data.rejected}/${batch.size} \u2014 \u6709\u4e8b\u4ef6\u5199\u9519\u4e86\uff0c\u770b\u4e0b\u9762\u9010\u6761\u539f\u56e0",
        )
        for (error in data.errors.orEmpty()) {
            val eventName = batch.getOrNull(error.index)?.eventName ?: "?"
            Log.e(TAG, "\ud83d\udd34   rejected[${error.index}] event=$eventName code=${error.code}")
        }
    }

    /**
     * Logs only the HTTP status or the exception's class name, never its message.
     */
    private fun describe(t: Throwable): String =
        (t as? HttpException)?.let { "HTTP ${it.code()}" } ?: t.javaClass.simpleName

    /**
     * Captured per event, so a change of locale or OS release between events splits them into
     * separate batches.
     */
    internal fun captureClientInfo(): TelemetryClientInfo =
        TelemetryClientInfo(
            appVersion = "4.4.3",
            build = "4040303",
            flavor = "play",
            os = "Android ${Build.VERSION.RELEASE}",
            locale = Locale.getDefault().toLanguageTag(),
        )

    /**
     * UTC instant with millisecond precision, formatted with a trailing "Z".
     */
    private fun nowIso(): String =
        DateTimeFormatter.ISO_INSTANT.format(Instant.now().truncatedTo(ChronoUnit.MILLIS))

    /** 先剔除过期条目，再在超出条数或 JSON 字节上限时丢最旧（FIFO）。 */
    private fun trimToCapLocked() {
        // Counters must be loaded before they are incremented, or the next write would replace the
        // stored totals with counts starting from zero.
        loadCountersLocked()
        val beforeExpiry = buffer.size
        buffer.removeAll { TelemetryQueuePolicy.expired(it.event, System.currentTimeMillis()) }
        expiredEvents += (beforeExpiry - buffer.size).toLong()
        // Re-serializes the whole buffer on every iteration; for example, 1003 entries lose their
        // 3 oldest entries, and more are removed while the JSON is still too large.
        while (buffer.size > QUEUE_CAP || gson.toJson(buffer).toByteArray(Charsets.UTF_8).size > TelemetryQueuePolicy.MAX_BYTES) {
            buffer.removeAt(0)
            evictedEvents += 1
        }
        // Also true when only the expiry pass removed entries; counters are stored and logged only
        // when something was removed.
        if (beforeExpiry > buffer.size) {
            persistCountersLocked()
            Log.w(TAG, "telemetry eviction ${deliverySnapshot()}")
        }
    }

    /**
     * 把当前内存队列镜像到 SP（Gson JSON）。失败时只记数，内存队列保留。
     */
    private fun persistLocked(): Boolean {
        // A thrown exception counts as a failed write. The return value is what lets
        // enqueueConfirmed roll back.
        val saved = runCatching {
            SharedPreferencesUtil.putStringSync(KEY_PENDING_QUEUE, gson.toJson(buffer))
        }.getOrDefault(false)
        if (!saved) {
            persistenceFailures += 1
            Log.w(TAG, "persist telemetry queue failed; memory retained")
        }
        return saved
    }

    /**
     * The flag is set before parsing, so a corrupt stored value is not parsed again and leaves the
     * counters at zero. persistenceFailures is not among the stored counters and starts at zero in
     * each process.
     */
    private fun loadCountersLocked() {
        if (countersLoaded) return
        countersLoaded = true
        runCatching {
            val raw = SharedPreferencesUtil.getString(KEY_DELIVERY_COUNTERS, "{}")
            val counters = gson.fromJson(raw, JsonObject::class.java)
            evictedEvents = counters.value("capacity")
            expiredEvents = counters.value("expired")
            roundsExhausted = counters.value("exhausted")
            acknowledgedEvents = counters.value("acked")
            rejectedEvents = counters.value("rejected")
        }
    }

    /**
     * A missing key or a null object gives 0, and negative stored values are clamped to 0.
     */
    private fun JsonObject?.value(key: String): Long =
        this?.get(key)?.asLong?.coerceAtLeast(0) ?: 0L

    /**
     * Write failures are ignored; the in-memory counters stay as they are.
     */
    private fun persistCountersLocked() {
        runCatching {
            SharedPreferencesUtil.putStringSync(
                KEY_DELIVERY_COUNTERS,
                gson.toJson(
                    mapOf(
                        "capacity" to evictedEvents,
                        "expired" to expiredEvents,
                        "exhausted" to roundsExhausted,
                        "acked" to acknowledgedEvents,
                        "rejected" to rejectedEvents,
                    ),
                ),
            )
        }
    }

    /** 从 SP 读回持久化的队列。空串/解析失败/为 null → 返回空 list。 */
    private fun loadPersisted(): List<PersistedTelemetryEntry> {
        // A blank value means nothing was stored; parse failures log only a redacted description
        // and restore nothing.
        val raw = SharedPreferencesUtil.getString(KEY_PENDING_QUEUE, "")
        if (raw.isBlank()) return emptyList()
        return runCatching {
            val type = object : TypeToken<List<PersistedTelemetryEntry>>() {}.type
            gson.fromJson<List<PersistedTelemetryEntry>>(raw, type) ?: emptyList()
        }.getOrElse { t ->
            // 解析失败只记脱敏后的诊断。
            Log.w(TAG, "restore telemetry queue failed: ${LogRedact.decodeFailure(t, PersistedTelemetryEntry::class.java)}")
            emptyList()
        }
    }

    /**
     * Current queue key; init deletes data under LEGACY_QUEUE_KEY instead of reading it.
     */
    private const val KEY_PENDING_QUEUE = "telemetry_pending_queue_v2"
    private const val LEGACY_QUEUE_KEY = "telemetry_pending_queue"
    private const val KEY_DELIVERY_COUNTERS = "telemetry_delivery_counters_v1"
    private const val KEY_USAGE_EPOCH = "telemetry_usage_epoch_v1"
}
