/*
 * Serves the trash screen's reads and writes for audio cards and chat conversations. Audio pages
 * and counts are fetched through RequestCenter on the IO dispatcher, while chat operations are
 * delegated to ChatConversationRepository and mapped into this class's OpResult. Every operation
 * takes an AccountEpochToken, captured from the current account by default, and checks it against
 * epochGate before and after network work so that results for a switched-out account are dropped.
 * Batch methods loop over single operations with the same token, stop on epoch loss or an
 * uncertain result, and report progress through batchProgress.
 */
package com.bravavio.aiows.android.trash

import android.content.Context
import android.util.Log
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.box.filesync.DeviceDeletionCoordinator
import com.bravavio.aiows.android.box.filesync.FileSyncCoordinator
import com.bravavio.aiows.android.common.network.HttpErrors
import com.bravavio.aiows.android.common.network.RequestCenter
import com.bravavio.aiows.android.common.network.bean.TrashedCardBean
import com.bravavio.aiows.android.common.network.paging.PageCursor
import com.bravavio.aiows.android.home.cache.ChatConversationRepository
import java.io.InterruptedIOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * 回收站业务入口：音频回收站的写操作走 [DeviceDeletionCoordinator]，
 * 聊天回收站委托 [ChatConversationRepository]。
 *
 * 所有操作都带账号 epoch 快照 [AccountEpochToken]，快照失效即中止。
 */
open class TrashRepository protected constructor(internal val context: Context) {

    /**
     * Lazy, so the overridable createAccountEpochGate runs on first access rather than inside the
     * constructor, where a subclass override would still see its own fields uninitialized.
     */
    internal val epochGate: AccountEpochGate by lazy { createAccountEpochGate() }
    /**
     * Taken from the FileSyncCoordinator singleton on first access.
     */
    internal val deletion: DeviceDeletionCoordinator by lazy {
        FileSyncCoordinator.getInstance(context).deletionCoordinator
    }

    /**
     * Overridable seam; the default returns the shared gate for this context.
     */
    protected open fun createAccountEpochGate(): AccountEpochGate = AccountEpochGates.get(context)

    /** 捕获当前账号的 epoch；未登录（无 ownerFingerprint）时为 null。 */
    private fun captureEpoch(): AccountEpochToken? =
        epochGate.snapshot().ownerFingerprint?.let { epochGate.capture(it) }

    /**
     * Lazy for the same reason as epochGate, since createChatRepository is open.
     */
    private val chatRepo: ChatConversationRepository by lazy { createChatRepository() }

    protected open fun createChatRepository(): ChatConversationRepository =
        ChatConversationRepository.getInstance(context)

    /**
     * 写操作结果。区分「显式成功」「失败」与状态不明的 uncertain。
     */
    sealed class OpResult {
        /** 服务器显式确认成功。 */
        object Success : OpResult()

        /**
         * 失败。[code] 为已解析的业务 responseCode；[offline] 表示没有业务错误可解析（网络侧失败）。
         */
        data class Failure(val code: String?, val offline: Boolean) : OpResult()

        /** 结果状态不明（网关超时 / IO 中断等）。 */
        object Uncertain : OpResult()
    }

    /** 回收站计数汇总。 */
    data class Counts(
        val audio: Int = 0,
        val chat: Int = 0,
        /** 本次聚合中音频计数是否请求失败（与"真为 0"区分）。 */
        val audioFailed: Boolean = false,
        /** 本次聚合中聊天计数是否请求失败（与"真为 0"区分）。 */
        val chatFailed: Boolean = false,
    ) {
        /**
         * Sums both counts even when one side failed; counts stores a failed side as 0.
         */
        val total: Int get() = audio + chat
        /** 任一分项请求失败。 */
        val anyFailed: Boolean get() = audioFailed || chatFailed
    }

    /** 批量结果：成功计数 + 失败项，且可观察「已中止 / 状态不明」。 */
    data class BatchOutcome(
        val succeeded: Int = 0,
        /** 失败项：(id, responseCode)。 */
        val failures: List<Pair<String, String?>> = emptyList(),
        /** epoch 失效中止了批量。 */
        val aborted: Boolean = false,
        /** 遇到 uncertain 结果而停止。 */
        val uncertain: Boolean = false,
        /** 本批量成功的 id 列表。 */
        val succeededIds: List<String> = emptyList(),
    ) {
        /**
         * Derived from failures, so a duplicated input id that fails twice counts twice.
         */
        val failed: Int get() = failures.size
    }

