/*
 * Decides whether a failed upload is final or retried, using failure-reason text, task status
 * strings and attempt counters. Terminal reasons are matched by prefix on the trimmed text,
 * case-sensitive, while environmental failures are matched by case-insensitive substring. Counter
 * checks compare with >= against these constants, so the limit value itself already counts as
 * reached.
 */
package com.bravavio.aiows.android.upload

object UploadFailurePolicy {
    /**
     * Default max for isOssRetryExhausted: counts 0–9 keep retrying, and 10 is exhausted.
     */
    const val MAX_RECOVERABLE_RETRY = 10
    const val MAX_BACKEND_RECOVERABLE_RETRY = 10
    /**
     * shouldRescheduleInsteadOfBackoff turns true once runAttemptCount reaches 3.
     */
    const val WORKER_BACKOFF_CAP_ATTEMPTS = 3
    /**
     * Equals 240 seconds.
     */
    const val WORKER_CAPPED_RETRY_DELAY_SEC = 60L * 4
    /**
     * Default for boxFailureAction: a next count of 4 gives RETRY, and 5 or more gives TERMINAL.
     */
    const val BOX_TERMINAL_FAILURE_THRESHOLD = 5
    /**
     * The same prefix is in terminalReasonPrefixes, so a paused row is never auto-recovered.
     */
    const val HISTORICAL_UPLOAD_PAUSE_REASON_PREFIX = "Historical upload paused"
    /** PHONE 终态失败对应的 meetingTaskStatus。 */
    const val PHONE_TERMINAL_FAILURE_MEETING_TASK_STATUS = 5

    /**
     * Quota rejections are both terminal and hidden by isUserFacingUploadFailureReason.
     */
    const val QUOTA_REJECT_REASON_PREFIX = "Quota rejected"

    /** Reason prefixes that mark a failure as terminal. */
    private val terminalReasonPrefixes = listOf(
        "OSS upload exhausted",
        "OSS upload rejected",
        "Backend reject",
        "Backend step exhausted",
        "Local file not found",
        QUOTA_REJECT_REASON_PREFIX,
        HISTORICAL_UPLOAD_PAUSE_REASON_PREFIX,
        "Cross-channel dedup",
    )

    /**
     * Kept lowercase because the reason is lowercased before matching, so "UnknownHostException"
     * hits "unknownhostexception".
     */
    private val environmentalFailureMarkers = listOf(
        "unable to resolve host",
        "no address associated with hostname",
        "unknownhostexception",
        "eai_nodata",
        "eai_noname",
        "sockettimeoutexception",
        "socketexception: connection reset",
        "socketexception: broken pipe",
        "network is unreachable",
        "enetunreach",
        "no route to host",
        "ehostunreach",
    )

    /**
     * Leading spaces are ignored, and null becomes "" and returns false.
     */
    fun isHistoricalUploadPaused(reason: String?): Boolean {
        return reason.orEmpty().trim().startsWith(HISTORICAL_UPLOAD_PAUSE_REASON_PREFIX)
    }

    /**
     * Exact, case-sensitive match; "pending" returns false.
     */
    fun isRecoveryActiveStatus(status: String): Boolean {
        return status == "PENDING" ||
            status == "UPLOADING" ||
            status == "OSS_UPLOADED"
    }

    fun isTerminalFailedStatus(status: String): Boolean {
        return status == "FAILED"
    }

    /** Whether this reason is meant to be surfaced in the user-facing failure list; quota rejections are excluded. */
    fun isUserFacingUploadFailureReason(reason: String?): Boolean {
        // A null or blank reason counts as user-facing.
        val trimmed = reason.orEmpty().trim()
        return !trimmed.startsWith(QUOTA_REJECT_REASON_PREFIX)
    }

    /**
     * 失败原因是否以终态前缀开头（OSS 上传耗尽/被拒、后端拒绝、后端步骤耗尽、本地文件缺失、
     * 配额拒绝、历史上传暂停、跨通道去重），这类失败自动恢复无法改变结局。
     *
     * 维护约束：
     * - 只有确认“重试不会改变结果”的原因才能加入这里。
     * - 临时性的网络或服务异常，必须保持可恢复语义。
     */
    fun isTerminalUploadFailureReason(reason: String?): Boolean {
        val trimmed = reason.orEmpty().trim()
        // Example: "  Backend reject: 409" trims to a matching prefix and is terminal, while
        // "backend reject" is not, because case matters.
        return trimmed.isNotEmpty() && terminalReasonPrefixes.any(trimmed::startsWith)
    }

    /**
     * 失败行是否应被自动恢复。
     * 可恢复类失败返回 true；终态类失败（见 [isTerminalUploadFailureReason]）返回 false。
     */
    fun shouldAutoRecoverFailedTask(reason: String?): Boolean {
        // A null or blank reason is not terminal, so such rows are auto-recovered.
        return !isTerminalUploadFailureReason(reason)
    }

    /**
     * 失败原因（不区分大小写）是否包含网络/DNS/连接重置/超时等环境性失败标记。
     */
    fun isEnvironmentalFailure(reason: String?): Boolean {
        // Null and empty reasons return false before any marker check.
        val normalized = reason?.lowercase().orEmpty()
        if (normalized.isEmpty()) return false
        return environmentalFailureMarkers.any(normalized::contains)
    }

    /**
     * Example: with the default threshold of 5, nextFailureCount 4 gives RETRY and 5 gives
     * TERMINAL.
     */
    fun boxFailureAction(nextFailureCount: Int, threshold: Int = BOX_TERMINAL_FAILURE_THRESHOLD): BoxFailureAction {
        return if (nextFailureCount >= threshold) {
            BoxFailureAction.TERMINAL
        } else {
            BoxFailureAction.RETRY
        }
    }

    fun isOssRetryExhausted(attempts: Int, max: Int = MAX_RECOVERABLE_RETRY): Boolean {
        return attempts >= max
    }

    fun shouldRescheduleInsteadOfBackoff(runAttemptCount: Int): Boolean {
        return runAttemptCount >= WORKER_BACKOFF_CAP_ATTEMPTS
    }

    fun shouldWorkerRetryTransientFailure(): Boolean {
        return true
    }
}
