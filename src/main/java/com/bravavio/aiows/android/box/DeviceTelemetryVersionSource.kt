/*
 * For MR20, versions come only from runtime status tied to a session whose type and MAC match.
 * Other types use cached versions, and only when the cache belongs to this device. Battery is
 * never filled here.
 */
package com.bravavio.aiows.android.box

import com.bravavio.aiows.android.box.device.DeviceModel
import com.bravavio.aiows.android.box.device.DeviceRuntimeStatus
import com.bravavio.aiows.android.box.device.DeviceSessionIdentity
import com.bravavio.aiows.android.box.device.DeviceType

/** 按设备类型选用设备专有会话中的实时版本或连接缓存版本 */
internal object DeviceTelemetryVersionSource {
    fun resolve(
        type: DeviceType,
        mac: String,
        current: DeviceSessionIdentity?,
        runtime: DeviceRuntimeStatus?,
        cacheBelongs: Boolean,
        cachedMcu: String?,
        cachedWifi: String?,
        model: DeviceModel?
    ): DeviceTelemetryDecider.Snapshot {
        if (type == DeviceType.MR20) {
            val identity = current?.takeIf {
                it.deviceType == type && it.normalizedMac.equals(mac, true)
            }
            // If the session does not match, identity is null and the identity != null check keeps
            // the status from matching, so both versions stay null.
            val status = runtime?.takeIf { it.identity == identity && identity != null }
            return DeviceTelemetryDecider.Snapshot(
                firmwareVer = status?.firmwareVersion,
                wifiVer = status?.wifiFirmwareVersion
            )
        }
        if (!cacheBelongs) return DeviceTelemetryDecider.Snapshot()
        return DeviceTelemetryDecider.Snapshot(
            firmwareVer = cachedMcu,
            wifiVer = cachedWifi.takeIf { model != null && model != DeviceModel.HERA_CARD_PRO }
        )
    }
}
