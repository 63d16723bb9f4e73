/*
 * Runs one global search request and turns its response into a single Outcome holding a recordings
 * group and an AI-chat group. search trims the query, builds the recordings-only filter map with
 * searchFilters, then calls the API, sending page size and cursor only when the scope is not
 * "all". Each returned group goes through a toGroup overload with a paging key from queryKeyOf. A
 * group counts as shown when it has hits or its own error. The call ends as Success, Empty when
 * neither group is shown, or Failed when the whole request fails.
 */
package com.bravavio.aiows.android.home.search

import android.util.Log
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.HttpErrors
import com.bravavio.aiows.android.common.network.bean.AiChatHitGroup
import com.bravavio.aiows.android.common.network.bean.ChatSessionBean
import com.bravavio.aiows.android.common.network.bean.GlobalSearchData
import com.bravavio.aiows.android.common.network.bean.RecordingHitBean
import com.bravavio.aiows.android.common.network.bean.RecordingHitGroup
import com.bravavio.aiows.android.common.network.paging.Paged
import com.bravavio.aiows.android.common.network.paging.pagedOf
import com.bravavio.aiows.android.common.network.withForegroundReadDeadline
import com.bravavio.aiows.android.home.filter.CardFilterQuery
import com.bravavio.aiows.android.home.filter.HomeRecordingSources
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.rx3.await

/**
 * 全局搜索编排：一次请求同时查询 recordings + ai_chats 两组结果。
 *
 * - 入参 `group` 映射 `scope`：`all`（默认，总览）/ `recordings` / `ai_chats`。
 * - `scope=all` 时不传页大小与 `cursor`；单组模式传 [PAGE_SIZE] 与 `cursor`。
 * - 过滤参数（[CardFilterQuery] 与录音来源）仅对 recordings 侧生效，`ai_chats` 不传。
 */
object GlobalSearchRepository {

    private const val TAG = "GlobalSearch"

    /** 单组模式（`group != "all"`）每页请求的条数。 */
    const val PAGE_SIZE = 20

    /**
     * Three results. Per-group errors stay inside Success, so Failed means the request as a whole
     * gave no usable data.
     */
    sealed interface Outcome {
        /** 至少一组需要渲染（见 [Group.isRendered]）；分组降级由 [Group.failed] 表示。 */
        data class Success(val recordings: Group<RecordingHitBean>, val aiChats: Group<ChatSessionBean>) : Outcome

        /** 查询为空，或两组都无需渲染。 */
        object Empty : Outcome

        /**
         * 整次请求失败（网络异常 / 服务端 `success=false`）。
         * [code] 为业务错误码；[offline] 表示无法解析出业务错误。
         */
        data class Failed(val code: String?, val offline: Boolean) : Outcome
    }

    /**
     * 一组结果，分页数据 [page] 由服务端的分组响应构建。
     *
     * - [hasMore]：该组是否还有下一页。
     * - [failed]：该组返回了非空白的分组级 `error`，须显式提示，故 [isRendered] 把它也算进"需要渲染"。
     */
    data class Group<T>(
        val page: Paged<T> = Paged(),
        val hasMore: Boolean = false,
        val failed: Boolean = false,
    ) {
        /**
         * total and items both read from page, so they report the page's values rather than
         * hasMore's separate copy.
         */
        val total: Int get() = page.total
        val items: List<T> get() = page.items

        /**
         * 该组是否需要渲染卡片：分组级 error（须显式恢复）、total > 0 或 items 非空任一即真。
         */
        fun isRendered(): Boolean = failed || total > 0 || items.isNotEmpty()
    }

