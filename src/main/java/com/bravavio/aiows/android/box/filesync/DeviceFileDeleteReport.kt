package com.bravavio.aiows.android.box.filesync

/**
 * 批量删除逐文件汇总。
 *
 * 把逐文件 [DeviceFileDeleteResult] 收口为调用方可直接消费的三分集合 + 一个“是否全删净”的门控布尔。
 * 只有当 [allDeleted] 为 `true`（即所有文件都 [DeleteOutcome.DELETED]、无未尝试）时才算全删净；
 * 任一 [DeleteOutcome.REJECTED] / [DeleteOutcome.OUTCOME_UNKNOWN] / 未尝试 → 不算全删净。
 *
 * @property results 已尝试文件的逐文件结果。
 * @property notAttempted 未尝试的文件。
 * @property stoppedOnUnknownReceipt 是否因 [DeleteOutcome.OUTCOME_UNKNOWN] 提前停止。
 */
data class DeviceFileDeleteReport(
    val results: List<DeviceFileDeleteResult>,
    val notAttempted: List<DeviceFileSyncManager.DeviceFile>,
    val stoppedOnUnknownReceipt: Boolean
) {
    /** 已确认删净的文件。 */
    val deleted: List<DeviceFileSyncManager.DeviceFile> get() = results
        .filter { it.outcome == DeleteOutcome.DELETED }.map { it.file }

    /** 设备显式拒删的文件。 */
    val rejected: List<DeviceFileSyncManager.DeviceFile> get() = results
        .filter { it.outcome == DeleteOutcome.REJECTED }.map { it.file }

    /** 回执未回（结果未知）的文件。 */
    val unknown: List<DeviceFileSyncManager.DeviceFile> get() = results
        .filter { it.outcome == DeleteOutcome.OUTCOME_UNKNOWN }.map { it.file }

    /**
     * 是否全删净（门控布尔）：无未尝试文件 + 至少一条结果 + 全部 [DeleteOutcome.DELETED]。
     */
    val allDeleted: Boolean
        get() = notAttempted.isEmpty() &&
                results.isNotEmpty() &&
                results.all { it.outcome == DeleteOutcome.DELETED }
}
