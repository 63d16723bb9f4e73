package com.bravavio.aiows.android.subscription

import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

/**
 * 转写恢复面板的纯选择状态模型：维护候选音频列表与已勾选 id 集合。
 *
 * 纯 Kotlin、无 Android 依赖。勾选关系：[toggle] / [selectAll] /
 * [deselectAll] / [isSelected] / [snapshot]。
 */
class TranscriptionRecoverySelection(candidates: List<Candidate>) {

    /** 一条可恢复音频的最小快照：`durationMs` 为毫秒时长，未知为 `null`。 */
    data class Candidate(val id: String, val title: String, val durationMs: Long?)

    /** 候选音频按 `id` 去重且丢弃空 id——异常/重复数据不应膨胀勾选集。 */
    val candidates: List<Candidate> = candidates.filter { it.id.isNotBlank() }.distinctBy { it.id }

    /** 已勾选候选 id 集合（按勾选顺序）。 */
    private val selected = LinkedHashSet<String>()

    /** 切换某条音频的勾选态。未知 id（不在候选集内）忽略。 */
    fun toggle(id: String) {
        if (candidates.none { it.id == id }) return
        // When remove returns false the id was not selected, so it is added; one call flips the
        // state either way.
        if (!selected.remove(id)) selected.add(id)
    }

    /** 全选：把所有候选 id 按候选集顺序加入勾选集（已勾的保持其先加入的顺序）。 */
    fun selectAll() {
        for (c in candidates) selected.add(c.id)
    }

    /** 全不选：清空勾选集。 */
    fun deselectAll() {
        selected.clear()
    }

    /** 当前已勾选候选（按候选集顺序）。 */
    fun snapshot(): List<Candidate> = candidates.filter { it.id in selected }

    /**
     * Matches only the raw id, so it stays false for ids that toggle ignores.
     */
    fun isSelected(id: String): Boolean = id in selected

    companion object {
        /**
         * 依所选音频时长之和估算秒数（每条向上取整到秒）。
         * 任一 `durationMs` 为 `null` 或不为正 → 返回 `null`；集合为空 → `0`；若总时长
         * 溢出 `Long`，也返回 `null`，调用方必须按未知处理。
         */
        fun estimatedSeconds(candidates: List<Candidate>): Long? {
            var totalSeconds = 0L
            for (c in candidates) {
                val ms = c.durationMs ?: return null
                if (ms <= 0L) return null
                // Rounds each item up to a whole second, so 1500 ms counts as 2 s and 2000 ms as
                // exactly 2 s.
                val seconds = (ms / 1000L + if (ms % 1000L == 0L) 0L else 1L)
                // Checks the remaining headroom before adding, because adding first could wrap
                // past Long.MAX_VALUE into a negative total.
                if (Long.MAX_VALUE - totalSeconds < seconds) return null // 防御：超大时长回退未知，避免上溢
                totalSeconds += seconds
            }
            return totalSeconds
        }

        /**
         * 把冻结的 id 列表去空、去重后**串行**逐条经 [submit] 提交：每条提交前确认协程仍活跃，
         * 且 [canSubmit] 为 `false` 时停止；`SUCCEEDED` 计入成功，`NO_RECOVERY_SOURCE` 跳过，
         * 其他结果立即停止。返回成功提交的条数。
         */
        suspend fun submitSelection(
            frozenIds: List<String>,
            canSubmit: () -> Boolean,
            submit: suspend (String) -> QuotaRecoveryPolicy.ReleaseOutcome,
        ): Int {
            var succeeded = 0
            // Blank ids are dropped and duplicates keep their first position, so each id is
            // submitted at most once.
            for (id in frozenIds.filter { it.isNotBlank() }.distinct()) {
                // Checks for cancellation before each item, so a cancelled scope stops the loop
                // before the next submit call.
                coroutineContext.ensureActive()
                // canSubmit is read again before every item, so a condition that turns false
                // partway through stops the remaining items.
                if (!canSubmit()) break
                when (submit(id)) {
                    QuotaRecoveryPolicy.ReleaseOutcome.SUCCEEDED -> {
                        succeeded++
                    }
                    QuotaRecoveryPolicy.ReleaseOutcome.NO_RECOVERY_SOURCE -> {
                        // 未知 id：跳过不失败
                    }
                    else -> return succeeded // 硬失败：立即停
                }
            }
            return succeeded
        }
    }
}
