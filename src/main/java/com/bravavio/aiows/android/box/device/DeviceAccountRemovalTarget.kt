/*
 * Builds a removal target only for a bound device that has a ref, a positive id and a type whose
 * features allow account removal. matches then checks a binding state against that target's id,
 * type and normalized MAC.
 */
package com.bravavio.aiows.android.box.device

data class DeviceAccountRemovalTarget(
    val ref: DeviceRef,
    val deviceId: Int,
    val accountEpoch: Long,
) {
    companion object {
        fun from(device: BoundDeviceSummary, accountEpoch: Long): DeviceAccountRemovalTarget? {
            val ref = device.ref ?: return null
            // A null, zero or negative id yields no target.
            val deviceId = device.deviceId?.takeIf { it > 0 } ?: return null
            if (!DeviceSettingsFeaturesRegistry.featuresFor(ref.type).accountRemoval) return null
            return DeviceAccountRemovalTarget(
                ref = ref,
                deviceId = deviceId,
                accountEpoch = accountEpoch,
            )
        }
    }

    fun matches(binding: DeviceBindingState?): Boolean =
        binding?.let {
            it.deviceId == deviceId &&
                it.deviceType == ref.type &&
                DeviceBindingState.normalizeMac(it.deviceMac) == ref.normalizedMac
        } ?: false
}
