/*
 * Keeps a local Room mirror of chat conversations in step with the server's chat session API and
 * serves lists from it. Active-list loads fetch from the server, write the pages into the mirror,
 * then read the mirror back. On failure they return the mirror flagged offline. Meeting loads,
 * meeting search and the trash operations (list, restore, purge) capture an account epoch token
 * first. They re-check it after each network call and again inside each Room transaction, so a
 * response for a previous account is never written locally. Every network path rethrows
 * cancellation and turns other exceptions into flagged results instead of throwing.
 */
package com.bravavio.aiows.android.home.cache

import android.content.Context
import android.util.Log
import androidx.room.withTransaction
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.ApiService
import com.bravavio.aiows.android.common.network.HttpErrors
import com.bravavio.aiows.android.common.network.bean.ChatSessionBean
import com.bravavio.aiows.android.common.network.bean.ChatSessionErrorCodes
import com.bravavio.aiows.android.common.network.bean.ChatSessionRenameRequest
import com.bravavio.aiows.android.common.network.paging.PageCursor
import com.bravavio.aiows.android.common.network.paging.pagedOf
import com.bravavio.aiows.android.common.utils.DateFormatter
import java.io.InterruptedIOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.rx3.await
import retrofit2.HttpException

/**
 * 对话列表：服务端会话列表与本地 [ConversationEntity] 镜像的数据入口。
 *
 * - [loadActive]：联网拉服务端 active 会话列表，回写 Room 镜像（首页替换、追页插入）后返回本地镜像；
 *   失败降级返回本地镜像并置 offline。[hasMore]/[nextCursor] 驱动游标分页（每页 20 条）。
 * - [search]：联网走服务端搜索（游标分页），出错返 [SearchResult.failed]，不退化本地。
 * - [createIfAbsent]：握手得 channelId 后落地一条镜像，首次落地带入 cardId；已有镜像则仅 [touch]。
 * - [rename]：服务端重命名优先，成功后改本地标题；失败返 [OpResult.Failure]。
 * - [trash]：服务端软删除优先，成功后置本地 deletedAt（回收站，可恢复）；失败返
 *   [OpResult.Failure]。服务端报会话不存在时视为成功并清理该镜像。
 * - [touch]：刷新会话预览与最近活跃时间。
 */
