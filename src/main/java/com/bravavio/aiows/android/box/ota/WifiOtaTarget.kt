/*
 * Supplies the Wi-Fi-specific parts of an OTA update. The device protocol builds the start and
 * version-query frames, and incoming MCU messages are sorted into burn outcomes: WifiOff ends the
 * burn, WifiOn reports writing progress, WifiOtaErr marks failure, and unlisted messages are
 * ignored.
 */
package com.bravavio.aiows.android.box.ota

import com.ralsanix.ai.box.sdk.protocol.DeviceProtocol
import com.ralsanix.ai.box.sdk.protocol.McuMessage
import com.bravavio.aiows.android.R

internal class WifiOtaTarget(
    override val lenWidth: Int = DEFAULT_LEN_WIDTH,
) : OtaTarget {

    override val component = "wifi"
    override val otaProfile = "wifi_ble_ota_v1"
    override val burningMessageRes = R.string.wifi_ota_burning

    override fun buildStart(protocol: DeviceProtocol, formattedLen: String): ByteArray =
        protocol.buildWifiOtaStart(formattedLen)

    override fun buildVersionQuery(protocol: DeviceProtocol): ByteArray = protocol.buildWifiVersion()

    /**
     * Returns null for every other message type, so awaitVersionReply skips those messages and
     * keeps waiting for a WifiVersion reply.
     */
    override fun versionOf(msg: McuMessage): String? = (msg as? McuMessage.WifiVersion)?.version

    override fun classifyBurnSignal(msg: McuMessage): OtaTarget.BurnSignal = when (msg) {
        is McuMessage.WifiOff -> OtaTarget.BurnSignal.Done
        is McuMessage.WifiOn -> OtaTarget.BurnSignal.Progress(R.string.wifi_ota_wifi_writing)
        // State 0 ends the burn phase; any other state is ignored.
        is McuMessage.WifiState -> if (msg.state == 0) OtaTarget.BurnSignal.Done else OtaTarget.BurnSignal.Ignore
        is McuMessage.WifiOtaErr -> OtaTarget.BurnSignal.Failed
        else -> OtaTarget.BurnSignal.Ignore
    }

    companion object {
        const val DEFAULT_LEN_WIDTH = 6
    }
}
