/*
 * Bundles what the app knows about one kind of device: its identity, connection and protocol
 * details, binding strategy, key verification flag, capabilities and readiness.
 */
package com.bravavio.aiows.android.box.device

import com.ralsanix.ai.box.sdk.GattProfile
import com.ralsanix.ai.box.sdk.protocol.DeviceProtocol

data class DeviceProfile(
    val id: DeviceProfileId,
    val type: DeviceType,
    val gatt: GattProfile?,
    val protocol: DeviceProtocol?,
    val bindingStrategy: DeviceBindingStrategy?,
    val deviceKeyVerificationEnabled: Boolean,
    val capabilities: DeviceCapabilities,
    val productionReady: Boolean,
)
