/*
 * Decides whether a low live battery reading should block importing for one device session.
 * blocksUserStart builds a session identity from loose values and delegates to blockingPercent,
 * which then needs that identity to equal the runtime's own identity and the device type to be
 * covered.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceModel
import com.bravavio.aiows.android.box.device.DeviceRuntimeStatus
import com.bravavio.aiows.android.box.device.DeviceSessionIdentity
import com.bravavio.aiows.android.box.device.DeviceType

object DeviceImportPowerPolicy {
    fun blockingPercent(
        expected: DeviceSessionIdentity?,
        runtime: DeviceRuntimeStatus,
        confirmedModel: DeviceModel? = null,
        limitPercent: Int = HomeSyncProjection.PillThresholds.DEFAULT.batteryBlockPercent
    ): Int? {
        if (expected == null || expected != runtime.identity || !covers(expected.deviceType, confirmedModel)) return null
        // Only readings from 0 to the limit block. With a limit of 20, 15 returns 15, and 25 or a
        // missing reading returns null.
        return runtime.liveBatteryPercent?.takeIf { it in 0..limitPercent }
    }

    fun blocksUserStart(
        deviceType: DeviceType?,
        mac: String?,
        sessionEpoch: Long?,
        runtime: DeviceRuntimeStatus,
        confirmedModel: DeviceModel? = null
    ): Boolean {
        if (deviceType == null || !covers(deviceType, confirmedModel) || mac.isNullOrBlank()) return false
        // A null or negative epoch never blocks, and the default limit always applies here.
        return sessionEpoch != null && sessionEpoch >= 0 &&
            blockingPercent(DeviceSessionIdentity.of(deviceType, mac, sessionEpoch), runtime, confirmedModel) != null
    }

    private fun covers(deviceType: DeviceType, confirmedModel: DeviceModel?) = when (deviceType) {
        DeviceType.MR20 -> true
        // HERA_CLIP is covered only once a model is confirmed and it is not HERA_CARD_PRO.
        DeviceType.HERA_CLIP -> confirmedModel != null && confirmedModel != DeviceModel.HERA_CARD_PRO
        DeviceType.LEGACY_EARPHONES,
        DeviceType.UNKNOWN -> false
    }
}
