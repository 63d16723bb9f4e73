package com.bravavio.aiows.android.box.filesync

/**
 * 任务级状态编排。
 */
class ImportTaskOrchestrator(
    private val repository: ImportTaskRepository,
    private val evidence: EvidenceSource,
    private val clock: () -> Long,
) {

    companion object {
        /** 按时长粗估文件字节数。 */
        internal fun durationEstimateBytes(durationSec: Int): Long {
            // 16_000L promotes the product to Long before multiplying, so long durations cannot
            // overflow Int. For example, 60 s gives 60 × 16000 × 2 / 8 = 240,000 bytes. A negative
            // duration yields a negative estimate.
            return durationSec * 16_000L * 2L / 8L
        }

        private fun logSafe(block: () -> Unit) {
            try {
                block()
            } catch (_: Throwable) {
                // 把副作用失败隔离在主流程之外。
            }
        }
    }

    /**
     * 自动重试未完成的任务。
     *
     * [expectedIdentity] 为原恢复意图的身份：当前任务已属另一个 attempt 时返回 `NotStarted`，
     * 不在新 attempt 上发起传输。传 `null` 时不做此校验。
     */
    suspend fun retryUnfinished(
        expectedIdentity: ImportTaskIdentity? = null,
    ): ReconcileResult {
        // A missing snapshot and a snapshot without a task are both reported as NoTask.
        val snap = repository.snapshot() ?: return ReconcileResult.NoTask
        val task = snap.task ?: return ReconcileResult.NoTask
        val currentIdentity = ImportTaskIdentity.of(snap.accountEpoch, task)
        // The identity check runs before any mutation, so a superseded intent never begins a new
        // attempt.
        if (expectedIdentity != null && !currentIdentity.sameAttempt(expectedIdentity)) {
            return ReconcileResult.NotStarted("original resume intent was superseded")
        }
        if (!evidence.systemSettingsBlocked()) {
            // 开始新 attempt；成功后按新身份续传剩余文件。
            val appliedOrNull = repository.apply(
                ImportTaskMutation.BeginAttempt(
                    expected = currentIdentity,
                    nowMs = clock(),
                )
            )
            // Any result other than Applied, whether rejected or of another kind, ends as Blocked
            // and leaves no Resume identity.
            val applied = appliedOrNull as? ImportTaskApplyResult.Applied
            val resumedTask = applied?.task
                ?: return ReconcileResult.Blocked("BeginAttempt 被拒: $appliedOrNull")
            // 新 attempt → 重算身份。
            return ReconcileResult.Resume(
                newIdentity = ImportTaskIdentity.of(snap.accountEpoch, resumedTask),
                toReceive = resumedTask.resumableFiles,
            )
        }
        // 系统设置受阻 → SETTINGS_REQUIRED。
        transition(currentIdentity, ImportTaskPhase.SETTINGS_REQUIRED)
        return ReconcileResult.Settled(ImportTaskPhase.SETTINGS_REQUIRED)
    }
}
