/*
 * Captures the controlled device's session, a device-type tag and its MCU and Wi-Fi firmware
 * versions, then decides whether a server's latest-firmware response is an acceptable OTA target.
 * current() builds this context from the BLE manager only when the version data can be tied to the
 * controlled device. resolve() first lets OtaTargets.resolveRelease pick a target, then applies
 * checks for each device type on version, URL, size and checksums. cacheKey() identifies the
 * account, device and version combination.
 */
package com.bravavio.aiows.android.box.ota

import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceModel
import com.bravavio.aiows.android.box.device.DeviceSession
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.common.network.bean.FirmwareLatest
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil
import java.net.URI
import java.security.MessageDigest

internal data class FirmwareReleaseContext(
    val session: DeviceSession,
    val deviceType: String,
    val mcu: String,
    val wifi: String
) {
    fun version(component: String): String = when (component) {
        "mcu" -> mcu
        "wifi" -> wifi
        else -> ""
    }

    /**
     * An unknown component maps to a blank version and fails. An mr20 needs both versions, so mcu
     * "1.2" with a blank wifi cannot check either component.
     */
    fun canCheck(component: String): Boolean = version(component).isNotBlank() &&
        (deviceType != "mr20" || mcu.isNotBlank() && wifi.isNotBlank())

    /**
     * Any change to the account epoch, MAC, type or either version gives a different key.
     */
    fun cacheKey(): String =
        MessageDigest.getInstance("SHA-256").digest(
            "${session.accountEpoch}|${session.ref.normalizedMac}|$deviceType|$mcu|$wifi".toByteArray(Charsets.UTF_8)
        ).joinToString("") { "%02x".format(it) }

    /**
     * Returns null as soon as any check fails. Types other than mr20 and heracardpro pass with
     * only the OtaTargets result.
     */
    fun resolve(component: String, latest: FirmwareLatest): OtaTarget? {
        if (!canCheck(component)) return null
        val target = OtaTargets.resolveRelease(
            requestedComponent = component,
            responseComponent = latest.component,
            otaProfile = latest.otaProfile,
            lenWidth = latest.lenWidth,
            deviceType = deviceType,
            responseDeviceType = latest.deviceType
        ) ?: return null
        if (deviceType == "mr20") {
            val match = latest.sourceMatch
            // The response must echo exactly the versions this context reported. A null
            // sourceMatch fails here, because canCheck already required a non-blank mcu.
            if (match?.mcu != mcu || match.wifi != wifi) return null
            // Rejects blank versions and versions with surrounding whitespace, such as " 2.0".
            if (latest.version.isBlank() || latest.version != latest.version.trim()) return null
            val uri = runCatching { URI(latest.url) }.getOrNull() ?: return null
            // Only https URLs that have a host and no embedded user info are accepted.
            if (uri.scheme != "https" || uri.host.isNullOrBlank() || uri.userInfo != null) return null
            val size = latest.size
            // Accepts images of at most 4 MiB.
            if (size == null || size !in 1L..4_194_304L) return null
            // The range check above keeps size within Int, so toInt() cannot overflow before
            // OtaTargets checks it against the target.
            if (!OtaTargets.acceptsSize(target, size.toInt())) return null
            if (latest.md5?.matches(Regex("[a-fA-F0-9]{32}")) != true) return null
            return target
        }
        // A card reports no Wi-Fi version, so its checks differ from mr20. A release equal to the
        // running MCU version is refused, and a 64-hex-digit SHA-256 is required.
        if (deviceType == "heracardpro") {
            val uri = runCatching { URI(latest.url) }.getOrNull() ?: return null
            if (uri.scheme != "https" || uri.host.isNullOrBlank() || uri.userInfo != null) return null
            if (latest.version.isBlank() || latest.version != latest.version.trim()) return null
            if (latest.version == mcu) return null
            val match = latest.sourceMatch
            // The response must match the MCU and carry a null or empty Wi-Fi entry.
            if (match?.mcu != mcu || !match.wifi.isNullOrEmpty()) return null
            if (latest.md5?.matches(Regex("[a-fA-F0-9]{32}")) != true) return null
            val size = latest.size
            // Accepts images larger than 1 KiB and at most 2 MiB.
            if (size == null || size !in 1025L..2_097_152L) {
                return null
            }
            if (latest.sha256?.matches(Regex("[a-fA-F0-9]{64}")) != true) return null
            return target
        }
        return target
    }

    companion object {
        /**
         * Returns null when there is no control session, when the type is neither MR20 nor
         * HERA_CLIP, or when the version data cannot be tied to the session.
         */
        fun current(manager: BleDeviceManager): FirmwareReleaseContext? {
            val controlSession = manager.currentDeviceControlSession() ?: return null
            return when (controlSession.ref.type) {
                DeviceType.MR20 -> {
                    val status = manager.deviceRuntimeStatus.value
                    val owner = status.identity ?: return null
                    // The runtime status must come from this same device and transport session;
                    // otherwise its firmware versions could describe another connection.
                    if (owner.normalizedMac != controlSession.ref.normalizedMac ||
                        owner.sessionEpoch != controlSession.transportEpoch ||
                        owner.deviceType != controlSession.ref.type
                    ) {
                        return null
                    }
                    FirmwareReleaseContext(
                        controlSession,
                        "mr20",
                        status.firmwareVersion.orEmpty(),
                        status.wifiFirmwareVersion.orEmpty()
                    )
                }
                DeviceType.HERA_CLIP -> {
                    val model = manager.confirmedDeviceModelFor(
                        controlSession.ref.type,
                        controlSession.ref.mac
                    ) ?: return null
                    // A card takes its MCU version from the manager and has no Wi-Fi version. A
                    // clip reads both versions from shared preferences, which must first be
                    // confirmed to belong to this MAC.
                    val card = model == DeviceModel.HERA_CARD_PRO
                    if (!card &&
                        !SharedPreferencesUtil.deviceVersionsBelongTo(controlSession.ref.mac)
                    ) {
                        return null
                    }
                    FirmwareReleaseContext(
                        controlSession,
                        if (card) "heracardpro" else "heraclip",
                        if (card) manager.currentCardFirmwareVersion(controlSession).orEmpty()
                        else SharedPreferencesUtil.deviceFirmwareVersion.trim(),
                        if (!card) SharedPreferencesUtil.deviceWifiVersion.trim() else ""
                    )
                }
                else -> null
            }
        }
    }
}