    // ---- 音频回收站 ----

    /** 一页音频回收站列表结果。[failed]=请求失败（与 [items] 为空的「真无数据」区分），
     *  [offline]=失败根因在网络侧。[next] 为下一页的 [PageCursor]。 */
    data class AudioPage(
        val items: List<TrashedCardBean> = emptyList(),
        val total: Int = 0,
        val next: PageCursor? = null,
        val failed: Boolean = false,
        val offline: Boolean = false,
    )

    /**
     * A missing or stale token returns an empty AudioPage that is not marked failed, so a stale
     * account's view looks like no data rather than an error. A null cursor is sent as the empty
     * string. next wraps the server's nextCursor with TRASH_AUDIO_KEY and stays null when there is
     * none.
     */
    open suspend fun loadAudio(
        cursor: String? = null,
        accountEpoch: AccountEpochToken? = captureEpoch(),
    ): AudioPage = withContext(Dispatchers.IO) {
        if (accountEpoch == null || !epochGate.isTokenValid(accountEpoch)) return@withContext AudioPage()
        try {
            val resp = RequestCenter.getTrashedCardsPage(cursor.orEmpty())
            // Checked again after the call because the account may have changed while it was in
            // flight; the response is then discarded.
            if (!epochGate.isTokenValid(accountEpoch)) return@withContext AudioPage()
            // Any non-200 status marks the page failed but not offline.
            if (resp.status != 200) return@withContext AudioPage(failed = true)
            val page = resp.data?.page
            AudioPage(
                items = page?.cardModelsList.orEmpty(),
                total = page?.total ?: 0,
                next = page?.nextCursor?.let { PageCursor(TRASH_AUDIO_KEY, it) },
            )
        } catch (e: Exception) {
            // An exception raised after the account changed becomes an empty page. Otherwise
            // toFailure sets offline when no business error can be parsed from the exception.
            if (!epochGate.isTokenValid(accountEpoch)) return@withContext AudioPage()
            val failure = toFailure("loadAudio", e)
            AudioPage(failed = true, offline = failure.offline)
        }
    }

    /** 恢复音频卡片。 */
    open suspend fun restoreAudio(
        cardId: String,
        accountEpoch: AccountEpochToken? = captureEpoch(),
    ): OpResult = withContext(Dispatchers.IO) {
        // A missing or stale token reports Failure with no code and offline set, without issuing
        // any request.
        if (accountEpoch == null || !epochGate.isTokenValid(accountEpoch)) {
            return@withContext OpResult.Failure(null, true)
        }
        try {
            restoreAudioOp(accountEpoch, cardId)
        } catch (e: Exception) {
            // Uncertain is tested first: an HttpException with code 504 yields Uncertain, while
            // one with code 404 falls through to toFailure.
            if (isUncertain(e)) OpResult.Uncertain else toFailure("restoreAudio", e)
        }
    }

    /** 永久删除音频卡片（不可逆）。 */
    open suspend fun purgeAudio(
        cardId: String,
        accountEpoch: AccountEpochToken? = captureEpoch(),
    ): OpResult = withContext(Dispatchers.IO) {
        if (accountEpoch == null || !epochGate.isTokenValid(accountEpoch)) {
            return@withContext OpResult.Failure(null, true)
        }
        try {
            purgeAudioOp(accountEpoch, cardId)
        } catch (e: Exception) {
            // Same classification as restoreAudio.
            if (isUncertain(e)) OpResult.Uncertain else toFailure("purgeAudio", e)
        }
    }

    /** 批量进度回调：(已处理数, 总数)。 */
    var batchProgress: (suspend (Int, Int) -> Unit)? = null

