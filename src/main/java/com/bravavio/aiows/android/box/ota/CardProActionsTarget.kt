package com.bravavio.aiows.android.box.ota

import com.ralsanix.ai.box.sdk.protocol.DeviceProtocol
import com.ralsanix.ai.box.sdk.protocol.McuMessage

/**
 * OTA target for Card Pro Actions updates. Start frames are rejected because
 * this OTA runs over its dedicated GATT service.
 */
internal class CardProActionsTarget : OtaTarget by McuOtaTarget() {
    /**
     * Only these three values are overridden; all other behavior comes from the delegated
     * McuOtaTarget.
     */
    override val deviceType: String = "heracardpro"
    override val otaProfile: String = "card_pro_actions_ble_v1"
    override val lenWidth: Int = 0

    /**
     * Always throws: this target's OTA never sends a start frame.
     */
    override fun buildStart(protocol: DeviceProtocol, formattedLen: String): ByteArray {
        error("Card Pro Actions OTA must use its dedicated GATT service")
    }
}
