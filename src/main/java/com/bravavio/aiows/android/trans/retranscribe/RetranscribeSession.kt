/*
 * Derives the retranscribe entry button, the failure banner and one-time end notices by combining
 * a pending local trigger (accepted), the latest server marker, and sets of watched, announced and
 * locally dismissed task ids. Callers read detailGeneration before starting a detail request and
 * pass it back to onDetail. onAccepted bumps the generation, so responses requested before a
 * trigger are dropped. seedFromCache only takes effect before any current detail has arrived and
 * while no local trigger is pending.
 */
package com.bravavio.aiows.android.trans.retranscribe

/**
 * 重新转录 UI 状态机——纯 Kotlin、无 Android 依赖，可在 JVM 上单测。
 *
 * 不变量：
 *  1. 入口按钮可见性 / loading 由 [entry] 决定；失败复查 banner 由 [banner] 决定。
 *  2. 触发成功时本地立刻进入 [Entry.PROCESSING]，不依赖详情刷新把服务端
 *     标记展示出来。
 *  3. 详情响应经 [onDetail] 写入，由其决定是否给出结束通知。
 *  4. loading 复合：只要 [entry] == PROCESSING 就持续转圈。
 *  5. 任务结束只给最终结论通知：只对被观测到的任务提示一次。
 *  6. [onBannerDismissed] 只本会话隐藏 banner，不携带跨会话语义。
 */
class RetranscribeSession(
    /** 任务 id 是否已被用户忽略（由调用方提供）。 */
    private val isDismissed: (String) -> Boolean
) {
    /** 重新转录结果的通知决策：成功 / 失败（带是否可重试与语言）。文案由 UI 取。 */
    sealed interface Notice {
        object Succeeded : Notice
        data class Failed(val retryable: Boolean, val language: String?) : Notice
    }

    /** 入口形态：决定按钮什么样、持续 loading。 */
    enum class Entry { HIDDEN, AVAILABLE, PROCESSING }

    /**
     * 失败复查 banner 模型：从详情标记即时派生；仅 FAILED 给出。
     */
    data class Banner(val taskId: String?, val retryable: Boolean, val language: String?)

    /**
     * Non-null from onAccepted until the next current-generation onDetail, keeping loading on even
     * while the stored marker is not PROCESSING.
     */
    private var accepted: Accepted? = null
    /** 是否已收到过本代际的详情；之后不再用缓存覆盖标记。 */
    private var confirmed = false
    private var marker: RetranscribeMarker = RetranscribeMarker.ABSENT

    /** 已观测的 taskId（本机触发或详情见到处理中）：只有这些任务结束时才通知。 */
    private val watched = HashSet<String>()
    /** 已通知的 taskId：防重复。 */
    private val announced = HashSet<String>()
    /** 本会话已滑开 banner 的 taskId：仅本会话有效。 */
    private val dismissedHere = HashSet<String>()
    /** 代际：每次触发 +1，[onDetail] 凭请求时快照拒收代际外的详情（迟到滞后写入）。 */
    private var generation = 0

    /** 当前代际（detail 请求启动时快照）。 */
    val detailGeneration: Int get() = generation

    val isProcessing: Boolean get() = accepted != null || marker.status == RetranscribeMarker.Status.PROCESSING

    val entry: Entry
        get() = when {
            // Processing is checked first, so a marker with available=true and status PROCESSING
            // still yields PROCESSING.
            isProcessing -> Entry.PROCESSING
            marker.available -> Entry.AVAILABLE
            else -> Entry.HIDDEN
        }

    /** loading 期间展示的转录语言——优先本次预选，回落服务端。 */
    val processingLanguage: String?
        get() = accepted?.language ?: marker.language

    /** 当前标记中自动检测到的原始语种。 */
    val detectedLanguage: String?
        get() = marker.detectedLanguage

    /**
     * 仅 FAILED 时给出 banner 模型；滑开/已忽略/已观测/成功/处理中 → null。
     */
    val banner: Banner?
        get() {
            if (isProcessing || marker.status != RetranscribeMarker.Status.FAILED) return null
            val markerTaskId = marker.taskId
            // A null task id maps to "", the same key onBannerDismissed stores, so dismissing a
            // failure without an id still hides it for this session.
            val taskId = markerTaskId ?: ""
            // A failure of a watched task is reported through Notice.Failed from onDetail, so the
            // banner is suppressed for it.
            if (taskId in watched || taskId in dismissedHere) return null
            if (markerTaskId != null && isDismissed(markerTaskId)) return null
            return Banner(markerTaskId, marker.retryable, marker.language)
        }

    /** 当前标记与新标记是否为同一任务且都仍处于处理中。 */
    fun isSameRunStillProcessing(marker: RetranscribeMarker): Boolean =
        this.marker.status == RetranscribeMarker.Status.PROCESSING &&
            marker.status == RetranscribeMarker.Status.PROCESSING &&
            marker.taskId == this.marker.taskId

    /** 保存最新详情中的重新转录标记，并据观测情况决定是否给出结束通知。 */
    fun onDetail(marker: RetranscribeMarker, requestedAtGeneration: Int): Notice? {
        // Example: a snapshot of 0 is taken, then onAccepted raises generation to 1; the reply
        // tagged 0 is ignored and accepted stays set.
        if (requestedAtGeneration != generation) return null // 非当前代际（迟到）
        confirmed = true
        // When the trigger returned no id, the first current detail's id is adopted as watched, so
        // its end can be announced, even within this same call.
        if (accepted != null && accepted?.taskId == null && marker.taskId != null) {
            watched.add(marker.taskId)
        }
        accepted = null
        this.marker = marker
        // Without a task id the marker is still stored but no notice is possible.
        val taskId = marker.taskId ?: return null
        return when (marker.status) {
            RetranscribeMarker.Status.PROCESSING -> {
                watched.add(taskId); null
            }
            RetranscribeMarker.Status.SUCCEEDED ->
                if (taskId in watched && announced.add(taskId)) Notice.Succeeded else null
            RetranscribeMarker.Status.FAILED ->
                if (taskId in watched && announced.add(taskId))
                    Notice.Failed(marker.retryable, marker.language)
                else null
            RetranscribeMarker.Status.NONE -> null
        }
    }

    /** 启动时用缓存的 processing 标记做乐观 hint；详情到达后被覆盖。 */
    fun seedFromCache(marker: RetranscribeMarker) {
        // 已收到详情或本机刚触发时，不得被乐观缓存覆盖。
        if (!confirmed && accepted == null && marker.status == RetranscribeMarker.Status.PROCESSING) {
            // The cached available flag is dropped, so once the cached PROCESSING status is
            // replaced the entry falls back to HIDDEN rather than AVAILABLE.
            this.marker = marker.copy(available = false) // 乐观仅解锁 loading，不建"已完成"
        }
    }

    /** 本地触发成功：立刻锁定 loading，等待 detail refresh 带服务端标记。 */
    fun onAccepted(taskId: String?, language: String?) {
        // A null id is resolved later by onDetail's adoption step.
        if (taskId != null) watched.add(taskId)
        accepted = Accepted(taskId, language)
        // Invalidates every detail request started before this trigger.
        generation++
    }

    /** 用户滑开失败复查 banner：记入本会话隐藏。 */
    fun onBannerDismissed() {
        if (marker.status == RetranscribeMarker.Status.FAILED) {
            dismissedHere.add(marker.taskId ?: "")
        }
    }

    private class Accepted(val taskId: String?, val language: String?)
}
