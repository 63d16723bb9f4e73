package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.home.actions.HomeCardActionEligibility
import com.bravavio.aiows.android.home.bean.HomeCardTask
import java.time.Instant
import java.time.OffsetDateTime

// ── Auto-poll cadence for Processing cards ──
// The cadence is decided locally by how long the current processing state
// has stayed unchanged.

object HomeProcessingPoll {

    const val FAST_PHASE_MS: Long = 120_000L
    const val SLOW_PHASE_MS: Long = 600_000L
    const val IDLE_PHASE_MAX_MS: Long = 3_600_000L

    const val FAST_INTERVAL_MS: Long = 12_000L
    const val SLOW_INTERVAL_MS: Long = 30_000L
    const val IDLE_INTERVAL_MS: Long = 120_000L
    const val RECENT_WINDOW_MS: Long = 3_600_000L

    /**
     * 按「连续未变化时长」选取轮询间隔：0-2 分钟 → 12 秒，2-10 分钟 → 30 秒，
     * 10-70 分钟 → 2 分钟。超过 70 分钟返回 null，表示不再自动轮询。
     */
    fun intervalMs(elapsedMs: Long): Long? = when {
        elapsedMs < FAST_PHASE_MS -> FAST_INTERVAL_MS
        elapsedMs < SLOW_PHASE_MS -> SLOW_INTERVAL_MS
        // The idle band is measured from the end of the slow phase, so polling continues until 70
        // minutes (600000 + 3600000 ms) of unchanged state.
        elapsedMs < SLOW_PHASE_MS + IDLE_PHASE_MAX_MS -> IDLE_INTERVAL_MS
        else -> null
    }

    val budget = Budget()

    // ── Budget governor ──
    //
    // A continuous in-processing stopwatch for the set of driving cards. The
    // stopwatch restarts when it has not been started yet or when a card that
    // was not seen before starts driving.
    class Budget {

        // Null means not started; the next non-empty observe starts timing.
        private var startMs: Long? = null
        private val seen = mutableSetOf<String>()

        data class Position(val elapsedMs: Long, val reset: Boolean)

        /**
         * 观察当前正在轮询的卡片 key 集合。返回 null 表示没有需要轮询的卡；
         * [Position.elapsedMs] 是 Processing 相位已持续时长（用于预算判定），
         * [Position.reset] 表示本次观察是一段新的相位（含首次）。
         */
        @Synchronized
        fun observe(driving: Set<String>, nowMs: Long): Position? {
            // An empty set leaves the stopwatch untouched, so timing resumes where it was once
            // cards drive again.
            if (driving.isEmpty()) return null
            // The stopwatch keeps running only if every driving key was seen before; a card
            // dropping out never resets it, but one new key does.
            val continues = startMs != null && seen.containsAll(driving)
            val reset = !continues
            if (reset) startMs = nowMs
            // Keys accumulate until clear(), so a card that stops and later resumes driving does
            // not restart the stopwatch.
            seen += driving
            // On a reset startMs equals nowMs, so elapsedMs is 0.
            return Position(elapsedMs = nowMs - (startMs ?: nowMs), reset = reset)
        }

        /** 清空计时：下次观察从头计时。 */
        @Synchronized
        fun clear() {
            startMs = null
            seen.clear()
        }
    }

    /**
     * 卡片在轮询预算中的 key：优先使用非空白的 cardId，其次是本地草稿
     * ([HomeCardTask.Card.cardFileInfoEntity]) 的 id，再次是本地通话暂存的 sessionId。
     */
    fun budgetKey(card: HomeCardTask.Card): String =
        card.cardVo?.card_id?.takeIf { it.isNotBlank() }
            ?: card.cardFileInfoEntity?.let { "local:${it.id}" }
            ?: card.localPhoneHold?.sessionId?.let { "hold:$it" }
            ?: "unidentified"

    /**
     * 是否应该由它驱动自动轮询。
     *
     * - 正在恢复中的卡：总是驱动。
     * - 没有服务端卡片：不驱动。
     * - 服务端卡片：仅转写类卡（类型 4、type 为 transcript 或 subType 为
     *   transcript_box），且创建/更新时间在最近窗口内、仍处于 processing 时驱动。
     */
    fun drivesPolling(card: HomeCardTask.Card, nowMs: Long): Boolean = when {
        card.recoveryInFlight -> true

        else -> {
            val cardVo = card.cardVo ?: return false
            val transcript =
                card.type == 4 ||
                    cardVo.type == "transcript" ||
                    cardVo.payload.info.subType == "transcript_box"
            transcript &&
                recentlyTouched(cardVo.created_at, cardVo.updated_at, nowMs) &&
                isProcessing(card)
        }
    }

    fun isProcessing(card: HomeCardTask.Card): Boolean {
        val state = card.cardVo?.dayViewState
        // The server's dayViewState, when present, overrides the local eligibility check even if
        // it says not processing.
        if (state != null) return state == "processing"
        return HomeCardActionEligibility.isProcessing(card)
    }

    fun recentlyTouched(createdAt: String?, updatedAt: String?, nowMs: Long): Boolean =
        listOfNotNull(createdAt, updatedAt).any { raw ->
            epochMs(raw)?.let { nowMs - it < RECENT_WINDOW_MS } == true
        }

    /** 兼容 RFC3339 时间（可能带偏移也可能是 Z 结尾）。 */
    private fun epochMs(raw: String): Long? =
        runCatching { Instant.parse(raw).toEpochMilli() }
            .getOrElse { runCatching { OffsetDateTime.parse(raw).toInstant().toEpochMilli() }.getOrNull() }

    /** Processing 持续 10 分钟及以上时只拉取第一页。 */
    fun firstPageOnly(elapsedMs: Long): Boolean = elapsedMs >= SLOW_PHASE_MS
}