    /**
     * 入口。[group] 映射 `scope`（含 `all`）。[cursor] 仅在单组模式下随请求发送。
     *
     * [filter] 与 [recordingSources] 经 [searchFilters] 展开为请求参数，仅注入 recordings 侧。
     */
    suspend fun search(
        query: String,
        group: String = "all",
        cursor: String? = null,
        filter: CardFilterQuery = CardFilterQuery.DEFAULT,
        recordingSources: Set<Int> = emptySet(),
    ): Outcome {
        // The trimmed text is used for the request and both paging keys, so " cat " and "cat"
        // share keys, and a query of only spaces returns Empty without any network call.
        val trimmed = query.trim()
        if (trimmed.isEmpty()) return Outcome.Empty

        // Only the exact string "all" counts as overview mode; any other group string, including
        // an unknown one, sends PAGE_SIZE and the cursor.
        val isAllScope = group == ScopeAll

        // 过滤参数仅对 recordings 侧生效：ai_chats 时为空 Map。
        val recordingFilters = searchFilters(group, filter, recordingSources)

        return try {
            // In "all" scope the recordings filters are still sent, since searchFilters returns an
            // empty map only for ai_chats.
            val resp = ApiClient.apiService.globalSearch(
                trimmed,
                group,
                if (!isAllScope) PAGE_SIZE else null,   // all 模式不传页大小
                if (!isAllScope) cursor else null,      // all 模式不传 cursor
                recordingFilters,
            ).withForegroundReadDeadline().await()
            val data = resp.data
            // A reply with success=false, or with success=true but no data, both become Failed
            // with offline=false; code is null when the reply carries no error object.
            if (!resp.success || data == null) {
                Log.w(TAG, "search: success=false group=$group")
                return Outcome.Failed(code = resp.error?.code?.toString(), offline = false)
            }

            // The recordings key includes the source set, so a source change gives a different
            // key; the ai_chats key never does.
            val recordings = toGroup(data.recordings, data, queryKey = queryKeyOf(trimmed, "recordings", recordingSources))
            val aiChats = toGroup(data.aiChats, data, queryKey = queryKeyOf(trimmed, "ai_chats"))
            Log.i(
                TAG,
                "search ok: group=$group qLen=${trimmed.length} rec=${recordings.total}/${recordings.items.size} " +
                    "chat=${aiChats.total}/${aiChats.items.size} degraded=${recordings.failed}/${aiChats.failed}",
            )

            // 两组都无需渲染时回落 Empty；分组级 error 也算需要渲染（[Group.failed]），避免吞错。
            if (!recordings.isRendered() && !aiChats.isRendered()) return Outcome.Empty
            // Success can still hold one empty group, for example recordings with 3 hits and
            // aiChats with none.
            Outcome.Success(recordings = recordings, aiChats = aiChats)
        } catch (e: CancellationException) {
            // Kotlin's CancellationException is this same class, so rethrowing it lets coroutine
            // cancellation go through instead of being reported as Failed.
            throw e
        } catch (e: Exception) {
            // When no business error is found in the exception, the outcome is marked offline with
            // a null code.
            val ae = HttpErrors.businessError(e)
            Log.w(TAG, "search failed: group=$group code=${ae?.code} ${e.javaClass.simpleName}")
            Outcome.Failed(code = ae?.code, offline = ae == null)
        }
    }

    /**
     * 分页结果的逻辑 query 键：`query|group`；非 ai_chats 分组在有来源过滤值时再追加 `|sources=…`，
     * 来源变化即视为另一逻辑查询。
     */
    fun queryKeyOf(query: String, group: String, recordingSources: Set<Int> = emptySet()): String {
        // With group "ai_chats" the sources are ignored, so queryKeyOf("cat", "ai_chats", anySet)
        // returns "cat|ai_chats"; other groups add the suffix only when queryValue is non-null.
        val sources = if (group == ScopeAisChats) null else HomeRecordingSources.queryValue(recordingSources)
        val suffix = if (sources == null) "" else "|sources=$sources"
        return query + "|" + group + suffix
    }

    /**
     * recordings 侧请求参数：[CardFilterQuery.toSearchParams] 展开后并入录音来源 `recording_source`
     * （[HomeRecordingSources.queryValue] 为 null 时不传）。
     * - `scope=ai_chats`：返回空 Map。
     */
    internal fun searchFilters(
        group: String,
        filter: CardFilterQuery,
        recordingSources: Set<Int>,
    ): Map<String, String> {
        if (group == ScopeAisChats) return emptyMap()
        // The filter params are built from the current instant and the device's default zone at
        // each call, so two calls can produce different maps.
        val filterParams = filter.toSearchParams(Instant.now(), ZoneId.systemDefault())
        val sourceValue = HomeRecordingSources.queryValue(recordingSources)
        // The source entry is added after the filter params, so if both hold "recording_source",
        // this value wins.
        val sourceParam = if (sourceValue == null) emptyMap() else mapOf("recording_source" to sourceValue)
        return filterParams + sourceParam
    }

    /**
     * Recordings and AI chats come in distinct group types, hence two overloads that have the same
     * body.
     */
    private fun toGroup(
        data: RecordingHitGroup?,
        resp: GlobalSearchData,
        queryKey: String,
    ): Group<RecordingHitBean> {
        // A group missing from the response becomes an empty, not-failed Group, which isRendered
        // reports as false.
        if (data == null) return Group()
        return Group(
            page = pagedOf(
                queryKey = queryKey,
                items = data.items,
                total = data.total,
                hasMore = data.hasMore,
                // 优先取组内 next_cursor，缺则回落全局 next_cursor。
                nextCursor = data.nextCursor ?: resp.nextCursor,
            ),
            hasMore = data.hasMore,
            failed = !data.error.isNullOrBlank(),
        )
    }

    private fun toGroup(
        data: AiChatHitGroup?,
        resp: GlobalSearchData,
        queryKey: String,
    ): Group<ChatSessionBean> {
        if (data == null) return Group()
        return Group(
            page = pagedOf(
                queryKey = queryKey,
                items = data.items,
                total = data.total,
                hasMore = data.hasMore,
                // 优先取组内 next_cursor，缺则回落全局 next_cursor。
                nextCursor = data.nextCursor ?: resp.nextCursor,
            ),
            hasMore = data.hasMore,
            failed = !data.error.isNullOrBlank(),
        )
    }

    /** `scope` 取值。 */
    private const val ScopeAll = "all"
    /**
     * Shared by queryKeyOf and searchFilters, so a change here moves both the key rule and the
     * filter rule together.
     */
    private const val ScopeAisChats = "ai_chats"
}
