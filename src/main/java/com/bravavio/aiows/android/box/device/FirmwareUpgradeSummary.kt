/*
 * Turns firmware check progress, version completeness and the update count into one card state
 * through resolve, so the card renders a single value instead of combining three inputs.
 */
package com.bravavio.aiows.android.box.device

/**
 * Home 页固件升级卡片的摘要态。
 *
 * - 只看版本是否到齐、检查进度、总可升级数；
 * - WaitingForVersions 优先级最高——版本未到齐时
 *   绝不下 NoAvailableUpdate / Checking。
 */
sealed interface FirmwareUpgradeSummary {
    data object WaitingForVersions : FirmwareUpgradeSummary
    data object Checking : FirmwareUpgradeSummary
    data class UpdatesAvailable(val count: Int) : FirmwareUpgradeSummary
    data object NoAvailableUpdate : FirmwareUpgradeSummary
    data object Failed : FirmwareUpgradeSummary

    companion object {
        fun resolve(
            progress: FirmwareCheckProgress,
            hasAllVersions: Boolean,
            updateCount: Int
        ): FirmwareUpgradeSummary {
            // Even COMPLETE progress with a positive count yields WaitingForVersions here while
            // any version is missing.
            if (!hasAllVersions) return WaitingForVersions
            return when (progress) {
                FirmwareCheckProgress.WAITING_FOR_VERSIONS -> WaitingForVersions
                FirmwareCheckProgress.CHECKING -> Checking
                FirmwareCheckProgress.FAILED -> Failed
                // A count of 0 or below gives NoAvailableUpdate; a count of 3 gives
                // UpdatesAvailable(3).
                FirmwareCheckProgress.COMPLETE -> if (updateCount > 0) {
                    UpdatesAvailable(updateCount)
                } else {
                    NoAvailableUpdate
                }
            }
        }
    }
}
