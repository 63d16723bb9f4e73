/*
 * Stateless helpers: failureFor turns a start result into a failure kind, and stillCurrent and
 * retryDelayMillis then judge that kind.
 */
package com.bravavio.aiows.android.box.filesync

/**
 * 将自动导入的启动结果映射为可恢复的失败类型，并判断失败是否仍然有效及重试延迟。
 */
internal object AutomaticImportStartRecovery {
    fun failureFor(result: DeviceImportStartResult): AutomaticImportStartFailure? =
        when (result) {
            DeviceImportStartResult.Accepted, is DeviceImportStartResult.Disabled -> null
            is DeviceImportStartResult.Rejected -> result.automaticFailure
        }

    /**
     * 低电量失败仅在实时电量仍处于 0..limitPercent 内时视为仍有效；其他失败始终有效。
     */
    fun stillCurrent(
        failure: AutomaticImportStartFailure,
        liveBatteryPercent: Int?,
        limitPercent: Int = HomeSyncProjection.PillThresholds.DEFAULT.batteryBlockPercent,
    ): Boolean = (failure != AutomaticImportStartFailure.LOW_BATTERY) ||
        (liveBatteryPercent != null && liveBatteryPercent in 0..limitPercent)

    /** 仅 BUSY 失败按尝试次数给出重试延迟，超出次数时返回 null。 */
    fun retryDelayMillis(failure: AutomaticImportStartFailure, attempts: Int): Long? =
        if (failure == AutomaticImportStartFailure.BUSY) {
            // An attempts value of 0 gives 2000 ms and 1 gives 5000 ms; a count of 2 or more, or a
            // negative count, gives null.
            listOf(2_000L, 5_000L).getOrNull(attempts)
        } else {
            null
        }
}