class ChatConversationRepository(
    private val context: Context,
    private val trashEpochGate: AccountEpochGate = AccountEpochGates.get(context),
    private val trashApi: () -> ApiService = { ApiClient.apiService },
) {

    // One shared database instance. Its conversation DAO and, in purge and applyFreshCloudState,
    // its message DAO are used inside the same withTransaction blocks.
    private val db = ChatCacheDatabase.getInstance(context)
    private val dao = db.conversationDao()

    /**
     * 镜像直读：只读本地 Room 镜像的 active 会话（可按 [cardId] 过滤；不触网、不抛）。
     * 读取异常降级空列表。
     */
    suspend fun peekLocalMirror(cardId: String? = null): List<ConversationEntity> = try {
        // A null cardId keeps every active row. A non-null one keeps only exact matches, so ""
        // matches conversations saved without a card.
        dao.listActive().filter { cardId == null || it.cardId == cardId }
    } catch (t: Throwable) {
        // Catches Throwable, not just Exception, so callers of this read never see an error.
        emptyList()
    }

    /**
     * 联网拉 active 会话列表（游标分页）；[cardId] 非空时转 [loadMeetingActive]。
     * [cursor]=null 为首页（成功后替换本地镜像）；带 cursor 为追页（插入、不删已加载历史）。
     * 返回本地镜像 active 列表与分页游标；失败降级返回本地镜像并置 offline。
     */
    suspend fun loadActive(cursor: String? = null, cardId: String? = null): ConversationList {
        // The meeting branch ignores cursor and returns one unpaged list.
        if (cardId != null) return loadMeetingActive(cardId)
        return try {
            val page = ApiClient.apiService.getChatSessions("active", PAGE_SIZE, cursor).await()
            val data = page.data
            if (page.success && data != null) {
                val entities = data.sessions.map { it.toEntity() }
                // The first page (cursor == null) replaces the mirror. Later pages only insert, so
                // rows from earlier pages stay visible while scrolling.
                if (cursor == null) dao.replaceFirstPage(entities) else dao.insertAll(entities)
                // Items are re-read from the mirror after the write, so the result reflects Room's
                // active rows rather than just this page's sessions.
                ConversationList(
                    dao.listActive(),
                    offline = false,
                    hasMore = data.hasMore,
                    nextCursor = data.nextCursor,
                    total = data.total,
                )
            } else {
                Log.w(TAG, "loadActive: 服务端返回 success=false")
                // A success=false reply still yields the mirror. hasMore keeps its default of
                // false, so paging stops here.
                ConversationList(dao.listActive(), offline = true)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "loadActive failed, 回退本地镜像: ${e.javaClass.simpleName}")
            // Any error from the network, the DAO write or the listActive reads above lands here.
            // peekLocalMirror cannot throw, so this fallback always returns.
            ConversationList(peekLocalMirror(), offline = true)
        }
    }

    /**
     * 会议会话：分页拉全量 active 会话 → 同事务替换本地镜像 → 按 [cardId] 筛出返回（不分页）。
     * 期间账号变更即中止；失败时账号未变则降级本地镜像。
     */
    private suspend fun loadMeetingActive(cardId: String): ConversationList {
        // With no owner fingerprint there is no account to bind to, so no request is made and an
        // empty offline list is returned.
        val captured = trashEpochGate.snapshot().ownerFingerprint?.let(trashEpochGate::capture)
            ?: return ConversationList(emptyList(), offline = true)
        return try {
            // A page whose data is null raises an error. That sends the whole load to the catch,
            // so a partly fetched set is never written.
            val matched = completeChatSessionPages { pageCursor ->
                ApiClient.apiService.getChatSessions("active", PAGE_SIZE, pageCursor, captured).await().data ?: error("Chat sessions page missing")
            }.also {
                // This first check stops the write when the account changed while pages were being
                // fetched. A failed check throws IllegalStateException and is handled by the catch
                // below.
                check(trashEpochGate.isTokenValid(captured)) { "Chat account changed" }
            }
            db.withTransaction {
                // Checked again inside the transaction, so an account switch between the previous
                // check and the write still skips the replace.
                check(trashEpochGate.isTokenValid(captured)) { "Chat account changed" }
                // All fetched pages are written as one replacement, so the mirror holds the full
                // active set, not only this meeting's sessions.
                dao.replaceFirstPage(matched.map { it.toEntity() })
            }
            // A final check keeps results for a switched account from reaching the caller.
            check(trashEpochGate.isTokenValid(captured)) { "Chat account changed" }
            // Items are built from the fetched beans filtered by meeting, not re-read from Room.
            // total defaults to items.size and hasMore to false.
            ConversationList(
                matched.inMeeting(cardId).map { it.toEntity() },
                offline = false,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The local fallback is offered only while the captured account is still current.
            // Otherwise an empty list is returned so another account's rows are not shown.
            ConversationList(if (trashEpochGate.isTokenValid(captured)) peekLocalMirror(cardId) else emptyList(), offline = true)
        }
    }

    /**
     * 联网服务端搜索：[cardId] 非空时拉全部匹配页后按会议筛选（不分页）；否则按游标分页。
     * 失败返 [SearchResult.failed]（非业务失败置 offline），不退化本地。
     */
    suspend fun search(query: String, cursor: String? = null, cardId: String? = null): SearchResult {
        val q = query.trim()
        // A blank query such as "   " returns an empty, non-failed result without touching the
        // network.
        if (q.isEmpty()) return SearchResult()
        if (cardId != null) {
            // Meeting search needs an owner fingerprint; without one it reports failure
            // immediately.
            val captured = trashEpochGate.snapshot().ownerFingerprint?.let(trashEpochGate::capture)
                ?: return SearchResult(failed = true)
            return try {
                val matched = completeChatSessionPages { pageCursor ->
                    ApiClient.apiService.searchChatSessions(q, PAGE_SIZE, pageCursor).await().data ?: error("Chat sessions page missing")
                }.also {
                    check(trashEpochGate.isTokenValid(captured)) { "Chat account changed" }
                }
                val hits = matched.inMeeting(cardId)
                // total counts only the filtered hits. For example, 45 server matches of which 3
                // belong to the meeting give total = 3.
                SearchResult(hits = hits.map { SearchHit(it) }, total = hits.size)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SearchResult(failed = true)
            }
        }
        return try {
            val page = ApiClient.apiService.searchChatSessions(q, PAGE_SIZE, cursor).await()
            val data = page.data
            if (page.success && data != null) {
                val sessions = data.sessions
                SearchResult(
                    hits = sessions.map { SearchHit(it) },
                    total = data.total,
                    hasMore = data.hasMore,
                    nextCursor = data.nextCursor,
                )
            } else {
                // success=false marks the search failed with offline left false.
                SearchResult(failed = true)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A non-null business error means the server answered, so offline is false. Otherwise
            // it is treated as a network or parse failure.
            val biz = HttpErrors.businessError(e)
            Log.w(TAG, "search failed: code=${biz?.code} ${e.javaClass.simpleName}")
            SearchResult(failed = true, offline = biz == null) // 业务失败不算断网
        }
    }

    /** 仅本地 active 列表（不触网、不抛，读异常降级空）。 */
    suspend fun listActive(): List<ConversationEntity> = try {
        // Unlike peekLocalMirror, no cardId filter is applied, and failures are logged.
        dao.listActive()
    } catch (t: Throwable) {
        Log.e(TAG, "listActive failed: ${t.message}")
        emptyList()
    }

    /** 握手得 channelId：无镜像则写一条（标题取自首条消息，缺省用默认标题，首次落地带 [cardId]）；已有镜像则仅 [touch]。 */
    suspend fun createIfAbsent(channelId: String, firstMessage: String, cardId: String = "") {
        val existing = dao.findByChannelId(channelId)
        // An existing mirror keeps its title and cardId; only its preview and updatedAt are
        // refreshed.
        if (existing != null) {
            touch(channelId, firstMessage)
            return
        }
        val now = System.currentTimeMillis()
        // If fromFirstMessage returns null, the title falls back to the default string while
        // lastPreview stays null. createdAt and updatedAt share one timestamp.
        dao.insert(
            ConversationEntity(
                channelId = channelId,
                title = ConversationTitle.fromFirstMessage(firstMessage)
                    ?: context.getString(R.string.chat_conversation_default_title),
                cardId = cardId,
                createdAt = now,
                updatedAt = now,
                lastPreview = ConversationTitle.fromFirstMessage(firstMessage),
                titleSource = "auto",
            )
        )
    }

    /** 查某会话本地镜像（找不到返 null）。 */
    suspend fun findByChannelId(channelId: String): ConversationEntity? = dao.findByChannelId(channelId)

    /** 按 cardId 查最近一条会话镜像（无则返 null）。 */
    suspend fun findLatestByCardId(cardId: String): ConversationEntity? = dao.findLatestByCardId(cardId)

    /** 服务端重命名优先；成功后改本地标题，失败返 Failure。 */
    suspend fun rename(channelId: String, title: String): OpResult {
        val trimmed = title.trim()
        // A blank title is rejected locally as a business-style failure (code null, offline
        // false), not as a network failure.
        if (trimmed.isEmpty()) return OpResult.Failure(code = null, offline = false)
        return try {
            // Only an exception counts as failure; the response body is not inspected. The local
            // title changes only after the call returns.
            ApiClient.apiService.renameChatSession(channelId, ChatSessionRenameRequest(trimmed)).await()
            dao.updateTitle(channelId, trimmed, System.currentTimeMillis())
            OpResult.Success
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            toFailure("rename", e)
        }
    }

    /** 服务端软删除优先，成功后置本地 deletedAt（回收站）。失败返 Failure。 */
    suspend fun trash(channelId: String): OpResult {
        return try {
            ApiClient.apiService.trashChatSession(channelId).await()
            // The trashed mark is written only after the server call returns without throwing.
            dao.markTrashed(channelId, System.currentTimeMillis())
            OpResult.Success
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val failure = toFailure("trash", e)
            // A not-found code means the server no longer has the session. The local row is
            // deleted and the result is Success even if that delete fails.
            if (ChatSessionErrorCodes.isNotFound(failure.code)) {
                // 服务端已无该会话：视为成功并删除本地镜像，清理失败仅记日志。
                try {
                    dao.deleteByChannelId(channelId)
                } catch (t: Throwable) {
                    Log.w(TAG, "trash not-found: 清理本地镜像失败", t)
                }
                return OpResult.Success
            }
            failure
        }
    }

    /** 服务端恢复已软删会话；账号未变且成功才清本地 deletedAt。 */
    suspend fun restore(
        channelId: String,
        accountEpoch: AccountEpochToken? = captureTrashEpoch(),
    ): OpResult {
        // The default token is captured when the call is made. A null or stale token fails with
        // "account/changed" before any request is sent.
        val epoch = accountEpoch?.takeIf(trashEpochGate::isTokenValid) ?: return OpResult.Failure("account/changed", false)
        return try {
            val response = trashApi().restoreChatSession(channelId, epoch).await()
            // The account changed after the server may already have restored the session, so the
            // failure is marked uncertain.
            if (!trashEpochGate.isTokenValid(epoch)) return OpResult.Failure("account/changed", false, uncertain = true)
            // An unsuccessful response carries the server's error code and counts as reachable, so
            // offline is false.
            if (!response.success) return OpResult.Failure(response.error?.code, offline = false)
            val committed = db.withTransaction {
                // Re-checked inside the transaction; returning false skips clearTrashed and leads
                // to an uncertain failure below.
                if (!trashEpochGate.isTokenValid(epoch)) return@withTransaction false
                dao.clearTrashed(channelId)
                true
            }
            if (committed) OpResult.Success else OpResult.Failure("account/changed", false, uncertain = true)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            toFailure("restore", e)
        }
    }

    /** 回收站列表；账号变更、网络或业务失败返 failed。 */
    suspend fun loadTrashed(
        cursor: String? = null,
        accountEpoch: AccountEpochToken? = captureTrashEpoch(),
    ): TrashedList {
        // The trash list is read from the server only; no mirror is kept for it.
        val epoch = accountEpoch?.takeIf(trashEpochGate::isTokenValid) ?: return TrashedList(failed = true)
        return try {
            val page = trashApi().getChatSessions("trashed", PAGE_SIZE, cursor, epoch).await()
            // A token that became stale during the request fails the load and discards the page.
            if (!trashEpochGate.isTokenValid(epoch)) return TrashedList(failed = true)
            val data = page.data
            if (page.success && data != null) {
                // Server paging fields are passed to pagedOf under TRASH_CHAT_KEY; its items,
                // total and next cursor are copied into the result.
                val paged = pagedOf(TRASH_CHAT_KEY, data.sessions, data.total, data.hasMore, data.nextCursor)
                TrashedList(paged.items, paged.total, paged.next)
            } else {
                Log.w(TAG, "loadTrashed: 服务端返回 success=false")
                TrashedList(failed = true)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val biz = HttpErrors.businessError(e)
            Log.w(TAG, "loadTrashed failed: code=${biz?.code} ${e.javaClass.simpleName}")
            TrashedList(failed = true, offline = biz == null)
        }
    }

    /** 物理删除回收站会话：服务端硬删 + 同事务清本地镜像与消息（不可逆）。 */
    suspend fun purge(
        channelId: String,
        accountEpoch: AccountEpochToken? = captureTrashEpoch(),
    ): OpResult {
        // The same epoch precondition as restore applies before the irreversible server delete.
        val epoch = accountEpoch?.takeIf(trashEpochGate::isTokenValid) ?: return OpResult.Failure("account/changed", false)
        return try {
            val response = trashApi().purgeChatSession(channelId, epoch).await()
            if (!trashEpochGate.isTokenValid(epoch)) return OpResult.Failure("account/changed", false, uncertain = true)
            if (!response.success) return OpResult.Failure(response.error?.code, offline = false)
            val committed = db.withTransaction {
                if (!trashEpochGate.isTokenValid(epoch)) return@withTransaction false
                dao.deleteByChannelId(channelId)
                // 消息清理失败不影响结果。
                runCatching { db.chatMessageDao().clearMessagesByScope(channelId) }
                true
            }
            if (committed) OpResult.Success else OpResult.Failure("account/changed", false, uncertain = true)
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            // A 502 or 504 reply, or an interrupted or timed-out read (SocketTimeoutException is
            // an InterruptedIOException), may arrive after the server already deleted the session.
            // The failure is therefore marked uncertain.
            if ((e is HttpException && e.code() in setOf(502, 504)) || e is InterruptedIOException) {
                return toFailure("purge", e).copy(uncertain = true)
            }
            return toFailure("purge", e)
        }
    }

    // Returns null when the gate has no owner fingerprint. Restore, loadTrashed and purge treat
    // that as an account change.
    private fun captureTrashEpoch(): AccountEpochToken? =
        trashEpochGate.snapshot().ownerFingerprint?.let(trashEpochGate::capture)

    /** 按云端最新状态同步本地镜像（账号已变则跳过）。 */
    suspend fun applyFreshCloudState(
        channelId: String,
        state: String,
        epoch: AccountEpochToken,
    ) {
        db.withTransaction {
            // The account check and the writes share one transaction. State values other than
            // "active" and "absent" change nothing.
            if (!trashEpochGate.isTokenValid(epoch)) return@withTransaction
            when (state) {
                "active" -> dao.clearTrashed(channelId)
                "absent" -> {
                    dao.deleteByChannelId(channelId)
                    db.chatMessageDao().clearMessagesByScope(channelId)
                }
            }
        }
    }

    suspend fun touch(channelId: String, preview: String) {
        // The preview goes through the same fromFirstMessage shaping as titles; a null result is
        // stored as "".
        dao.touch(
            channelId = channelId,
            preview = ConversationTitle.fromFirstMessage(preview).orEmpty(),
            updatedAt = System.currentTimeMillis(),
        )
    }

    private fun toFailure(op: String, e: Exception): OpResult.Failure {
        val biz = HttpErrors.businessError(e)
        Log.w(TAG, "$op failed: code=${biz?.code} ${e.javaClass.simpleName}")
        // Failure shape: a business code gives offline = false, and no code gives offline = true.
        return OpResult.Failure(code = biz?.code, offline = biz == null)
    }

    private fun ChatSessionBean.toEntity(): ConversationEntity {
        // updatedAt uses lastMessageAt, then createdAt, then 0 when neither timestamp parses.
        val lastMs = DateFormatter.parseIsoToEpochMs(lastMessageAt)
            ?: DateFormatter.parseIsoToEpochMs(createdAt)
            ?: 0L
        // A null or blank cloud title is replaced by the default title string.
        val cloudTitle = title.orEmpty().ifBlank {
            context.getString(R.string.chat_conversation_default_title)
        }
        val src = source
        return ConversationEntity(
            channelId = channelId,
            title = cloudTitle,
            cardId = src?.cardId.orEmpty(),
            createdAt = DateFormatter.parseIsoToEpochMs(createdAt) ?: lastMs,
            updatedAt = lastMs,
            lastPreview = null,
            deletedAt = DateFormatter.parseIsoToEpochMs(deletedAt),
            titleSource = titleSource,
            lastMessageAt = lastMessageAt,
            cardTitle = src?.cardTitle,
            sourceType = src?.type,
            deviceId = src?.deviceId,
            deviceName = src?.deviceName,
            deviceModel = src?.deviceModel,
        )
    }

    // total defaults to items.size, which is what the offline fallbacks and meeting loads rely on.
    data class ConversationList(
        val items: List<ConversationEntity>,
        val offline: Boolean,
        val hasMore: Boolean = false,
        val nextCursor: String? = null,
        val total: Int = items.size,
    )

    /** 搜索结果：[failed]=true 即搜索失败。[hits] 分批追加。 */
    data class SearchResult(
        val hits: List<SearchHit> = emptyList(),
        val total: Int = 0,
        val hasMore: Boolean = false,
        val nextCursor: String? = null,
        val failed: Boolean = false,
        /** 非业务失败（无业务错误码，如网络错误）时为 true。 */
        val offline: Boolean = false,
    )

    // Holds raw server beans because trashed sessions are never stored in the mirror.
    data class TrashedList(
        val sessions: List<ChatSessionBean> = emptyList(),
        val total: Int = 0,
        val next: PageCursor? = null,
        val failed: Boolean = false,
        val offline: Boolean = false,
    )

    /** 搜索命中：服务端会话 + 命中梯度（服务端未给时按正文兜底）。 */
    data class SearchHit(
        val session: ChatSessionBean,
        val tier: Int = tierOf(session),
    ) {
        /** L1 标题命中。 */
        fun isTitleHit(): Boolean = tier <= TIER_TITLE

        companion object {
            const val TIER_TITLE = 1
            private const val TIER_CONTENT_FALLBACK = 3
            /**
             * A missing server tier falls back to 3. Since 3 > TIER_TITLE, such hits never count
             * as title hits.
             */
            private fun tierOf(s: ChatSessionBean) = s.tier ?: TIER_CONTENT_FALLBACK
        }
    }

    /**
     * 操作结果。失败形态：服务端可达但业务失败 = [code] 非空、[offline]=false；
     * 网络/解析失败 = [code]=null、[offline]=true。
     */
    sealed class OpResult {
        object Success : OpResult()
        /**
         * uncertain is set when the server may have applied the change even though the local state
         * was not updated.
         */
        data class Failure(val code: String?, val offline: Boolean, val uncertain: Boolean = false) : OpResult()
    }

    companion object {
        private const val TAG = "ChatConversationRepo"
        private const val PAGE_SIZE = 20
        /** 回收站聊天页的分页键。 */
        const val TRASH_CHAT_KEY = "trash|chat"

        /**
         * Volatile together with the synchronized re-check ensures only one instance is created
         * across threads.
         */
        @Volatile
        private var instance: ChatConversationRepository? = null

        fun getInstance(context: Context): ChatConversationRepository = instance ?: synchronized(this) {
            // Built with the application context and the default gate and API providers, so the
            // singleton does not hold a caller's shorter-lived context.
            instance ?: ChatConversationRepository(context.applicationContext).also { instance = it }
        }

        /** 客户端自生 channelId（`ch_` 前缀 + UUID）。 */
        fun newChannelId(): String = "ch_" + UUID.randomUUID()
    }
}