    /** 音频回收站批量操作；[action] 为 "purge" 时永久删除，否则恢复。 */
    open suspend fun batchAudio(
        action: String,
        cardIds: List<String>,
        accountEpoch: AccountEpochToken? = captureEpoch(),
    ): BatchOutcome = withContext(Dispatchers.IO) {
        // The token is validated once up front; a null or stale token aborts before any item, with
        // all counts at zero.
        val token = accountEpoch?.takeIf { epochGate.isTokenValid(it) }
            ?: return@withContext BatchOutcome(aborted = true)
        var succeeded = 0
        val succeededIds = mutableListOf<String>()
        val failures = mutableListOf<Pair<String, String?>>()
        for (id in cardIds) {
            // Rechecked before every item, so an account switch mid-batch aborts but keeps the
            // successes and failures already recorded.
            if (!epochGate.isTokenValid(token)) {
                return@withContext BatchOutcome(succeeded, failures, aborted = true, succeededIds = succeededIds.toList())
            }
            // Passing token keeps every item tied to the epoch captured at the start instead of
            // capturing again per call. Any action other than "purge" restores.
            when (val one = if (action == "purge") purgeAudio(id, token) else restoreAudio(id, token)) {
                is OpResult.Success -> { succeeded++; succeededIds += id }
                is OpResult.Failure -> failures += id to one.code
                is OpResult.Uncertain -> return@withContext BatchOutcome(
                    succeeded, failures, uncertain = true, succeededIds = succeededIds.toList(),
                )
            }
            // Reported after each finished item: for three ids where the second fails, the
            // callback sees (1,3), (2,3), (3,3). It is not called for an item that ends the batch
            // as uncertain.
            batchProgress?.invoke(succeeded + failures.size, cardIds.size)
        }
        // Reached only when every id ended as Success or Failure; an empty list returns all zeros
        // without calling the callback.
        BatchOutcome(succeeded, failures, succeededIds = succeededIds.toList())
    }

    // ---- 聊天回收站（委托 ChatConversationRepository）----

    open suspend fun loadChat(
        cursor: String? = null,
        accountEpoch: AccountEpochToken? = captureEpoch(),
    ): ChatConversationRepository.TrashedList = chatRepo.loadTrashed(cursor, accountEpoch)

    /** 恢复聊天：委托 [ChatConversationRepository.restore]，结果映射为 [OpResult]。 */
    open suspend fun restoreChat(
        channelId: String,
        accountEpoch: AccountEpochToken? = captureEpoch(),
    ): OpResult = chatRepo.restore(channelId, accountEpoch).toOpResult()

    /** 永久删除聊天（不可逆）：委托 [ChatConversationRepository.purge]。 */
    open suspend fun purgeChat(
        channelId: String,
        accountEpoch: AccountEpochToken? = captureEpoch(),
    ): OpResult = chatRepo.purge(channelId, accountEpoch).toOpResult()

    /**
     * 聊天回收站批量操作；[action] 为 "purge" 时永久删除，否则恢复。
     * - epoch 失效中止整批；
     * - 遇到 uncertain 立即停止并返回 [BatchOutcome.uncertain]；
     * - 业务失败计入 [BatchOutcome.failures]，继续下一项。
     */
    open suspend fun batchChat(
        action: String,
        channelIds: List<String>,
        accountEpoch: AccountEpochToken? = captureEpoch(),
    ): BatchOutcome {
        // Same rules as batchAudio, but this method does not switch to Dispatchers.IO itself.
        val token = accountEpoch?.takeIf { epochGate.isTokenValid(it) } ?: return BatchOutcome(aborted = true)
        var succeeded = 0
        val succeededIds = mutableListOf<String>()
        val failures = mutableListOf<Pair<String, String?>>()
        for (id in channelIds) {
            if (!epochGate.isTokenValid(token)) return BatchOutcome(succeeded, failures, aborted = true, succeededIds = succeededIds.toList())
            val one = if (action == "purge") purgeChat(id, token) else restoreChat(id, token)
            when (one) {
                is OpResult.Success -> { succeeded++; succeededIds += id }
                is OpResult.Failure -> failures += id to one.code
                is OpResult.Uncertain -> return BatchOutcome(
                    succeeded, failures, uncertain = true, succeededIds = succeededIds.toList(),
                )
            }
            // Shares the single batchProgress field with batchAudio, so every batch reports
            // through whichever callback is currently set.
            batchProgress?.invoke(succeeded + failures.size, channelIds.size)
        }
        return BatchOutcome(succeeded, failures, succeededIds = succeededIds.toList())
    }

