package com.bravavio.aiows.android.box.ota

import com.ralsanix.ai.box.sdk.protocol.DeviceProtocol
import com.ralsanix.ai.box.sdk.protocol.McuMessage

/** MR20 OTA target: delegates to the wrapped target and selects the BLE SEQ profile by component. */
class Mr20OtaTarget(private val delegate: OtaTarget) : OtaTarget by delegate {
    override val deviceType = "mr20"
    /**
     * component comes from the delegate, and only the exact value "mcu" picks the MCU profile.
     */
    override val otaProfile = if (component == "mcu") "mr20_mcu_ble_seq_v1" else "mr20_wifi_ble_seq_v1"
    /**
     * Zero length width, because SEQ frames carry only the 2-byte index header.
     */
    override val lenWidth = 0
}
