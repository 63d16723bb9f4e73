/*
 * Implements OtaTarget for the mcu component by passing start and version-query frames to
 * DeviceProtocol and reading a version only from McuMessage.Firmware, with null for any other
 * message. During burning only OtaErr maps to Failed, and the length width defaults to 7 unless
 * the caller passes another.
 */
package com.bravavio.aiows.android.box.ota

import com.ralsanix.ai.box.sdk.protocol.DeviceProtocol
import com.ralsanix.ai.box.sdk.protocol.McuMessage
import com.bravavio.aiows.android.R

/**
 * 旧 Box MCU BLE OTA 目标。烧录期间仅 `OtaErr` 视为失败，其余消息忽略。
 */
class McuOtaTarget(override val lenWidth: Int = DEFAULT_LEN_WIDTH) : OtaTarget {

    override val component: String = "mcu"
    override val otaProfile: String = "mcu_ble_ota_v1"
    override val burningMessageRes: Int = R.string.mcu_ota_burning

    override fun buildStart(protocol: DeviceProtocol, formattedLen: String): ByteArray =
        protocol.buildMcuOtaStart(formattedLen)

    override fun buildVersionQuery(protocol: DeviceProtocol): ByteArray = protocol.buildQueryFirmware()

    override fun versionOf(msg: McuMessage): String? = (msg as? McuMessage.Firmware)?.version

    override fun classifyBurnSignal(msg: McuMessage): OtaTarget.BurnSignal = when (msg) {
        is McuMessage.OtaErr -> OtaTarget.BurnSignal.Failed
        else -> OtaTarget.BurnSignal.Ignore
    }

    companion object {
        const val DEFAULT_LEN_WIDTH = 7
    }
}