    // ---- counts ----

    open suspend fun audioCount(
        accountEpoch: AccountEpochToken? = captureEpoch(),
    ): Int? = withContext(Dispatchers.IO) {
        // A missing or stale token yields 0 rather than null, so counts shows a real zero and not
        // a failure.
        if (accountEpoch == null || !epochGate.isTokenValid(accountEpoch)) return@withContext 0
        try {
            val resp = RequestCenter.getTrashedCardsCount()
            // A non-200 status or a missing count returns null, which counts records as
            // audioFailed.
            if (resp.status != 200) null else resp.data?.count
        } catch (e: Exception) {
            // An error after an account change also becomes 0; only exceptions for the
            // still-current account are logged and returned as null.
            if (!epochGate.isTokenValid(accountEpoch)) return@withContext 0
            Log.w(TAG, "audioCount failed: ${e.javaClass.simpleName}")
            null
        }
    }

    /**
     * Uses the total from loadTrashed, called without a cursor, as the count; a failed load maps
     * to null.
     */
    open suspend fun chatCount(accountEpoch: AccountEpochToken? = captureEpoch()): Int? {
        val r = chatRepo.loadTrashed(accountEpoch = accountEpoch)
        return if (r.failed) null else r.total
    }

    /** 聚合 counts；音频/聊天并行（async），任一失败只影响该项。 */
    suspend fun counts(accountEpoch: AccountEpochToken? = captureEpoch()): Counts = coroutineScope {
        // Both requests start before either is awaited, so they run concurrently. audioCount
        // catches its own exceptions, so an audio error does not cancel the chat request inside
        // this scope.
        val aDeferred = async { audioCount(accountEpoch) }
        val cDeferred = async { chatCount(accountEpoch) }
        val audio = aDeferred.await()
        val chat = cDeferred.await()
        // A null side becomes 0 with its flag set; for example, audio null and chat 4 give total 4
        // and anyFailed true.
        Counts(audio = audio ?: 0, chat = chat ?: 0, audioFailed = audio == null, chatFailed = chat == null)
    }

    /**
     * When the chat repository's failure is uncertain, that flag takes precedence over code and
     * offline and maps to this class's Uncertain.
     */
    private fun ChatConversationRepository.OpResult.toOpResult(): OpResult = when (this) {
        is ChatConversationRepository.OpResult.Success -> OpResult.Success
        is ChatConversationRepository.OpResult.Failure ->
            if (uncertain) OpResult.Uncertain else OpResult.Failure(code, offline)
    }

    /** 把异常转成 [OpResult.Failure]：解析不到业务错误即视为网络侧失败（offline）。 */
    internal fun toFailure(op: String, e: Exception): OpResult.Failure {
        // business is null when HttpErrors finds no parseable business error; that null both
        // clears code and sets offline, so such an exception yields Failure(null, true).
        val business = HttpErrors.businessError(e)
        Log.w(TAG, "$op failed: code=${business?.code} ${e.javaClass.simpleName}")
        return OpResult.Failure(business?.code, business == null)
    }

    /** 网关超时（502/504）或 IO 中断时，请求可能已被服务端处理，结果不明。 */
    internal fun isUncertain(e: Throwable): Boolean = when (e) {
        is HttpException -> e.code() == HTTP_BAD_GATEWAY || e.code() == HTTP_GATEWAY_TIMEOUT
        is InterruptedIOException -> true
        else -> false
    }

    companion object {
        /**
         * Namespace passed with every audio trash cursor to PageCursor.
         */
        const val TRASH_AUDIO_KEY: String = "trash|audio"

        @Volatile
        private var instance: TrashRepository? = null

        /**
         * Double-checked locking on the volatile instance means getInstance creates at most one
         * repository. It keeps the application context, so passing an Activity does not retain it.
         */
        fun getInstance(context: Context): TrashRepository =
            instance ?: synchronized(this) {
                instance ?: TrashRepository(context.applicationContext).also { instance = it }
            }

        private const val TAG = "TrashRepository"

        private const val HTTP_BAD_GATEWAY = 502

        private const val HTTP_GATEWAY_TIMEOUT = 504
    }
}
